/*
 * Reads one nearby player from a JSON object: id, avatar URL, nickname, gender, relation and
 * distance. A missing string key gives an empty string, a missing number gives zero, and a null
 * object changes nothing.
 */
package com.elmetia.model;

import com.elmetia.core.BaseModel;

import org.json.JSONObject;

/**
 * 附近的玩家
 */
public class NearbyUserModel implements BaseModel, TopicSummaryModel {
	public String userId;
	public String headUrl;
	public String nickname;
	public int gender;
	/** 1 已是好友 **/
	public int relation;
	/** 距离（米） **/
	public int distance;

	@Override
	public String getId() {
		// The user id is the row's identity.
		return userId;
	}

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
		if (json == null)
			return;
		userId = json.optString("user_id");
		headUrl = json.optString("head_url");
		nickname = json.optString("nickname");
		gender = json.optInt("gender");
		relation = json.optInt("relation");
		distance = json.optInt("distance");
	}
}
