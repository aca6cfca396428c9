package com.elmetia.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;

/**
 * Badge bits kept across starts (1 messages, 4 friend requests, 8 replies, 16 likes, 512, 1024 ...), stored in the
 * SDK's preferences. Each bit that changes is posted as "kt.newmsgstatus.changed" (code = the bit, value 1 set, 0
 * cleared), so the pages and the window's tabs showing it read it again.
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
			int old = prefs.getInt(KEY, 0);
			int flags = on ? (old | bit) : (old & ~bit);
			prefs.edit().putInt(KEY, flags).commit();
			for (int b = 1; b != 0; b <<= 1) {
				if (((old ^ flags) & b) != 0) {
					Notification n = new Notification("kt.newmsgstatus.changed");
					n.code = b;
					n.value = on ? 1 : 0;
					NotificationCenter.post(n);
				}
			}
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
