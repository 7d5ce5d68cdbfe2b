/*
 * Shown when no Bluetooth address is stored. Its entry button leads through ISBluetoothOnActivity
 * when Bluetooth is off, or straight to DeviceListActivity otherwise, and a device chosen there is
 * returned to the caller as RESULT_OK with DeviceListActivity's data. A cancel from either screen,
 * or the back key, opens a confirmation dialog whose button returns RESULT_CANCELED. Each resume
 * checks the stored address and closes the screen once one exists.
 */
package jp.galmerio.oshiraseshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

/** 
 * 
 * 初期設定用のActivity
 *
 */
public class InitSettingActivity extends Activity  implements  View.OnClickListener{
	/**
	 * Same values as in InfoShareActivity, but used only for this activity's own child requests.
	 */
	private static final int REQUEST_SELECT_DEVICE = 1;
	private static final int REQUEST_CONNECT_DEVICE = 2;
	private BluetoothAdapter mBluetoothAdapter = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        setContentView(R.layout.initsetting);
        
        // 決定ボタンにリスナーを登録
        Button entryBtn = (Button)findViewById(R.id.init_entry);
        entryBtn.setOnClickListener(this);
        
        // BTアダプタを取得
  		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
  		// Without an adapter the caller gets RESULT_CANCELED, which InfoShareActivity ignores.
  		if (mBluetoothAdapter == null) {
  			// Bluetoothアダプタが無い場合は終了
  			setResult(Activity.RESULT_CANCELED); 
  			finish();
  		}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Runs on every resume, including returns from the child screens. If an address is already
    	// stored, it finishes without setResult, so the caller sees the default RESULT_CANCELED.
    	checkPairedAddress();
    }

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }

	/** ボタンイベントハンドラ。<br> */
	public void onClick(View v) {
        if (!mBluetoothAdapter.isEnabled())
        {
			// BTを有効にするためのダイアログを表示
        	Intent dialog = new Intent(getApplicationContext(), ISBluetoothOnActivity.class);
        	startActivityForResult(dialog, REQUEST_SELECT_DEVICE);
	    }
        else
        {
        	// BTデバイス検索画面
            Intent serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A non-OK result from either child screen leads to the cancel dialog rather than closing,
		// so the user can retry with the entry button.
		if(resultCode == Activity.RESULT_OK)
		{
			switch(requestCode)
			{
			case REQUEST_SELECT_DEVICE:
				// デバイス検索画面を表示する（キャンセルしない限り表示する）
				Intent connectIntent = new Intent(this, DeviceListActivity.class);
				startActivityForResult(connectIntent, REQUEST_CONNECT_DEVICE);
						
				break;
			case REQUEST_CONNECT_DEVICE:
				// デバイスを選択した場合RESULT_OKを返し、自分の呼び出し元に返す
				setResult(Activity.RESULT_OK, data);
				finish();
				break;
			}
		}
		else
		{
			// キャンセルされていた場合、キャンセルのダイアログを出す
			showCancelDialog();
		}
	}
	
	/**
	 * KeyDownイベントハンドラ
	 * 
	 * @param keyCode
	 * @param event
	 * @return True:イベント終了 false:システムにイベントを通す
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		switch (keyCode) {
		// BACKキー
		case KeyEvent.KEYCODE_BACK:
			// キャンセルダイアログ表示
			showCancelDialog();
			break;

		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

    /**
     * キャンセルダイアログを表示
     */
    private void showCancelDialog() {
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    	dialog.setTitle(R.string.init_confirm_title);
    	dialog.setMessage(R.string.init_confirm_message);
    	dialog.setPositiveButton(R.string.init_confirm_ok_button,
    			new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					// InfoShareActivity acts only on RESULT_OK, so this leaves its stored
    					// address unchanged.
    					setResult(Activity.RESULT_CANCELED);
    					//InfoShareActivityに戻る
    					finish();
    				}
    			});
    	
    	//ダイアログを表示
    	dialog.show();
    }
    /**
     * 
     * BDアドレスが設定されているか否かの判定
     * (設定されている場合、 画面を閉じる)
     */
    private void checkPairedAddress()
    {
		InfoSharePreference pref = new InfoSharePreference(getApplicationContext());
		
		// Any non-empty stored address counts as set.
		if(pref.getAddress()!=null && pref.getAddress().length()>0)
		{
			finish();
		}
    
    }

}
