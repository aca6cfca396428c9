package com.elmetia.model;

import com.elmetia.core.BaseModel;

import org.json.JSONObject;

/**
 * An emoji key of the emoji panel ("delete" and "dummy" are the panel's own keys).
 */
public class EmojiModel implements BaseModel, TopicSummaryModel {

	public String key;

	public EmojiModel(String key) {
		this.key = key;
	}

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
	}

	@Override
	public String getId() {
		return key;
	}
}
