/*
 * Holds one text field read from "text"; a missing key gives an empty string. The result has no
 * id.
 */
package com.elmetia.model;

import com.elmetia.core.BaseModel;

import org.json.JSONObject;

/**
 * A plain text answer ({"text": ...}).
 */
public class TextResult implements BaseModel, TopicSummaryModel {

	public String text;

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
		if (json == null)
			return;
		text = json.optString("text");
	}

	@Override
	public String getId() {
		return null;
	}
}
