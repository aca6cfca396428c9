/*
 * Parses a chat request reply: the target user, the request id and whether the target's chat is
 * active.
 */
package com.elmetia.model;

import org.json.JSONObject;

public class ChatRequest implements TopicSummaryModel{
    public boolean targetChatActive;
    public String targetUserId;
    public String sessionId;
    public String requestId;
    /** 接受请求后成为好友的用户 **/
    public UserModel profile;
    
    @Override
    public void fromJSON(JSONObject jsonObj, String jsonStr) {
        if(jsonObj != null){
            int r = jsonObj.optInt("target_chat_active");
            // Any positive number counts as active; 0, a negative number or a missing key gives
            // false.
            targetChatActive = r>0?true:false;
            targetUserId = jsonObj.optString("target_user_id");
            requestId = jsonObj.optString("request_id");
        }
    }

}
