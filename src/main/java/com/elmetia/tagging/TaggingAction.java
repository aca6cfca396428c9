/*
 * Holds one named action with its JSON parameters and a creation time, and converts it to and from
 * JSON under the keys timestamp, action and params.
 */
package com.elmetia.tagging;

import android.text.TextUtils;

import org.json.JSONObject;

public class TaggingAction {

	JSONObject params;
	String action;
	long timestamp;

	TaggingAction() {

	}

	TaggingAction(String action, JSONObject params) {
		this.action = action;
		// Whole seconds since the epoch, e.g. 1500 ms becomes 1.
		timestamp = System.currentTimeMillis() / 1000;
		this.params = params;
	}

	/**
	 * Empty input leaves every field unchanged; malformed JSON is ignored.
	 */
	void fromJson(String jsonStr) {
		if (TextUtils.isEmpty(jsonStr))
			return;
		try {
			JSONObject json = new JSONObject(jsonStr);
			timestamp = json.optLong("timestamp");
			params = json.optJSONObject("params");
			action = json.optString("action");
		} catch (Exception e) {
		}
	}

	JSONObject toJson() {
		JSONObject ret = null;
		try {
			ret = new JSONObject();
			ret.put("timestamp", timestamp);
			ret.put("action", action);
			ret.put("params", params);
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}
}
