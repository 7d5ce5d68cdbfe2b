package jp.galmerio.oshiraseshare.mail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import jp.galmerio.oshiraseshare.util.ConvertSoftbankEmoji;
import jp.galmerio.oshiraseshare.util.LogManager;
import jp.galmerio.oshiraseshare.util.PhoneBookUtil;

/**
 * Eメールデータベースクラス
 */
public class EmailDatabase implements MailDatabase {

    /** EMAIL種別 */
    private static final int MESSAGE_TYPE_EMAIL = 1;
    /** SMS種別 */
    private static final int MESSAGE_TYPE_SMS = 2;
    
    /** SBMのEmailアドレス取得用URI */
    private static final String SBM_ADR_URI =
        "content://decoremail/extapp/address/message/";
    /** SBMの新着メール件数取得用URI */
    private static final String SBM_MSG_URI =
        "content://decoremail/extapp/message";
    /** SBMの全メール取得用URI */
    private static final String SBM_BASE_URI =
        "content://decoremail/extapp";

    /** SBM SQL条件句 */
    private static final String SBM_ORDER_TIMESTAMP_DESC = "ref_timeStamp desc LIMIT 1"; // Eメール降順並び替え

    /** 前回チェック時のメール最終受信日時 */
    private String mNewMailLastTime = "0";

    /** コンテキスト */
    private Context mContext;

    /** メール種別 */
    private int mMailType = MESSAGE_TYPE_EMAIL;
    
    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param mailType 1:E-Mail 2:SMS
     */
    public EmailDatabase(Context context, int mailType) {
        // Records the newest current timestamp as the baseline, so the first getMailData call only
        // counts unread messages at or after it. Because the filter is ">=", the newest message
        // that already exists still matches.
        super();
        // コンテキスト
        mContext = context;
        // メール種別
        mMailType = mailType;
        // メール最終取得日
        updateNewMailLastTime();

    }
    
