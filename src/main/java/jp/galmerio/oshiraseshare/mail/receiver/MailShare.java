package jp.galmerio.oshiraseshare.mail.receiver;

/**
 * <p>概要	:MAIL共有 動作interfaceです。</p>
 * <p>詳細	: Emailの種類をConstant変数で定義する</p> 
 */
public interface MailShare {
	/** メールタイプキー */
	public static final String KEY_MAIL_TYPE = "mail_type";
	
	/** メールタイプ（メール） */
	public static final int MAIL_TYPE_EMAIL	= 0;
	
	/** メールタイプ（SMS） */
	public static final int MAIL_TYPE_SMS = 1;
	
	/** メールタイプ（GMAIL） */
	public static final int MAIL_TYPE_GMAIL = 2;
	
	/** メールタイプ（PCMAIL） */
	public static final int MAIL_TYPE_PCMAIL = 3;
	
	/**
	 * 
	 * <p>概要	: メールデータを送信する </p>
	 */
	public void send();
	
	/**
	 * 
	 * <p>概要	: 受信を開始する </p>
	 */
	public void start();
	
	/**
	 * 
	 * <p>概要	: 受信を停止する </p>
	 */
	public void stop();
}
