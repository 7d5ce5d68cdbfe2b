/*
 * Main settings screen: four checkboxes control whether the background InfoShareService runs and
 * which mail sources (Email, SMS, Gmail) are shared, with each change written through
 * InfoSharePreference and, for the mail boxes, broadcast as ACTION_MAIL_CHECK_CHANGED. On creation
 * it opens InitSettingActivity when no Bluetooth address is stored, and the options menu starts
 * the same chain of enabling Bluetooth and then picking a device. onActivityResult saves a chosen
 * address, keeps the previous one as preAddress and sends ACTION_DEVICE_LIST_CHANGED. A receiver
 * for ACTION_PAIR_DEVICE_CHANGED then reports the pairing result once per selection and puts the
 * previous address back on failure.
 */
package jp.galmerio.oshiraseshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import jp.galmerio.oshiraseshare.util.LogManager;
import jp.galmerio.oshiraseshare.util.ToastManager;

/** 
 * 
 * メインとなるActivity<br>
 *
 */
public class InfoShareActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	private static final String TAG = "InfoShareActivity";
	
	/**
	 * Request codes for startActivityForResult. SELECT goes through the enable-Bluetooth screen
	 * and, on success, chains to CONNECT, which returns the chosen address.
	 */
	private static final int REQUEST_SELECT_DEVICE = 1;
	private static final int REQUEST_CONNECT_DEVICE = 2;


	/**
	 * DEVICE_LIST_CHANGED and MAIL_CHECK_CHANGED are sent from this activity, and
	 * PAIR_DEVICE_CHANGED is received here.
	 */
	public static final String ACTION_DEVICE_LIST_CHANGED   = "jp.galmerio.oshiraseshare.action.DEVICE_LIST_CHANGED";
	public static final String ACTION_PAIR_DEVICE_CHANGED   = "jp.galmerio.oshiraseshare.action.PAIR_DEVICE_CHANGED";
	public static final String ACTION_MAIL_CHECK_CHANGED    = "jp.galmerio.oshiraseshare.action.MAIL_CHECK_CHANGED";
	
	public static final String EXTRA_SHARE_MAIL             = "shareMail";
	public static final String EXTRA_SHARE_STATE            = "shareState";
	
	private CheckBoxPreference mAppStartCb;
	private CheckBoxPreference mEmailCb;
	private CheckBoxPreference mSMSCb;
	private CheckBoxPreference mGmailCb;
	
	private InfoShare mInfoShare = null;
	private InfoSharePreference mPref = null;
	
	private BluetoothAdapter mBluetoothAdapter = null;
	
	private PairedDeviceChangedReceiver mPairedDeviceChangedReceiver;
	
	/**
	 * Set when an address is chosen here and cleared after the next pairing broadcast, so a
	 * PAIR_DEVICE_CHANGED broadcast that arrives without a preceding selection shows no toast and
	 * leaves the stored address untouched.
	 */
	private boolean isPairedDeviceSetting = false;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Pre-Fereneceの登録
		this.addPreferencesFromResource(R.xml.preferences);

		// These keys are the same ones InfoSharePreference uses, and preferences added from XML
		// persist to the default SharedPreferences, so the checkboxes and mPref read and write the
		// same entries.
		mAppStartCb= (CheckBoxPreference)findPreference("start_checkbox");
		mAppStartCb.setOnPreferenceChangeListener(this);
		
		mEmailCb = (CheckBoxPreference)findPreference("email_checkbox");
		mEmailCb.setOnPreferenceChangeListener(this);
		
		mSMSCb = (CheckBoxPreference)findPreference("sms_checkbox");
		mSMSCb.setOnPreferenceChangeListener(this);
		
		mGmailCb = (CheckBoxPreference)findPreference("gmail_checkbox");
		mGmailCb.setOnPreferenceChangeListener(this);
		
		// BTアダプタを取得
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter the rest of setup is skipped, so mPref and mInfoShare stay null and
		// no receiver is registered.
		if (mBluetoothAdapter == null) {
			// Bluetoothアダプタが無い場合は終了
			finish();
		} else {
			mPref = new InfoSharePreference(getApplicationContext());
			mInfoShare = new InfoShare(getApplicationContext());
			
			// getAddress returns "" when nothing is stored, so a first run opens
			// InitSettingActivity. It hands back DeviceListActivity's result data unchanged, which
			// is why its result is requested under REQUEST_CONNECT_DEVICE.
			if("".equals(mPref.getAddress()))
			{
				// BDアドレスなし
				Intent init = new Intent(getApplicationContext(),InitSettingActivity.class);
				init.setAction(Intent.ACTION_VIEW);
				this.startActivityForResult(init, REQUEST_CONNECT_DEVICE);
			}
			// getChkSplash defaults to false, so the splash screen is launched whenever the
			// show_splash_flag entry is unset or false.
			if(!mPref.getChkSplash())
			{
				// スプラッシュ表示がOFFの場合
				Intent splash = new Intent(getApplicationContext(),SplashActivity.class);
				splash.setAction(Intent.ACTION_VIEW);
				startActivity(splash);
			}
			
			// レシーバー登録
			registerPairedDeviceChangedReceiver();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The service is started only when all three conditions hold: the app-start box is
		// checked, Bluetooth is on, and InfoShare reports it is not already running.
		if(mAppStartCb.isChecked())
		{
			// サービス起動処理
			if (mBluetoothAdapter.isEnabled())
			{
				if(!mInfoShare.isServiceRunning())
				{
					Intent intent = new Intent(getApplicationContext(), InfoShareService.class);
					startService(intent);
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Preferenceの値を保存
		mPref.setAppStartCheck(mAppStartCb.isChecked());
		mPref.setChkEmail(mEmailCb.isChecked());
		mPref.setChkSms(mSMSCb.isChecked());
		mPref.setChkGmail(mGmailCb.isChecked());

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// レシーバー解除
		unregisterPairedDeviceChangedReceiver();
	}

	/*
	 * (非 Javadoc)
	 * @see android.preference.PreferenceActivity#onActivityResult(int, int, android.content.Intent)
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
		// Reached after the enable-Bluetooth screen. On RESULT_OK it goes straight to device
		// selection; a cancel ends the chain with no message.
		case REQUEST_SELECT_DEVICE:
			if(resultCode == Activity.RESULT_OK)
			{
				Intent connectIntent = new Intent(this, DeviceListActivity.class);
				startActivityForResult(connectIntent, REQUEST_CONNECT_DEVICE);
			}			
			break;
		case REQUEST_CONNECT_DEVICE:
			if(resultCode == Activity.RESULT_OK)
			{
				// A missing or empty address extra is ignored, and the stored address and
				// isPairedDeviceSetting stay unchanged.
				Bundle extras = data.getExtras();
				// BDアドレス取得
				String address = extras.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				if(address!=null && address.length()>0)
				{
					// The address is stored before the broadcast so receivers that read it see the
					// new device, and the flag is raised so the pairing-result broadcast gets
					// reported.
					setPairDeviceInfo(address);
					isPairedDeviceSetting = true;
					
					// サービスにペアリング済みデバイスの変更を通知
					Intent intent = new Intent(ACTION_DEVICE_LIST_CHANGED);
					sendBroadcast(intent);
					
				}
			}
			break;
		}
	}
	
	/**
	 * アドレスに対応するデバイスをペアリング済みリストに登録
	 */
	private void setPairDeviceInfo(String address)
	{
		// アダプターを取得
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Nothing is stored if there is no adapter or getRemoteDevice returns null.
		if(adapter!=null)
		{
			BluetoothDevice device = adapter.getRemoteDevice(address);
			if(device!=null)
			{
				// Preferenceを更新
				
				// 前のペアリング情報があれば待避
				String _address = mPref.getAddress();
				// Only a non-empty current address is saved as preAddress; with none stored,
				// preAddress keeps whatever it held before. Example: with A stored and B chosen,
				// preAddress becomes A and address becomes B.
				if(_address!=null && _address.length()>0)
					mPref.setPreAddress(_address);
				// 新しい情報を設定
				mPref.setAddress(address);
			}
		}
	}
	// ///////////////////////////////////////////////////////////////////////////
	/** オプションメニュー作成時に呼び出されます. 
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// メニューのリソースを反映
		getMenuInflater().inflate(R.menu.option_menu, menu);
		return true;
	}


	/** オプションメニュー選択時に呼び出されます. 
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		String address;
		switch (item.getItemId()) {
			case R.id.connect_scan:
				// setChecked changes the box in code, which does not go through
				// onPreferenceChange, so the service is started explicitly below.
				if(!this.mAppStartCb.isChecked())
				{
					// アプリ起動が有効化されていない場合は、有効化する
					ToastManager.show(getApplicationContext(), "アプリ起動をONにしました");
					this.mAppStartCb.setChecked(true);
				}
				// サービスが起動していない場合のみ起動
				if(!mInfoShare.isServiceRunning())
				{
					// サービス起動
					Intent intent = new Intent(getApplicationContext(), InfoShareService.class);
					startService(intent);
				}
				// BTが無効の場合は、有効化のダイアログを表示
				if(!mBluetoothAdapter.isEnabled())
				{
					// BTを有効にするためのダイアログを表示
					Intent dialog = new Intent(getApplicationContext(), ISBluetoothOnActivity.class);
					this.startActivityForResult(dialog, REQUEST_SELECT_DEVICE);
				}
				else
				{
					// BTデバイス検索画面
					Intent serverIntent = new Intent(getApplicationContext(), DeviceListActivity.class);
					startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
				}
				break;
			case R.id.show_device_info:
				// ペアリングされたデバイス情報を表示
				address = mPref.getAddress() ;
				// The info screen opens only when an address is stored; an empty value means no
				// device has been paired yet.
				if(address!=null && address.length()>0)
				{
					Intent info = new Intent(getApplicationContext(),DeviceInfoActivity.class);
					startActivity(info);
				}
				else
				{
					Toast.makeText(getApplicationContext(), getString(R.string.none_paired), Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				// Items not handled here return false so the framework can process them.
				ret = false;
		}
		return ret;
	}

	/* (非 Javadoc)
	 * @see android.preference.Preference.OnPreferenceChangeListener#onPreferenceChange(android.preference.Preference, java.lang.Object)
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// 起動
		if( preference == mAppStartCb)
		{
			Boolean appStart = (Boolean)newValue;
			// Turning the box on starts the service only if Bluetooth is on and the service is not
			// already running; turning it off stops the service only if it is running.
			if(appStart)
			{
		    	// BTが有効で、サービスが起動していない場合のみ起動
				if ((mBluetoothAdapter.isEnabled())
						&& (!mInfoShare.isServiceRunning()))
				{
					Intent intent = new Intent(getApplicationContext(), InfoShareService.class);
					startService(intent);
				}
		    	
			}
			else
			{
		    	// サービスが動いている場合、終了
				if(mInfoShare.isServiceRunning())
				{
					Intent intent = new Intent(getApplicationContext(), InfoShareService.class);
					getApplicationContext().stopService(intent);
				}
			}
			mPref.setAppStartCheck(mAppStartCb.isChecked());
		}
		// チェック処理
		else
		{
			// The name sent in EXTRA_SHARE_MAIL is one of "Email", "SMS" or "Gmail". Receivers of
			// ACTION_MAIL_CHECK_CHANGED read the name and the new state from the extras.
			String share_mail = "";
			// CheckBoxPreference passes its new value as a Boolean.
			boolean share_state = (Boolean)newValue;
			// Only the four checkboxes have this listener, so any preference other than
			// mAppStartCb is one of these three and share_mail is always set.
			if(preference == mEmailCb)
			{
				share_mail = "Email";
				mPref.setChkEmail(share_state);
			}
			else if(preference == mSMSCb)
			{
				share_mail = "SMS";
				mPref.setChkSms(share_state);
			}
			else if(preference == mGmailCb)
			{
				share_mail = "Gmail";
				mPref.setChkGmail(share_state);
				
				if(share_state)	// チェックがされた場合
				{
					// The confirmation appears only when Gmail is turned on; its button has no
					// listener and just closes the dialog.
					AlertDialog.Builder dlg = new AlertDialog.Builder(this)
									.setTitle(R.string.init_confirm_title)
									.setMessage(getString(R.string.comfirm_gmail_message))
									.setPositiveButton(getString(R.string.comfirm_gmail_button), null);
					dlg.show();
				}
			}

			// Sent both when a box is checked and when it is unchecked, after the new value has
			// been saved.
			Intent intent = new Intent(ACTION_MAIL_CHECK_CHANGED);
			intent.putExtra(EXTRA_SHARE_MAIL, share_mail);
			intent.putExtra(EXTRA_SHARE_STATE, share_state);
			sendBroadcast(intent);

		}
		// Returning true lets the checkbox accept and persist the new value.
		return true;
	}
	
	/*** 以下、レシーバー関連の処理 ***/
	
	/**
	 * ペアリング済みデバイス変更通知用ブロードキャストレシーバーの登録
	 */
	private void registerPairedDeviceChangedReceiver()
	{
		LogManager.debugLog("CALL registerPairedDeviceChangedReceiver()");
		
		mPairedDeviceChangedReceiver = new PairedDeviceChangedReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_PAIR_DEVICE_CHANGED);
		// Only ACTION_PAIR_DEVICE_CHANGED is delivered to this receiver.
		registerReceiver(mPairedDeviceChangedReceiver, filter);
	
	}
	
	/**
	 * ペアリング済みデバイス変更通知用ブロードキャストレシーバーの解除
	 */
	private void unregisterPairedDeviceChangedReceiver()
	{
		LogManager.debugLog("CALL unregisterPairedDeviceChangedReceiver()");
		
		// The null check covers the case where onCreate stopped early without an adapter and never
		// registered the receiver.
		if(mPairedDeviceChangedReceiver!=null)
		{
			unregisterReceiver(mPairedDeviceChangedReceiver);
		}
	}

	/**
	 * ペアリング結果のブロードキャストレシーバー
	 */
	private class PairedDeviceChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// A broadcast that is not preceded by a selection in this activity is ignored.
			if(!isPairedDeviceSetting)
				return;
			
			// A missing "connected" extra counts as a failure.
			boolean connected = intent.getBooleanExtra("connected", false);
			
			String address = mPref.getAddress();
			// Falls back to the raw address when the device name cannot be read.
			String deviceName = address;
			
			if(address!=null && address.length()>0)
			{
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				if(adapter!=null)
				{
					BluetoothDevice device = adapter.getRemoteDevice(address);
					if(device != null && device.getName() != null) deviceName = device.getName();
				}
			}
			
			String message;
			if(connected)
			{
				message = deviceName + getString(R.string.msg_device_paired_success);
			}
			else
			{
				// 接続失敗時
				if(deviceName!=null && deviceName.length()>0)
					message = deviceName +"を" + getString(R.string.msg_device_paired_failed);
				else
					message = getString(R.string.msg_device_paired_failed);
				
				// ペアリング時に一時的にpreAddressに退避しているBDアドレスを設定する
				String _address = mPref.getPreAddress();
				// On failure the address saved as preAddress before the selection is put back, or
				// the address is cleared when there is none. Example: with preAddress A, a failed
				// pairing with B leaves address A; with an empty preAddress, address becomes "".
				if(_address!=null && _address.length()>0)
					mPref.setAddress(_address);
				else
					mPref.setAddress("");
			}
			
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			
			// Cleared so that later broadcasts without a new selection are ignored.
			isPairedDeviceSetting = false;
		}
		
	}
}
