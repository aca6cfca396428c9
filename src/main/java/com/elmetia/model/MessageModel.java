package com.elmetia.model;

import com.elmetia.core.BaseModel;

import org.json.JSONObject;

/**
 * A message of the message box: a system message (reward, notification, invite, deeplink, gotopic, gocollection)
 * or a community event (topic, like_topic, reply, like_reply) with the user, topic and reply it is about.
 */
public class MessageModel implements BaseModel, TopicSummaryModel {

	public String id;
	public String type;
	/** seconds */
	public long time;
	/** "0" unread, "1" read, "2" reward claimed */
	public String status;
	public String title;
	public String content;
	public String iconUrl;
	/** url, or the id of the topic / collection to open */
	public String target;
	public UserModel sender;
	public TopicModel topic;
	public ReplyModel reply;

	/** row state */
	public boolean expanded;
	public int maxLines = Integer.MAX_VALUE;

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
		if (json == null)
			return;
		id = json.optString("msg_id");
		type = json.optString("type");
		time = json.optLong("time");
		status = json.optString("status", "0");
		title = json.optString("title");
		content = json.optString("content");
		iconUrl = json.optString("icon_url");
		target = json.optString("target");
		JSONObject o = json.optJSONObject("sender");
		if (o != null)
			sender = UserModel.parse(o);
		o = json.optJSONObject("topic");
		if (o != null) {
			topic = new TopicModel();
			topic.fromJSON(o, null);
		}
		o = json.optJSONObject("reply");
		if (o != null) {
			reply = new ReplyModel();
			reply.fromJSON(o, null);
		}
	}

	@Override
	public String getId() {
		return id;
	}
}
