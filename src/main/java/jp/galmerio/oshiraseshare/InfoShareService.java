/*
 * Runs as an Android background service that links the phone to one peer over Bluetooth SPP and
 * keeps mail-forwarding watchers running beside that link. onCreate starts the SPPConnectManager,
 * reads the saved peer address and, if there is one, schedules a connect three seconds later. The
 * manager reports back through mHandler. Once a link is up, the service sends a handshake command
 * after 100 ms and waits up to 10 s for the expected reply. That reply switches it to the
 * connected state, shows a foreground notification and sends a PAIR_DEVICE_CHANGED broadcast.
 * Broadcast receivers react to bonding and link changes, mail setting changes, device list changes
 * and per-watcher send timers, and onDestroy tears all of it down.
 */
package jp.galmerio.oshiraseshare;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.widget.Toast;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import jp.galmerio.oshiraseshare.mail.receiver.EmailShare;
import jp.galmerio.oshiraseshare.mail.receiver.GmailShare;
import jp.galmerio.oshiraseshare.mail.receiver.MailShare;
import jp.galmerio.oshiraseshare.mail.receiver.PCmailShare;
import jp.galmerio.oshiraseshare.spp.SPPConnectManager;
import jp.galmerio.oshiraseshare.util.LogManager;
import jp.galmerio.oshiraseshare.util.TimerTaskManager;
import jp.galmerio.oshiraseshare.util.ToastManager;

/**
 * Only started, never bound, since onBind returns null. Lifecycle callbacks, mHandler and the
 * dynamically registered receivers share mConnectState, the peer address and list, the timers and
 * the watcher fields. The Timer tasks reach that state only by posting to mTimeHandler.
 */
public class InfoShareService extends Service {

	/**
	 * Used as the prefix of log lines and also as the tag of the wake lock taken in
	 * MailSendTimerReceiver.
	 */
	private static final String TAG = "BluetoothService";
	
	// Name of the connected device
	private String mConnectDeviceName;
	private BluetoothConnectionChangedReceiver mBTConnectChangeReceiver;
	private MailShareStateChangedReceiver mMailShareStateChangeReceiver;
	private DeviceStateChangedReceiver mDeviceStateChangeReceiver;
	
	// 定数:σ送信状態（メール連絡の転送有効状態）
	private static final int SERVICE_ON = 1;
	private static final int SERVICE_CONNECT_ON = 2;
	private static final int SERVICE_CONNECT_OFF = 3;
	private static final int SERVICE_OFF = 4;
	/**
	 * Holds one of the SERVICE_* values. sppCommandReadAnalysis compares it against the phase
	 * constants, and BLUETOOTH_CONFPHASE equals SERVICE_ON (1) while BLUETOOTH_CONNECTPHASE equals
	 * SERVICE_CONNECT_ON (2). So the state set here also decides how incoming SPP text is
	 * interpreted.
	 */
	private int mConnectState;
	private void setConnectState(int state) {
		this.mConnectState = state;
	}
	private int getConnectState() {
		return this.mConnectState;
	}

	// 定数:フェーズ状態（メール連絡の転送有効状態）
	private static final int BLUETOOTH_CONFPHASE = 1;
	/**
	 * Phase values are only compared against mConnectState; setConnectState is only ever called
	 * with SERVICE_ON or SERVICE_CONNECT_ON.
	 */
	private static final int BLUETOOTH_CONNECTPHASE = 2;

	private InfoSharePreference mPref = null;
	private SPPConnectManager mSPPConnectManager = null;

	// 対向機リスト情報
	private String[] mPairInfoList = null;
	/**
	 * Index into mPairInfoList of the next bonded device to try when no fixed peer address is
	 * saved. bluetoothConnectStart advances it and resets it to 0 after the last entry.
	 */
	private int mPairListCnt = 0;
	
	// 対向機接続保持(優先：直接変更)
	private String mPairAddress = null;
	
	/**
	 * Shared by the 100 ms post-connect delay and the 10 s handshake timeout. Each posted task
	 * cancels and nulls it before doing its work, which stops the repeating schedule after the
	 * first run.
	 */
	Timer mTimer = null;
	/**
	 * Created on the thread that constructs the service, so Timer tasks post through it to run
	 * their work there rather than on the Timer thread.
	 */
	Handler mTimeHandler = new Handler();
	
	/**
	 * Delays in milliseconds: 100 between the link coming up and sending the handshake, and 10000
	 * to wait for the handshake reply.
	 */
	private static final int CONNECT_TIMER = 100;
	private static final int TIMEOUT_TIMER = 10000;
	
	/**
	 * Handshake written as soon as the link is up. Only a reply exactly equal to
	 * CONFPHASE_COMMAND_RES marks the peer as usable; any other text moves on to the next
	 * candidate.
	 */
	private static final String CONFPHASE_COMMAND_SEND = "HONEYBEELINK_VER100_READY?";
	private static final String CONFPHASE_COMMAND_RES = "+HONEYBEELINK_OK";
	private static final String CONNECTPHASE_COMMAND_RES_OK = "+OK";

