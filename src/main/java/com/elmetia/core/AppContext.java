package com.elmetia.core;

import android.app.Activity;

/**
 * The game's Activity the SDK runs in (every page inflates and shows its dialogs with it) and the app key.
 */
public class AppContext {
	private static Activity activity;
	private static String appKey;

	public static void init(Activity currentActivity, String key) {
		activity = currentActivity;
		appKey = key;
	}

	public static Activity getContext() {
		return activity;
	}

	public static String getAppKey() {
		return appKey;
	}
}
