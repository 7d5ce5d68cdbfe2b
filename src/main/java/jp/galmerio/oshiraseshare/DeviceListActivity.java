package jp.galmerio.oshiraseshare;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Lists paired devices and, after a scan, newly found unpaired ones. Returns the chosen device's
 * MAC address in EXTRA_DEVICE_ADDRESS with RESULT_OK, or RESULT_CANCELED on back.
 */
public class DeviceListActivity extends Activity {

    private static final boolean D = BuildConfig.DEBUG;
    
    private static final String TAG = "DeviceListActivity";
    
    /**
     * アクティビティーのタイトルHeight
     */
    private static final int ACTIVITY_TITLE_HEIGHT = 40;
    
    /**
     * Scan Button Height
     */
    private static final int SCAN_BUTTON_HEIGHT = 60;
    
    /**
     * DeviceList Title Height
     */
    private static final int DEVICE_LIST_TITLE_HEIGHT = 28;
    
    /**
     * ダイアログ内のPadding
     */
    private static final int DIALOG_PADDING = 15;
    
    // Return Intent extra
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    // Member fields
    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mPairedDevicesArrayAdapter;
    private ArrayAdapter<String> mNewDevicesArrayAdapter;
    
    // Bluetooth情報一覧
    private Set<BluetoothDevice> mPairedDevices;
    private Set<BluetoothDevice> mNewDevices;
    
    // ListView
    private ListView mPairedListView;
    private ListView mNewDevicesListView;
    
    // ディスプレイサイズ
    private int dispHeight = 0;
    
