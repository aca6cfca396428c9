package com.elmetia.tools;

import android.content.Context;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.lanvotec.util.PrefsHelper;
import com.elmetia.core.AppContext;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserModel;
import com.elmetia.res.ResourceIds;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers of the SDK's pages: times, counts, password rules, double-click guard, and login states kept in
 * the preferences ("elmetia_resume_sns_type": SNS login to resume after the SNS app returns,
 * "elmetia_pending_login_code": a platform login code handed to the game).
 */
public class Tools {
	private static long lastClickTime;

	/** A date and time ("2026-12-10 18:30") of a time in seconds; null for a negative time. */
	public static String formatTime(long seconds) {
		if (seconds < 0) {
			return null;
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(seconds * 1000L));
	}

	/** How long ago a time in milliseconds was ("5 minutes ago"), or its date when older than a week. */
	public static CharSequence formatTime(Context context, long millis) {
		long now = System.currentTimeMillis();
		if (millis > now) {
			millis = now;
		}
		if (now - millis < DateUtils.MINUTE_IN_MILLIS) {
			return context.getString(ResourceIds.StringIds.justNow);
		}
		return DateUtils.getRelativeTimeSpanString(millis, now, DateUtils.MINUTE_IN_MILLIS,
				DateUtils.FORMAT_ABBREV_RELATIVE);
	}

	/** 12345 -> "1.2w" in Chinese, "12.3k" otherwise. */
	public static String formatCount(int count) {
		boolean chinese = "zh".equals(Locale.getDefault().getLanguage());
		if (chinese && count >= 10000) {
			return String.format(Locale.US, "%.1fw", count / 10000f);
		}
		if (!chinese && count >= 1000) {
			return String.format(Locale.US, "%.1fk", count / 1000f);
		}
		return String.valueOf(count);
	}

	/** Length counting a non-ASCII character as 2. */
	public static int getLength(String text) {
		if (text == null) {
			return 0;
		}
		int length = 0;
		for (int i = 0; i < text.length(); i++) {
			length += text.charAt(i) < 0x80 ? 1 : 2;
		}
		return length;
	}

	/** True if the password has 6 to 18 letters or digits; else the player is told and false comes back. */
	public static boolean checkPassword(Context context, String password) {
		if (password != null && password.matches("[A-Za-z0-9]{6,18}")) {
			return true;
		}
		StringFormatter.showToast(StringFormatter.format(context.getString(ResourceIds.StringIds.passwordLengthRange), 6, 18));
		return false;
	}

	/** True if called again within 500 ms (a second tap of the same click). */
	public static synchronized boolean isFastDoubleClick() {
		long now = SystemClock.uptimeMillis();
		boolean fast = now - lastClickTime < 500;
		lastClickTime = now;
		return fast;
	}

	public static int getFriendRequestCount(Context context) {
		return PrefsHelper.getPreferences(context).getInt(friendRequestCountKey(), 0);
	}

	public static void setFriendRequestCount(Context context, int count) {
		PrefsHelper.commit(PrefsHelper.getEditor(context).putInt(friendRequestCountKey(), count));
	}

	/** The seen friend requests are counted per player: the login user's id ends the key. */
	private static String friendRequestCountKey() {
		UserModel user = LoginManager.getLoginUser();
		return "friend_request_count" + (user != null ? user.userId : "");
	}

	public static String getResumeSnsType() {
		return PrefsHelper.getPreferences(AppContext.getContext()).getString("elmetia_resume_sns_type", null);
	}

	public static String getPendingLoginCode() {
		return PrefsHelper.getPreferences(AppContext.getContext()).getString("elmetia_pending_login_code", null);
	}
}
