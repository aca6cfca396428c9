/*
 * Holds the game's portal settings in static fields, filled by load from a baseinfo JSON object.
 * load is synchronized. For most keys it keeps the current value when the key is missing, so
 * repeated loads change only what each payload names; the exceptions are noted below. It also
 * pushes switches into FeatureSupport, ImageConfig and FeatureFlags, and sets loaded last. Every
 * switch goes through flag, which accepts a boolean, a number or a string.
 */
package com.elmetia.model;

import com.elmetia.core.BaseModel;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.FeatureSupport;
import com.elmetia.core.ImageConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The game's settings from the portal, loaded at start from game/general/baseinfo ({@link #load(JSONObject)}),
 * and the soft keyboard height measured on this device.
 */
public class AppConfig {
	public static final int cardStyle = 1;

	/** the game's id on the portal */
	public static int appId;
	public static String appName;
	public static String appIconUrl;
	public static String shareUrl;
	public static String analyticsKey;
	public static String secondaryAnalyticsKey;
	/** {"url", "app_id"} of the analytics server, or null */
	public static JSONObject analyticsServerConfig;
	public static boolean videoAdEnabled;
	public static int listStyle;
	public static ArrayList<ReportReason> reportReasons = new ArrayList<ReportReason>();
	public static ArrayList<CategoryItem> categoryItems = new ArrayList<CategoryItem>();
	/** height of the soft keyboard (pixels), kept in the preference "keyboardHight" */
	public static int keyboardHeight;

	private static boolean loaded;
	/**
	 * True until a load turns it off. isEnabled reads it.
	 */
	private static boolean enabled = true;
	/**
	 * A bit set in the same order as the names in load: bit 0 promoted_games, bit 1 more_games,
	 * bit 2 user_games.
	 */
	private static int features;

	public static class ReportReason implements BaseModel {
		public String id;
		public String reason;
		public boolean checked;

		@Override
		public String getId() {
			return id;
		}

		@Override
		public void fromJSON(JSONObject json, String jsonStr) {
			id = json.optString("id");
			reason = json.optString("reason");
		}
	}

	public static class CategoryItem {
		public int id;
		public String name;
	}

	public static boolean isLoaded() {
		return loaded;
	}

	/** False when the portal switched the SDK off for this game. */
	public static boolean isEnabled() {
		return enabled;
	}

	/** A feature bit of the portal: 0 promoted games, 1 more games, 2 a player's game list. */
	public static boolean isFeatureOn(int bit) {
		// For example, features 5 (binary 101) makes bits 0 and 2 on and bit 1 off.
		return (features & (1 << bit)) != 0;
	}

