/*
 * Reads unread messages from the email app's content provider and turns the first one into a
 * MailData for sharing. A baseline timestamp, mNewMailLastTime, is shared by every method: the
 * constructor seeds it, getMailData filters on it and then refreshes it, and checkMailType
 * compares it with the provider's newest timestamp to decide whether anything arrived.
 * getNewMailLastTime is the query that supplies that newest timestamp, falling back to "0".
 */
package jp.galmerio.oshiraseshare.mail;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import jp.galmerio.oshiraseshare.util.LogManager;

/**
 * <p>概要	: PCmail DatabaseManagerです。</p>
 */
public class PCmailDatabase implements MailDatabase {

	/** PC MailアプリのMessageテーブルURI */
	private static final String PCMAIL_MSG_URI 				= "content://com.android.email.provider/message";
	/** PC MailアプリのAccountテーブルURI */
	private static final String PCMAIL_ACCOUNT_URI			= "content://com.android.email.provider/account";
	/** PC MailアプリのベースURI */
	private static final String PCMAIL_BASE_URI 			= "content://com.android.email.provider";
	/** PC Mailアプリの最新の受信日時を取得するためのソート条件 */
	private static final String PCMAIL_ORDER_TIMESTAMP_DESC	= "timeStamp desc LIMIT 1";
	
	/** 新着受信 時間 */
	private String mNewMailLastTime = "0";
	
	/** コンテキスト */
	private Context mContext = null;
	
	/**
	 * 
	 * <p>概要	:コンストラクタ </p>
	 * @param context (i)コンテキスト
	 */
	public PCmailDatabase(Context context) {
		// The baseline is read at construction, so getMailData only counts unread messages whose
		// timeStamp is at least the newest one seen here; that newest message itself still matches
		// because the filter uses >=.
		this.mContext = context;
		// 新着受信時間を取得
		updateNewMailLastTime();
	}

