/*
 * Wraps android.util.Log under a fixed tag and gates every write on the compile-time LOGOUT flag.
 * The stream overload reads a whole stream as UTF-8 text and passes it to the string debugLog.
 */
package jp.galmerio.oshiraseshare.util;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * ログクラス本体
 */
public class LogManager extends Activity {

	/**
	 * タグ名
	 */
	private static final String TAG_NAME = "InfoShare";

	/**
	 * ログ出力するかどうかのフラグ Releaseのときは必ずfalseにすること。
	 */
	private static final boolean LOGOUT = false;

	/**
	 * 初期化
	 */
	public static void setResource(Resources res) {
	}

	/**
	 * 情報ログ出力
	 */
	public static void infoLog(String msg) {
		// LOGOUT is a constant false, so each of these methods returns without writing anything.
		if (LOGOUT) {
			Log.i(TAG_NAME, msg);
		}
	}

	/**
	 * デバッグログ出力
	 */
	public static void debugLog(String msg) {
		if (LOGOUT) {
			Log.d(TAG_NAME, msg);
		}
	}

	/**
	 * エラーログ出力
	 */
	public static void errorLog(String msg) {
		if (LOGOUT) {
			Log.e(TAG_NAME, msg);
		}
	}

	public static void errorLog(String msg, Throwable tr) {
		if (LOGOUT) {
			Log.e(TAG_NAME, msg, tr);
		}
	}

	/**
	 * ストリームの内容をデバッグログ出力
	 */
	public static void debugLog(InputStream is) {
		// The stream is read to its end even though the message is then dropped by the LOGOUT
		// check, so callers cannot reuse it afterwards.
		try {
			// ストリームからReaderへの変換
			InputStreamReader input = new InputStreamReader(is, "UTF-8");
			BufferedReader reader = new BufferedReader(input);

			StringBuffer buff = new StringBuffer();
			while (true) {
				// readLine removes each line terminator and a "\n" is added back, so "\r\n" line
				// endings become "\n".
				String str = reader.readLine();
				if (str == null) {
					break;
				}
				buff.append(str);
				buff.append("\n");
			}

			LogManager.debugLog(buff.toString());

		} catch (Exception e) {
			// Decoding and read errors are only printed, not rethrown, so the caller cannot tell
			// that logging failed.
			e.printStackTrace();
		}
	}
}
