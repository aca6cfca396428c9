/*
 * Holds one hot search word parsed from "keyword". getKeyword and getId both return it, and it
 * stays null until fromJSON receives a non-null object.
 */
package com.elmetia.model;

import com.elmetia.core.BaseModel;

import org.json.JSONObject;

/**
 * A hot search word (items of game/keyword/hots).
 */
public class HotKeyword implements BaseModel, TopicSummaryModel {

	private String keyword;

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
		if (json == null)
			return;
		keyword = json.optString("keyword");
	}

	public String getKeyword() {
		return keyword;
	}

	@Override
	public String getId() {
		return keyword;
	}
}
