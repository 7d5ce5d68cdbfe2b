package jp.galmerio.oshiraseshare.mail;

import jp.galmerio.oshiraseshare.spp.SppMailData;

/**
 * メールデータクラス
 */
public class MailData implements SppMailData {
    
    /** アカウントの最大長 */
    private static final int MAX_LEN_ACCOUNT = 24; // アカウント
    /** Eメール送信先名前の最大値 */
    private static final int MAX_LEN_FROM_NAME = 24; // Eメール送信先名前
    /** Eメール送信先アドレスの最大値 */
    private static final int MAX_LEN_FROM_ADD = 255; // Eメール送信先アドレス
    /** Eメール件名の最大値 */
    private static final int MAX_LEN_SUBJECT = 50; // Eメール件名
    /** Eメール件数の最大値 */
    private static final int MAX_SIZE_RECEN_CNT = 999; // Eメール件数
    
    /** Eメール送信先名前 */
    private String fromName;
    /** Eメール送信先アドレス */
    private String fromAddress;
    /** Eメール件名 */
    private String subject;
    /** メール種別 */
    private String mailType;
    /** アカウント */
    private String account;
    /** 新着件数 */
    private int recenCount;

    /**
     * コンストラクタ
     */
    public MailData() {
        super();
    }

    /**
     * Getter Eメール送信先名前
     * @return Eメール送信先名前
     */
    public String getFromName() {
        return fromName;
    }

    /**
     * Setter Eメール送信先名前
     * @param fromName Eメール送信先名前
     */
    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    /**
     * Getter Eメール送信先アドレス
     * @return Eメール送信先アドレス
     */
    public String getFromAddress() {
        return fromAddress;
    }

    /**
     * Setter Eメール送信先アドレス
     * @param fromAddress Eメール送信先アドレス
     */
    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    /**
     * Getter Eメール件名
     * @return Eメール件名
     */
    public String getSubject() {
        return subject;
    }

    /**
     * Setter Eメール件名
     * @param subject Eメール件名
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Getter メール種別
     * @return メール種別
     */
    public String getMailType() {
        return mailType;
    }

    /**
     * Setter メール種別
     * @param mailType メール種別
     */
    public void setMailType(String mailType) {
        this.mailType = mailType;
    }

    /**
     * Getter アカウント
     * @return アカウント
     */
    public String getAccount() {
        return account;
    }

    /**
     * Setter アカウント
     * @param account アカウント
     */
    public void setAccount(String account) {
        this.account = account;
    }

    /**
     * Getter 新着件数
     * @return 新着件数
     */
    public int getRecenCount() {
        return recenCount;
    }

    /**
     * Setter 新着件数
     * @param recenCount 新着件数
     */
    public void setRecenCount(int recenCount) {
        this.recenCount = recenCount;
    }
    
    /**
     * Produces one CRLF-terminated line of quoted fields, e.g.
     * "DATA","name","a@b","Hi","Email","","3"\r\n. Values are inserted without escaping.
     */
    @Override
    public String getSppDataFormat() {
        
        // 書式　{ "DATA","差出人","メールアドレス", "件名", "Email(SMS)","受信アカウント", "件数" }
        StringBuffer sb = new StringBuffer();
        sb.append("\"DATA\",\"");
        // Each text field is cut to a fixed number of chars: name 24, address 255, subject 50,
        // account 24. A null value becomes "".
        String _fromName = cutSppData(fromName, MAX_LEN_FROM_NAME);
        // 差出人
        sb.append(_fromName + "\",\"");
        String _fromAddress = cutSppData(fromAddress, MAX_LEN_FROM_ADD);
        // メールアドレス
        sb.append(_fromAddress + "\",\"");
        String _subject = cutSppData(subject, MAX_LEN_SUBJECT);
        // 件名
        sb.append(_subject + "\",\"");
        // Email(SMS)
        sb.append(mailType + "\",\"");
        String _account = cutSppData(account, MAX_LEN_ACCOUNT);
        // 受信アカウント
        sb.append(_account + "\",\"");
        // 件数
        int count;
        // Counts above 999 are capped, e.g. 1200 is written as 999. Values of 999 or less,
        // including negative ones, are written as is.
        if (recenCount <= MAX_SIZE_RECEN_CNT) {
            count = recenCount;
        } else {
            count = MAX_SIZE_RECEN_CNT;
        }
        sb.append(count + "\"\r\n");
        
        return sb.toString();
    }
    
    /**
     * SPPデータ切り詰め
     * @param srcData 変換元データ
     * @param length 変換長さ
     * @return 変換データ
     */
    private String cutSppData(String srcData, int length) {
        String ret = null;

        if (srcData == null) {
            ret = "";
        } else if (srcData.length() > length) {
            // Length is counted in UTF-16 units, so a surrogate pair at the cut point can be
            // split.
            ret = srcData.substring(0, length);
        } else {
            ret = srcData;
        }
        return ret;
    }
}
