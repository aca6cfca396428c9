package com.elmetia.open;

import com.elmetia.core.BaseModel;
import com.elmetia.model.TopicSummaryModel;

import org.json.JSONObject;

/**
 * A reward the game grants (a redeemed code, a topic's or collection's reward): JSON {"id", "name", "icon", "value"}.
 */
public class KTRewardItem implements BaseModel, TopicSummaryModel {
	private String id;
	private String name;
	private String icon;
	private int value;

	public static KTRewardItem createFromJSON(JSONObject json) {
		KTRewardItem item = new KTRewardItem();
		item.fromJSON(json, null);
		return item;
	}

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
		if (json != null) {
			id = json.optString("id");
			name = json.optString("name");
			icon = json.optString("icon");
			value = json.optInt("value");
		}
	}

	@Override
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}

	public int getValue() {
		return value;
	}
}
