/*
 * One friend request parsed from JSON. getId returns the request id, not the requesting user's id.
 * A missing user object goes to UserModel.parse as null.
 */
package com.elmetia.model;

import com.elmetia.core.BaseModel;

import org.json.JSONObject;

/**
 * 一条好友请求
 */
public class FriendEntry implements BaseModel, TopicSummaryModel {
	/** 请求 id **/
	public String id;
	/** 发出请求的用户 **/
	public UserModel user;

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
		if (json == null)
			return;
		id = json.optString("request_id");
		user = UserModel.parse(json.optJSONObject("user"));
	}
}
