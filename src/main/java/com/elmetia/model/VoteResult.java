/*
 * Parses a topic's vote: its type, whether several options may be chosen, the total, the options,
 * the related topics and the per-element results. options and results are appended in the order of
 * their arrays, and topics is replaced by a newly parsed list.
 */
package com.elmetia.model;

import com.elmetia.core.BaseModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The options of a topic's vote and their results (topic/vote answer and TopicModel.voteResult).
 */
public class VoteResult implements BaseModel, TopicSummaryModel {

	public int type;
	public boolean multiSelect;
	public int total;
	public ArrayList<OptionModel> options = new ArrayList<OptionModel>();
	public ArrayList<TopicModel> topics = new ArrayList<TopicModel>();
	public ArrayList<Result> results = new ArrayList<Result>();

	/**
	 * One option of the vote, with a topic id, an image URL, a label and a marker type.
	 */
	public static class OptionModel implements BaseModel {
		public int topicId;
		public String url;
		public String text;
		public int markerType;

		@Override
		public String getId() {
			return String.valueOf(topicId);
		}

		@Override
		public void fromJSON(JSONObject json, String jsonStr) {
			if (json == null)
				return;
			topicId = json.optInt("topic_id");
			url = json.optString("image_url");
			text = json.optString("text");
			markerType = json.optInt("marker_type");
		}
	}

	public static class Result {
		public boolean hasVoted;
		public int count;
	}

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
		if (json == null)
			return;
		type = json.optInt("type");
		// Any positive "multi_select" enables choosing several options.
		multiSelect = json.optInt("multi_select") > 0;
		total = json.optInt("total");
		JSONArray arr = json.optJSONArray("options");
		int len = arr == null ? 0 : arr.length();
		for (int i = 0; i < len; i++) {
			OptionModel o = new OptionModel();
			// A non-object element leaves an option with default fields (id 0, null strings), and
			// it is still added.
			o.fromJSON(arr.optJSONObject(i), null);
			options.add(o);
		}
		// This replaces the initial list; a missing array gives an empty list, not null.
		topics = TopicModel.topicList(json.optJSONArray("topics"));
		arr = json.optJSONArray("results");
		len = arr == null ? 0 : arr.length();
		for (int i = 0; i < len; i++) {
			JSONObject o = arr.optJSONObject(i);
			Result r = new Result();
			// A non-object element still adds a Result with false and 0, so results has one entry
			// per array element.
			if (o != null) {
				r.hasVoted = o.optInt("voted") > 0;
				r.count = o.optInt("count");
			}
			results.add(r);
		}
	}

	@Override
	public String getId() {
		return null;
	}
}