	/**
	 * Watchers started and stopped from onStart, the mail setting receiver and onDestroy. Each
	 * field is null while its forwarding is off, and the null checks make repeated start requests
	 * create nothing twice.
	 */
	private MailShare mEmailShare;
	private MailShare mSmsShare;
	private MailShare mGmailShare;
	private MailShare mPCmailShare;

	// 定数：通知センタアイコン
	private static final int NOTIFICATION_SERVICE_NO = 1;
	
    // Message types sent from the SPPConnectManager Handler
	public static final String TOAST = "toast";
	
    /**
     * Codes for msg.what in mHandler. MESSAGE_READ carries the valid byte count in arg1, and
     * MESSAGE_DEVICE_NAME and MESSAGE_SERVER_CONNECT carry DEVICE_ADR in their data bundle.
     */
    public static final int MESSAGE_TOAST = 1;
    public static final int MESSAGE_STATE_CHANGE = 2;
    public static final int MESSAGE_READ = 3;
    public static final int MESSAGE_WRITE = 4;
    public static final int MESSAGE_DEVICE_NAME = 5;
    public static final int MESSAGE_SERVER_CONNECT = 6;
    public static final int MESSAGE_FAILED = 7;
    public static final int MESSAGE_LOST = 8;
 
    // Key names received from the SPPConnectManager Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String DEVICE_ADR = "device_adr";
    
    /**
     * Connect delay timer and its guard flag. sppConnectStartTimer creates a new TimerTaskManager
     * only while isTimerRunning is false, and ConnectTimer clears the flag after its run, so at
     * most one connect is pending at a time.
     */
    private TimerTaskManager mConnectTimer = null;
    boolean isTimerRunning = false;
    /**
     * 3000 ms between a trigger and the actual connect attempt.
     */
    private final int CONNECT_TIMER_DELAY = 3000;				/* Bluetooth 接続タイマ */
    /**
     * Actions the four MailSendTimerReceiver instances listen for; each maps to one watcher's
     * send().
     */
    public static final String ACTION_SEND_EMAIL_TIMER	= "jp.galmerio.oshiraseshare.action.SEND_EMAIL_TIMER";		/* Email転送キャンセルタイマ	*/
    public static final String ACTION_SEND_SMS_TIMER	= "jp.galmerio.oshiraseshare.action.SEND_SMS_TIMER";		/* SMS 転送キャンセルタイマ		*/
    public static final String ACTION_SEND_GMAIL_TIMER	= "jp.galmerio.oshiraseshare.action.SEND_GMAIL_TIMER";		/* gmail 転送キャンセルタイマ	*/
    public static final String ACTION_SEND_PCMAIL_TIMER	= "jp.galmerio.oshiraseshare.action.SEND_PCMAIL_TIMER";		/* PCmail 転送キャンセルタイマ	*/
    private MailSendTimerReceiver mSendEmailTimerReceiver;
    private MailSendTimerReceiver mSendSMSTimerReceiver;
    private MailSendTimerReceiver mSendGmailTimerReceiver;
    private MailSendTimerReceiver mSendPCmailTimerReceiver;
	
