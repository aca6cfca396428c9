/*
 * Parses a game's reward notice: a game id, a has-reward flag, and an optional reward object whose
 * message id and content items are read. Each content item is built by
 * KTRewardItem.createFromJSON.
 */
package com.elmetia.model;

import com.elmetia.core.BaseModel;
import com.elmetia.open.KTRewardItem;
import com.lanvotec.util.JsonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardModel implements BaseModel,TopicSummaryModel{
    public int gameId;
    public boolean hasReward;
    public String msgId;

    /**
     * Starts as an empty list, so callers get an empty list rather than null when the response has
     * no reward object.
     */
    public ArrayList<TopicSummaryModel> rewards = new ArrayList<TopicSummaryModel>();
    public RewardModel(){}

    @Override
    public String getId() {
        return null;
    }

    @Override
    public void fromJSON(JSONObject jsonObj, String jsonStr) {
        jsonObj = JsonUtil.toJSONObject(jsonStr, jsonObj);
        if (jsonObj == null)
            return;
        gameId = jsonObj.optInt("game_id");
        int r = jsonObj.optInt("has_reward");
        // Any positive value means a reward exists.
        hasReward = r > 0 ? true : false;
        JSONObject reward = jsonObj.optJSONObject("reward");
        if(reward != null){
            msgId = reward.optString("msg_id");
            JSONArray items = reward.optJSONArray("contents");
            int len = items == null ? 0 : items.length();
            // Replaced whenever a reward object is present; a missing contents array leaves it
            // empty.
            rewards = new ArrayList<TopicSummaryModel>();
            for(int i=0;i<len;i++) {
                JSONObject temp = items.optJSONObject(i);
                rewards.add(KTRewardItem.createFromJSON(temp));
            }
        }
    }
}
