/*
 * Parses a game summary from JSON, and getId returns the game id. Every field is read with
 * optString, so a missing key becomes an empty string, not null.
 */
package com.elmetia.model;

import com.elmetia.core.BaseModel;

import org.json.JSONObject;

/**
 * 游戏简介（用户玩过的游戏、安全登录的游戏格子、更多游戏）
 */
public class GameBrief implements BaseModel, TopicSummaryModel {
	public String gameId;
	public String name;
	public String iconUrl;
	public String imageUrl;
	/** 推广链接 **/
	public String url;
	public String description;
	public String downloadUrl;

	@Override
	public String getId() {
		return gameId;
	}

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
		if (json == null)
			return;
		gameId = json.optString("game_id");
		name = json.optString("name");
		iconUrl = json.optString("icon_url");
		imageUrl = json.optString("image_url");
		url = json.optString("url");
		description = json.optString("description");
		downloadUrl = json.optString("download_url");
	}
}
