/*
 * Asks the user to turn Bluetooth on and waits until the adapter reports the result. If an adapter
 * exists and is off, onCreate shows a yes/no dialog, registers BtStateChangeReceiver and sets the
 * result to OK. Otherwise it ends at once as cancelled. Choosing yes calls enable(). The receiver
 * then shows a non-cancelable wait dialog on STATE_TURNING_ON and finishes on STATE_ON, keeping
 * the OK result. A STATE_OFF after the wait dialog, the no button, BACK or SEARCH each end the
 * activity as cancelled. onDestroy unregisters the receiver.
 */
package jp.galmerio.oshiraseshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import jp.galmerio.oshiraseshare.util.LogManager;

public class ISBluetoothOnActivity extends Activity {
    /** Bluetoothアダプタ */
    private BluetoothAdapter mBtAdapter;
    
    /** 電源ON処理中のダイアログ */
    private AlertDialog mBtStateTurningDialog;
    
    /**
     * Stays null when onCreate finishes at once, so onDestroy then has nothing to unregister.
     */
    private BtStateChangeReceiver mBtStateChangeReceiver = null;
    
    /**
     * 生成する。
     * 
     * @param savedInstanceState
     *            インスタンスの状態
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // BluetoothがOFF状態なら通知を表示する。
        // With no adapter at all it ends as cancelled, as when Bluetooth is already on.
        if (mBtAdapter != null && mBtAdapter.isEnabled() == false)
        {
            showBluetoothSettingDialog();
            registBluetoothStateChangeReceiver();
            // OK is set in advance and stays unless a later path replaces it with CANCELED. That
            // is why finishing on STATE_ON reports success.
            setResult(Activity.RESULT_OK);
        }
        else {
            // BluetoothがON状態なら通知を表示せずに終了する。
            setResult(Activity.RESULT_CANCELED);
            // onDestroy still runs after this finish, and it skips unregistering because no
            // receiver was created.
            finish();
        }
    }
    
    /**
     * 破棄する。
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        unregistBluetoothStateChangeReceiver();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Bluetooth設定ダイアログを表示する。
     */
    private void showBluetoothSettingDialog() {
        // カスタムダイアログ作成
        ViewGroup root = (ViewGroup)findViewById(R.id.layout_btset_root); 
        View layout = getLayoutInflater().inflate(R.layout.btset_on_dialog, root);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(layout);
        dialog.setTitle(R.string.btset_on_title);
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        
        // 「YES」ボタン
        dialog.setPositiveButton(R.string.btset_on_yes_button, 
                new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // BluetoothをON状態に変更する。
                    mBtAdapter.enable();
                    dialog.dismiss();
                }
            });

        // 「NO」ボタン
        dialog.setNegativeButton(R.string.btset_on_no_button,
                new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
                dialog.dismiss();
                // The no button gives up without touching the adapter, so the caller sees
                // CANCELED.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        // 「BACKキー」か「SEARCHキー」のキーイベントを取得するための設定
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                switch (keyCode) {
                // BACK has no break, so it falls through into the SEARCH case and both keys end
                // the activity as cancelled.
                case KeyEvent.KEYCODE_BACK:
                    // ＢＡＣＫキーが押下されたら終了
                case KeyEvent.KEYCODE_SEARCH:
                    // ＳＥＡＲＣＨキーが押下されたら、退出
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    break;
                default:
                	break;
                }
                // Returning false leaves the key unconsumed, so the dialog still gets its own
                // default handling of it.
                return false;
            }
        });
        
        dialog.show();
    }
    
    // ***************
    //  Inner class
    // ***************
    /**
     * ブロードキャストレシーバー。
     */
    private class BtStateChangeReceiver extends BroadcastReceiver {
        /**
         * レシーバーから情報を受け取った時の動作
         * @param context レシーバーが入るコンテキスト
         * @param intent  レシーバーの内容
         */
        public void onReceive(Context context,Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                final int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
                // STATE_TURNING_ON shows a waiting dialog, and STATE_ON dismisses it and finishes.
                // STATE_OFF after it means that turning on failed: it is dismissed and the activity
                // ends as cancelled. STATE_TURNING_OFF is ignored.
                switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    // STATE_OFF counts as a failed turn-on only after the wait dialog exists, that
                    // is after STATE_TURNING_ON was seen. An earlier STATE_OFF is ignored.
                    if (mBtStateTurningDialog != null) {
                        mBtStateTurningDialog.dismiss();
                        mBtStateTurningDialog = null;
                        ISBluetoothOnActivity.this.setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                    break;
                case BluetoothAdapter.STATE_ON:
                    if (mBtStateTurningDialog != null) {
                        mBtStateTurningDialog.dismiss();
                        mBtStateTurningDialog = null;
                    }
                    // Finishes even when no wait dialog was shown, for example when STATE_ON
                    // arrives without a prior STATE_TURNING_ON broadcast.
                    finish();
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    // The null check keeps repeated STATE_TURNING_ON broadcasts from stacking a
                    // second wait dialog.
                    if (mBtStateTurningDialog == null) {
                        // カスタムダイアログ作成
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                        dialog.setTitle(R.string.btset_on_title);
                        dialog.setIcon(android.R.drawable.ic_dialog_info);
                        dialog.setMessage(R.string.btset_on_task_message);
                        // Not cancelable, so the user cannot close it before the adapter is on or
                        // back off.
                        dialog.setCancelable(false);
                        
                        // The shown dialog is kept so that the STATE_ON or STATE_OFF case can
                        // dismiss it later.
                        mBtStateTurningDialog = dialog.show();
                    }
                    break;
                }
            }
        }
    }

    /***
     * Bluetooth電源状態変更を監視する。
     */
    protected void registBluetoothStateChangeReceiver(){
        LogManager.debugLog("CALL registBluetoothStateChangeReceiver()");
        // A new receiver is created on each call. onCreate calls this once, only when Bluetooth is
        // off.
        mBtStateChangeReceiver = new BtStateChangeReceiver(); 
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBtStateChangeReceiver,filter);
    }
    
    /***
     * Bluetooth電源状態変更を監視解除する。
     */
    private void unregistBluetoothStateChangeReceiver(){
        LogManager.debugLog("CALL unregistBluetoothStateChangeReceiver()");
        // Guards against unregistering a receiver that was never registered, which would throw.
        if(mBtStateChangeReceiver != null){
            this.unregisterReceiver(mBtStateChangeReceiver);
        }
    }
}
