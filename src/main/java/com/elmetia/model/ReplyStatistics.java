/*
 * Holds reply and like counters plus a timestamp parsed from one JSON object. Only the topic
 * reply, topic like and reply like counts and the time have getters.
 */
package com.elmetia.model;

import com.elmetia.core.BaseModel;

import org.json.JSONObject;

public class ReplyStatistics implements BaseModel, TopicSummaryModel {

    private int  topicReplyCount;
    private int  imageReplyCount;
    private int  topicLikeCount;
    private int  imageLikeCount;
    private int  replyLikeCount;
    private long time;
    
    @Override
    public String getId() {
        return null;
    }
    
    public long getTime() {
        return time;
    }

    public int getTopicReplyCount() {
        return topicReplyCount;
    }

    public int getTopicLikeCount() {
        return topicLikeCount;
    }

    public int getReplyLikeCount() {
        return replyLikeCount;
    }

    @Override
    public void fromJSON(JSONObject json, String jsonStr){
        // A null object leaves all counters at their prior values, which are zero for a new
        // instance.
        if (json == null)
            return;
        // Each absent key reads as 0 through optInt or optLong, so a partial object still fills
        // every counter.
        topicReplyCount = json.optInt("topic_reply_count");
        topicLikeCount = json.optInt("topic_like_count");
        imageReplyCount = json.optInt("image_reply_count");
        imageLikeCount = json.optInt("image_like_count");
        replyLikeCount = json.optInt("reply_like_count");
        time = json.optLong("time");
    }
}
