package com.elmetia.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvotec.util.CountdownTimer;
import com.lanvotec.util.KTLog;
import com.elmetia.core.AppContext;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Text helpers of the SDK: formatting (printf style: %s, %d), toasts (from any thread), image URLs with a
 * size, count abbreviation, opening links, and the shared background executor and verify-code countdown.
 */
public class StringFormatter {
	private static ExecutorService executor;
	private static CountdownTimer timer;

	public static String format(String template, Object... args) {
		if (template == null) {
			return "";
		}
		return String.format(Locale.getDefault(), template, args);
	}

	public static void showToast(int stringRes) {
		Context context = AppContext.getContext();
		if (context != null && stringRes != 0) {
			showToast(context.getString(stringRes));
		}
	}

	public static void showToast(final String text) {
		final Context context = AppContext.getContext();
		if (context == null || TextUtils.isEmpty(text)) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** The URL of the image scaled to fit w x h (the image server reads the "w" and "h" parameters). */
	public static String buildImageUrl(String url, int width, int height) {
		if (TextUtils.isEmpty(url) || !url.startsWith("http") || width <= 0 || height <= 0) {
			return url;
		}
		return url + (url.indexOf('?') < 0 ? "?" : "&") + "w=" + width + "&h=" + height;
	}

	/** A count with more than maxDigits digits becomes "99..9+". */
	public static String formatNumber(String number, int maxDigits) {
		if (number != null && number.length() > maxDigits && TextUtils.isDigitsOnly(number)) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < maxDigits; i++) {
				sb.append('9');
			}
			return sb.append('+').toString();
		}
		return number;
	}

	public static boolean isBlank(String text) {
		return text == null || text.trim().length() == 0;
	}

	/** Opens the link in the browser (or the app that handles it). */
	public static void openUrl(String url) {
		Activity activity = AppContext.getContext();
		if (activity == null || TextUtils.isEmpty(url)) {
			return;
		}
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			KTLog.e("StringFormatter", "openUrl " + url, e);
		}
	}

	/** The game's name, the title of a share when none is given. */
	public static String getDefaultTitle() {
		Context context = AppContext.getContext();
		if (context == null) {
			return "";
		}
		ApplicationInfo info = context.getApplicationInfo();
		return String.valueOf(context.getPackageManager().getApplicationLabel(info));
	}

	public static synchronized Executor getExecutor() {
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
		}
		return executor;
	}

	/** The 60 s countdown between two verification codes, shared by the account pages. */
	public static synchronized CountdownTimer getTimer() {
		if (timer == null) {
			timer = new CountdownTimer(60, 1);
		}
		return timer;
	}
}
