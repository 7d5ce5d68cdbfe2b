package jp.galmerio.oshiraseshare.mail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import jp.galmerio.oshiraseshare.util.LogManager;

/**
 * Tracks inbox conversation counts summed over every Google account on the device. No per-message
 * details are read, so sender and subject stay empty.
 */
public class GmailDatabase implements MailDatabase {
    /**
     * 未読件数
     */
    private int mMailUnReadNum = 0;

    /**
     * すべてのメール件数
     */
    private int mMailAllNum = 0;

    /**
     * コンテキスト
     */
    private Context mContext;
    
    /**
     * Stores the current counts as the baseline. The first getMailData call then only reports
     * growth since construction.
     */
    public GmailDatabase(Context context) {
        // コンテキスト
        mContext = context;
        // メール最終取得日
        updateNewMailLastTime();

    }
    
    /**
     * Gmail情報取得
     * @return MailData
     */
    public MailData getMailData() {
        
        // 取得数セット
        int _recenCount = updateNewMailRecieveCount();
        // 新着チェック結果
        MailData maildata = new MailData();
        // アカウント
        maildata.setAccount("");
        // 送信者アカウント
        maildata.setFromAddress("");
        // 送信者名
        maildata.setFromName("");
        // 新着メール件数
        maildata.setRecenCount(_recenCount);
        // メール種別
        maildata.setMailType (MailDatabase.MAIL_TYPE_G_MAIL);
        // 件名
        maildata.setSubject("");
        
        // The count is 0 unless both unread and total grew since the stored baseline.
        return maildata;
    }

    /**
     * 最終更新日時を更新
     */
    public void updateNewMailLastTime() {
        // Index 0 is the unread total and index 1 is the conversation total.
        int[] unRead = getMailUnReadNumAndAllNum();
        mMailUnReadNum = unRead[0];
        mMailAllNum = unRead[1];
    }
    
    /**
     * Gmail上のメールの状態に変化があるかどうかチェックする
     * @return true｜ 変化なし false｜ 変化あり 
     */
    public boolean checkMailType() {
        // 異常メール数チェック
        boolean overlapFlg = false;

        // 現在のメール数を取得
        int[] unRead = getMailUnReadNumAndAllNum();

        // 以前の数より少ない数の場合、新着はなし
        if ((mMailUnReadNum >= unRead[0]) || (mMailAllNum >= unRead[1])) {
            // 全ての件数を更新
            mMailUnReadNum = unRead[0];
            // If either count did not grow, this reports no change and resets the baseline. For
            // example, unread 3→5 with total 10→10 gives true. When both grow, the baseline is
            // left alone so getMailData can still compute the difference.
            mMailAllNum = unRead[1];
            overlapFlg = true;
        } 

        return overlapFlg;
    }
    
    /**
     * 新着メール件数を更新してセット
     */
    private int updateNewMailRecieveCount() {
        // Example: with a baseline of 2 unread and 10 total, current counts of 5 and 12 return 3
        // and store 5/12. If only one count grew, it returns 0 and keeps the baseline.
        int newMailRecieveCount = 0;

        // Gmail未読
        int[] unRead = getMailUnReadNumAndAllNum();

        // 新着メールがあるかどうかチェック
        if ((mMailUnReadNum < unRead[0])&&(mMailAllNum < unRead[1])) {
            // 新着分の件数を取得
            newMailRecieveCount = unRead[0] - mMailUnReadNum;
            // 全ての件数を更新
            mMailUnReadNum = unRead[0];
            mMailAllNum = unRead[1];
        }
        return newMailRecieveCount;
    }
    
    /**
     * Gmailメール件数を取得
     */
    private int[] getMailUnReadNumAndAllNum() {
        ContentResolver contentR = null;
        Cursor cursor = null;
        // 未読件数とすべてのメール件数（すべてのアカウントの合計）
        int[] unReadAndMailNum = {0, 0};
        // アカウントのリスト取得
        Account[] accountArray = getAccount();

        // アカウントごとに未読件数取得
        for (Account googleAccount : accountArray) {
            // The account name goes into the URI path without escaping.
            String account = googleAccount.name;
            try {
                /* ------------ 処理内容 ------------
                 * Gmail未読を検出
                 */
                String authority = "com.google.android.gm";
                String uriLabel = "^i";
                String uriString = "content://" + authority + "/" + account
                        + "/label/" + uriLabel;

                contentR = mContext.getContentResolver();
                // URIを生成
                Uri uri = Uri.parse(uriString);
                // A failure on any account is logged and the stored counts are returned, so a
                // check that misses an account neither lowers the baseline nor reports new mail.
                // With no accounts the result is {0, 0}.
                cursor = contentR.query(uri, null, null, null, null);
                
                // すべてのメールをチェック
                if (cursor != null && cursor.moveToFirst()) {
                    // numUnreadConversations : Gmail 未読件数
                    // numConversations : Gmail全体件数
                    long unRead = cursor.getLong(cursor.getColumnIndex("numUnreadConversations"));
                    LogManager.debugLog("Gmail Inbox 未読件数 = " + String.valueOf(unRead));
                    // The compound assignment narrows the long to int without a cast.
                    unReadAndMailNum[0] += unRead;
                    long allNum = cursor.getLong(cursor.getColumnIndex("numConversations"));
                    LogManager.debugLog("Gmail Inbox 件数     = " + String.valueOf(allNum));
                    unReadAndMailNum[1] += allNum;
                }
                
            } catch (Exception e) {
                LogManager.errorLog("Gmail getMailUnReadNumAndAllNum Error : " + e);
                return new int[] {mMailUnReadNum, mMailAllNum};
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return unReadAndMailNum;
    }
    
    /**
     * Android上設定済みのGoogleアカウントを取得
     */
    private Account[] getAccount(){
        Account[] googleAccounts = AccountManager.get(mContext).
                getAccountsByType("com.google");
        return googleAccounts;
    }
}
