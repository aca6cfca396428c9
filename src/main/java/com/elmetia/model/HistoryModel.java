package com.elmetia.model;

import com.elmetia.core.BaseModel;

import org.json.JSONObject;

/**
 * A search word: a row of the local search history, or a tip from the server.
 */
public class HistoryModel implements BaseModel, TopicSummaryModel {

	public String keyword;

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
		if (json == null)
			return;
		keyword = json.optString("keyword");
	}

	@Override
	public String getId() {
		return keyword;
	}
}
