/*
 * Pairs a topic with its most recent reply. The topic is parsed from the top-level object itself
 * and the reply from its nested last_reply object.
 */
package com.elmetia.model;

import com.elmetia.core.BaseModel;

import org.json.JSONObject;

/**
 * Topic with last_reply<br/>
 */
public class TopicWithLastReply implements BaseModel, TopicSummaryModel {

    public TopicModel topic;
    public ReplyModel lastReply;

    public TopicWithLastReply() {
    }

    @Override
    public String getId() {
        // Null until a topic has been parsed; after that, the topic's own id.
        return topic == null ? null : topic.getId();
    }

    @Override
    public void fromJSON(JSONObject obj, String jsonStr) {
        if (obj == null)
            return;
        topic = new TopicModel();
        topic.fromJSON(obj, null);
        JSONObject reply = obj.optJSONObject("last_reply");
        if (reply != null) {
            lastReply = new ReplyModel();
            lastReply.fromJSON(reply, null);
        }
    }
}