	/**
	 * <p>概要	: mailデータを取得 </p>
	 * <p>戻り値 : mailデータ </p>
	 */
	@Override
	public MailData getMailData() {
		LogManager.debugLog("getMailData ----- in");
		Cursor mailcursor = null;		
		Cursor accountcursor = null;
		MailData maildata = null;
		String mailadr = null;
		String name = null;
		// 最新の未読メール件数
		int recencount = 0;
		// 送信元アドレスの末尾として扱うドメイン
		String extension[] = {
	            ".jp", 
	            ".com", 
	            ".net",
	        };
		
		// Any exception below is logged and swallowed, and maildata keeps whatever was assigned
		// before it.
		try {
			// 最新の未読メールの情報
			String msg_where = "flagRead = 0 AND timeStamp >= " + mNewMailLastTime;
			
			LogManager.debugLog("getMailData - select = " + msg_where);
			// The where clause is built by concatenating the baseline string, and no sort order is
			// given, so which unread row comes first is up to the provider.
			mailcursor = this.mContext.getContentResolver().query(Uri.parse(PCMAIL_MSG_URI), null, msg_where, null, null);
			if (mailcursor == null) {
				LogManager.debugLog("getMailData - PCMAIL_MSG_URI Cursor == null");
			} else {
				LogManager.debugLog("getMailData - PCMAIL_MSG_URI Cursor != null");
			}
					
			if (mailcursor != null) {
				// recencount is every unread row at or after the baseline, while the fields below
				// come only from the first row; with a baseline of "0" every unread message is
				// counted.
				recencount = mailcursor.getCount();
				LogManager.debugLog("新着件数                   = " + String.valueOf(recencount));
				
				if(mailcursor.moveToFirst()){
	    			// Only subject, displayName, accountKey and fromList feed the result; the
	    			// other columns are read just for the debug log.
	    			String id = mailcursor.getString(mailcursor.getColumnIndex("_id"));
	    	    	String displayName = mailcursor.getString(mailcursor.getColumnIndex("displayName"));
	    	    	String timeStamp = mailcursor.getString(mailcursor.getColumnIndex("timeStamp"));
	    	    	String subject = mailcursor.getString(mailcursor.getColumnIndex("subject"));
	    	    	String flagRead = mailcursor.getString(mailcursor.getColumnIndex("flagRead"));
	    	    	String flagLoaded = mailcursor.getString(mailcursor.getColumnIndex("flagLoaded"));
	    	    	String flagFavorite = mailcursor.getString(mailcursor.getColumnIndex("flagFavorite"));
	    	    	String flagAttachment = mailcursor.getString(mailcursor.getColumnIndex("flagAttachment"));
	    	    	String flags = mailcursor.getString(mailcursor.getColumnIndex("flags"));
	    	    	String clientId = mailcursor.getString(mailcursor.getColumnIndex("clientId"));
	    	    	String messageId = mailcursor.getString(mailcursor.getColumnIndex("messageId"));
	    	    	String mailboxKey = mailcursor.getString(mailcursor.getColumnIndex("mailboxKey"));
	    	    	String accountKey = mailcursor.getString(mailcursor.getColumnIndex("accountKey"));
	    	    	String fromList = mailcursor.getString(mailcursor.getColumnIndex("fromList"));
	    	    	String toList = mailcursor.getString(mailcursor.getColumnIndex("toList"));
	    	    	String bccList = mailcursor.getString(mailcursor.getColumnIndex("bccList"));
	    	    	String replyToList = mailcursor.getString(mailcursor.getColumnIndex("replyToList"));
	    	    	String meetingInfo = mailcursor.getString(mailcursor.getColumnIndex("meetingInfo"));
				    		
	    	    	LogManager.debugLog("--- Message Info ---");
	    			LogManager.debugLog("id             = " + id);
	    			LogManager.debugLog("displayName    = " + displayName);
	    			LogManager.debugLog("timeStamp      = " + timeStamp);
	    			LogManager.debugLog("subject        = " + subject);
	    			LogManager.debugLog("flagRead       = " + flagRead);
	    			LogManager.debugLog("flagLoaded     = " + flagLoaded);
	    			LogManager.debugLog("flagFavorite   = " + flagFavorite);
	    			LogManager.debugLog("flagAttachment = " + flagAttachment);
	    			LogManager.debugLog("flags          = " + flags);
	    			LogManager.debugLog("clientId       = " + clientId);
	    			LogManager.debugLog("messageId      = " + messageId);
	    			LogManager.debugLog("mailboxKey     = " + mailboxKey);
	    			LogManager.debugLog("accountKey     = " + accountKey);
	    			LogManager.debugLog("fromList       = " + fromList);
	    			LogManager.debugLog("toList         = " + toList);
	    			LogManager.debugLog("bccList        = " + bccList);
	    			LogManager.debugLog("replyToList    = " + replyToList);
	    			LogManager.debugLog("meetingInfo    = " + meetingInfo);
	    			
	    			// 新着メールのアカウント情報を取得
	    			String name_where = "_id = " + accountKey;
					// Looks up the sending account by the message's accountKey; if no row matches,
					// name stays null and setAccount receives null.
					accountcursor = this.mContext.getContentResolver().query(Uri.parse(PCMAIL_ACCOUNT_URI), null, name_where, null, null);
					if (accountcursor == null) {
						LogManager.debugLog("getMailData - PCMAIL_ACCOUNT_URI Cursor == null");
					} else {
						LogManager.debugLog("getMailData - PCMAIL_ACCOUNT_URI Cursor != null");
					}
					
					if (accountcursor != null) {
						int accountnum = accountcursor.getCount();
						LogManager.debugLog("アドレス件数        = " + String.valueOf(accountnum));
						
						if (accountcursor.moveToFirst()) {
				    		name = accountcursor.getString(accountcursor.getColumnIndex("displayName"));
				    		String emailaddress = accountcursor.getString(accountcursor.getColumnIndex("emailAddress"));
				    		LogManager.debugLog("--- Account Info ---");
				    		LogManager.debugLog("accuntName   = " + name);
				    		LogManager.debugLog("emailaddress = " + emailaddress);
						} 
					}
					
	    			// MailData is created only once a message row exists, so null is returned when
	    			// the cursor is null or empty, or an exception occurs before here; an
	    			// exception after it, such as split on a null fromList, returns this object
	    			// with only the account set.
	    			maildata = new MailData();
	    			// アカウント情報を設定
	    			maildata.setAccount(name);
	    			// 送信元メールアドレスを取得
	    			mailadr = fromList;
	    			
	    			// Suffixes are tried in array order, and the first one found anywhere after
	    			// the first @ wins, not the earliest position. If none is found, or fromList
	    			// holds no @, mailadr stays the whole fromList.
	    			String[] parts = fromList.split("@");
	    			
	    			// ドメイン末尾までを送信元アドレスとして切り出す
	    			for (String suffix : extension) {
	    				int index = (parts.length > 1) ? parts[1].indexOf(suffix) : -1;
	    				if (index != -1) {
	    					mailadr = fromList.substring(0, parts[0].length() + 1 + index + suffix.length());
	    					break;
	    				}
	    			}
	    		
	    			maildata.setFromAddress(mailadr);
					maildata.setFromName(displayName);
					
					// 新着件数を設定
	    			maildata.setRecenCount(recencount);	 
	    			// メールタイプを設定
	    			maildata.setMailType(MailDatabase.MAIL_TYPE_PC_MAIL);
	    			// 件名を設定
	    			maildata.setSubject(subject);	
				}						
			}
		} catch (Exception e) {
			LogManager.errorLog("PCmail - getMailData Error : " + e);	
		} finally {
			// Both cursors are closed whether or not the read completed; the exit log appears only
			// when the message cursor was obtained.
			if (accountcursor != null) {
				accountcursor.close();
			}
			if (mailcursor != null) {
				mailcursor.close();
				LogManager.debugLog("getMailData ----- out");
			}			
		}	
		// The baseline moves to the newest timestamp after every call, even a failed one, so the
		// next getMailData only sees unread mail at or after that point.
		this.updateNewMailLastTime();
		return maildata;
	}

