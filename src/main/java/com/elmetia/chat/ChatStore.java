/*
 * Keeps one user's chat sessions in three structures that share keys made of "g:" or "u:" plus the
 * target id. order holds session order, targets holds one shared object per target, and messages
 * holds each session's list. The constructor loads the file once. After that, callers change state
 * through putTarget, add and remove, and must call save to write anything back. Loading rebuilds
 * each message's sender and receiver from its session target and self.
 */
package com.elmetia.chat;

import android.content.Context;
import android.text.TextUtils;

import com.lanvotec.util.KTLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * KTChat's local message store for one logged-in user: sessions (newest first) and their messages (oldest first),
 * kept in memory and saved as one JSON file, &lt;filesDir&gt;/chat/&lt;userId&gt;.json.
 * recordId is the local id of a message, messageId its server id.
 */
class ChatStore {
	private static final String TAG = "KTChatStore";

	final String userId;
	private final File file;
	/** the logged-in user */
	final KTChatUser self;
	/** session keys, most recently active first */
	private final ArrayList<String> order = new ArrayList<String>();
	/**
	 * Maps each key to the single stored object for that target; putTarget merges into it instead
	 * of replacing it, so messages that refer to it see the update.
	 */
	private final HashMap<String, KTChatTarget> targets = new HashMap<String, KTChatTarget>();
	/**
	 * Maps each key to that session's messages in append order.
	 */
	private final HashMap<String, ArrayList<KTChatMessage>> messages = new HashMap<String, ArrayList<KTChatMessage>>();
	/** the last server message id seen by a poll */
	long lastServerId;
	/**
	 * Counter for local recordIds; it is saved and reloaded so ids keep rising across launches.
	 */
	private long nextRecordId = 1;

	ChatStore(Context context, KTChatUser self) {
		this.self = self;
		this.userId = self.userId;
		// mediaDir also creates the chat directory, so the file's parent exists before any save.
		this.file = new File(mediaDir(context).getParentFile(), userId + ".json");
		load();
	}

	static File mediaDir(Context context) {
		File dir = new File(new File(context.getFilesDir(), "chat"), "media");
		// mkdirs creates chat and chat/media together, and its result is ignored, so an existing
		// directory is fine.
		dir.mkdirs();
		return dir;
	}

	static String keyOf(KTChatTarget target) {
		// The prefix keeps a user and a group with the same id apart: group 42 is g:42 and user 42
		// is u:42.
		return (target instanceof KTChatGroup ? "g:" : "u:") + target.getId();
	}

	/**
	 * @return the stored target of that key, after taking the given one's newer fields
	 */
	KTChatTarget putTarget(KTChatTarget target) {
		String key = keyOf(target);
		KTChatTarget known = targets.get(key);
		if (known == null) {
			targets.put(key, target);
			return target;
		}
		// Merging happens only between two distinct objects of the same kind. Nickname and avatar
		// keep their old values when the new ones are empty, but isBlocked always takes the new
		// value.
		if (known instanceof KTChatUser && target instanceof KTChatUser && known != target) {
			KTChatUser k = (KTChatUser) known, t = (KTChatUser) target;
			if (!TextUtils.isEmpty(t.nickname)) {
				k.nickname = t.nickname;
			}
			if (!TextUtils.isEmpty(t.headUrl)) {
				k.headUrl = t.headUrl;
			}
			k.isBlocked = t.isBlocked;
		} else if (known instanceof KTChatGroup && target instanceof KTChatGroup && known != target) {
			KTChatGroup k = (KTChatGroup) known, t = (KTChatGroup) target;
			if (!TextUtils.isEmpty(t.name)) {
				k.name = t.name;
			}
			if (!TextUtils.isEmpty(t.iconUrl)) {
				k.iconUrl = t.iconUrl;
			}
		}
		// Callers get the stored object back, not the one passed in, and should use it from then
		// on.
		return known;
	}

	KTChatTarget getTarget(String key) {
		return targets.get(key);
	}

	List<KTChatTarget> sessions() {
		// A fresh list is returned, so changing it does not reorder the sessions.
		ArrayList<KTChatTarget> list = new ArrayList<KTChatTarget>();
		for (String key : order) {
			list.add(targets.get(key));
		}
		return list;
	}

