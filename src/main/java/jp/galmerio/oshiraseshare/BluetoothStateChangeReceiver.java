/*
 * Starts or stops InfoShareService in response to system Bluetooth broadcasts. When the adapter
 * turns on, or a device finishes pairing, the service is started only if the preference's
 * app-start flag is set and InfoShare does not find the service already running. When the adapter
 * turns off, the service is stopped. Other states and actions do nothing.
 */
package jp.galmerio.oshiraseshare;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BluetoothStateChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final Intent srvIntent = new Intent(context, InfoShareService.class);
        final InfoSharePreference pref = new InfoSharePreference(context);
        final InfoShare btinfo = new InfoShare(context);

        // STATE_TURNING_ON and STATE_TURNING_OFF match neither branch below, so they are ignored.
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            final int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
            
			if (state == BluetoothAdapter.STATE_ON) {
                if ((pref.getAppStartCheck() == true)
                        && (btinfo.isServiceRunning() == false)) {
                    context.startService(srvIntent);
                }
            } else if (state == BluetoothAdapter.STATE_OFF) {
                // Stopped without checking the app-start preference, so the service always ends
                // when Bluetooth goes off.
                context.stopService(srvIntent);
            }
        } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
            final int bond_state =  intent.getExtras().getInt(BluetoothDevice.EXTRA_BOND_STATE);

            // BOND_BONDING and BOND_NONE are ignored, so only a completed pairing can start the
            // service.
            if (bond_state == BluetoothDevice.BOND_BONDED) {
                if ((pref.getAppStartCheck() == true)
                        && (btinfo.isServiceRunning() == false)) {
                    context.startService(srvIntent);
                }
            }
        }
    }
}
