package com.lanvotec.util;

import android.util.Log;

/**
 * Log front of the SDK: every SDK line goes through here so that one switch turns verbose logging off.
 */
public class KTLog {

	private static boolean logOn = true;

	public static boolean isLogOn() {
		return logOn;
	}

	public static void v(String tag, String msg) {
		if (logOn)
			Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		if (logOn)
			Log.d(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (logOn)
			Log.d(tag, String.valueOf(msg), tr);
	}

	public static void i(String tag, String msg) {
		if (logOn)
			Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}
}
