package com.elmetia.tools;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates and durations as the pages show them.
 */
public class DateFormatter {

	/** "2026-12-10 18.30.05" (also fit for a file name). */
	public static String format(Context context, Date date) {
		Locale locale = context.getResources().getConfiguration().locale;
		return new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", locale).format(date);
	}

	/** milliseconds -> "m:ss" (or "h:mm:ss") */
	public static String formatDuration(long millis) {
		long seconds = Math.max(0, millis / 1000);
		long h = seconds / 3600;
		long m = (seconds % 3600) / 60;
		long s = seconds % 60;
		if (h > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
		}
		return String.format(Locale.US, "%d:%02d", m, s);
	}
}
