/*
 * Collects the search tips of one answer. Each element of the "tips" array is parsed by
 * HistoryModel and appended to items in array order.
 */
package com.elmetia.model;

import com.elmetia.core.BaseModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search words matching what was typed (game/keyword/tips).
 */
public class KeywordTip implements BaseModel, TopicSummaryModel {

	public ArrayList<HistoryModel> items = new ArrayList<HistoryModel>();

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
		if (json == null)
			return;
		JSONArray arr = json.optJSONArray("tips");
		// A missing or non-array "tips" gives a length of zero, so nothing is added.
		int len = arr == null ? 0 : arr.length();
		for (int i = 0; i < len; i++) {
			HistoryModel m = new HistoryModel();
			// A non-object element passes null to HistoryModel, and the entry is still added, so
			// items keeps one entry per array element.
			m.fromJSON(arr.optJSONObject(i), null);
			items.add(m);
		}
	}

	@Override
	public String getId() {
		// Tips carry no identity, so the id is always null.
		return null;
	}
}
