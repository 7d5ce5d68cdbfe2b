/*
 * Provides two checks used by other components: whether InfoShareService is currently running, and
 * whether the adapter has any paired device. The context passed to the constructor is used only to
 * reach the activity manager. The paired-device check goes straight to the default adapter.
 */
package jp.galmerio.oshiraseshare;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.List;
import java.util.Set;

/*******************************************************
 * Name	: InfoShare
 * Description :
 * ＜概要＞
 * 　Bluetooth情報のやり取りに関する制御を行う。
 ******************************************************/
public class InfoShare {
	
	/**
	 * Compared with the class names of running services. For a top-level class, the canonical name
	 * matches the name used by the component.
	 */
	private static final String SERVICENAME = InfoShareService.class.getCanonicalName();
	
	/** Context情報 */
	private Context mContext;
	
	/***
	 * コンストラクター
	 * @param ctx Context
	 */
	public InfoShare(Context ctx) {
		mContext = ctx;
	}
	
	/**
	 * InfoShareServiceの起動状態を取得する
	 * @return true  :サービス起動中
	 *         false :不起動
	 */
	public boolean isServiceRunning() {
		boolean ret = false;
		
		List<ActivityManager.RunningServiceInfo> services;
		ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, so no size limit can hide the match.
		services = am.getRunningServices(Integer.MAX_VALUE);
		
		for (ActivityManager.RunningServiceInfo info : services) {
			String className = info.service.getClassName();
			// The loop stops at the first entry whose class name matches, and returns false when
			// none match.
			if (SERVICENAME.equals(className)) {
				ret = true;
				break;
			}
		}

		return (ret);
	}

	/**
	 * ペアリングデバイスの情報を取得する。
	 * @return false	:ペアリングデバイスなし
	 * 		   true	:ペアリングデバイスあり
	 */
	public boolean checkPairedDevices() {
		boolean ret = false;
		
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without a Bluetooth adapter, the result is false.
		if (btAdapter != null) {
			Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
			// Any bonded device counts, whatever its type, so one paired device is enough for
			// true.
			if (pairedDevices.size() > 0) {
				ret = true;
			}
		}
		
		return (ret);
	}

}
