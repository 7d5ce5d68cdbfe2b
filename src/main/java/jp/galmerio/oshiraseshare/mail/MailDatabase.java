package jp.galmerio.oshiraseshare.mail;

/**
 * Each MAIL_TYPE string is written verbatim into the mail-type field of the output line.
 */
public interface MailDatabase {

    /** メール種別 EMAIL */
    public final static String MAIL_TYPE_E_MAIL = "Email";
    /** メール種別 SMS */
    public final static String MAIL_TYPE_SMS_MAIL = "SMS";
    /** メール種別 PCMAIL */
    public final static String MAIL_TYPE_PC_MAIL = "PCmail";
    /** メール種別 GMAIL */
    public final static String MAIL_TYPE_G_MAIL = "Gmail";
    
    /**
     * メールデータを取得する
     * @return メールデータ
     */
    public MailData getMailData();
    
    /** 最終メール受信日時を更新 */
    public void updateNewMailLastTime();  
}
