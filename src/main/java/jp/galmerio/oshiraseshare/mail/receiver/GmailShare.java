/*
 * Watches the Gmail content provider and, when GmailDatabase reports a new newest timestamp and no
 * send is pending, starts the shared send timer and shows a toast with the delay in seconds. Which
 * URI is observed depends on GmailContract.canReadLabels, checked on every registration. stop
 * cancels any pending send before unregistering the observer.
 */
package jp.galmerio.oshiraseshare.mail.receiver;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.google.android.gm.contentprovider.GmailContract;

import jp.galmerio.oshiraseshare.mail.GmailDatabase;
import jp.galmerio.oshiraseshare.spp.SPPConnectManager;
import jp.galmerio.oshiraseshare.util.ToastManager;

/**
 * <p>タイトル	:	GMAIL受信モニタクラス.</p>
 * <p>概要		:	GMAIL受信データを監視して、受信があればデータを送る </p>
 */
public class GmailShare extends AbstractMailShare implements MailShare{

	/** GMAIL受信動作監視URI */
	private static final Uri CONTENT_URI = Uri.parse("content://gmail-ls/unread/^i");
	
	/** GMail受信動作監視URI（JellyBean用） */
	private static final Uri CONTENT_URI_FOR_JB = Uri.parse("content://com.google.android.gm");
	
	/** Databaseオブザーバ */
	private ContentObserver mObserver;
	
	/**
	 * <p>概要	:コンストラクタ</p>
	 * @param context コンテキストオブジェクト
	 * @param sppConnMgr SPPコネクションマネージャ
	 */
	public GmailShare(Context context, SPPConnectManager sppConnMgr) {
		this.mContext = context;
		this.mSppConnMgr = sppConnMgr;
	}
	
	/**
	 * <p>概要	:GMail監視を開始する</p>
	 */
	@Override
	public void start() {
		// 動作監視開始
		this.registeReceiver();
		
		// Databaseマネージャの初期化
		if (this.mMailDatabase == null) {
			this.mMailDatabase = new GmailDatabase(this.mContext);
		}
	}
	
	/**
	 * <p>概要	:GMail監視を停止する</p>
	 */
	@Override
	public void stop() {
		// 動作監視停止
		this.releaseReceiver();
	}

	/**
	 * <p>概要	:MailDatabase監視のObserverを登録する</p>
	 */
	@Override
	public void registeReceiver() {
		// Reused until releaseReceiver sets it to null; onChange is delivered on the Looper of the
		// thread that called registeReceiver.
		if (this.mObserver == null) {
			// 監視設定
			this.mObserver = new ContentObserver(new Handler()) {
				@Override
				public void onChange(boolean selfChange) {
					super.onChange(selfChange);
					
					// タイマー稼働中は、無視
					if (!isTimer()) {
						// 未読メール取得
						boolean ret = ((GmailDatabase)mMailDatabase).checkMailType();
						
						// 新着受信した場合
						if (!ret) {
							// タイマーを開始
							startTimer();
							// タイマー遅延時間を取得
							long delay = getTimerDelay() / 1000;
							
							// The shown number is whole seconds, truncated from the millisecond
							// delay stored by startTimer.
							ToastManager.show(
									mContext,
									"Gmail受信しました。  [" + delay + "]秒後に送信"
							);
						}
					}
				}
			};
		}	
		// Observerの登録
		Uri content_uri = CONTENT_URI;
		// When labels can be read the observer watches the provider root with descendants,
		// otherwise CONTENT_URI.
		if(this.checkGmailVersion()) {
			content_uri = CONTENT_URI_FOR_JB;			
		}
 		mContext.getContentResolver().registerContentObserver(content_uri, true, mObserver);
	}
	
	/**
	 * <p>概要	:  Gmailバージョンチェック</p>
	 * @return ラベルを読み込める場合true
	 */
	private boolean checkGmailVersion(){
		return GmailContract.canReadLabels(this.mContext);
	}
	
	/**
	 * <p>概要	:MailDatabase監視のObserverを解除する</p>
	 */
	@Override
	public void releaseReceiver() {
		// The pending send alarm is cancelled first so that no send fires after monitoring stops.
		if (isTimer()) {
			// 送信待ちのタイマーをキャンセル
			stopTimer();
		}
		// Observerの解除
		if (this.mObserver != null) {
			this.mContext.getContentResolver().unregisterContentObserver(this.mObserver);
			this.mObserver = null;
		}
	}

	/**
	 * <p>概要	メールタイプ（'GMAIL'）を取得する</p>
	 * <p>戻り値 : メールタイプ（'GMAIL'）</p>
	 */
	@Override
	public int getMailType() {
		return MailShare.MAIL_TYPE_GMAIL;
	}

}
