package com.elmetia.model;

import com.elmetia.core.BaseModel;
import com.elmetia.feed.cell.FeedItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * An answer (comment) to a reply, possibly addressed to the author of another answer.
 */
public class CommentModel implements BaseModel, TopicSummaryModel, FeedItem {

	public long id;
	public long replyId;
	public UserModel author;
	public UserModel targetUser;
	public String content;
	/** seconds */
	public long createTime;
	public ArrayList<String> images;

	public CommentModel() {
	}

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
		if (json == null)
			return;
		id = json.optLong("reply_answer_id");
		replyId = json.optLong("reply_id");
		JSONObject user = json.optJSONObject("user");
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
	public String getId() {
		return String.valueOf(id);
	}

	@Override
	public String getItemId() {
		return String.valueOf(id);
	}

	@Override
	public FeedItem getTarget() {
		return null;
	}

	@Override
	public String getSubtitle() {
		return null;
	}

	@Override
	public String getSummary() {
		return content;
	}

	@Override
	public List<String> getImages() {
		return images;
	}

	@Override
	public UserModel getUser() {
		return author;
	}

	@Override
	public long getCreatedTime() {
		return createTime;
	}

	@Override
	public VideoModel getVideo() {
		return null;
	}

	@Override
	public boolean isEmpty() {
		return author == null;
	}
}
