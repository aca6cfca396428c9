/*
 * Sends app analytics to three routes: primary and secondary keyed sessions through
 * AnalyticsFacade, each skipped when its AppConfig key is empty, and an AnalyticsManager that
 * handles session start and stop and events with object parameters. A static initializer
 * subscribes to the email and phone bind success notifications. When either fires, it takes the
 * parameters stored earlier under "account_binding" with putPendingParam and logs them as
 * account_binding_success. Callers must store those parameters before the bind succeeds, or
 * nothing is logged.
 */
package com.elmetia.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.lanvotec.analytics.AnalyticsFacade;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.analytics.uma.AnalyticsManager;
import com.elmetia.core.AppContext;
import com.elmetia.model.AppConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class Analytics {

	/**
	 * Shared by callers and the notification observer thread, hence synchronized; a second put for
	 * the same key replaces the earlier value.
	 */
	private static Map<String, Object> pendingParams = Collections.synchronizedMap(new HashMap<String, Object>());

	static {
		Observer observer = new Observer() {
			@SuppressWarnings("unchecked")
			public void update(Observable observable, Object data) {
				Notification notification = (Notification) data;
				if (notification.matches("kt.email.bind.success") || notification.matches("kt.phone.bind.success")) {
					// Removal means one stored parameter set yields at most one success event; the
					// cast expects a HashMap to have been stored under this key.
					HashMap<String, Object> paramsObj = (HashMap<String, Object>) Analytics.takePendingParam("account_binding", true);
					if (paramsObj != null) {
						Analytics.logEventWithParams(AppContext.getContext(), "account_binding_success", paramsObj);
					}
				}
			}
		};
		NotificationCenter.addObserver(observer, "kt.email.bind.success");
		NotificationCenter.addObserver(observer, "kt.phone.bind.success");
	}

	public static void endSession(Context context) {
		// A null or empty key turns every primary call into a no-op.
		if (TextUtils.isEmpty(AppConfig.analyticsKey) == false) {
			AnalyticsFacade.endSession(context, AppConfig.analyticsKey);
		}
	}

	public static void logEvent(Context context, String eventId, Map<String, String> eventParams) {
		if (TextUtils.isEmpty(AppConfig.analyticsKey) == false) {
			// Any logEvent call also clears loggingEnabled, so a later reportFirstLaunch sends
			// nothing.
			loggingEnabled = false;
			AnalyticsFacade.logEvent(context, AppConfig.analyticsKey, eventId, eventParams);
		}
	}

	public static void logEventUnmarked(Context context, String eventId, Map<String, String> eventParams) {
		if (TextUtils.isEmpty(AppConfig.analyticsKey) == false) {
			AnalyticsFacade.logEvent(context, AppConfig.analyticsKey, eventId, eventParams);
		}
	}

	public static void logEventStub(Context context, String eventId) {
	}

	public static void startSecondary(Context context) {
		if (TextUtils.isEmpty(AppConfig.secondaryAnalyticsKey) == false) {
			AnalyticsFacade.startSession(context, AppConfig.secondaryAnalyticsKey);
		}
	}

	public static void endSecondary(Context context) {
		if (TextUtils.isEmpty(AppConfig.secondaryAnalyticsKey) == false) {
			AnalyticsFacade.endSession(context, AppConfig.secondaryAnalyticsKey);
		}
	}

	public static void logSecondaryEvent(Context context, String eventId, Map<String, String> eventParams) {
		if (TextUtils.isEmpty(AppConfig.secondaryAnalyticsKey) == false) {
			AnalyticsFacade.logEvent(context, AppConfig.secondaryAnalyticsKey, eventId, eventParams);
		}
	}

	private static boolean loggingEnabled = true;

	/**
	 * One-shot: logs elmetia_used on the first call while enabled and then clears the flag;
	 * setLogEnabled(true) re-arms it.
	 */
	public static void reportFirstLaunch(Context context) {
		if (loggingEnabled) {
			logEvent(context, "elmetia_used", null);
			loggingEnabled = false;
		}
	}

	public static void setLogEnabled(boolean enabled) {
		loggingEnabled = enabled;
	}

	public static void onResume(Context context) {
		// When no manager instance exists, session and event calls do nothing.
		AnalyticsManager um = AnalyticsManager.getInstance();
		if (um != null) {
			um.startSession(context);
		}
	}

	public static void onPause(Context context) {
		AnalyticsManager um = AnalyticsManager.getInstance();
		if (um != null) {
			um.stopSession(context);
		}
	}

	public static void logEventWithParams(Context context, String eventName, Map<String, Object> eventParams) {
		AnalyticsManager um = AnalyticsManager.getInstance();
		if (um != null) {
			um.logEvent(context, eventName, eventParams);
		}
	}

	public static void putPendingParam(String key, Object map) {
		pendingParams.put(key, map);
	}

	/**
	 * Returns null for an absent key; with needRemove false the value stays for later reads.
	 */
	public static Object takePendingParam(String key, boolean needRemove) {
		Object retValue = pendingParams.get(key);
		if (needRemove) {
			pendingParams.remove(key);
		}
		return retValue;
	}
	
}
