/*
 * Shared base for the mail receivers: it holds the context, SPP manager and mail database that
 * each subclass fills in, plus a pending-send flag and delay. startTimer schedules a one-shot
 * wake-up alarm whose broadcast action comes from getMailType, stopTimer rebuilds the same intent
 * to cancel it, and send reads the latest MailData, writes its SPP text and clears the timer
 * state. Subclasses check isTimer so that mail changes are ignored while a send is pending.
 */
package jp.galmerio.oshiraseshare.mail.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import jp.galmerio.oshiraseshare.mail.MailData;
import jp.galmerio.oshiraseshare.mail.MailDatabase;
import jp.galmerio.oshiraseshare.spp.SPPConnectManager;
import jp.galmerio.oshiraseshare.util.SendTimerManager;

/**
 * <p>概要	: Mail共有の抽象クラス</p>
 * <p>詳細	: Mail共有に共通する処理を定義する</p> 
 */
public abstract class AbstractMailShare {

	/** 各メール用のDatabaseマネージャ */
	protected MailDatabase mMailDatabase = null;
	
	/** SPP接続マネージャ */
	protected SPPConnectManager mSppConnMgr = null;
	
	/** コンテキスト */
	protected Context mContext = null;
	
	/** タイマー稼働状態 */
	private boolean isTimerRunning = false;
	
	/** タイマー遅延時間 */
	private long timedelay = 0;
	
	/**
	 * 
	 * <p>概要	: 各メール受信Receiverを登録する </p>
	 */	
	abstract void registeReceiver();
	
	
	/**
	 * 
	 * <p>概要	: Receiverを解除する </p>
	 */
	abstract void releaseReceiver();
	
	/**
	 * 
	 * <p>概要	: メールタイプを示す定数をリターンする </p>
	 * <p>戻り値 : メールタイプ</p>
	 */
	abstract int getMailType();
	
	/**
	 * <p>概要	: タイマー稼働状態を取得する。</p>
	 * <p>戻り値 : タイマー稼働状態</p>
	 */
	protected boolean isTimer() {
		return isTimerRunning;
	}
	
	/**
	 * <p>概要	: タイマーの遅延時間を取得する。</p>
	 * <p>戻り値 : タイマーの遅延時間</p>
	 */
	protected long getTimerDelay() {
		return timedelay;
	}
	
	
	/**
	 * 
	 * <p>概要	: タイマーを開始する </p>
	 */	
	protected synchronized void startTimer() {
		// 送信間隔を取得
		SendTimerManager timerMgr = SendTimerManager.getInstance();
		long delay = timerMgr.getNextTime();
		int mailType = this.getMailType();
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// The delay is in milliseconds and is cut to whole seconds, so 2500 ms schedules the alarm
		// 2 seconds ahead.
		calendar.add(Calendar.SECOND, (int)(delay / 1000));
		Intent intent = new Intent();
		
		// A mail type outside the four constants leaves the intent without an action.
		switch (mailType) {
		// メール
		case MailShare.MAIL_TYPE_EMAIL:
			intent.setAction("jp.galmerio.oshiraseshare.action.SEND_EMAIL_TIMER");
			break;
		
		// SMS
		case MailShare.MAIL_TYPE_SMS :
			intent.setAction("jp.galmerio.oshiraseshare.action.SEND_SMS_TIMER");
			break;
			
		// GMail	
		case MailShare.MAIL_TYPE_GMAIL :
			intent.setAction("jp.galmerio.oshiraseshare.action.SEND_GMAIL_TIMER");
			break;
			
		// PCMail
		case MailShare.MAIL_TYPE_PCMAIL :
			intent.setAction("jp.galmerio.oshiraseshare.action.SEND_PCMAIL_TIMER");
			break;
			
		default :
			break;
		}	
		
		// Request code 0 and an intent that differs only by action let stopTimer rebuild an equal
		// PendingIntent, which is what AlarmManager.cancel matches on.
		PendingIntent sender = PendingIntent.getBroadcast(this.mContext, 0, intent, 0);
		
		AlarmManager am = (AlarmManager) this.mContext.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP fires at the wall-clock time and wakes the device; set replaces any earlier
		// alarm with an equal PendingIntent.
		am.set(
				AlarmManager.RTC_WAKEUP,
				calendar.getTimeInMillis(),
				sender
		);
		
		// 遅延時間、状態設定
		this.timedelay = delay;
		this.isTimerRunning = true;	
	}
	
	/**
	 * 
	 * <p>概要	: タイマーを停止する </p>
	 */
	protected synchronized void stopTimer() {
		// Does nothing unless startTimer set the flag and neither send nor an earlier stop has
		// cleared it.
		if (this.isTimerRunning) {
			int mailType = this.getMailType();
			
			Intent intent = new Intent();
			
			switch (mailType) {
			// email
			case MailShare.MAIL_TYPE_EMAIL:
				
				intent.setAction("jp.galmerio.oshiraseshare.action.SEND_EMAIL_TIMER");
				break;
			
			case MailShare.MAIL_TYPE_SMS :
				
				intent.setAction("jp.galmerio.oshiraseshare.action.SEND_SMS_TIMER");
				break;
			
			case MailShare.MAIL_TYPE_GMAIL :
				
				intent.setAction("jp.galmerio.oshiraseshare.action.SEND_GMAIL_TIMER");
				break;
				
			case MailShare.MAIL_TYPE_PCMAIL :
				
				intent.setAction("jp.galmerio.oshiraseshare.action.SEND_PCMAIL_TIMER");
				break;
				
			default :
				break;

			}
			
			PendingIntent sender = PendingIntent.getBroadcast(this.mContext, 0, intent, 0);

			AlarmManager am = (AlarmManager) this.mContext.getSystemService(Context.ALARM_SERVICE);
			am.cancel(sender);
			
			// 遅延時間、状態設定
			this.timedelay = 0;
			this.isTimerRunning = false;
		}
	}
	
	/**
	 * <p>概要	: メールデータをSPP送信する</p>
	 */
	public void send() {
		// nullの場合処理を行わない
		if (this.mMailDatabase != null) {  
			// 受信したメールデータ取得
			MailData mailData = this.mMailDatabase.getMailData();
			
			// データ有
			if (mailData != null) {
				// SPPで送信するフォーマットを取得
				String sppCommand = mailData.getSppDataFormat();
				
				// SPPデータありの場合
				if (sppCommand != null && sppCommand.length() > 0) {
					// SPP送信
					this.mSppConnMgr.write(sppCommand.getBytes());	
				}
			}
					
			// タイマーリセット
			this.timedelay = 0;
			// The flags are cleared whenever a database exists, even if no data or SPP text was
			// produced, so the next observer change can start a new timer; the alarm itself is not
			// cancelled here.
			this.isTimerRunning = false;
		}
	}
}
