/*
 * A topic collection parsed from JSON by fromJSON. Its id is a Long, so getId returns the text
 * "null" if the id was never set.
 */
package com.elmetia.model;

import com.elmetia.core.BaseModel;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A collection of topics picked by the operator, with an optional share reward.
 */
public class Collection implements BaseModel, TopicSummaryModel {

	public Long id;
	public String title;
	public String description;
	public String coverUrl;
	public String shareUrl;
	public boolean hasBadge;
	/** views */
	public int primaryCount;
	/** likes */
	public int secondaryCount;
	public TopicModel.Reward reward;
	public ArrayList<TopicModel> topics = new ArrayList<TopicModel>();

	public Collection() {
	}

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
		if (json == null)
			return;
		// A missing collection_id parses as 0, not null.
		id = Long.valueOf(json.optLong("collection_id"));
		title = json.optString("title");
		description = json.optString("description");
		coverUrl = json.optString("cover_url");
		shareUrl = json.optString("share_url");
		// Any positive badge count shows the badge.
		hasBadge = json.optInt("badge") > 0;
		primaryCount = json.optInt("view_count");
		secondaryCount = json.optInt("like_count");
		reward = TopicModel.Reward.parse(json.optJSONObject("reward"));
		// The reward and topics come from TopicModel's parsers, and a missing topics array is
		// passed on as null.
		topics = TopicModel.topicList(json.optJSONArray("topics"));
	}

	@Override
	public String getId() {
		return String.valueOf(id);
	}
}
