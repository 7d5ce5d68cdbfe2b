package jp.galmerio.oshiraseshare;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** 
 * 
 * Preferenceの設定を行うためのヘルパークラス<br>
 *
 */
public final class InfoSharePreference {

    /**
     * These keys must match the preference keys found by InfoShareActivity. The activity's
     * checkboxes and this class therefore read and write the same values.
     */
    private static final String KEY_APP_START = "start_checkbox";
    private static final String KEY_CHK_EMAIL = "email_checkbox";
    private static final String KEY_CHK_SMS   = "sms_checkbox";
    private static final String KEY_CHK_GMAIL = "gmail_checkbox";
    private static final String KEY_SHOW_SPLASH = "show_splash_flag";
    private static final String KEY_ADDRESS   = "mac_address";
    private static final String KEY_PRE_ADDRESS   = "pre_address";

    /**
     * Defaults used until a value is saved: app start, Email and SMS on, Gmail off.
     */
    private static final boolean DEF_APP_START_CHK = true;
    private static final boolean DEF_EMAIL_CHK = true;
    private static final boolean DEF_SMS_CHK   = true;
    private static final boolean DEF_GMAIL_CHK = false;


    private SharedPreferences pref;
    private Context mContext;

    public  InfoSharePreference(Context context) {
            mContext = context;
            pref = PreferenceManager.getDefaultSharedPreferences(mContext);
    }


    /**
     * アプリ起動時のチェックボックスの設定を取得<br>
     *
     * @return true 起動時にサービスを起動 (デフォルト)<br>
     *         false サービス起動しない
     */
    public boolean getAppStartCheck() {
            return pref.getBoolean(KEY_APP_START, DEF_APP_START_CHK);
    }

    /**
     * アプリ起動時のチェックボックスの設定を保存<br>
     *
     * @param flag
     *               true 起動時にサービスを起動 (デフォルト)<br>
     *               false サービス起動しない
     */
    public void setAppStartCheck(boolean flag) {

            // commit() writes synchronously, so the value is stored before the setter returns.
            // Every setter below works the same way.
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(KEY_APP_START, flag);
            editor.commit();
    }

    /**
     * Emailチェックボックスの設定を取得<br>
     *
     * @return true チェックON Emailに投稿される (デフォルト)<br>
     *         false チェックOFF Emailに投稿されない
     */
    public boolean getChkEmail() {
            return pref.getBoolean(KEY_CHK_EMAIL, DEF_EMAIL_CHK);
    }

    /**
     * Emailチェックボックスの設定を保存<br>
     *
     * @param flag
     *               true チェックON Emailに投稿される (デフォルト)<br>
     *               false チェックOFF Emailに投稿されない
     */
    public void setChkEmail(boolean flag) {

            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(KEY_CHK_EMAIL, flag);
            editor.commit();
    }

    /**
     * SMS投稿チェックをするかどうかの設定を取得<br>
     *
     * @return true チェックON SMSに投稿される (デフォルト)<br>
     *         false チェックOFF SMSに投稿されない
     */
    public boolean getChkSms() {
            return pref.getBoolean(KEY_CHK_SMS, DEF_SMS_CHK);
    }

    /**
     * SMSチェックボックスの設定を保存<br>
     *
     * @param flag
     *               true チェックON SMSに投稿される (デフォルト)<br>
     *               false チェックOFF SMSに投稿されない 
     */
    public void setChkSms(boolean flag) {

            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(KEY_CHK_SMS, flag);
            editor.commit();
    }
    /**
     * Gmail投稿チェックをするかどうかの設定を取得<br>
     *
     * @return true チェックON Gmailにも投稿される<br>
     *         false チェックOFF Gmailに投稿されない (デフォルト)
     */
    public boolean getChkGmail() {
            return pref.getBoolean(KEY_CHK_GMAIL, DEF_GMAIL_CHK);
    }

    /**
     * Gmailのチェックボックスの設定を保存<br>
     *
     * @param flag
     *               true チェックON Gmailに投稿される<br>
     *               false チェックOFF Gmailに投稿されない (デフォルト)
     */
    public void setChkGmail(boolean flag) {

            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(KEY_CHK_GMAIL, flag);
            editor.commit();
    }

    /**
     * スプラッシュを表示したか<br>
     *
     * @return true 表示済 <br>
     *         false 未表示
     */
    public boolean getChkSplash() {
            // Defaults to false, meaning the splash has not been shown yet. InfoShareActivity
            // starts the splash while this is false.
            return pref.getBoolean(KEY_SHOW_SPLASH, false);
    }

    /**
     * スプラッシュを表示したことを保存<br>
     *
     * @param flag true 表示済<br>
     */
    public void setChkSplash(boolean flag) {

            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(KEY_SHOW_SPLASH, flag);
            editor.commit();
    }
    
    /**
     * 
     * BDアドレスを取得<br>
     * @return "" 設定なし　
     *         BDアドレス
     */
    public String getAddress(){
            // Returns "" when no device is paired. Callers treat an empty string as the unpaired
            // state.
            return pref.getString(KEY_ADDRESS, "");
    }

    /**
     * BDアドレスを設定<br>
     * @param address　"" 設定なし<br>
     *          　　BDアドレス<br>
     */
    public void setAddress(String address) {

            SharedPreferences.Editor editor = pref.edit();
            editor.putString(KEY_ADDRESS, address);
            editor.commit();
    }
    
    /**
     * 
     * 前回のBDアドレスを取得<br>
     * @return "" 設定なし　
     *         BDアドレス
     */
    public String getPreAddress(){
            // Holds the address that was in use before the latest selection. A failed pairing
            // restores it. Defaults to "".
            return pref.getString(KEY_PRE_ADDRESS, "");
    }

    /**
     * 前回のBDアドレスを設定<br>
     * @param preAddress　"" 設定なし<br>
     *          　　BDアドレス<br>
     */
    public void setPreAddress(String preAddress) {

            SharedPreferences.Editor editor = pref.edit();
            editor.putString(KEY_PRE_ADDRESS, preAddress);
            editor.commit();
    }
    
    
}