	/**
	 * Returns null so clients cannot bind; the service is driven only by start requests and
	 * broadcasts.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Order matters here. Preferences and the SPP manager must exist before getBluetoothPairInfo
	 * and the connect timer, because the timer ends in bluetoothConnectStart, which uses both.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		showNotification(SERVICE_ON);

		// サービスで使用する設定情報節化
		mPref = new InfoSharePreference(getApplicationContext());
		
		// 初期状態に設定
		setConnectState(SERVICE_ON);
		
		// ペアリングリスト情報からSPP接続可能端末を接続する
		mSPPConnectManager = new SPPConnectManager(getApplicationContext(), mHandler);
		// Starts the manager only while it still reports STATE_NONE.
		if (mSPPConnectManager.getState() == SPPConnectManager.STATE_NONE) {
			mSPPConnectManager.start();
		}
	    // A saved peer address schedules a connect in 3 s. With none, a toast reports the missing
	    // peer and nothing is scheduled until a Bluetooth broadcast or a device list change
	    // triggers sppConnectStartTimer.
	    mPairAddress = getBluetoothPairInfo();
	    if ((mPairAddress != null) && (mPairAddress.length() > 0)) {
	    	// タイマをする
	    	sppConnectStartTimer();
	    }
		// レシーバー登録
		registerBluetoothConnectedReceiver();
		registerMailShareStateChangedReceiver();
		registerDeviceStateChangedReceiver();
		// Receivers are registered last, after the fields they read have been set.
		registerMailSendTimerReceiver();		/* メール送信タイマレシーバー組み込み  */
	}

	/**
	 * Runs on every start request. A watcher that is missing for an enabled setting is created,
	 * and one already running is kept. The Email setting also brings up the PC mail watcher, which
	 * has no setting of its own here.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		// A watcher that is already running from an earlier start is kept as it is.
		if (mPref.getChkEmail() && mEmailShare == null) {
			mEmailShare = new EmailShare(getApplicationContext(), mSPPConnectManager, EmailShare.EMAIL);
			mEmailShare.start();
			mPCmailShare = new PCmailShare(getApplicationContext(), mSPPConnectManager);
			mPCmailShare.start();
		}
		if (mPref.getChkSms() && mSmsShare == null) {
			mSmsShare = new EmailShare(getApplicationContext(), mSPPConnectManager, EmailShare.SMS);
			mSmsShare.start();
		}
		if (mPref.getChkGmail() && mGmailShare == null) {
			mGmailShare = new GmailShare(getApplicationContext(), mSPPConnectManager);
			mGmailShare.start();
		}
	}

	/**
	 * Stops the watchers before the SPP manager they were given, then both timers. An exception
	 * here is logged, and the receivers are still unregistered because that step sits outside the
	 * try.
	 */
	@Override
	public void onDestroy() {
		try {
			if (mEmailShare != null) {
				mEmailShare.stop();
				mEmailShare = null;
			}
			if (mSmsShare != null) {
				mSmsShare.stop();
				mSmsShare = null;
			}
			if (mGmailShare != null) {
				mGmailShare.stop();
				mGmailShare = null;
			}
			if (mPCmailShare != null) {
				mPCmailShare.stop();
				mPCmailShare = null;
			}
			if (mSPPConnectManager != null) {
				mSPPConnectManager.stop();
				mSPPConnectManager = null;
			}
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
				// Drops runnables a Timer task has already queued, so no handshake send or retry
				// runs after teardown.
				mTimeHandler.removeCallbacksAndMessages(null);
			}
			if (mConnectTimer != null) {
				mConnectTimer.killTimer();
			}

		} catch (Exception e) {
			// ログ
			LogManager.errorLog("InfoShareService onDestroy Exception = ", e);
		}

		// レシーバー削除
		unregisterBluetoothConnectedReceiver();
		unregisterMailShareStateChangedReceiver();
		unregisterDeviceStateChangedReceiver();
		unregisterMailSendTimerReceiver();		/* メール送信タイマ組み込み解触  */

		// Only shows the stopped toast.
		showNotification(SERVICE_OFF);
	}
	
	
	/**
	 * 設定で指定された対向機情報を取得する。設定が無い場合はnullを返す
	 * @return ペアリングID
	 */
	private String getBluetoothPairInfo() {
		/* 対向機のペアリング情報を取得する */
		String address = mPref.getAddress();
		// For a missing or empty saved address, the toast tells the user no peer is registered,
		// and the same null or empty value is returned for callers to check.
		if ((address == null)||(address.length() == 0)) {
			ToastManager.show(getApplicationContext(), "接続端末が未登録です");
		}
        return address;
	}

	
	/**
	 * ペアリング先情報を更新する
	 */
	private void updatePairedDevices() {
		// Rebuilds the list without putting any device first.
		updatePairedDevices(null);
	}

	/**
	 * ペアリング先情報を更新する
	 */
	private void updatePairedDevices(BluetoothDevice primary_device) {
		// Rebuilds mPairInfoList from the adapter's bonded devices, puts primary_device first when
		// given, resets the try index, and clears the saved peer if it is no longer bonded.
		// Example: bonded A, B, C with primary B gives [B, A, C]. With no bonded devices the old
		// list is kept, but the saved peer is still cleared.
		boolean isExist = false;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
			if (pairedDevices.size() > 0) {
				// 対向機情報保持エリア確保
				this.mPairInfoList = new String[pairedDevices.size()];
				mPairListCnt = 0;
				// 優先対象機があれば設定
				int i = 0;
				String primary_address = null;
				if (primary_device != null) {
					primary_address = primary_device.getAddress();
					if (primary_address != null) {
						mPairInfoList[i++] = primary_address;
					}
				}
				// ペアリング端末からmac 保存する
				for (BluetoothDevice pair : pairedDevices) {
					String address = pair.getAddress();
					// 対向機と同じ対向情報ありか
					if ((mPairAddress != null) && (mPairAddress.equals(address))) {
						isExist = true;
					}
					// Skips the primary so it is not listed twice.
					if ((primary_address != null) && (primary_address.equals(address))) {
						continue;
					}
					mPairInfoList[i++] = address;
				}
			}
			// The saved peer was not among the bonded devices, or mPairAddress was null. Either
			// way, both the field and the saved preference are cleared.
			if (!isExist) {
				// 接続設定が無いので、空文字設定
				setPairDeviceInfo(null);
			}
		}
	}
	
	/**
	 * Saves a non-empty address to mPairAddress and the preferences only when the adapter resolves
	 * it to a device. A null or empty address clears both, writing an empty string to preferences.
	 */
	private void setPairDeviceInfo(String address) {

		if ((address != null) && (address.length() > 0)) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null) {
				BluetoothDevice device = adapter.getRemoteDevice(address);
				if (device != null) {
					mPairAddress = address;
					mPref.setAddress(address);
				}
			}
		} else {
			mPairAddress = null;
			mPref.setAddress("");
		}
	}
	
	/**
	 * 接続動作をおこなう
	 */
	private void bluetoothConnectStart() {
		// Picks one address and connects to it. A saved peer address always wins; otherwise the
		// next bonded device from mPairInfoList is taken and the index advanced. Example with
		// three entries: calls use indexes 0, 1 and 2. The fourth call finds none, resets the
		// index to 0 and connects nothing, so the cycle restarts on the following call.
		String address = null;
		// 接続開始
		if ((mPairAddress != null) && (mPairAddress.length() > 0)) {
			address = mPairAddress;
		} else 
		if ((mPairInfoList != null)&&(mPairInfoList.length > mPairListCnt)) {
			address = mPairInfoList[mPairListCnt];
			mPairListCnt++;
		}
		if ((address != null) && (address.length() > 0)) {
	        try {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				// A null adapter fails here and is caught and logged below, like any other
				// exception in this block.
				BluetoothDevice device = adapter.getRemoteDevice(address);
	            mConnectDeviceName = device.getName();
	            LogManager.infoLog(
	            		TAG +
	            		"-接続端末 : " + device.getName());
	    		ToastManager.show(getApplicationContext(), "接続端末 : " + device.getName());
				// 接続済み状態でなければ接続する
				if ((mSPPConnectManager != null) && (mSPPConnectManager.getState() != SPPConnectManager.STATE_CONNECTED)) {
					mSPPConnectManager.connect(device);
				} else {
					// 接続を開始しない場合は未接続インテントを発行する
					Intent intent = new Intent("jp.galmerio.oshiraseshare.action.PAIR_DEVICE_CHANGED");
					// Sent when the manager is missing or already reports STATE_CONNECTED, in
					// which case no connect is started.
					intent.putExtra("connected", false);
					sendBroadcast(intent);
				}
			} catch (Exception e) {
				LogManager.errorLog(TAG +"-bluetoothConnectStart err",e);
			}
		} else 
		if ((mPairAddress == null)||(mPairAddress.length() == 0)) {
			// Every bonded device has been tried: the next attempt starts again from the first.
			if ((mPairInfoList != null)&&(mPairInfoList.length <= mPairListCnt)) {
				// Reset only after the list is exhausted; the attempt that hits this branch
				// connects to nothing.
				mPairListCnt = 0;
				LogManager.infoLog(TAG +"-ペアリング可能な端末が見つかりませんでした。");
			}
		}
	}
	
	/**
	 * 設定フェースコマンドを組み立て送信する。
	 */
	private void sppCommandConfPhaseSend() {
        // Writes the handshake using the platform default charset and arms the 10 s timeout. If no
        // reply cancels mTimer first, the timeout's posted work nulls the timer and asks
        // bluetoothNextConnect for another candidate.
        if ((CONFPHASE_COMMAND_SEND.length() > 0) && (mSPPConnectManager != null)) {
            mSPPConnectManager.write(CONFPHASE_COMMAND_SEND.getBytes());
			
			// ここでフェーズステータスタイマを作成する。10秒
			mTimer = new Timer(false);
			mTimer.schedule(new TimerTask() {
				public void run() {
					mTimeHandler.post(new Runnable(){
						public void run() {
							// 応答タイムアウト、タイマ終了
							if (mTimer != null) {
								mTimer.cancel();
								mTimer = null;
							}
							bluetoothNextConnect();
						}
		            });
				}
			}, TIMEOUT_TIMER, TIMEOUT_TIMER);
        }
	}
	
	
	/**
	 * SPPから受信文字列を解析する。
	 */
	private void sppCommandReadAnalysis(String readMessage) {

		// 受信状態が設定フェース受信待ち状態の場合
		if (mConnectState ==  BLUETOOTH_CONFPHASE) {
			
			// 送信タイムアウト
			if (mTimer != null) {
				// Any received text ends the wait, matching or not, so the timeout cannot also
				// trigger a retry.
				mTimer.cancel();
				mTimer = null;
			}
			
			// Exact match only. The reply must arrive as one read with no extra bytes; otherwise
			// it falls to the retry branch.
			if (readMessage.equals(CONFPHASE_COMMAND_RES)) {
				// 正常にフェーズ終了
				//端末最適化が終了して利用可能な状態
				setConnectState(SERVICE_CONNECT_ON);
				showNotification(SERVICE_CONNECT_ON);

				// インテント発行
				Intent intent = new Intent("jp.galmerio.oshiraseshare.action.PAIR_DEVICE_CHANGED");
				intent.putExtra("connected", true);
				sendBroadcast(intent);

			} else {
				// 次の接続端末を検出する
				bluetoothNextConnect();
			}
		// 受信状態が設定フェース受信済み状態の場合
		} else if (mConnectState == BLUETOOTH_CONNECTPHASE) {
			readMessage.equals(CONNECTPHASE_COMMAND_RES_OK);
		}
	}
	
	/**
	 * 次の接続処理をおこなう
	 */
	private void bluetoothNextConnect() {
		// ペア設定が無ければ開始する
		if ((mPairAddress == null)||(mPairAddress.length() == 0)) {
			// Only the bonded-device rotation retries. With a saved peer address nothing is
			// scheduled here, so a failed or timed-out saved peer gets no retry from this path.
			sppConnectStartTimer();
		}
	}
	
	// The Handler that gets information back from the SPPConnectManager
	private final Handler mHandler = new Handler() {
        // Handles reports from SPPConnectManager on the main thread. Each case may touch the
        // timers, the saved peer, mConnectState or the foreground notification.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                switch (msg.arg1) {
                // Link up: the handshake is sent after 100 ms. Other state values are ignored.
                case SPPConnectManager.STATE_CONNECTED:	// 接続完了
            		// コマンド送信タイマ起動 (a timer from an earlier state change is cancelled first)
    				if (mTimer != null) {
    					mTimer.cancel();
    				}
    				// The task cancels and nulls mTimer before sending, so sppCommandConfPhaseSend
    				// can reuse the field for its 10 s timeout.
    				mTimer = new Timer(false);
    				mTimer.schedule(new TimerTask() {
    					public void run() {
    						mTimeHandler.post(new Runnable(){
    							public void run() {
    								// コマンド発行、タイマ起動
    								if (mTimer != null) {
    									mTimer.cancel();
    									mTimer = null;
    								}
    								sppCommandConfPhaseSend();
    							}
    			            });
    					}
    				}, CONNECT_TIMER, CONNECT_TIMER);
                    break;
                }
                break;
            case MESSAGE_WRITE:
                byte[] writeBuf = (byte[]) msg.obj;
                // construct a string from the buffer
                String writeMessage = new String(writeBuf);
				LogManager.infoLog(
						TAG +
						"-MESSAGE_WRITE Me : " + writeMessage);
	    		ToastManager.show(getApplicationContext(), "Me : " + writeMessage);
                break;
            case MESSAGE_READ:
                byte[] readBuf = (byte[]) msg.obj;
                // construct a string from the valid bytes in the buffer
                String readMessage = new String(readBuf, 0, msg.arg1);
				LogManager.infoLog(
						TAG +
						"-MESSAGE_READ : " + readMessage);
	    		ToastManager.show(getApplicationContext(), readMessage);
	    		// 文字列解析（フェーズによって、読み込み状態が違うため）
	    		sppCommandReadAnalysis(readMessage);
                break;
            case MESSAGE_DEVICE_NAME:
                // save the connected device's name
                String connectedDeviceName = msg.getData().getString(DEVICE_NAME);
                // The reported address becomes the saved peer through setPairDeviceInfo. Later
                // attempts then go straight to it, and bluetoothNextConnect stops scheduling
                // retries.
                String connectedDeviceAddress = msg.getData().getString(DEVICE_ADR);

				LogManager.infoLog(
						TAG +
						"-MESSAGE_DEVICE_NAME : " + connectedDeviceName +
						"/MESSAGE_DEVICE_ADR : " + connectedDeviceAddress);
	    		ToastManager.show(getApplicationContext(), "Connected to " + connectedDeviceName);
	    		// save the connected device address
	    		setPairDeviceInfo(connectedDeviceAddress);
                break;
            case MESSAGE_SERVER_CONNECT:
                // Same handling as MESSAGE_DEVICE_NAME: the reported address is saved as the peer.
                String serverDeviceAddress = msg.getData().getString(DEVICE_ADR);

				LogManager.infoLog(
						TAG +
						"-MESSAGE_SERVER_CONNECT : " + serverDeviceAddress);
	    		// save the connected device address
	    		setPairDeviceInfo(serverDeviceAddress);
                break;
            case MESSAGE_TOAST:
				LogManager.infoLog(
						TAG +
						"-MESSAGE_TOAST : " + msg.getData().getString(TOAST));
	    		ToastManager.show(getApplicationContext(), msg.getData().getString(TOAST));
                break;
            case MESSAGE_FAILED:
                //Failed to connect
            	LogManager.infoLog(
						TAG +
						"-MESSAGE_FAILED : 接続失敗");
	    		ToastManager.show(getApplicationContext(), "接続失敗");
				// Broadcasts connected=false and then retries, but the retry only happens when no
				// peer address is saved.
				Intent intentFail = new Intent("jp.galmerio.oshiraseshare.action.PAIR_DEVICE_CHANGED");
				intentFail.putExtra("connected", false);
				sendBroadcast(intentFail);
				bluetoothNextConnect();
            	break;
            case MESSAGE_LOST:
            	//サービス未接続など、意図しない切断の場合
            	LogManager.infoLog(
						TAG +
						"-MESSAGE_LOST : 対向機が接続切断しました。");
	    		ToastManager.show(getApplicationContext(), "対向機が接続切断しました。");
	    		// Returns to SERVICE_ON, whose value also marks the handshake phase, so the next
	    		// received text is treated as a handshake reply. The foreground notification is
	    		// removed.
	    		setConnectState(SERVICE_ON);
	    		showNotification(SERVICE_CONNECT_OFF);
            	break;
            }
        }
    };
    
	/**
	 * Task behind sppConnectStartTimer. It makes one connect attempt, stops its TimerTaskManager
	 * and clears isTimerRunning so the next trigger can schedule again.
	 */
	private class ConnectTimer implements TimerTaskManager.TimerTaskListener {

		@Override
		public void run() {
			// Bluetooth 接続をおこなう
			bluetoothConnectStart();
			mConnectTimer.killTimer();
			isTimerRunning = false;
		}
	};

	
	//-----------------------------------
	// 通知処理
	//-----------------------------------
	/**
	 * 通知センターに通知をおこなう
	 */
	private void showNotification(int flag) {
		// SERVICE_CONNECT_ON puts the service in the foreground with an ongoing notification that
		// opens InfoShareActivity, and SERVICE_CONNECT_OFF removes it. SERVICE_ON and SERVICE_OFF
		// only toast.
		switch (flag) {
			case SERVICE_ON:
				ToastManager.show(getApplicationContext(), R.string.Msg_Bluetoorh_Start);
				break;
			case SERVICE_CONNECT_ON:
				// 【インテント】
				Intent intent = new Intent(getApplicationContext(), InfoShareActivity.class);
				PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
				
				Notification notification = new Notification();
				notification.icon = R.drawable.status_icon;
				notification.tickerText = getString(R.string.Title_Notifi);
				notification.flags = Notification.FLAG_ONGOING_EVENT;
				notification.setLatestEventInfo(getApplicationContext(), getString(R.string.Title_Notifi), getString(R.string.Msg_Notifi_Disp), pi);
				
				// Uses notification id 1, so a repeated call replaces the same notification rather
				// than adding another.
				startForeground(NOTIFICATION_SERVICE_NO, notification);
				//通知センター表示
				Toast.makeText(getApplicationContext(), R.string.share_start, Toast.LENGTH_SHORT).show();
				break;
			case SERVICE_CONNECT_OFF:
				stopForeground(true);
				//通知センター消去
				Toast.makeText(getApplicationContext(), R.string.share_end, Toast.LENGTH_SHORT).show();
				break;
			case SERVICE_OFF:
				ToastManager.show(getApplicationContext(), R.string.Msg_Bluetoorh_Stoped);
				break;
		}
	}

	//-----------------------------------
	// レシーバー
	//-----------------------------------
	//------------------------------------
	// Bluetooth 状態変更レシーバー関連の処理
	//------------------------------------
	private class BluetoothConnectionChangedReceiver extends BroadcastReceiver {

		/**
		 * Schedules a connect only while the manager reports STATE_LISTEN. The value -1 used for a
		 * missing manager matches no state, so nothing is scheduled after teardown.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle extras = intent.getExtras();
			BluetoothDevice device;
			int state;
			int spp_state;
			if (mSPPConnectManager != null) {
				spp_state = mSPPConnectManager.getState();
			} else {
				spp_state = -1;
			}
			// spp_state STATE_LISTEN: 待ち受け状態
			if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				state = extras.getInt(BluetoothDevice.EXTRA_BOND_STATE);
				switch(state){
				case BluetoothDevice.BOND_BONDING:
					break;
				// A new bond rebuilds the try list with that device first, so the next rotation
				// attempt targets it.
				case BluetoothDevice.BOND_BONDED:
					device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					updatePairedDevices(device);
					// タイマ設定
					if (spp_state == SPPConnectManager.STATE_LISTEN) {
						//接続できる状態(サービス起動)だが、まだ接続してない場合
						sppConnectStartTimer();
					}
					break;
				// A removed bond rebuilds the list and clears the saved peer if it is no longer
				// bonded.
				case BluetoothDevice.BOND_NONE:
					updatePairedDevices();
					break;
				}
			} else if (action.equals("android.bluetooth.headset.action.STATE_CHANGED")) {
				if (spp_state == SPPConnectManager.STATE_LISTEN) {
					//接続できる状態(サービス起動)だが、まだ接続してない場合
					state = extras.getInt("android.bluetooth.headset.extra.STATE");
					// Acts only when the headset extra state equals 2.
					if (state == 2) {
						sppConnectStartTimer();
					}		
				}
			} else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
				if (spp_state == SPPConnectManager.STATE_LISTEN) {
					//接続できる状態(サービス起動)だが、まだ接続してない場合
					sppConnectStartTimer();
				}
			}
		}
	}

	private void registerBluetoothConnectedReceiver() {
  		LogManager.debugLog("CALL registerBluetoothConnectedReceiver()");

 		// The same receiver instance is kept in the field so unregisterBluetoothConnectedReceiver
 		// can remove it.
 		mBTConnectChangeReceiver = new BluetoothConnectionChangedReceiver();
		IntentFilter filterConnect;
		filterConnect = new IntentFilter();
		filterConnect.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filterConnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);		/* Bluetooth 切断を受信対象	*/
		filterConnect.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filterConnect.addAction("android.bluetooth.headset.action.STATE_CHANGED");
		registerReceiver(mBTConnectChangeReceiver, filterConnect);
	}	
	

	private void unregisterBluetoothConnectedReceiver() {
		// The null check skips unregistering when registration never happened.
		if (mBTConnectChangeReceiver != null) {
			unregisterReceiver(mBTConnectChangeReceiver);
	  		LogManager.debugLog("CALL unregisterBluetoothConnectedReceiver()");
		}
	}

	
	//-----------------------------------
	// Bluetooth 接続タイマ　開始　イベント
	//-----------------------------------
	/**
	 * 　タイマ開始イベント
	 */
	protected void sppConnectStartTimer() {
		// Ignored while a connect is already pending, so a burst of triggers yields one attempt 3
		// s after the first.
		if (isTimerRunning == false) {
			mConnectTimer = new TimerTaskManager(new ConnectTimer()); 
			mConnectTimer.startTimer(CONNECT_TIMER_DELAY);
			isTimerRunning = true;
		}
	}
	
	//-----------------------------------
	// メール転送設定変更 開始イベント
	//-----------------------------------
	/**
	 * メール転送設定変更 開始イベント
	 */	
	private class MailShareStateChangedReceiver extends BroadcastReceiver {
		/**
		 * Reads shareMail (Email, SMS or Gmail) and shareState from the extras; other names are
		 * ignored. Email controls both the Email and PC mail watchers. Turning a watcher on keeps
		 * an existing one. Turning it off stops it and nulls the field, so a later on builds a
		 * fresh instance.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			boolean state;

			String mail = extras.getString("shareMail");
			state = extras.getBoolean("shareState");
			if (mail.equals("Email")) {
				//メール転送
				if (state) {
					//転送ON
					//メール転送処理(インスタンスを取り直す)
					if (mEmailShare == null) {
						mEmailShare = new EmailShare(getApplicationContext(), mSPPConnectManager, EmailShare.EMAIL);
						mEmailShare.start();
					}
					if (mPCmailShare == null) {
						mPCmailShare = new PCmailShare(getApplicationContext(), mSPPConnectManager);
						mPCmailShare.start();
					}
				} else {
					//転送OFF
					//メール転送解除
					if (mEmailShare != null) {
						mEmailShare.stop();
						mEmailShare = null;
					}
					if (mPCmailShare != null) {
						mPCmailShare.stop();
						mPCmailShare = null;
					}
				}
			} else if (mail.equals("SMS")) {
				if (state) {
					//転送ON
					//メール転送処理(インスタンスを取り直す)
					if (mSmsShare == null) {
						mSmsShare = new EmailShare(getApplicationContext(), mSPPConnectManager, EmailShare.SMS);
						mSmsShare.start();
					}
				} else {
					//転送OFF
					//メール転送解除
					if (mSmsShare != null) {
						mSmsShare.stop();
						mSmsShare = null;
					}
				}
			} else if (mail.equals("Gmail")) {
				if (state) {
					//転送ON
					//メール転送処理(インスタンスを取り直す)
					if (mGmailShare == null) {
						mGmailShare = new GmailShare(getApplicationContext(), mSPPConnectManager);
						mGmailShare.start();
					}
				} else {
					//転送OFF
					//メール転送解除
					if (mGmailShare != null) {
						mGmailShare.stop();
						mGmailShare = null;
					}
				}
			}
		}
	}

	private void registerMailShareStateChangedReceiver() {
  		LogManager.debugLog("CALL registerMailShareStateChangedReceiver()");

  		mMailShareStateChangeReceiver = new MailShareStateChangedReceiver();
		IntentFilter filterShare;
		filterShare = new IntentFilter();
		filterShare.addAction("jp.galmerio.oshiraseshare.action.MAIL_CHECK_CHANGED");
		registerReceiver(mMailShareStateChangeReceiver, filterShare);
	}	
	
	private void unregisterMailShareStateChangedReceiver() {
  		LogManager.debugLog("CALL unregisterMailShareStateChangedReceiver()");

  		if (mMailShareStateChangeReceiver != null) {
  			unregisterReceiver(mMailShareStateChangeReceiver);
  		}
	}
	
	//-----------------------------------
	// デバイス変更 処理
	//-----------------------------------
	/**
	 * デバイス一覧画面からのデバイス変更を検知
	 */	
	private class DeviceStateChangedReceiver extends BroadcastReceiver {
		/**
		 * Re-reads the saved peer from preferences, toasting when none is set, and schedules a
		 * connect. An empty result leaves the bonded-device rotation to pick the target.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			//接続先情報を更新
			mPairAddress = getBluetoothPairInfo();
			//Bluetooth接続開始
			sppConnectStartTimer();
		}
	}
	
	private void registerDeviceStateChangedReceiver() {
  		LogManager.debugLog("CALL registerDeviceStateChangedReceiver()");

		mDeviceStateChangeReceiver = new DeviceStateChangedReceiver();
		IntentFilter filterDevice;
		filterDevice = new IntentFilter();
		filterDevice.addAction("jp.galmerio.oshiraseshare.action.DEVICE_LIST_CHANGED");
		registerReceiver(mDeviceStateChangeReceiver, filterDevice);
	}	
	
	
	private void unregisterDeviceStateChangedReceiver() {
  		LogManager.debugLog("CALL unregisterDeviceStateChangedReceiver()");

  		if (mDeviceStateChangeReceiver != null) {
			unregisterReceiver(mDeviceStateChangeReceiver);
  		}
	}


    //-----------------------------------
    // タイマー時間による転送メール送信処理
    //-----------------------------------
    /**
     * タイマー時間による転送メール送信処理
     */
    public class MailSendTimerReceiver extends BroadcastReceiver {
        /**
         * 2000 ms cap on the wake lock taken for each timer broadcast.
         */
        private static final int WAKE_LOCK_TIMEOUT = 2000;     /* ウェーク ロックのタイムアウト時間 */

        //-------------------------[ ブロードキャストレシーバ処理 ]
        /**
         * ブロードキャストレシーバ処理
         * 
         * 送信処理の間に端末がスリープしないように、タイムアウト付きで
         * WakeLockを取得する。
         * 
         * @param    context        There the receiver is running.
         * @param    intent         The intent being received.
         */ 
        @Override
        public void onReceive(Context context, Intent intent) {
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            //--------------[ WakeLockの取得 ]
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            // The timed acquire releases itself after WAKE_LOCK_TIMEOUT, so no release call
            // follows.
            wl.acquire(WAKE_LOCK_TIMEOUT);
            //------------[ レシーバとして動作する ]
            final String action = intent.getAction();

            // Dispatches by action to the matching watcher's send(). Each registered instance
            // receives only its own action.
            if (action.equals(ACTION_SEND_EMAIL_TIMER)) {
            	//SPP SEND コマンド発行
				mEmailShare.send();
            } else if (action.equals(ACTION_SEND_SMS_TIMER)) {
            	//SPP SEND コマンド発行
				mSmsShare.send();
            } else if (action.equals(ACTION_SEND_GMAIL_TIMER)) {
            	//SPP SEND コマンド発行
				mGmailShare.send();
            } else if (action.equals(ACTION_SEND_PCMAIL_TIMER)) {
            	//SPP SEND コマンド発行
				mPCmailShare.send();
           }
        }
    }
	
    /**
     * インテントレシーバを登録します。
     */
    private void registerMailSendTimerReceiver() {
        LogManager.debugLog("CALL registerMailSendTimerReceiver()");

        // One receiver instance per action; all four share the same dispatch logic in onReceive.
        mSendEmailTimerReceiver = new MailSendTimerReceiver();
        IntentFilter filterTimeoutEmailSend = new IntentFilter();
        filterTimeoutEmailSend.addAction(ACTION_SEND_EMAIL_TIMER);
        registerReceiver(mSendEmailTimerReceiver, filterTimeoutEmailSend);
        
        mSendSMSTimerReceiver = new MailSendTimerReceiver();
        IntentFilter filterTimeoutSMSSend = new IntentFilter();
        filterTimeoutSMSSend.addAction(ACTION_SEND_SMS_TIMER);
        registerReceiver(mSendSMSTimerReceiver, filterTimeoutSMSSend);

        mSendGmailTimerReceiver = new MailSendTimerReceiver();
        IntentFilter filterTimeoutGmailSend = new IntentFilter();
        filterTimeoutGmailSend.addAction(ACTION_SEND_GMAIL_TIMER);
        registerReceiver(mSendGmailTimerReceiver, filterTimeoutGmailSend);

        mSendPCmailTimerReceiver = new MailSendTimerReceiver();
        IntentFilter filterTimeoutPCmailSend = new IntentFilter();
        filterTimeoutPCmailSend.addAction(ACTION_SEND_PCMAIL_TIMER);
        registerReceiver(mSendPCmailTimerReceiver, filterTimeoutPCmailSend);
    }

    /**
     * 登録したインテントレシーバを解除します。
     */
    private void unregisterMailSendTimerReceiver() {
        LogManager.debugLog("CALL unregisterMailSendTimerReceiver()");

        // Each receiver is unregistered only if it was created.
        if (mSendEmailTimerReceiver != null) {
            unregisterReceiver(mSendEmailTimerReceiver);
        }
        if (mSendSMSTimerReceiver != null) {
            unregisterReceiver(mSendSMSTimerReceiver);
        }
        if (mSendGmailTimerReceiver != null) {
            unregisterReceiver(mSendGmailTimerReceiver);
        }
        if (mSendPCmailTimerReceiver != null) {
            unregisterReceiver(mSendPCmailTimerReceiver);
        }
    }

}
