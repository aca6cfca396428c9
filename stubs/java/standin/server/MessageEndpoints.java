/*
 * Part of the stand-in for the SDK's own server (see SdkServer): the players' message boxes (GameApi game/msgbox/*).
 *
 * A message is one player's: {msg_id (a number, in the order sent), user_id, type, time (s), status ("0" unread,
 * "1" read), title, content, icon_url, target (a URL, or the id of the topic / collection to open), sender (user id),
 * topic_id, reply_id, clicks, deleted}. System messages (reward, notification, invite, deeplink, gotopic,
 * gocollection) come from the operator's portal (send) and the server's own doings: a rewarded share puts a "reward"
 * message in the sharer's box (its msg_id is the reward's, claimed by game/rewards/request: then its status is "2");
 * a like of a player's topic or reply puts a "like_topic" / "like_reply" message in the author's box.
 *
 * Paths: list (last_msg_id 0: the newest page, else the messages older than it; pagesize) and latest (the messages
 * newer than last_msg_id), newest first, as MessageModel reads them; read (msg_ids "1,2": unread ones become read;
 * no rewards come with reading), delete (msg_id), empty, click (msg_id: counted). A player sees only their own
 * messages; nobody logged in has none.
 *
 * query/state/messages (time, s) answers what arrived for the player since then, as ReplyStatistics reads it: replies of
 * others to the player's topics (the topic store's), likes of the player's topics and replies (the like messages of the
 * box, also deleted ones), and the server's time for the next query.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class MessageEndpoints implements Endpoints {

	private static final LinkedHashMap<Long, JSONObject> messages = new LinkedHashMap<Long, JSONObject>();

	/**
	 * Puts a message in the player's box, as the operator's portal does: message holds type, title, content, target,
	 * icon_url... (msg_id when it has one already, e.g. a reward's). @return its row
	 */
	public static JSONObject send(long userId, JSONObject message) {
		synchronized (SdkServer.store()) {
			try {
				JSONObject row = new JSONObject(message.toString()).put("user_id", userId).put("status", "0")
						.put("time", TopicEndpoints.now());
				if (!row.has("msg_id"))
					row.put("msg_id", SdkServer.store().nextId("message"));
				messages.put(row.getLong("msg_id"), row);
				return row;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** A "reward" message for the player's share: the reward (msg_id) and its items ({name, value}...). */
	static void sendReward(long userId, String msgId, JSONArray items) throws Exception {
		StringBuilder content = new StringBuilder();
		for (int i = 0; i < items.length(); i++)
			content.append(i == 0 ? "" : ", ").append(items.getJSONObject(i).optString("name")).append(" x")
					.append(items.getJSONObject(i).optInt("value"));
		send(userId, new JSONObject().put("msg_id", Long.parseLong(msgId)).put("type", "reward").put("title", "Share reward")
				.put("content", content.toString()).put("icon_url", items.getJSONObject(0).optString("icon")));
	}

	/** A like of the author's topic or reply by another player: "like_topic" / "like_reply" in the author's box. */
	static void sendLike(long author, long liker, long topicId, long replyId) throws Exception {
		if (author != liker)
			send(author, new JSONObject().put("type", replyId == 0 ? "like_topic" : "like_reply").put("sender", liker)
					.put("topic_id", topicId).put("reply_id", replyId));
	}

	/** The message's row (also deleted ones), or null. */
	public static JSONObject message(long msgId) {
		synchronized (SdkServer.store()) {
			return messages.get(msgId);
		}
	}

	public void register(Routes routes) {
		routes.add("query/state/messages", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				long since = request.paramLong("time", 0);
				int replies = 0, topicLikes = 0, replyLikes = 0;
				for (JSONObject topic : TopicEndpoints.topics()) {
					if (topic.optLong("user_id") != request.userId())
						continue;
					for (JSONObject reply : TopicEndpoints.replies(topic.getLong("topic_id")))
						if (reply.optLong("user_id") != request.userId() && reply.optLong("create_time") >= since)
							replies++;
				}
				for (JSONObject row : messages.values()) {
					if (row.optLong("user_id") == request.userId() && row.optLong("time") >= since) {
						topicLikes += "like_topic".equals(row.optString("type")) ? 1 : 0;
						replyLikes += "like_reply".equals(row.optString("type")) ? 1 : 0;
					}
				}
				return new JSONObject().put("topic_reply_count", replies).put("topic_like_count", topicLikes)
						.put("reply_like_count", replyLikes).put("time", TopicEndpoints.now());
			}
		});
		routes.add("game/msgbox/list", false, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				long last = request.paramLong("last_msg_id", 0);
				int size = Math.max(1, request.paramInt("pagesize", 20));
				List<JSONObject> older = new ArrayList<JSONObject>();
				for (JSONObject row : box(request))
					if (last == 0 || row.getLong("msg_id") < last)
						older.add(row);
				JSONArray list = new JSONArray();
				for (int i = 0; i < older.size() && i < size; i++)
					list.put(messageJson(older.get(i), request.userId()));
				return new JSONObject().put("contents", list).put("has_more", older.size() > size);
			}
		});
		routes.add("game/msgbox/latest", false, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				long last = request.paramLong("last_msg_id", 0);
				JSONArray list = new JSONArray();
				for (JSONObject row : box(request))
					if (row.getLong("msg_id") > last)
						list.put(messageJson(row, request.userId()));
				return new JSONObject().put("contents", list).put("has_more", false);
			}
		});
		routes.add("game/msgbox/read", false, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				for (String id : request.require("msg_ids").split(",")) {
					JSONObject row = messages.get(Long.parseLong(id.trim()));
					if (row != null && row.optLong("user_id") == request.userId() && "0".equals(row.optString("status")))
						row.put("status", "1");
				}
				return new JSONObject().put("contents", new JSONArray());
			}
		});
		routes.add("game/msgbox/delete", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				mine(request).put("deleted", true);
				return null;
			}
		});
		routes.add("game/msgbox/empty", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				for (JSONObject row : box(request))
					row.put("deleted", true);
				return null;
			}
		});
		routes.add("game/msgbox/click", false, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				JSONObject row = mine(request);
				row.put("clicks", row.optInt("clicks") + 1);
				return null;
			}
		});
	}

	/** The request's player's messages that are not deleted, newest first. */
	private static List<JSONObject> box(ApiRequest request) {
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject row : messages.values()) {
			if (request.user != null && row.optLong("user_id") == request.userId() && !row.optBoolean("deleted"))
				list.add(0, row);
		}
		return list;
	}

	private static JSONObject mine(ApiRequest request) throws ApiError {
		JSONObject row = messages.get(request.paramLong("msg_id", 0));
		if (row == null || row.optBoolean("deleted") || row.optLong("user_id") != request.userId())
			throw new ApiError(150501, "no such message");
		return row;
	}

	/** The message in MessageModel's keys. */
	private static JSONObject messageJson(JSONObject row, long viewer) throws Exception {
		JSONObject m = new JSONObject();
		for (String key : new String[] { "type", "time", "status", "title", "content", "icon_url", "target" })
			m.putOpt(key, row.opt(key));
		m.put("msg_id", String.valueOf(row.getLong("msg_id")));
		if ("reward".equals(row.optString("type")) && ServicesEndpoints.isClaimed(viewer, m.getString("msg_id")))
			m.put("status", "2");
		if (row.has("sender"))
			m.put("sender", TopicEndpoints.userJson(row.getLong("sender")));
		JSONObject topic = TopicEndpoints.topic(row.optLong("topic_id"));
		if (topic != null && TopicEndpoints.topics().contains(topic))
			m.put("topic", TopicEndpoints.topicJson(topic, viewer));
		JSONObject reply = TopicEndpoints.reply(row.optLong("reply_id"));
		if (reply != null && !reply.optBoolean("deleted"))
			m.put("reply", TopicEndpoints.replyJson(reply, viewer, 0));
		return m;
	}
}
