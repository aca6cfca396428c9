package com.lanvotec.plugin.sns;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.PluginRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The SNS actions (share, login, friends) over the SNS plugins; a plugin's name is its SNS type.
 * Actions: "postStatus", "authorize", "requestUserInfo", "requestFriends", "clearAuthorization".
 */
public class KTSNS {

	public static void postStatus(Activity activity, String snsType, String target, String title, String text, Object image,
			String link, KTPluginExecutor.Callback callback) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("target", target);
		data.put("title", title);
		data.put("text", text);
		data.put("image", image);
		data.put("link", link);
		KTPluginExecutor.execute(activity, snsType, "postStatus", data, callback);
	}

	/** Success: a {@link KTSNSAccount}. */
	public static void authorize(Context context, String snsType, KTPluginExecutor.Callback callback) {
		KTPluginExecutor.execute(context, snsType, "authorize", null, callback);
	}

	/** Success: the authorized {@link KTSNSUser}. */
	public static void requestUserInfo(Context context, String snsType, KTPluginExecutor.Callback callback) {
		KTPluginExecutor.execute(context, snsType, "requestUserInfo", null, callback);
	}

	/** Success: ArrayList&lt;KTSNSUser&gt; of the authorized user's friends. */
	public static void requestFriends(Context context, String snsType, KTPluginExecutor.Callback callback) {
		KTPluginExecutor.execute(context, snsType, "requestFriends", null, callback);
	}

	private static KTPlugin plugin(Context context, String snsType) {
		for (KTPlugin plugin : PluginRegistry.getPlugins(context)) {
			if (plugin.getName(context).equals(snsType))
				return plugin;
		}
		return null;
	}

	public static Object getProperty(Context context, String snsType, String key) {
		KTPlugin plugin = plugin(context, snsType);
		return plugin == null ? null : plugin.getProperty(context, key);
	}

	public static boolean isActionSupported(Context context, String snsType, String action) {
		KTPlugin plugin = plugin(context, snsType);
		return plugin != null && plugin.isActionSupported(context, action);
	}

	/** The shown name of the SNS, or of one of its share targets. */
	public static String localizedName(Context context, String snsType, String target) {
		Object name = null;
		if (target != null)
			name = getProperty(context, snsType, "name." + target);
		if (name == null)
			name = getProperty(context, snsType, "name");
		return name != null ? name.toString() : snsType;
	}

	/** @param size "medium" (share menu) or "size_login" (login button) */
	public static Drawable localizedIcon(Context context, String snsType, String size, String target) {
		Object icon = null;
		if (target != null)
			icon = getProperty(context, snsType, "icon." + size + "." + target);
		if (icon == null)
			icon = getProperty(context, snsType, "icon." + size);
		return icon instanceof Drawable ? (Drawable) icon : null;
	}

	/** The places the SNS can share to (e.g. a timeline and a friend chat); by default the SNS itself. */
	public static String[] shareableTargets(Context context, String snsType) {
		Object targets = getProperty(context, snsType, "targets");
		return targets instanceof String[] ? (String[]) targets : new String[] { snsType };
	}

	public static ArrayList<KTPlugin> pluginsWithActionSupported(Context context, String action, String region) {
		ArrayList<KTPlugin> result = new ArrayList<KTPlugin>();
		for (KTPlugin plugin : PluginRegistry.getPlugins(context)) {
			Object regions = plugin.getProperty(context, "region");
			if (regions == null || region == null)
				continue;
			boolean inRegion = false;
			for (String r : regions.toString().split(",")) {
				if (r.trim().equals(region))
					inRegion = true;
			}
			if (inRegion && plugin.isActionSupported(context, action))
				result.add(plugin);
		}
		return result;
	}

	/** @param sortByPriority true: highest priority first */
	public static ArrayList<KTPlugin> pluginsWithActionSupported(final Context context, String action, String region, boolean sortByPriority) {
		ArrayList<KTPlugin> result = pluginsWithActionSupported(context, action, region);
		if (sortByPriority) {
			Collections.sort(result, new Comparator<KTPlugin>() {
				public int compare(KTPlugin a, KTPlugin b) {
					return b.getPriority(context) - a.getPriority(context);
				}
			});
		}
		return result;
	}
}
