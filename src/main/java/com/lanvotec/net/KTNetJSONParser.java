package com.lanvotec.net;

import org.json.JSONObject;

/**
 * Body parser for JSON answers: the body as a JSONObject, or null when it is missing or not a JSON object.
 */
public class KTNetJSONParser {

	private static final KTNetJSONParser instance = new KTNetJSONParser();

	public static KTNetJSONParser getInstance() {
		return instance;
	}

	public Object parse(KTNetResponse response) {
		String text = response == null ? null : response.getBodyString();
		if (text == null)
			return null;
		text = text.trim();
		if (!text.startsWith("{"))
			return null;
		try {
			return new JSONObject(text);
		} catch (Exception e) {
			return null;
		}
	}
}
