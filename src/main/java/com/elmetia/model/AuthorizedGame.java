/*
 * Holds one game entry with id, icon and link parsed from JSON; the game id also serves as the
 * item id.
 */
package com.elmetia.model;

import com.elmetia.core.BaseModel;
import com.lanvotec.util.JsonUtil;

import org.json.JSONObject;

public class AuthorizedGame implements BaseModel, TopicSummaryModel {

    public String gameId;
    public String icon;
    public String url;
    
    public AuthorizedGame() {
    }

    @Override
    public String getId() {
        return gameId;
    }
    
    @Override
    public void fromJSON(JSONObject jsonObj, String jsonStr){
        // jsonObj becomes whatever JsonUtil returns for the string and object; a null result
        // leaves every field unset.
        jsonObj = JsonUtil.toJSONObject(jsonStr, jsonObj);
        if (jsonObj == null)
            return;
        gameId = jsonObj.optString("game_id");
        icon = jsonObj.optString("icon");
        url = jsonObj.optString("url");
    }
}
