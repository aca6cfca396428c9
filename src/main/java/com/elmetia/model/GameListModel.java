/*
 * Holds the games offered for a secure-login choice, plus a token; getId and getSelectedId both
 * return that token. fromJSON clears the list first, so parsing again replaces the games instead
 * of appending to them.
 */
package com.elmetia.model;

import com.elmetia.core.BaseModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 安全登录：让用户从中选出玩过的游戏
 */
public class GameListModel implements BaseModel {
	private ArrayList<GameBrief> games = new ArrayList<GameBrief>();
	private String token;

	public ArrayList<GameBrief> getGames() {
		return games;
	}

	/** 本次选择的凭证，登录时与所选序号一起提交 **/
	public String getSelectedId() {
		return token;
	}

	@Override
	public String getId() {
		return token;
	}

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
		if (json == null)
			return;
		token = json.optString("token");
		games.clear();
		JSONArray list = json.optJSONArray("games");
		int len = list == null ? 0 : list.length();
		for (int i = 0; i < len; i++) {
			GameBrief game = new GameBrief();
			// An entry that is not an object still adds a GameBrief with null fields, so each list
			// index matches the server's order.
			game.fromJSON(list.optJSONObject(i), null);
			games.add(game);
		}
	}
}
