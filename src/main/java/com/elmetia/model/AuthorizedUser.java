/*
 * Describes a user together with the games attached to them, parsed from one JSON object. Each
 * element of the games array is handed to AuthorizedGame for parsing.
 */
package com.elmetia.model;

import com.elmetia.core.BaseModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthorizedUser implements BaseModel, TopicSummaryModel {

    private String          userId;
    private String          nickname;
    private String          headUrl;
    private String          username;
    private ArrayList<AuthorizedGame>  authorizedGames;

    public AuthorizedUser() {
        
    }

    /**
     * Returns null rather than the user id, which is read through getUserId.
     */
    @Override
    public String getId() {
        return null;
    }

    public String getUserId() {
        return userId;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public ArrayList<AuthorizedGame> getAuthorizedGames() {
        return authorizedGames;
    }

    @Override
    public void fromJSON(JSONObject json, String jsonStr) {
        userId = json.optString("user_id");
        nickname = json.optString("nickname");
        headUrl = json.optString("head_url");
        username = json.optString("username");
        JSONArray objs = json.optJSONArray("authorized_games");
        // A missing or non-array games key gives length 0, leaving an empty list rather than null.
        int len = objs == null ? 0 : objs.length();
        // The list is rebuilt on every parse, so entries from an earlier parse are dropped.
        authorizedGames = new ArrayList<AuthorizedGame>();
        for (int i = 0; i < len; i++) {
            AuthorizedGame game = new AuthorizedGame();
            game.fromJSON(objs.optJSONObject(i), null);
            authorizedGames.add(game);
        }
    }
}