	/**
	 * 
	 * <p>概要	: 最新のメール（受信）の日時を更新 </p>
	 */
	@Override
	public void updateNewMailLastTime() {
		this.mNewMailLastTime = this.getNewMailLastTime();
	}

	/**
	 * 
	 * 
	 * <p>概要	: 新着メールの有無を判定する </p>
	 * <p>戻り値 : 新着なしの場合true、新着ありの場合false</p>
	 */
	public boolean checkMailType() {		
		// Returns true when the provider's newest timestamp equals the baseline and false
		// otherwise; on false the baseline takes the new value, so a repeat call with no further
		// change returns true. Equality is by string, so any difference, not only a later time,
		// counts as new.
		boolean status = false;
		// 最新のメール（受信）の日時を取得
		String newmaillasttime;
		
		newmaillasttime = this.getNewMailLastTime();
		
		LogManager.debugLog("newmaillasttime  = " + newmaillasttime);
		LogManager.debugLog("mNewMailLastTime = " + mNewMailLastTime);
		
		// 新着なしのとき
		if (this.mNewMailLastTime.equals(newmaillasttime)) {

			LogManager.debugLog("checkMailType : ture");
			
			status = true;
		} else { // 新着あり
			LogManager.debugLog("checkMailType : flase");
			this.mNewMailLastTime = newmaillasttime;
		}
		
		return status;
	}

	/**
	 * <p>概要	: MessageテーブルからtimeStamp「最後に受信した時刻」を取得する。<br/>
	 * 			  timeStampの降順、且つ１件のみを取得する。</p>
	 * <p>戻り値 : MessageテーブルからtimeStamp「最後に受信した時刻」 </p>
	 */
	private String getNewMailLastTime() {
		LogManager.debugLog("getNewMailLastTime ----- in");
		Cursor cursor = null;
		// Returned unchanged when the cursor is null, has no rows, or the query throws.
		String timeStamp = "0";
		
		try {
			// The sort order text carries "LIMIT 1" after the descending timestamp, so only the
			// newest row is requested, provided the provider places the order text into its SQL.
			cursor = this.mContext.getContentResolver().query(
					Uri.parse(PCMAIL_MSG_URI), 
					null, null, null, PCMAIL_ORDER_TIMESTAMP_DESC);
			
			if (cursor == null) {
				LogManager.debugLog("getNewMailLastTime - cur query null : " + PCMAIL_MSG_URI);
			} else {
				LogManager.debugLog("getNewMailLastTime - cur query not null : " + PCMAIL_MSG_URI);
			}
			
			if (cursor != null) {
				LogManager.debugLog("getNewMailLastTime - cur.getCount() : " + cursor.getCount());
				if (cursor.moveToFirst()) {
					timeStamp = cursor.getString(cursor.getColumnIndex("timeStamp"));
				}
			}
		} catch (Exception e) {
			LogManager.errorLog("PCmail - getNewMailLastTime Error : " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			LogManager.debugLog("getNewMailLastTime ----- out");
		}
		LogManager.debugLog("getNewMailLastTime return = " + timeStamp);
		return timeStamp;
	}
}
