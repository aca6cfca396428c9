/*
 * Parses one answer to a reply from JSON into the shared FeedModel fields. It also reads the id of
 * the reply it belongs to and an optional target user.
 */
package com.elmetia.model;

import org.json.JSONObject;

/**
 * An answer (comment) to a reply, possibly addressed to the author of another answer.
 */
public class CommentModel extends FeedModel {

	public long replyId;
	public UserModel targetUser;

	public CommentModel() {
	}

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
		if (json == null)
			return;
		id = json.optLong("reply_answer_id");
		replyId = json.optLong("reply_id");
		JSONObject user = json.optJSONObject("user");
		// author and targetUser are set only when their objects are present; otherwise they keep
		// their earlier values.
		if (user != null)
			author = UserModel.parse(user);
		JSONObject target = json.optJSONObject("target_user");
		if (target != null)
			targetUser = UserModel.parse(target);
		content = json.optString("content");
		createTime = json.optLong("create_time");
		images = TopicModel.stringList(json.optJSONArray("images"));
	}

	@Override
	public boolean isEmpty() {
		// On a new object, a JSON payload without "user" leaves author null, so the answer counts
		// as empty.
		return author == null;
	}
}
