package com.elmetia.community;

import android.content.Context;
import android.content.SharedPreferences;

import com.elmetia.core.AppContext;
import com.elmetia.model.TopicModel;
import com.lanvotec.util.KTLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Creates drafts and keeps the unsent ones (the drafts box), persisted in SharedPreferences.
 * With sync disabled the store only lives in memory.
 */
public class DraftFactory {

	private static final String PREFS = "elmetia_drafts";
	private static final String KEY = "drafts";

	private static ArrayList<Draft> drafts;
	private static boolean syncEnabled = true;

	/** A new topic draft. */
	public static Draft createDraft(Context context) {
		Draft draft = new Draft();
		draft.type = Draft.TYPE_TOPIC;
		return draft;
	}

	/** A new reply draft for the topic. */
	public static Draft createReplyDraft(Context context, TopicModel topic) {
		Draft draft = new Draft();
		draft.type = Draft.TYPE_REPLY;
		if (topic != null) {
			draft.topicId = topic.id;
			draft.category = topic.category;
		}
		return draft;
	}

	/** The stored drafts, newest first. */
	public static synchronized List<Draft> getAll() {
		load();
		return new ArrayList<Draft>(drafts);
	}

	/** Stores the draft (or updates it). */
	public static synchronized void save(Draft draft) {
		load();
		draft.time = System.currentTimeMillis();
		drafts.remove(draft);
		drafts.add(0, draft);
		write();
	}

	public static synchronized void remove(Draft draft) {
		load();
		if (drafts.remove(draft))
			write();
	}

	/** Enabling sync re-reads the persistent store. */
	public static synchronized void setSyncEnabled(boolean enabled) {
		if (enabled && !syncEnabled)
			drafts = null;
		syncEnabled = enabled;
		load();
	}

	private static SharedPreferences prefs() {
		Context context = AppContext.getContext();
		return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static void load() {
		if (drafts != null)
			return;
		drafts = new ArrayList<Draft>();
		SharedPreferences prefs = syncEnabled ? prefs() : null;
		if (prefs == null)
			return;
		try {
			JSONArray arr = new JSONArray(prefs.getString(KEY, "[]"));
			for (int i = 0; i < arr.length(); i++) {
				Draft d = new Draft();
				d.fromJSON(arr.getJSONObject(i), null);
				// a post interrupted by the app's end did not reach the server: it waits as unsent
				d.status = 0;
				drafts.add(d);
			}
		} catch (JSONException e) {
			KTLog.e("DraftFactory", "load failed", e);
		}
	}

	private static void write() {
		SharedPreferences prefs = syncEnabled ? prefs() : null;
		if (prefs == null)
			return;
		JSONArray arr = new JSONArray();
		try {
			for (Draft d : drafts)
				arr.put(d.toJSON());
		} catch (JSONException e) {
			KTLog.e("DraftFactory", "write failed", e);
		}
		prefs.edit().putString(KEY, arr.toString()).apply();
	}
}
