/*
 * Watches the message provider and, when EmailDatabase reports a new newest timestamp and no send
 * is pending, starts the shared send timer and shows a toast with the delay in seconds. One class
 * serves email and SMS: the constructor takes EMAIL or SMS, getMailType maps it to the MailShare
 * constant, and the raw value goes to EmailDatabase. start registers the observer and creates the
 * database once; stop cancels a pending send and unregisters.
 */
package jp.galmerio.oshiraseshare.mail.receiver;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import jp.galmerio.oshiraseshare.mail.EmailDatabase;
import jp.galmerio.oshiraseshare.spp.SPPConnectManager;
import jp.galmerio.oshiraseshare.util.ToastManager;

/**
 * 
 * <p>タイトル   : EMAIL受信モニタクラス</p>
 * <p>概要       : EMAIL受信データを監視して、受信があればデータを送る</p>
 * 
 */
public class EmailShare extends AbstractMailShare implements MailShare {

	/** EMAIL（メールタイプ指定値） */
	public static final int EMAIL = 1;

	/** SMS（メールタイプ指定値） */
	public static final int SMS = 2;

	/** EMAIL/SMSを受信した事を検知する為にメッセージアプリを監視 */
	private static final Uri CONTENT_URI = Uri.parse("content://decoremail/message");

	/** Databaseオブザーバ */
	private ContentObserver mObserver;
	
	/** Mailタイプ */
	private int mMailType = MAIL_TYPE_EMAIL;

	/**
	 * 
	 * <p>概要	: コンストラクタ</p>
	 * @param context コンテキストオブジェクト
	 * @param sppConnMgr SPPコネクションマネージャ
	 * @param mailtype EMAIL/SMS
	 */
	public EmailShare(Context context, SPPConnectManager sppConnMgr, int mailtype){
		this.mContext = context;
		this.mSppConnMgr = sppConnMgr;
		// Expected to be EMAIL (1) or SMS (2), which differ from MailShare.MAIL_TYPE_EMAIL (0) and
		// MAIL_TYPE_SMS (1); this replaces the field's default.
		this.mMailType = mailtype;
	}
	
	/**
	 * <p>概要	: EMAIL/SMS監視を開始する</p>
	 */
	@Override
	public void start() {
		// 動作監視開始
		this.registeReceiver();		
		
		// Databaseマネージャの初期化
		if (this.mMailDatabase == null) {
			this.mMailDatabase = new EmailDatabase(this.mContext, this.mMailType);
		}
	}
	
	/**
	 * <p>概要	: EMAIL/SMS監視を停止する</p>
	 */
	@Override
	public void stop() {
		// 動作監視停止
		this.releaseReceiver();
	}
	
	/**
	 * <p>概要	: EMAIL/SMSのObserverを登録する</p>
	 */
	@Override
	public void registeReceiver() {
		// The observer is kept across registrations and rebuilt only after releaseReceiver clears
		// it; its callbacks run through a Handler bound to the registering thread's Looper.
		if (mObserver == null) {
			// 監視設定
			mObserver = new ContentObserver(new Handler()) {
				@Override
				public void onChange(boolean selfChange) {
					super.onChange(selfChange);
					
					// タイマー稼働中は、無視
					if (!isTimer()) {
						// 未読メール（未読SMS）取得
						boolean ret = ((EmailDatabase) mMailDatabase).checkMailType();
						
						// 新着受信した場合
						if (!ret) {
							// タイマーを開始
							startTimer();
							// タイマー遅延時間を取得
							long delay = getTimerDelay() / 1000;
							String s = "";
							// Any value other than EMAIL is labelled SMS.
							if (mMailType == EMAIL) {
								s = "Email";
							} else {
								s = "SMS";
							}
							ToastManager.show(mContext, s + "受信しました。  [" + delay + "]秒後に送信");
						}
					}
				}
			};
		}	
		// Observerの登録
 		mContext.getContentResolver().registerContentObserver(CONTENT_URI, true, mObserver);
	}
	
	/**
	 * <p>概要	: EMAIL/SMSのObserverを解除する</p>
	 */
	@Override
	public void releaseReceiver() {
		if (isTimer()) {
			// 送信待ちのタイマーをキャンセル
			stopTimer();
		}
		// Observerの解除
		if (mObserver != null) {
			mContext.getContentResolver().unregisterContentObserver(mObserver);
			mObserver = null;
		}
	}

	/**
	 * <p>概要	: メールタイプ（'EMAIL'、'SMS'）を取得する </p>
	 * ★EMAIL/SMSの指定値をMailShare.MAIL_TYPE_*に変換して返す
	 * <p>戻り値 : メールタイプ（'EMAIL'、'SMS'）</p>
	 */
	@Override
	public int getMailType() {
		// Example: 1 maps to 0; 2, or any other value, maps to 1.
		if (mMailType == EMAIL) {
			return MailShare.MAIL_TYPE_EMAIL; 
		} else {
			return MailShare.MAIL_TYPE_SMS;
		}
	}
}