	ArrayList<KTChatMessage> messagesOf(KTChatTarget target) {
		ArrayList<KTChatMessage> list = messages.get(keyOf(target));
		// An unknown session gets a new empty list that is not stored, so adding to it never
		// reaches the store.
		return list != null ? list : new ArrayList<KTChatMessage>();
	}

	/**
	 * Appends a message to the session of target (made the newest session) and gives it a recordId.
	 */
	void add(KTChatTarget target, KTChatMessage msg) {
		// The key comes from the stored target, which for a known session first takes the newer
		// name and avatar.
		String key = keyOf(putTarget(target));
		ArrayList<KTChatMessage> list = messages.get(key);
		if (list == null) {
			list = new ArrayList<KTChatMessage>();
			messages.put(key, list);
		}
		// A message that already has a recordId keeps it. For example, when nextRecordId is 7, an
		// empty one gets 7 and the counter moves to 8.
		if (TextUtils.isEmpty(msg.recordId)) {
			msg.recordId = String.valueOf(nextRecordId++);
		}
		list.add(msg);
		// Removing and then inserting at 0 moves the session to the front: for order [u:1, g:2], a
		// message to g:2 gives [g:2, u:1].
		order.remove(key);
		order.add(0, key);
	}

	boolean remove(KTChatMessage msg) {
		for (ArrayList<KTChatMessage> list : messages.values()) {
			for (int i = 0; i < list.size(); i++) {
				KTChatMessage m = list.get(i);
				// A message matches by identity or by an equal recordId. Only the first match
				// across all sessions is removed, and the session stays in order even if its list
				// becomes empty.
				if (m == msg || (msg.recordId != null && msg.recordId.equals(m.recordId))) {
					list.remove(i);
					return true;
				}
			}
		}
		return false;
	}

	boolean containsMessageId(String messageId) {
		for (ArrayList<KTChatMessage> list : messages.values()) {
			for (KTChatMessage m : list) {
				// messageId must be non-null, and it is checked against every stored message in
				// all sessions.
				if (messageId.equals(m.messageId)) {
					return true;
				}
			}
		}
		return false;
	}

	void save() {
		try {
			JSONObject root = new JSONObject();
			// The poll cursor and the id counter are saved with the sessions, so both survive a
			// restart.
			root.put("last_id", lastServerId);
			root.put("next_record_id", nextRecordId);
			JSONArray sessions = new JSONArray();
			for (String key : order) {
				JSONObject s = targetToJson(targets.get(key));
				JSONArray list = new JSONArray();
				// Every key in order has a message list, because add and load, the only places
				// that fill order, both create one.
				for (KTChatMessage m : messages.get(key)) {
					list.put(messageToJson(m));
				}
				s.put("messages", list);
				sessions.put(s);
			}
			root.put("sessions", sessions);
			// Each save rewrites the whole file with the full store.
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(root.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (JSONException e) {
			KTLog.e(TAG, "save: " + e);
		} catch (IOException e) {
			KTLog.e(TAG, "save: " + e);
		}
	}

	private void load() {
		if (!file.exists()) {
			return;
		}
		try {
			// Any JSON or IO error stops loading and keeps the sessions read so far.
			JSONObject root = new JSONObject(new String(readFile(file), "UTF-8"));
			lastServerId = root.optLong("last_id");
			// The counter defaults to 1 when the file has none.
			nextRecordId = root.optLong("next_record_id", 1);
			JSONArray sessions = root.optJSONArray("sessions");
			for (int i = 0; sessions != null && i < sessions.length(); i++) {
				JSONObject s = sessions.getJSONObject(i);
				KTChatTarget target = targetFromJson(s);
				String key = keyOf(target);
				targets.put(key, target);
				order.add(key);
				ArrayList<KTChatMessage> list = new ArrayList<KTChatMessage>();
				JSONArray ms = s.optJSONArray("messages");
				for (int j = 0; ms != null && j < ms.length(); j++) {
					list.add(messageFromJson(ms.getJSONObject(j), target));
				}
				messages.put(key, list);
			}
		} catch (JSONException e) {
			KTLog.e(TAG, "load: " + e);
		} catch (IOException e) {
			KTLog.e(TAG, "load: " + e);
		}
	}

	/** The whole file's bytes. */
	static byte[] readFile(File file) throws IOException {
		// The buffer is sized from file.length(); if the stream ends early, the remaining bytes
		// stay zero.
		byte[] data = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
		} finally {
			in.close();
		}
		return data;
	}

	private static JSONObject targetToJson(KTChatTarget target) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", target.getId());
		if (target instanceof KTChatGroup) {
			json.put("kind", 2);
			// putOpt skips null names and avatars, and targetFromJson reads the missing keys back
			// as null.
			json.putOpt("name", ((KTChatGroup) target).name);
			json.putOpt("avatar", ((KTChatGroup) target).iconUrl);
		} else {
			KTChatUser user = (KTChatUser) target;
			// Kind 1 marks a user and 2 a group; targetFromJson treats any kind other than 2 as a
			// user.
			json.put("kind", 1);
			json.putOpt("name", user.nickname);
			json.putOpt("avatar", user.headUrl);
			json.put("blocked", user.isBlocked);
		}
		return json;
	}

