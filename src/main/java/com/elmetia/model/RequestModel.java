/*
 * Holds one friend request read from JSON: the other user, a status code, whether the reader sent
 * it, and its message.
 */
package com.elmetia.model;

import com.elmetia.core.BaseModel;

import org.json.JSONObject;

/**
 * 好友请求（含发出的请求）
 */
public class RequestModel implements BaseModel, TopicSummaryModel {
	public UserModel user;
	/** 0 待处理 **/
	public int status;
	/** 是否为自己发出的请求 **/
	public boolean isSent;
	public String message;

	@Override
	public String getId() {
		// The identity comes from the user, so the id is null when there is no user.
		return user != null ? user.userId : null;
	}

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
		if (json == null)
			return;
		user = UserModel.parse(json.optJSONObject("user"));
		status = json.optInt("status");
		// Any positive "is_sent" counts as sent.
		isSent = json.optInt("is_sent") > 0;
		message = json.optString("message");
	}
}
