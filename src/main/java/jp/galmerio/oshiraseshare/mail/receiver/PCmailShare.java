/*
 * Watches the email provider's message URI and, on a change, waits on a java.util.Timer before
 * asking PCmailDatabase whether the newest timestamp moved; if it did, it starts the shared send
 * timer and shows a toast. The wait timer, mTimer, also acts as a guard: while it is non-null
 * further changes are ignored, and the check, run on mTimeHandler's thread, clears it.
 * releaseReceiver cancels the send alarm, the wait timer and any queued check before
 * unregistering.
 */
package jp.galmerio.oshiraseshare.mail.receiver;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

import jp.galmerio.oshiraseshare.mail.PCmailDatabase;
import jp.galmerio.oshiraseshare.spp.SPPConnectManager;
import jp.galmerio.oshiraseshare.util.ToastManager;

	/**
	 * <p>タイトル	:	PCMAIL受信モニタクラス.</p>
	 * <p>概要		:	PCMAIL受信データを監視して、受信があればデータを送る </p>
	 */
	public class PCmailShare extends AbstractMailShare implements MailShare{

		/** PCmail受信動作監視URI */
		private static final Uri CONTENT_URI = Uri.parse("content://com.android.email.provider/message/");
		/** メール読み込みタイマーの間隔（ミリ秒） */
		private static final int MAILREAD_TIMER = 1000;
		
		/** Databaseオブザーバ */
		private ContentObserver mObserver;
		
		/** メール読み込み待ちのタイマー */
		Timer mTimer = null;
		/**
		 * Created with the object, so posted checks run on the Looper of the constructing thread
		 * rather than on the Timer thread.
		 */
		Handler mTimeHandler = new Handler();
		

		/**
		 * <p>概要	:コンストラクタ</p>
		 * @param context コンテキストオブジェクト
		 * @param sppConnMgr SPPコネクションマネージャ
		 */
		public PCmailShare(Context context, SPPConnectManager sppConnMgr) {
			this.mContext = context;
			this.mSppConnMgr = sppConnMgr;
		}
		
		/**
		 * <p>概要	:PCMail監視を開始する</p>
		 */
		@Override
		public void start() {
			// 動作監視開始
			this.registeReceiver();
			
			// Databaseマネージャの初期化
			if (this.mMailDatabase == null) {
				this.mMailDatabase = new PCmailDatabase(this.mContext);
			}
		}
		
		/**
		 * <p>概要	:PCMail監視を停止する</p>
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
			if (this.mObserver == null) {
				// 監視設定
				this.mObserver = new ContentObserver(new Handler()) {
					@Override
					public void onChange(boolean selfChange) {
						super.onChange(selfChange);
						
						// タイマー稼働中は、無視
						if (!isTimer() && mTimer == null) {
							// A non-daemon Timer with a 1000 ms delay and period; the posted
							// runnable cancels it on its first run, so a burst of changes normally
							// leads to one check.
							mTimer = new Timer(false);
							mTimer.schedule(new TimerTask() {
									// タイマーの処理
									@Override
									public void run() {
										mTimeHandler.post(new Runnable() {

											@Override
											public void run() {
												// Guards against a second periodic tick whose
												// runnable finds the timer already cleared.
												if (mTimer != null) {
													mTimer.cancel();
													mTimer = null;
												}
												// 未読メール取得
												boolean ret = ((PCmailDatabase)mMailDatabase).checkMailType();
												// 新着受信した場合
												if (!ret) {
													// タイマーを開始
													startTimer();
													// タイマー遅延時間を取得
													long delay = getTimerDelay() / 1000;
													
													ToastManager.show(
															mContext,
															"PCメール受信しました。  [" + delay + "]秒後に送信"
													);
												}
											}
										});
									}
								},MAILREAD_TIMER, MAILREAD_TIMER);
						}
					}
				};
			}	
			// Observerの登録
	 		mContext.getContentResolver().registerContentObserver(CONTENT_URI, false, mObserver);
		}
		
		/**
		 * <p>概要	:MailDatabase監視のObserverを解除する</p>
		 */
		@Override
		public void releaseReceiver() {
			if (isTimer()) {
				// 送信待ちのタイマーをキャンセル
				stopTimer();
			}
			// 読み込み待ちのタイマーをキャンセル
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
				// Drops a check already posted by the Timer thread but not yet run.
				mTimeHandler.removeCallbacksAndMessages(null);
			}
			// Observerの解除
			if (this.mObserver != null) {
				this.mContext.getContentResolver().unregisterContentObserver(this.mObserver);
				this.mObserver = null;
			}
		}

		/**
		 * <p>概要	メールタイプ（'PCMAIL'）を取得する</p>
		 * <p>戻り値 : メールタイプ（'PCMAIL'）</p>
		 */
		@Override
		public int getMailType() {
			return MailShare.MAIL_TYPE_PCMAIL;
		}
	}
