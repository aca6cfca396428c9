/*
 * Part of the stand-in for the SDK's own server (see SdkServer): the chat paths (com.elmetia.chat.KTChat and
 * ChatGroupRequest). Keeps the messages in memory; a user sees the messages to or from them and those of the groups
 * they joined, minus the ones they deleted. A user who blocked the sender does not get their messages (150601).
 * A game's chat group is made the first time its key is asked for.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class ChatEndpoints implements Endpoints {

	private final ArrayList<JSONObject> messages = new ArrayList<JSONObject>();
	/** "userId:messageId" a user deleted */
	private final HashSet<String> hidden = new HashSet<String>();
	/** "blockerId:blockedId" */
	private final HashSet<String> blocks = new HashSet<String>();
	private final HashMap<String, JSONObject> groups = new HashMap<String, JSONObject>();
	private final HashMap<String, String> groupKeys = new HashMap<String, String>();
	private final HashMap<String, HashSet<String>> members = new HashMap<String, HashSet<String>>();

	public void register(Routes routes) {
		routes.add("chat/messages", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				String me = String.valueOf(request.userId());
				long since = request.paramLong("since", 0);
				JSONArray list = new JSONArray();
				long last = since;
				for (JSONObject m : messages) {
					long id = m.getLong("message_id");
					if (id > since && visible(m, me)) {
						list.put(m);
						last = id;
					}
				}
				return new JSONObject().put("messages", list).put("last_id", String.valueOf(last));
			}
		});
		routes.add("chat/send", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				String me = String.valueOf(request.userId());
				int toType = request.paramInt("to_type", 1);
				String toId = request.require("to_id");
				int type = request.paramInt("type", 3);
				JSONObject m = new JSONObject();
				if (toType == 2) {
					JSONObject group = groups.get(toId);
					if (group == null)
						throw new ApiError(150602, "no such group");
					m.put("to_name", group.optString("name")).put("to_avatar", group.optString("icon_url"));
				} else {
					JSONObject to = user(toId);
					if (blocks.contains(toId + ":" + me))
						throw new ApiError(150601, "the receiver blocked you");
					m.put("to_name", to.optString("nickname")).put("to_avatar", to.optString("head_url"));
				}
				JSONObject from = request.user;
				m.put("message_id", String.valueOf(SdkServer.store().nextId("chat_message")));
				m.put("from_id", me).put("from_nickname", from.optString("nickname")).put("from_head_url", from.optString("head_url"));
				m.put("to_type", toType).put("to_id", toId).put("type", type);
				m.put("text", request.param("text", "")).put("extra", request.param("extra", ""));
				m.put("duration", request.paramLong("duration", 0));
				m.put("time", System.currentTimeMillis());
				Upload media = request.file("media");
				if (media != null)
					m.put("media_url", SdkServer.store().saveFile(media.bytes, type == 2 ? ".jpg" : ".amr"));
				messages.add(m);
				return new JSONObject().put("message", m);
			}
		});
		routes.add("chat/delete", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				hidden.add(request.userId() + ":" + request.require("message_id"));
				return null;
			}
		});
		routes.add("chat/block", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				String userId = request.require("user_id");
				user(userId);
				blocks.add(request.userId() + ":" + userId);
				return null;
			}
		});
		routes.add("chat/user/info", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				String userId = request.require("user_id");
				JSONObject user = user(userId);
				JSONObject info = new JSONObject().put("user_id", userId).put("nickname", user.optString("nickname"))
						.put("head_url", user.optString("head_url"))
						.put("is_blocked", blocks.contains(request.userId() + ":" + userId) ? 1 : 0);
				return new JSONObject().put("user", info);
			}
		});
		routes.add("chat/group/info", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				String groupId = request.require("group_id");
				JSONObject group = groups.get(groupId);
				if (group == null)
					throw new ApiError(150602, "no such group");
				if (request.paramInt("join", 0) == 1)
					members.get(groupId).add(String.valueOf(request.userId()));
				return new JSONObject().put("group", group);
			}
		});
		routes.add("chat/group/key", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				String gameCode = request.require("game_code");
				String groupId = groupKeys.get(gameCode);
				if (groupId == null) {
					groupId = "g" + SdkServer.store().nextId("chat_group");
					groups.put(groupId, new JSONObject().put("group_id", groupId).put("name", gameCode + " chat").put("icon_url", ""));
					members.put(groupId, new HashSet<String>());
					groupKeys.put(gameCode, groupId);
				}
				return new JSONObject().put("chat_group_key", new JSONObject().put(gameCode, groupId));
			}
		});
	}

	private boolean visible(JSONObject m, String me) {
		if (hidden.contains(me + ":" + m.optString("message_id")))
			return false;
		if (m.optInt("to_type") == 2) {
			HashSet<String> joined = members.get(m.optString("to_id"));
			return joined != null && joined.contains(me);
		}
		return me.equals(m.optString("from_id")) || me.equals(m.optString("to_id"));
	}

	private static JSONObject user(String userId) throws ApiError {
		JSONObject user = null;
		try {
			user = SdkServer.store().user(Long.parseLong(userId));
		} catch (NumberFormatException e) {
			// not a user id
		}
		if (user == null)
			throw new ApiError(150602, "no such user");
		return user;
	}
}
