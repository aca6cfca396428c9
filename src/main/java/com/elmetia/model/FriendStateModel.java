/*
 * Holds one relationship state number parsed from "state". getId returns that number as text, so
 * two models with the same state share an id.
 */
package com.elmetia.model;

import com.elmetia.core.BaseModel;

import org.json.JSONObject;

/**
 * 与某用户的好友关系：0 无，1 好友，2 已发请求，3 自己
 */
public class FriendStateModel implements BaseModel {
	public int state;

	@Override
	public String getId() {
		return String.valueOf(state);
	}

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
		if (json == null)
			return;
		state = json.optInt("state");
	}
}