	private static KTChatTarget targetFromJson(JSONObject json) {
		if (json.optInt("kind") == 2) {
			KTChatGroup group = new KTChatGroup();
			group.groupId = json.optString("id");
			group.name = json.optString("name", null);
			group.iconUrl = json.optString("avatar", null);
			return group;
		}
		KTChatUser user = new KTChatUser();
		user.userId = json.optString("id");
		user.nickname = json.optString("name", null);
		user.headUrl = json.optString("avatar", null);
		user.isBlocked = json.optBoolean("blocked");
		return user;
	}

	private static JSONObject messageToJson(KTChatMessage m) throws JSONException {
		JSONObject json = new JSONObject();
		json.putOpt("record_id", m.recordId);
		json.putOpt("message_id", m.messageId);
		json.putOpt("from_id", m.sender != null ? m.sender.getId() : null);
		json.put("type", m.type);
		json.put("status", m.status);
		json.putOpt("text", m.text);
		json.put("time", m.time);
		if (m.getExtra() != null) {
			// extra is stored as a string built with the platform default charset and read back
			// with getBytes in the same charset.
			json.put("extra", new String(m.getExtra()));
		}
		if (m.media != null) {
			json.putOpt("media_path", m.media.path);
			json.putOpt("media_large_path", m.media.largeImagePath);
			json.putOpt("media_url", m.media.url);
			// media_status is always written alongside media, and its presence is what
			// messageFromJson checks before rebuilding media.
			json.put("duration", m.media.duration);
			json.put("media_status", m.media.status);
		}
		return json;
	}

	/**
	 * Rebuilds a stored message; sender and receiver come from the session and the logged-in user.
	 */
	private KTChatMessage messageFromJson(JSONObject json, KTChatTarget target) {
		KTChatMessage m = new KTChatMessage();
		m.recordId = json.optString("record_id", null);
		m.messageId = json.optString("message_id", null);
		m.type = json.optInt("type");
		m.status = json.optInt("status");
		if (m.status == 3) {
			// the app stopped while it was being sent
			m.status = 4;
		}
		m.text = json.optString("text", null);
		m.time = json.optLong("time");
		if (json.has("extra")) {
			m.setExtra(json.optString("extra").getBytes());
		}
		if (json.has("media_status")) {
			m.media = new KTChatMedia();
			m.media.path = json.optString("media_path", null);
			m.media.largeImagePath = json.optString("media_large_path", null);
			m.media.url = json.optString("media_url", null);
			m.media.duration = json.optLong("duration");
			m.media.status = json.optInt("media_status");
		}
		String fromId = json.optString("from_id", null);
		// A message whose from_id is the logged-in user is outgoing. In a group, any other sender
		// becomes a new user holding only the id. In a one-to-one session, the sender is the
		// session's target.
		if (userId.equals(fromId)) {
			m.sender = self;
			m.receiver = target;
		} else if (target instanceof KTChatGroup) {
			KTChatUser sender = new KTChatUser();
			sender.userId = fromId;
			m.sender = sender;
			m.receiver = target;
		} else {
			m.sender = target;
			m.receiver = self;
		}
		return m;
	}
}
