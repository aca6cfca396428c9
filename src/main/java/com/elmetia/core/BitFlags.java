package com.elmetia.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Badge bits kept across starts (4 friend requests, 8 replies, 16 likes, 512, 1024 ...), stored in the SDK's
 * preferences.
 */
public class BitFlags {
	private static final String PREFS = "elmetia_bitflags";
	private static final String KEY = "flags";

	public static boolean isSet(int bit) {
		return (read() & bit) != 0;
	}

	public static void setFlag(int bit, boolean on) {
		SharedPreferences prefs = prefs();
		if (prefs != null) {
			int flags = prefs.getInt(KEY, 0);
			flags = on ? (flags | bit) : (flags & ~bit);
			prefs.edit().putInt(KEY, flags).commit();
		}
	}

	private static int read() {
		SharedPreferences prefs = prefs();
		return prefs != null ? prefs.getInt(KEY, 0) : 0;
	}

	private static SharedPreferences prefs() {
		Context context = AppContext.getContext();
		return context != null ? context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) : null;
	}
}
