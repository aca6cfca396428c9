package com.elmetia.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elmetia.core.AppContext;
import com.elmetia.model.UserModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * State of the open chat: who "self" is, which voice messages were played, command parsing.
 */
public class ChatSessionHelper {
	private static final long READ_AUDIO_KEEP_MILLIS = 7L * 24 * 60 * 60 * 1000;
	private static final String PREFS = "elmetia_chat";
	private static final String KEY_READ_AUDIO = "read_audio_ids";

	private static UserModel currentAppUser;
	private static KTChatUser currentChatUser;
	private static JSONObject readAudioIds;

	/** A chat was opened or closed: saves which voice messages were played. */
	public static void setCurrentChatId(String chatId) {
		saveReadAudioIds();
	}

	public static void setCurrentUser(UserModel appUser, KTChatUser chatUser) {
		currentAppUser = appUser;
		currentChatUser = chatUser;
	}

	/**
	 * @return true when the message was sent by the logged-in user
	 */
	public static boolean isOutgoing(KTChatMessage msg) {
		if (msg == null || msg.sender == null) {
			return false;
		}
		String selfId = currentChatUser != null ? currentChatUser.getId()
				: (currentAppUser != null ? currentAppUser.userId : null);
		return selfId != null && selfId.equals(msg.sender.getId());
	}

	/**
	 * The voice messages already played: messageId -> message time (ms). Entries older than 7 days are dropped.
	 * Callers change the returned object; it is saved with saveReadAudioIds().
	 */
	public static synchronized JSONObject getReadAudioIds() {
		if (readAudioIds == null) {
			readAudioIds = new JSONObject();
			Context context = AppContext.getContext();
			if (context != null) {
				String saved = prefs(context).getString(KEY_READ_AUDIO, null);
				if (!TextUtils.isEmpty(saved)) {
					try {
						readAudioIds = new JSONObject(saved);
					} catch (JSONException e) {
						readAudioIds = new JSONObject();
					}
				}
			}
		}
		long now = System.currentTimeMillis();
		ArrayList<String> expired = new ArrayList<String>();
		Iterator<String> keys = readAudioIds.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (now - readAudioIds.optLong(key) >= READ_AUDIO_KEEP_MILLIS) {
				expired.add(key);
			}
		}
		for (String key : expired) {
			readAudioIds.remove(key);
		}
		return readAudioIds;
	}

	public static synchronized void saveReadAudioIds() {
		Context context = AppContext.getContext();
		if (readAudioIds != null && context != null) {
			prefs(context).edit().putString(KEY_READ_AUDIO, readAudioIds.toString()).apply();
		}
	}

	/**
	 * @return the ChatCommand object a command message (type 4) carries, or null
	 */
	public static Object parseCommand(KTChatMessage msg) {
		if (msg == null || msg.type != 4 || TextUtils.isEmpty(msg.text)) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(msg.text);
			if ("remove_message".equals(json.optString("command"))) {
				ChatCommand.ChatRemoveMessage command = new ChatCommand.ChatRemoveMessage();
				command.userId = json.optString("user_id", null);
				return command;
			}
		} catch (JSONException e) {
			// not a command
		}
		return null;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