	public static synchronized void load(JSONObject data) {
		// game_id takes precedence over app_id. If neither key is present, appId keeps its current
		// value.
		appId = data.optInt("game_id", data.optInt("app_id", appId));
		appName = data.optString("app_name", data.optString("game_name", appName));
		appIconUrl = data.optString("app_icon_url", appIconUrl);
		shareUrl = data.optString("share_url", shareUrl);
		// Both switches must be on. A missing key counts as on, so a payload without either key
		// turns the SDK on rather than keeping the old value.
		enabled = flag(data, "enabled", true) && flag(data, "feature_enabled", true);
		if (data.has("support_flags")) {
			// Set only when the key is present; otherwise FeatureSupport is left unchanged.
			FeatureSupport.setFlags(data.optLong("support_flags"));
		}
		analyticsKey = data.optString("analytics_key", analyticsKey);
		secondaryAnalyticsKey = data.optString("secondary_analytics_key", secondaryAnalyticsKey);
		// Unlike the keys above, this value is replaced on every load and becomes null when
		// analytics_server is absent.
		analyticsServerConfig = data.optJSONObject("analytics_server");
		listStyle = data.optInt("list_style", listStyle);
		JSONObject videoAd = data.optJSONObject("video_ad");
		if (videoAd != null) {
			// If video_ad is present but has no enabled key, video ads turn off. Without video_ad,
			// the old setting is kept.
			videoAdEnabled = flag(videoAd, "enabled", false);
			ImageConfig.videoAd.showPosition = videoAd.optLong("show_position", ImageConfig.videoAd.showPosition);
		}

		JSONArray reasons = data.optJSONArray("report_reasons");
		if (reasons != null) {
			ArrayList<ReportReason> list = new ArrayList<ReportReason>();
			for (int i = 0; i < reasons.length(); i++) {
				JSONObject o = reasons.optJSONObject(i);
				if (o != null) {
					ReportReason r = new ReportReason();
					r.fromJSON(o, null);
					list.add(r);
				}
			}
			// The list is replaced by a new one, and entries that are not objects are skipped.
			// Without report_reasons the old list stays; categories work the same way.
			reportReasons = list;
		}
		JSONArray categories = data.optJSONArray("categories");
		if (categories != null) {
			ArrayList<CategoryItem> list = new ArrayList<CategoryItem>();
			for (int i = 0; i < categories.length(); i++) {
				JSONObject o = categories.optJSONObject(i);
				if (o != null) {
					CategoryItem c = new CategoryItem();
					c.id = o.optInt("id");
					c.name = o.optString("name");
					list.add(c);
				}
			}
			categoryItems = list;
		}

		JSONObject f = data.optJSONObject("features");
		if (f != null) {
			String[] bits = {"promoted_games", "more_games", "user_games"};
			for (int i = 0; i < bits.length; i++) {
				if (f.has(bits[i])) {
					// Only the bits named in the payload change. For example, features 011 with
					// {"more_games": false} becomes 001, and promoted_games stays on.
					features = flag(f, bits[i], false) ? (features | (1 << i)) : (features & ~(1 << i));
				}
			}
			// Each FeatureFlags switch keeps its current value when its key is missing.
			FeatureFlags.communityEnabled = flag(f, "community", FeatureFlags.communityEnabled);
			FeatureFlags.friendsEnabled = flag(f, "friends", FeatureFlags.friendsEnabled);
			FeatureFlags.chatEnabled = flag(f, "chat", FeatureFlags.chatEnabled);
			FeatureFlags.videoFeature.setEnabled(flag(f, "video", FeatureFlags.videoFeature.isEnabled()));
			FeatureFlags.moreGameEnabled = flag(f, "more_game_button", FeatureFlags.moreGameEnabled);
			FeatureFlags.accountBindingEnabled = flag(f, "account_binding", FeatureFlags.accountBindingEnabled);
			FeatureFlags.analyticsEnabled = flag(f, "analytics", FeatureFlags.analyticsEnabled);
			FeatureFlags.soundEnabled = flag(f, "sound", FeatureFlags.soundEnabled);
			FeatureFlags.standaloneMode = flag(f, "standalone", FeatureFlags.standaloneMode);
			FeatureFlags.customTitlebar = flag(f, "custom_titlebar", FeatureFlags.customTitlebar);
			FeatureFlags.profileCheckEnabled = flag(f, "profile_check", FeatureFlags.profileCheckEnabled);
			FeatureFlags.friendInviteEnabled = flag(f, "friend_invite", FeatureFlags.friendInviteEnabled);
			FeatureFlags.likeEvents = flag(f, "like_events", FeatureFlags.likeEvents);
			FeatureFlags.msgStatusEvents = flag(f, "msg_status_events", FeatureFlags.msgStatusEvents);
			FeatureFlags.contacts = flag(f, "contacts", FeatureFlags.contacts);
			FeatureFlags.nearby = flag(f, "nearby", FeatureFlags.nearby);
		}
		// This runs after all parsing, so FeatureFlags.enabled matches this load's result; loaded
		// is then set to true.
		FeatureFlags.enabled = enabled;
		loaded = true;
	}

	/** A switch given as true/false or 1/0. */
	private static boolean flag(JSONObject o, String key, boolean fallback) {
		Object v = o.opt(key);
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).intValue() != 0;
		}
		if (v instanceof String) {
			// A string counts as on only for "1" or "true" in any letter case, so "yes" or "2" is
			// off. Other types, JSON null and a missing key all give the fallback.
			return "1".equals(v) || "true".equalsIgnoreCase((String) v);
		}
		return fallback;
	}
}
