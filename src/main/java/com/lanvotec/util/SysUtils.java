/*
 * Reads facts about the device and the app through a Context: screen density, network state,
 * version name, label and icon, a per-install id kept in the SDK preferences, and the locale's
 * language. Several lookups catch exceptions and return an empty string, null or a default instead
 * of throwing.
 */
package com.lanvotec.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Locale;
import java.util.UUID;

/**
 * Device and application facts.
 */
public class SysUtils {

	public static int px2dip(Context context, int px) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to nearest: 75 px at density 2.0 gives 37.5 + 0.5
		// = 38.
		return (int) (px / scale + 0.5f);
	}

	public static boolean isNetworkAvailable(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null)
				return false;
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception e) {
			// no permission to ask: let the request try
			return true;
		}
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getAppName(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), 0);
			return String.valueOf(pm.getApplicationLabel(info));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * A stable id for this installation: ANDROID_ID when the system has a usable one, else a random id kept in the prefs.
	 */
	public static synchronized String generateDeviceId(Context context) {
		SharedPreferences prefs = PrefsHelper.getPreferences(context);
		// A stored id wins, so later calls return the same value even if ANDROID_ID changes.
		String id = prefs.getString("kt_device_id", null);
		if (!TextUtils.isEmpty(id))
			return id;
		String androidId = null;
		try {
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			// ignore
		}
		// An empty ANDROID_ID, or the one fixed value compared here, gets a random UUID; any other
		// is hashed together with the package name, so the id also depends on the app.
		if (TextUtils.isEmpty(androidId) || "9774d56d682e549c".equals(androidId)) {
			id = UUID.randomUUID().toString();
		} else {
			id = HashUtil.hash(context.getPackageName() + androidId);
		}
		// Stored before returning; the method is synchronized, so two first calls cannot each save
		// a different random id.
		PrefsHelper.putString(context, "kt_device_id", id);
		return id;
	}

	public static Bitmap loadAppIcon(Activity activity) {
		try {
			Drawable icon = activity.getPackageManager().getApplicationIcon(activity.getApplicationInfo());
			if (icon instanceof BitmapDrawable)
				return ((BitmapDrawable) icon).getBitmap();
			// Drawables with no intrinsic size report -1, so clamping to 1 keeps createBitmap from
			// failing.
			int w = Math.max(1, icon.getIntrinsicWidth());
			int h = Math.max(1, icon.getIntrinsicHeight());
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			icon.setBounds(0, 0, w, h);
			icon.draw(canvas);
			return bitmap;
		} catch (Exception e) {
			KTLog.d("KTSysUtils", "loadAppIcon", e);
			return null;
		}
	}

	/**
	 * The language as iOS names it: "zh-Hans" (simplified Chinese), "zh-Hant" (traditional), else the ISO language code.
	 */
	public static String iOSStyleLanguage(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		String lang = locale.getLanguage();
		if ("zh".equals(lang)) {
			String country = locale.getCountry();
			// Only these three regions count as traditional; zh with any other or an empty country
			// gives zh-Hans.
			if ("TW".equals(country) || "HK".equals(country) || "MO".equals(country))
				return "zh-Hant";
			return "zh-Hans";
		}
		return lang;
	}
}
