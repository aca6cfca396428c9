/*
 * Represents one activity feed entry, whose numeric type decides which nested objects are parsed
 * and which one answers each feed query. Type 0 carries a topic and a reply. Type 1 carries a
 * reply answer, optionally the answer it responds to, and otherwise the reply. Every getter first
 * asks isEmpty, then reads the reply for type 0 or the reply answer for type 1. So fromJSON must
 * run before the getters return anything but null or 0.
 */
package com.elmetia.model;

import com.elmetia.feed.cell.FeedItem;

import java.util.List;

import org.json.JSONObject;

public class ActivityModel implements FeedItem ,TopicSummaryModel{
    public int         type;
    public TopicModel  topic;
    public ReplyModel reply;
    public CommentModel replyAnswer;
    public CommentModel targetReplyAnswer;

    @Override
    public void fromJSON(JSONObject jsonObj, String jsonStr) {
        if (jsonObj == null)
            return;
        // optInt yields 0 when the key is missing or not numeric, so an entry without a type is
        // parsed as a topic activity.
        type = jsonObj.optInt("type");
        // Types other than 0 and 1 parse nothing, and isEmpty then reports true for them.
        switch (type) {
            case 0:
                parseTopic(jsonObj);
                break;
            case 1:
                parseReplyAnswers(jsonObj);
                break;
        }
    }

    private void parseReplyAnswers(JSONObject json) {
        if (json.has("reply_answer")) {
            replyAnswer = new CommentModel();
            replyAnswer.fromJSON(json.optJSONObject("reply_answer"), null);
        }

        if (json.has("target_reply_answer")) {
            targetReplyAnswer = new CommentModel();
            targetReplyAnswer.fromJSON(json.optJSONObject("target_reply_answer"), null);
        }

        // The reply is read only when no target answer was found, so an object carrying both keys
        // keeps reply null.
        if(targetReplyAnswer == null){
            if(json.has("reply")){
                reply = new ReplyModel();
                reply.fromJSON(json.optJSONObject("reply"), null);
            }
        }
    }

    private void parseTopic(JSONObject json) {
        if (json.has("topic")) {
            topic = new TopicModel();
            topic.fromJSON(json.optJSONObject("topic"), null);
        }

        if (json.has("reply")) {
            reply = new ReplyModel();
            reply.fromJSON(json.optJSONObject("reply"), null);
        }
    }

    @Override
    public String getId() {
        if (!isEmpty()) {
            if (type == 0)
                return reply.id + "";
            else if (type == 1)
                return replyAnswer.id + "";
        }
        return null;
    }

    /**
     * For type 1 with both replyAnswer and targetReplyAnswer parsed, the target is the answer
     * being replied to; otherwise it falls back to reply, which may itself be null. For type 0 the
     * topic is returned and may be null.
     */
    @Override
    public FeedItem getTarget() {
        if (!isEmpty()) {
            if (type == 0)
                return topic;
            else if (type == 1)
                return replyAnswer != null && targetReplyAnswer != null ? targetReplyAnswer : reply;
        }
        return null;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public String getSummary() {
        if (!isEmpty()) {
            if (type == 0)
                return reply.content;
            else if (type == 1)
                return replyAnswer.content;
        }
        return null;
    }

    @Override
    public List<String> getImages() {
        if (!isEmpty()) {
            if (type == 0)
                return reply.getImages();
            else if (type == 1)
                return replyAnswer.getImages();
        }
        return null;
    }

    @Override
    public UserModel getUser() {
        if (!isEmpty()) {
            if (type == 0)
                return reply.author;
            else if (type == 1)
                return replyAnswer.author;
        }
        return null;
    }

    @Override
    public long getCreatedTime() {
        if (!isEmpty()) {
            if (type == 0)
                return reply.createTime;
            else if (type == 1)
                return replyAnswer.createTime;
        }
        return 0;
    }

    @Override
    public VideoModel getVideo() {
        if (!isEmpty()){
            if(type == 0)
                return reply.getVideo();
            else if(type == 1)
                return replyAnswer.getVideo();
        }
        return null;
    }

    @Override
    public boolean isEmpty() {
        // Emptiness checks the one nested object the getters dereference for this type, which
        // keeps them from reading through null.
        if (type == 0)
            return reply == null;
        else if (type == 1)
            return replyAnswer == null;
        return true;
    }
}
