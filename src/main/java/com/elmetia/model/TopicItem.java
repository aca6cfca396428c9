package com.elmetia.model;

import com.elmetia.core.BaseModel;

import org.json.JSONObject;

/**
 * An element of a topic list: a topic, or a promotion placed among the topics.
 */
public class TopicItem implements BaseModel, TopicSummaryModel {

	/** TopicModel or PromotionModel */
	public Object data;

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
		if (json == null)
			return;
		JSONObject promotion = json.optJSONObject("promotion");
		if (promotion != null) {
			PromotionModel p = new PromotionModel();
			p.fromJSON(promotion, null);
			data = p;
		} else {
			TopicModel t = new TopicModel();
			t.fromJSON(json, null);
			data = t;
		}
	}

	@Override
	public String getId() {
		return data instanceof BaseModel ? ((BaseModel) data).getId() : null;
	}
}
