package com.elmetia.core;

import org.json.JSONObject;

/**
 * A model the SDK shows in lists and fills from the server's JSON.
 */
public interface BaseModel {

	String getId();

	/**
	 * @param json the parsed object (may be null when only the text is given)
	 * @param jsonStr its text (may be null)
	 */
	void fromJSON(JSONObject json, String jsonStr);
}
