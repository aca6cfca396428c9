/*
 * Turns analytics calls (session start and end, events, debug logging, channel) into named actions
 * passed to KTPluginExecutor.execute together with a HashMap payload keyed by strings. Each
 * operation comes as a pair: one overload takes the plugin name explicitly and builds the payload,
 * and the other forwards to it with defaultPluginName. Every call passes null as the last argument
 * to execute, and no method returns anything.
 */
package com.lanvotec.analytics;

import android.content.Context;

import com.lanvotec.plugin.KTPluginExecutor;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsFacade {

	/**
	 * Plugin name used by every overload that takes no pluginName; it is a mutable static shared
	 * by all of them.
	 */
	private static String defaultPluginName = "um4kt";;
	
	public static final void setRegion(int region) {
	}

	public static final void startSession(Context context, String pluginName,
			String appKey) {
		// A new map is built on each call, so payloads are never shared between calls.
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("appKey", appKey);
		KTPluginExecutor.execute(context, pluginName, "startSession", data,
				null);
	}

	public static final void startSession(Context context, String appKey) {

		AnalyticsFacade.startSession(context, defaultPluginName, appKey);
	}

	public static final void endSession(Context context, String pluginName,
			String appKey) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("appKey", appKey);
		KTPluginExecutor.execute(context, pluginName, "endSession", data, null);
	}

	public static final void endSession(Context context, String appKey) {
		AnalyticsFacade.endSession(context, defaultPluginName, appKey);
	}

	public static final void logEvent(Context context, String pluginName,
			String appKey, String eventId, Map<String, String> params) {

		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("appKey", appKey);
		data.put("eventId", eventId);
		// With a null params the key is left out rather than stored as null; an empty map is still
		// put.
		if (params != null) {
			data.put("params", params);
		}

		KTPluginExecutor.execute(context, pluginName, "logEvent", data, null);
	}

	public static final void logEvent(Context context, String appKey,
			String eventId, Map<String, String> params) {
		AnalyticsFacade.logEvent(context, defaultPluginName, appKey, eventId,
				params);
	}


	public static final void setDebugLogEnabled(Context context,
			String pluginName, boolean enabled) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		// The boolean is autoboxed to Boolean because the payload map holds Objects.
		data.put("enabled", enabled);
		KTPluginExecutor.execute(context, pluginName, "setDebugLogEnabled",
				data, null);
	}

	public static final void setDebugLogEnabled(Context context, boolean enabled) {
		AnalyticsFacade.setDebugLogEnabled(context, defaultPluginName, enabled);
	}

	public static final void setChannel(Context context, String pluginName,String channel) {
		
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("channel", channel);
		KTPluginExecutor.execute(context, pluginName, "setChannel",
				data, null);
	}

	public static final void setChannel(Context context, String channel) {
		AnalyticsFacade.setChannel(context, defaultPluginName, channel);
	}
}
