/*
 * Holds one leaderboard row parsed from JSON and converts it to a KTUser. Scores stay strings as
 * received, and the item id is the friend rank.
 */
package com.elmetia.model;

import android.text.TextUtils;

import com.elmetia.core.BaseModel;
import com.elmetia.open.KTUser;
import com.lanvotec.util.JsonUtil;

import org.json.JSONObject;

public class RankedUser implements BaseModel, TopicSummaryModel {
    public String userId;
    public String nickname;
    public String headUrl;
    public String score;
    public String rank;
    public String friendRank;
    public long originScore;
    public String scoreTag;
    public String gameUserId;
    public int gender;

    private int isFriend;
    private String city;
    private String province;
    private String country;

    public RankedUser() {
    }

    public KTUser toKTUser() {
        KTUser user = new KTUser();
        user.setUserId(userId);
        user.setNickname(nickname);
        user.setHeaderUrl(headUrl);
        user.setScore(score);
        // The global rank wins; an empty one falls back to the friend rank. For example, rank ""
        // with friendRank "7" gives rank 7.
        String r = rank;
        if (TextUtils.isEmpty(rank))
            r = friendRank;
        // Both empty gives 0; a non-numeric rank string makes Long.parseLong throw
        // NumberFormatException.
        user.setRank(TextUtils.isEmpty(r) ? 0 : Long.parseLong(r));
        user.setScoreTag(scoreTag);
        user.setOriginScore(originScore);
        user.setGameUserId(gameUserId);
        user.setGender(gender);
        user.setCity(city);
        return user;
    }

    @Override
    public String getId() {
        return friendRank;
    }

    @Override
    public void fromJSON(JSONObject jsonObj, String jsonStr) {
        // jsonObj becomes whatever JsonUtil returns for the string and object; a null result stops
        // parsing with fields unchanged.
        jsonObj = JsonUtil.toJSONObject(jsonStr, jsonObj);
        if (jsonObj == null)
            return;
        friendRank = jsonObj.optString("friend_rank");
        rank = jsonObj.optString("rank");
        score = jsonObj.optString("score");
        scoreTag = jsonObj.optString("score_tag");
        originScore = jsonObj.optLong("origin_score");
        userId = jsonObj.optString("user_id");
        nickname = jsonObj.optString("nick_name");
        headUrl = jsonObj.optString("head_url");
        gameUserId = jsonObj.optString("login_user_id");
        gender = jsonObj.optInt("gender");
        // isFriend, province and country are held privately, and toKTUser passes on city alone of
        // the location fields.
        isFriend = jsonObj.optInt("is_friend");
        city = jsonObj.optString("city");
        province = jsonObj.optString("province");
        country = jsonObj.optString("country");
    }
}
