/*
 * Parses a promoted game or app from one JSON object: id, name, description, icon, image list and
 * download link.
 */
package com.elmetia.model;

import com.elmetia.core.BaseModel;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A promoted game or app shown among topics.
 */
public class PromotionModel implements BaseModel, TopicSummaryModel {

	/**
	 * Private, unlike the other fields, so it is read only through getId.
	 */
	private String id;
	public String name;
	public String description;
	public String iconUrl;
	public ArrayList<String> images;
	public String downloadUrl;

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
		if (json == null)
			return;
		id = json.optString("promotion_id");
		name = json.optString("name");
		description = json.optString("description");
		iconUrl = json.optString("icon_url");
		// stringList drops empty entries and returns an empty list, not null, when "images" is
		// missing; images stays null only if the object itself was null.
		images = TopicModel.stringList(json.optJSONArray("images"));
		downloadUrl = json.optString("download_url");
	}

	@Override
	public String getId() {
		return id;
	}
}
