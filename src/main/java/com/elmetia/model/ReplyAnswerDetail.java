/*
 * Parses a reply nested under "reply" together with its full "answers" array. ReplyModel's parsing
 * is reused for the reply part.
 */
package com.elmetia.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A reply with the full list of its answers (topic/reply/answer/detail).
 */
public class ReplyAnswerDetail extends ReplyModel {

	public ArrayList<CommentModel> answers = new ArrayList<CommentModel>();

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
		if (json == null)
			return;
		// If "reply" is missing, super.fromJSON returns at once, and only the answers are filled.
		super.fromJSON(json.optJSONObject("reply"), null);
		JSONArray arr = json.optJSONArray("answers");
		int len = arr == null ? 0 : arr.length();
		for (int i = 0; i < len; i++) {
			CommentModel c = new CommentModel();
			// Each element becomes a CommentModel and is appended in array order.
			c.fromJSON(arr.optJSONObject(i), null);
			answers.add(c);
		}
	}
}
