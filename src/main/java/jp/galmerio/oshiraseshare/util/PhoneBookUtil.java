/*
 * Looks up a contact's display name from the Android contacts provider, either by phone number or
 * by email address. Both methods run a ContentResolver query through the Context given at
 * construction. Each reads the first matching row and closes its cursor. Each returns null when
 * nothing matches.
 */
package jp.galmerio.oshiraseshare.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

/**
 * 電話帳に関するラッパークラス
 */
public class PhoneBookUtil {

    /** context */
    private Context mContext;

    /**
     * コンストラクタ
     * 
     * @param context
     */
    public PhoneBookUtil(Context context) {
        // The stored Context supplies the ContentResolver for every query.
        mContext = context;
    }

    public String getDisplayNameByNumber(String number) {
        String displayName = null;
        // Hyphens are removed from the input and, in the SQL, from the stored numbers, so
        // "090-1234-5678" matches a saved "09012345678" and the reverse. A null number throws
        // NullPointerException here.
        String target = number.replaceAll("-", "");

        String where = "replace(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ",'-','') = ? ";
        String[] param = { target };

        ContentResolver cr = mContext.getContentResolver();

        Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, null, where, param, null);
        // The cursor must be moved onto the first row before getString. With several matches, only
        // the first row's name is used.
        cursor.moveToFirst();
        Log.d("TEST", "cursor.getCount() = " + cursor.getCount());
        if (cursor.getCount() > 0) {
            int index = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
            displayName = cursor.getString(index);
        }
        cursor.close();
        return displayName;
    }

    /**
     * The address must equal the stored email value exactly; it is neither trimmed nor
     * reformatted. No matching row returns null.
     */
    public String getDisplayNameByMailAddress(String mailAddress) {
        String displayName = null;

        String where = ContactsContract.CommonDataKinds.Email.DATA1 + " = ? ";
        String[] param = { mailAddress };

        ContentResolver cr = mContext.getContentResolver();

        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, where, param, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            int index = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
            displayName = cursor.getString(index);
        }
        cursor.close();
        return displayName;
    }

}
