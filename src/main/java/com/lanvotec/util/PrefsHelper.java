/*
 * Wraps one private preferences file for the SDK: getPreferences opens it, getEditor starts an
 * edit, and each put or remove helper commits at once through commit, so the write has finished
 * before the call returns.
 */
package com.lanvotec.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's shared preferences (one file).
 */
public class PrefsHelper {

	private static final String PREFS_NAME = "elmetia_prefs";

	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor getEditor(Context context) {
		return getPreferences(context).edit();
	}

	public static void commit(SharedPreferences.Editor editor) {
		if (editor != null)
			editor.commit();
	}

	public static void putString(Context context, String key, String value) {
		commit(getEditor(context).putString(key, value));
	}

	/**
	 * Writes into a preferences file of its own (e.g. a data cache kept apart from the settings).
	 */
	public static void putString(Context context, String prefsName, String key, String value) {
		// Goes around the shared file and the commit helper: the named file is opened on each call
		// and the write is committed synchronously.
		context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static void putBoolean(Context context, String key, boolean value) {
		commit(getEditor(context).putBoolean(key, value));
	}

	public static void remove(Context context, String key) {
		commit(getEditor(context).remove(key));
	}
}