    /**
     * Returns null when no unread message of mMailType in folder -1 is at or after the stored
     * timestamp, and also when a query fails. No sort order is passed, so which row supplies the
     * sender and text depends on the provider. The count is the number of matching rows.
     */
    public MailData getMailData() {
        
        // SBM新着メール件数
        int recenCount = 0;
        // Eメール件名
        String subject = null;
        // SMS本文
        String textContent = null;

        ContentResolver contentR = null;
        Cursor cursor = null;
        Cursor cursor2 = null;

        MailData maildata = null;
        try {
            /* ------------ 処理内容 ------------
             * 新着メール(未読)を検出
             */
            // 未読フラグがFALSEかつメッセージ種別がメール受信のデータ検索
            final String selectClause = "ref_folderId = -1 AND ref_flagRead = 0 AND ref_msgType = " + mMailType +
                             " AND ref_timeStamp >= " + mNewMailLastTime;
            // mNewMailLastTime is "0" or a timestamp string read from the provider. It is placed
            // into the clause without quotes.
            contentR = mContext.getContentResolver();
            // URIを生成
            Uri uri = Uri.parse(SBM_MSG_URI);
            // 新着メールCursor
            cursor = contentR.query(uri, null, selectClause, null, null);
            
            // すべてのメールをチェック
            if (cursor != null && cursor.moveToFirst()) {
                // レコード数セット
                recenCount = cursor.getCount();

                // Eメール取得情報取得
                String _id = cursor.getString(cursor.getColumnIndex("ref_id"));                    // Eメールメッセージ固有ID
                String _msgtype = cursor.getString(cursor.getColumnIndex("ref_msgType"));          // メッセージ種別 1:メール 2:SMS
                String _flagread = cursor.getString(cursor.getColumnIndex("ref_flagRead"));        // フラグ読み取り 0:未読 1:既読
                String _timestamp = cursor.getString(cursor.getColumnIndex("ref_timeStamp"));      // タイムスタンプ
                subject = cursor.getString(cursor.getColumnIndex("ref_subject"));              // Eメールタイトル
                textContent = cursor.getString(cursor.getColumnIndex("ref_textContent"));      // SMS本文

                LogManager.debugLog("------------------------------");
                LogManager.debugLog("件数         = " + String.valueOf(recenCount));
                LogManager.debugLog("id           = " + _id);
                LogManager.debugLog("msgtype      = " + _msgtype);
                LogManager.debugLog("flagRead     = " + _flagread);
                LogManager.debugLog("timeStamp    = " + _timestamp);
                LogManager.debugLog("subject      = " + subject);
                LogManager.debugLog("textContent  = " + textContent);

                // 絵文字コードをSOFT2WILLに変換
                subject = convertEmojiSBM2WILLCOM(subject);
                // Null or empty input comes back as "", so subject and textContent are never null
                // after this point.
                textContent = convertEmojiSBM2WILLCOM(textContent);

                // メール/SMS送信先情報取得
                String displayName = null;
                String address = null;
                String selectClause2 = "ref_addressType = 0"; // 送信元アドレス
                // Looks up the sender rows for this message id. If no row matches, displayName and
                // address both stay null.
                cursor2 = contentR.query(Uri.parse(SBM_ADR_URI + _id), null, selectClause2, null, null);
                
                if (cursor2.moveToFirst()) {
                    
                    displayName = cursor2.getString(cursor2.getColumnIndex("ref_displayName")); // Eメール送信者
                    if (displayName != null && displayName.length() > 0) {
                        // Removes every "/TYPE=PLMN" occurrence, not only a trailing one.
                        displayName = displayName.replaceAll("/TYPE=PLMN", "");
                    }
                       
                    address = cursor2.getString(cursor2.getColumnIndex("ref_address")); // Eメールアドレス
                    LogManager.debugLog("-----");
                    LogManager.debugLog("displayName = " + displayName);
                    LogManager.debugLog("address     = " + address);
                }
                
                // 電話帳を参照
                PhoneBookUtil phoneBook = new PhoneBookUtil(mContext);
                String contactsName = null;
                // An address counts as a phone number if it still parses as a number once hyphens
                // are removed. For example, "03-1234-5678" parses as 0312345678. Such addresses go
                // to the number lookup even for the Email type. With no sender row there is nothing
                // to look up.
                if (address == null) {
                    // 送信元なしの場合は電話帳を参照しない
                } else if (mMailType == MESSAGE_TYPE_SMS || isNumber(address)) { // SMSまたは電話番号の場合
                    contactsName = phoneBook.getDisplayNameByNumber(address);
                } else { // EMAILの場合
                    contactsName = phoneBook.getDisplayNameByMailAddress(address);
                }
                // A non-empty phone book name replaces the provider's display name.
                if (contactsName != null && contactsName.length() > 0) {
                    displayName = contactsName.replaceAll("/TYPE=PLMN", "");
                }
                
                // 新着データを返す
                maildata = new MailData();
                // アカウント
                maildata.setAccount("");
                // 送信者アカウント
                maildata.setFromAddress(address);
                // 送信者名
                maildata.setFromName(displayName);
                // 新着メール件数
                maildata.setRecenCount(recenCount);
                // For SMS the body text is stored in the subject field.
                if (mMailType == MESSAGE_TYPE_EMAIL) {
                    // EMAIL
                    maildata.setMailType (MailDatabase.MAIL_TYPE_E_MAIL);
                    // 件名
                    maildata.setSubject(subject);
                    
                } else {
                    // SMSの場合
                    // メール種別
                    maildata.setMailType (MailDatabase.MAIL_TYPE_SMS_MAIL);
                    // 件名
                    maildata.setSubject(textContent);
                }
            }
            
        } catch (Exception e) {
            // The exception is logged and not rethrown. maildata stays null when the failure
            // happens before it is created.
            LogManager.errorLog("Email(SMS) getMailData Error : " + e);
        } finally {
            // Both cursors are closed on every path, cursor2 before cursor.
            if (cursor2 != null) {
                cursor2.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        // Runs even when nothing matched or a query failed. The next threshold becomes the newest
        // timestamp of this type, whether that message is read or unread.
        updateNewMailLastTime();
        
        return maildata;
    }
    
    /**
     * 数値かどうかチェックする。
     * @param str   文字列
     * @return  true｜数値 false｜数値でない。
     */
    private boolean isNumber(String str) {
       boolean ret = false;
       // Hyphens are removed before parsing, so dashed numbers qualify. Double.parseDouble also
       // accepts forms such as "1e5", and those count as numbers here.
       str = str.replaceAll("-", "");

       try{
          Double.parseDouble(str);
          ret = true;
       }catch (NumberFormatException e) {
          ret = false;
       }
       return ret;
    }

    /**
     * メール最終更新日時を最新に更新（テンポラリ）
     * getMailData()を呼び出し後デバイスへ接続後にテンポラリ
     * 保存を行う。
     */
    public void updateNewMailLastTime() {
        // Sets the threshold to the latest timestamp. It becomes "0" when nothing is found or the
        // query fails.
        mNewMailLastTime = getNewMailLastTime();
    }
    
    /**
     * 新着Eメールがあるかチェック
     * @return true｜ 変化なし false｜ 変化あり
     */
    public boolean checkMailType() {
        // Returns true when the latest timestamp is unchanged. On a change it stores the new
        // value, so a repeat call with no new mail returns true.
        boolean overlapFlg = true;
        // 現在のメール受信日時を取得
        String resetMailLastTime = getNewMailLastTime();
        if (mNewMailLastTime.equals(resetMailLastTime)) {
            // 同じ
            overlapFlg = true;
        } else {
            // 違う
            mNewMailLastTime   = resetMailLastTime;
            overlapFlg = false;
        }
        return overlapFlg;
    }

    /**
     * Eメールのメール最終受信日時を取得
     */
    private String getNewMailLastTime() {
        // "0" is returned when there is no row or on error. Under the ">=" filter, that value
        // matches every message.
        String lastTime = "0";
        // メッセージ種別がメール受信のデータ検索
        final String selectClause = "ref_folderId = -1 AND ref_msgType = " + mMailType;
        
        ContentResolver contentR = null;
        Cursor cursor = null;

        // The sort string ends in "LIMIT 1", so at most the newest row comes back.
        try {
            /* ------------ 処理内容 ------------
             * Eメール直近の受信日時のみを取得する
             */

            contentR = mContext.getContentResolver();
            // URIを生成
            Uri uri = Uri.parse(SBM_MSG_URI);
            // 新着メールCursor
            cursor = contentR.query(uri, null, selectClause, null, SBM_ORDER_TIMESTAMP_DESC);
            
            // すべてのメールをチェック
            if (cursor != null && cursor.moveToFirst()) {
                // Eメール取得日時
                lastTime = cursor.getString(cursor.getColumnIndex("ref_timeStamp"));                    // 最終受信日時
            }
            
        } catch (Exception e) {
            LogManager.errorLog("Email(SMS) getNewMailLastTime Error : " + e);
            return lastTime;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return lastTime;
    }
    
    /**************************************************
     * [関数名] convertEmojiSBM2WILLCOM
     * [処理内容] Softbank→WillcomまでUnicode変換
     * [引数] String （変換元文字列）
     * [戻り値] String （変換後文字列）
     **************************************************/
    private String convertEmojiSBM2WILLCOM(String strInput) {
        // Each char is checked on its own, so only single-unit private-use chars (U+E000–U+F8FF)
        // are converted. The code is passed as unpadded lowercase hex, e.g. U+E001 becomes "e001".
        StringBuffer sb = new StringBuffer();
        if (strInput != null && strInput.length() > 0) {
            char[] str = strInput.toCharArray();
            for (char c : str) {
                // Softbankコードの場合
                if (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.PRIVATE_USE_AREA) {
                    String resultCode = ConvertSoftbankEmoji.fromUnicodeSoftbankToUnicodeWillcomGlyph(Integer.toHexString(c));
                    // A code with no mapping keeps its original char.
                    if (resultCode != null && resultCode.length() > 0) {
                        sb.append(resultCode);
                    } else {
                        sb.append(c);
                    }
                } else {
                    sb.append(c);
                }
            }
        }

        // Empty or null input yields "", never null.
        String rslt = "";
        if (sb != null && sb.length() > 0) {
            rslt = sb.toString();
        }
        return rslt;
    }
}
