/*
 * Shows the Bluetooth device saved in InfoSharePreference. Each time the activity resumes, it
 * reads the saved MAC address and asks the default adapter for that device's name. It then fills
 * the name, address and service views, and the service always reads "SPP". The close button only
 * finishes the activity.
 */
package jp.galmerio.oshiraseshare;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class DeviceInfoActivity extends Activity {

	/**
	 * デバイス未登録時のデフォルト表示名
	 */
	private static final String DEF_DEVICE_NAME = "未設定";
	
	/**
	 * サービス名固定表示
	 */
	private static final String DEF_SERVICE_NAME = "SPP";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The indeterminate progress feature has to be requested before setContentView, or Android
		// rejects the request.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.device_info);
	}

	/**
	 * The views are filled here rather than in onCreate, so a device saved while this activity was
	 * paused is shown when it comes back.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
	
		// ----------------------------------------
		// アクティビティーのレイアウトを設定する。
		// ----------------------------------------
		
		// 選択されたBluetoothデバイスの情報を取得する
		InfoSharePreference pref = new InfoSharePreference(getApplicationContext());
		String address = pref.getAddress();
		
		String deviceName = getDeviceName(address);

		// Bluetoothデバイスの情報を表示する。
		// デバイス名
		TextView deviceNameTv = (TextView)findViewById(R.id.device_name);
		deviceNameTv.setText(deviceName);
		
		// MACアドレス
		TextView macAddressTv = (TextView)findViewById(R.id.mac_address);
		macAddressTv.setText(address);
		
		// サービス名
		TextView serviceTv = (TextView)findViewById(R.id.service);
		serviceTv.setText(DEF_SERVICE_NAME);
		
		Button closeButton = (Button)findViewById(R.id.button_close);
		closeButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
    /**
     * Returns the default text "未設定" when no address is saved or the device has no Bluetooth
     * adapter. Otherwise it returns the name the adapter reports for that address, which can be
     * null when the name is not known.
     */
    private String getDeviceName(String address) {
    	String deviceName = DEF_DEVICE_NAME;
    	BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
  
    	if ((address != null) && (btAdapter != null)) {
	    	// MACアドレスに対応するデバイスの名前を取得する
	    	BluetoothDevice device = btAdapter.getRemoteDevice(address);
	    	deviceName = device.getName();
    	}
    	
    	return (deviceName);
    }
    
}
