/*
 * Parses a reply to a topic, with its optional video and a preview of its answers. fromJSON fills
 * the inherited FeedModel fields (id, content, author, createTime, images) as well as this class's
 * own fields. canReply and isEmpty then derive their answers from the flags fromJSON stored.
 */
package com.elmetia.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A reply to a topic, with a preview of its answers (comments).
 */
public class ReplyModel extends FeedModel {

	public long topicId;
	public VideoModel video;
	public int likeCount;
	/** > 0: liked by the reader */
	public int liked;
	/** answers preview */
	public ArrayList<CommentModel> replies;
	public int totalReplyCount;
	public long lastAnswerId;
	private boolean replyAllowed = true;
	private boolean deleted;

	/** whom the next answer replies to (UI state): null / 0 = the reply itself */
	public UserModel targetUser;
	public long targetAnswerId;

	public ReplyModel() {
	}

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
		if (json == null)
			return;
		id = json.optLong("reply_id");
		topicId = json.optLong("topic_id");
		content = json.optString("content");
		JSONObject user = json.optJSONObject("user");
		if (user != null)
			author = UserModel.parse(user);
		createTime = json.optLong("create_time");
		images = TopicModel.stringList(json.optJSONArray("images"));
		JSONObject v = json.optJSONObject("video");
		if (v != null) {
			video = new VideoModel();
			video.fromJSON(v, v.toString());
		}
		likeCount = json.optInt("like_count");
		liked = json.optInt("liked");
		JSONArray arr = json.optJSONArray("answers");
		if (arr != null) {
			// replies is created only when "answers" is present, so it stays null, not empty,
			// otherwise.
			replies = new ArrayList<CommentModel>();
			for (int i = 0; i < arr.length(); i++) {
				CommentModel c = new CommentModel();
				c.fromJSON(arr.optJSONObject(i), null);
				replies.add(c);
			}
		}
		totalReplyCount = json.optInt("answer_count");
		lastAnswerId = json.optLong("last_answer_id");
		// A missing "can_reply" defaults to 1, so a reply can be answered unless the server sends
		// 0 or less.
		replyAllowed = json.optInt("can_reply", 1) > 0;
		deleted = json.optInt("deleted") > 0;
	}

	public boolean canReply() {
		// A deleted reply cannot be answered even when can_reply allows it.
		return replyAllowed && !deleted;
	}

	@Override
	public VideoModel getVideo() {
		return video;
	}

	@Override
	public boolean isEmpty() {
		// A reply counts as empty when it is deleted or has no parsed author.
		return deleted || author == null;
	}
}
