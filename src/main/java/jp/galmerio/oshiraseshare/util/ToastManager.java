/*
 * Shows Android Toast messages from either a string resource id or plain text. All overloads end
 * in the text-and-duration method, which shows nothing unless the constant showtoast is true. When
 * enabled, one static Toast is kept, and it is cancelled before a new one is shown.
 */
package jp.galmerio.oshiraseshare.util;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

/**
 * Toast処理の共通化クラス
 */
public class ToastManager extends Activity {

    /** Toast表示を制御するフラグ */
    private static final boolean showtoast = false;
    /** Toastオブジェクト */
    private static Toast mToast;

    /**
     * Toast生成
     * 
     * @param strId
     *            R.string.xxx
     */
    public static void show(Context context, int strId) {
        show(context, strId, Toast.LENGTH_SHORT);
    }

    /**
     * Toast生成
     * 
     */
    public static void show(Context context, int strId, int duration) {
        // The resource id is resolved even though showtoast is false, so an unknown id still
        // throws Resources.NotFoundException.
        String text = context.getResources().getString(strId);
        show(context, text, duration);
    }

    /**
     * Toast生成 表示時間の指定なし
     * 
     * @param text
     */
    public static void show(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * Toast生成 表示時間の指定あり
     * 
     */
    public static void show(Context context, String text, int duration) {
        // showtoast is a constant false, so no toast is made. When it is true, the previous toast
        // is cancelled first, so at most one toast from this class is shown at a time.
        if(showtoast){
            cancel();
            mToast = Toast.makeText(context, text, duration);
            mToast.show();
        }
    }

    /**
     * Toastキャンセル
     */
    private static void cancel() {
        // Setting the field to null after cancel keeps a later cancel from acting on a toast that
        // is already gone.
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }

}
