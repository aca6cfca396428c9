/*
 * Holds the interstitial returned by the query: its id, image URL and link, read from one JSON
 * object. A null object leaves every field unchanged.
 */
package com.elmetia.model;

import com.elmetia.core.BaseModel;

import org.json.JSONObject;

/**
 * The interstitial to show at a point (game/intersitial/query).
 */
public class InterstitialResult implements BaseModel, TopicSummaryModel {

	public String id;
	public String imageUrl;
	public String link;

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
		if (json == null)
			return;
		id = json.optString("intersitial_id");
		imageUrl = json.optString("image_url");
		link = json.optString("link");
	}

	@Override
	public String getId() {
		return id;
	}
}