    // リストビュー(中身)の1行の高さ(Pixel)
    private int itemHeight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView. It enables the title spinner that doDiscovery
        // turns on and off.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.device_list);

        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);

        // スキャンボタンを登録する。
        Button scanButton = (Button) findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                doDiscovery();
                v.setVisibility(View.GONE);
            }
        });

        // Initialize the array adapters for the device lists
        mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

        // Find and set up the ListView for paired devices
        mPairedListView = (ListView) findViewById(R.id.paired_devices);
        mPairedListView.setAdapter(mPairedDevicesArrayAdapter);
        mPairedListView.setOnItemClickListener(mDeviceClickListener);

        // Find and set up the ListView for newly discovered devices
        mNewDevicesListView = (ListView) findViewById(R.id.new_devices);
        mNewDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        mNewDevicesListView.setOnItemClickListener(mDeviceClickListener);

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        this.registerReceiver(mReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The same receiver is registered for both actions. The single unregisterReceiver in
        // onDestroy removes both registrations.
        this.registerReceiver(mReceiver, filter);

        // Get the local Bluetooth adapter
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // Get a set of currently paired devices
        mPairedDevices = mBtAdapter.getBondedDevices();

        // If there are paired devices, add each one to the ArrayAdapter
        if (mPairedDevices.size() > 0) 
        {
            findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
            for (BluetoothDevice device : mPairedDevices) 
            {
                // Rows hold only names, or the address while the name is not yet known. The click
                // handler maps a row back to its device by its position in mPairedDevices.
                mPairedDevicesArrayAdapter.add(device.getName() != null ? device.getName() : device.getAddress());
            }
        } 
        else 
        {
            String noDevices = getResources().getText(R.string.none_paired).toString();
            // This placeholder row is clickable, but no device stands at its position, so it
            // returns no result.
            mPairedDevicesArrayAdapter.add(noDevices);
        }
    }

    @Override
    protected void onDestroy() 
    {
        super.onDestroy();

        // Make sure we're not doing discovery anymore
        if (mBtAdapter != null) 
        {
            mBtAdapter.cancelDiscovery();
        }

        // Unregister broadcast listeners
        this.unregisterReceiver(mReceiver);
    }
    
    /**
     * Sizes are measured here because the row and window heights are known only after layout.
     * itemHeight stays 0 while the paired list has no child views.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) 
    {
    	super.onWindowFocusChanged(hasFocus);
    	
    	// ディスプレイの縦位置サイズを取得する。
    	dispHeight = getDisplayHeight();
    	
    	// ListViewの行幅を取得する。
    	itemHeight = getListViewRowHeight();
    	
    	// ListViewのサイズを計算する。
    	updateDeviceListView();
    }
    
    /**
     * Only the display height is re-read on rotation. itemHeight keeps the last measured row
     * height.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
    	super.onConfigurationChanged(newConfig);
    	
    	// ディスプレイの縦位置サイズを取得する。
    	dispHeight = getDisplayHeight();
    	
    	// ListViewのサイズを計算する。
    	updateDeviceListView();
	}
    
    /**
     * ListViewのレイアウト
     */
    private void updateDeviceListView() 
    {
    	int pairedDeviceCount = mPairedDevicesArrayAdapter.getCount();
    	int newDeviceCount = mNewDevicesArrayAdapter.getCount();

    	// ListViewの最大表示行
    	// リストの合計の高さを計算する
    	int dispHeight = this.dispHeight - ACTIVITY_TITLE_HEIGHT;
    	int scanButtonHeight = 0;
    	// An empty new-device list is treated as the scan button still being shown. Once any row
    	// exists, the new-device title height is reserved instead.
    	if(newDeviceCount == 0) {
    		// SCANボタン表示中の場合
    		scanButtonHeight = SCAN_BUTTON_HEIGHT;
    	}
    	else {
    		scanButtonHeight = DEVICE_LIST_TITLE_HEIGHT;
    	}
    	// Example: display 800 minus title 40 gives 760. With no new devices, (760 - 60 - 28) / 48
    	// gives 14 rows for a 48 px row.
    	int maxDispDeviceCount = (dispHeight - scanButtonHeight - DEVICE_LIST_TITLE_HEIGHT) 
    						   / this.itemHeight;
    	int pairedDeviceListViewHeight = 0;
    	int newDeviceListViewHeight = 0;
    	
    	if(newDeviceCount == 0 && pairedDeviceCount <= maxDispDeviceCount) {
    		// SCANボタン表示の場合かつペアリング済リストの表示数にあわせる
    		pairedDeviceListViewHeight = this.itemHeight * pairedDeviceCount;
    	}
    	else if(newDeviceCount == 0 && pairedDeviceCount > maxDispDeviceCount) {
    		// The paired list fills the space below its title and the scan button, and scrolls for
    		// the rest.
    		pairedDeviceListViewHeight = (dispHeight - DEVICE_LIST_TITLE_HEIGHT - SCAN_BUTTON_HEIGHT);
    		// SCANボタン表示の場合かつ全ての取得デバイスを表示しきれない
    		ViewGroup.LayoutParams param = mPairedListView.getLayoutParams();
    		param.height = pairedDeviceListViewHeight;
    		mPairedListView.requestLayout();
    	}
    	else if((newDeviceCount + pairedDeviceCount) > maxDispDeviceCount) {
    		// 合計表示数が最大表示数を超える時
    		if(pairedDeviceCount < (maxDispDeviceCount / 2)) {
    			// ペアリング済デバイス数の表示を優先
    			pairedDeviceListViewHeight = pairedDeviceCount * this.itemHeight;
    			newDeviceListViewHeight = dispHeight - DEVICE_LIST_TITLE_HEIGHT 
    								    - DEVICE_LIST_TITLE_HEIGHT 
    								    - pairedDeviceListViewHeight;
    		}
    		else if(newDeviceCount >= (maxDispDeviceCount / 2)) {
    			// どちらも半分表示で充分な場合
    			pairedDeviceListViewHeight = (dispHeight - DEVICE_LIST_TITLE_HEIGHT 
    										- DEVICE_LIST_TITLE_HEIGHT) / 2;
    			// Reached when both lists have at least half the rows, so each gets half the space
    			// under the two titles.
    			newDeviceListViewHeight = (dispHeight - DEVICE_LIST_TITLE_HEIGHT 
										 - DEVICE_LIST_TITLE_HEIGHT) / 2;
    		} 
    		else if((newDeviceCount < (maxDispDeviceCount / 2))) {
    			// 新規デバイス表示を優先
    			newDeviceListViewHeight = newDeviceCount * this.itemHeight;
    			pairedDeviceListViewHeight = dispHeight - DEVICE_LIST_TITLE_HEIGHT 
    									   - DEVICE_LIST_TITLE_HEIGHT 
    									   - newDeviceListViewHeight;
    		}
    	}
    	else {
    		// 全てのアイテムが表示できる場合
    		pairedDeviceListViewHeight = this.itemHeight * pairedDeviceCount;
    		newDeviceListViewHeight = this.itemHeight * newDeviceCount;
    	}
    	
		// Applied in every branch. When no new devices are listed, the new-device list is set to
		// height 0.
		mPairedListView.getLayoutParams().height = pairedDeviceListViewHeight;
		mPairedListView.requestLayout();
		
		mNewDevicesListView.getLayoutParams().height = newDeviceListViewHeight;
		mNewDevicesListView.requestLayout();
    }
	
	private int getDisplayHeight() {
		// ディスプレイサイズを取得する。
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		// Pixels. The status bar and a fixed 30 px for buttons are then subtracted.
		int displayHeight = disp.getHeight();
		
		// ステータスバーの高さを除去する。
		displayHeight -= getStatusBarHeight();
		
		// ボタン分の高さを除去する。
		displayHeight -= 30;
		
		return (displayHeight);
	}
	
	private int getStatusBarHeight() {
		int statusBarHeight = 0;
		Window w = getWindow();
		
		if(null != w) {
			Rect rect = new Rect();
			View view = w.getDecorView();
			view.getWindowVisibleDisplayFrame(rect);
			// The top of the visible frame is the status bar height. It is 0 before the window is
			// laid out.
			statusBarHeight = rect.top;
		}
		
		return (statusBarHeight);
	}
	
	/**
	 * Returns 0 until the paired list has a first child that is a TextView.
	 */
	private int getListViewRowHeight() {
		int rowHeight = 0;
		
		if((mPairedListView != null) 
				&& (mPairedListView.getChildCount() > 0)) {
			View view = mPairedListView.getChildAt(0);
			if(view instanceof TextView) {
				rowHeight = view.getHeight();
			}
		}
		
		return (rowHeight);
	}
    
    /**
     * デバイスの検出を開始し、タイトルを検出中に変更する。
     */
    private void doDiscovery() 
    {
        // Indicate scanning in the title
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.scanning);

        // Turn on sub-title for new devices
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

        // If we're already discovering, stop it
        if (mBtAdapter != null) 
        {
            // Cancels a running discovery first so startDiscovery begins a fresh scan.
            if (mBtAdapter.isDiscovering()) 
            {
                mBtAdapter.cancelDiscovery();
            }

            // Request discover from BluetoothAdapter
            mBtAdapter.startDiscovery();
        }
    }

    // The on-click listener for all devices in the ListViews
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() 
    {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) 
        {
            // Cancel discovery because it's costly and we're about to connect
            mBtAdapter.cancelDiscovery();

            // Look up the MAC address of the device shown in the clicked row
            String address = null;
            // Each list's rows were added in the order of its device set, so the row's position
            // picks the device, even where names repeat. With no device there (a placeholder row)
            // the activity stays open, with discovery already cancelled.
            if ((av == mPairedListView) && (mPairedDevices != null) && (mPairedDevices.size() > position)) {
                address = ((BluetoothDevice) mPairedDevices.toArray()[position]).getAddress();
            }

            if ((av == mNewDevicesListView) && (mNewDevices != null) && (mNewDevices.size() > position)) {
                address = ((BluetoothDevice) mNewDevices.toArray()[position]).getAddress();
            }

            if (address != null) {
                // Create the result Intent and include the MAC address
                Intent intent = new Intent();
                intent.putExtra(EXTRA_DEVICE_ADDRESS, address);

                // Set result and finish this Activity
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    };

    // The BroadcastReceiver that listens for discovered devices and
    // changes the title when discovery is finished
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) 
            {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                
                /**
                 * リスト表示デバイスはペアリング済みのデバイスは表示しない
                 */
                // If it's already paired, skip it, because it's been listed already
                if (device == null || device.getName() == null)
                {
                	// 不正なデータの場合非表示とする。
                	
                }
                else if(device.getBondState() == BluetoothDevice.BOND_BONDED) 
                {
                	// ペアリング済の場合はリスト表示しない。
                }
                else 
                {
                	// A device that discovery reports again is already listed.
                	if(mNewDevicesArrayAdapter != null && (mNewDevices == null || !mNewDevices.contains(device)))
                	{
                		mNewDevicesArrayAdapter.add(device.getName());
                        if(mNewDevices == null) 
                        {
                        	// Created on the first found device. The click handler checks for null
                        	// before searching it. It keeps the order in which the rows were added.
                        	mNewDevices = new LinkedHashSet<BluetoothDevice>();
                        }
                        mNewDevices.add(device);
                		
                		// ListViewの表示内容を更新する。
                		updateDeviceListView();
                	}
                }
            // When discovery is finished, change the Activity title
            } 
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) 
            {
                setProgressBarIndeterminateVisibility(false);
                setTitle(R.string.select_device);
                // The placeholder is added only when nothing was found. The layout then counts it as
                // one new-device row.
                if (mNewDevicesArrayAdapter != null && mNewDevicesArrayAdapter.getCount() == 0) 
                {
                    String noDevices = getResources().getText(R.string.none_found).toString();
                    mNewDevicesArrayAdapter.add(noDevices);
                    updateDeviceListView();
                }
            }
        }
    };
}
