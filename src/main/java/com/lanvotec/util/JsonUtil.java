package com.lanvotec.util;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * JSON helpers for the models' fromJSON(JSONObject, String): they get either a parsed object or its text.
 */
public class JsonUtil {

	/**
	 * @return the given object when there is one, else the text parsed, or null when the text is empty or not an object
	 */
	public static JSONObject toJSONObject(String json, JSONObject fallback) {
		if (fallback != null)
			return fallback;
		if (TextUtils.isEmpty(json))
			return null;
		try {
			return new JSONObject(json);
		} catch (Exception e) {
			KTLog.d("KTJsonUtil", "not a JSON object: " + json, e);
			return null;
		}
	}
}
