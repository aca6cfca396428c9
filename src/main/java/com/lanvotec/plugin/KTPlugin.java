package com.lanvotec.plugin;

import android.content.Context;

import java.util.HashMap;

/**
 * A plugin the SDK drives by action names (SNS sharing and login, analytics...). Plugins are listed in the
 * string-array resource lanvotec_plugin_classes and created by {@link PluginRegistry}.
 */
public abstract class KTPlugin {

	/** The plugin's name, which callers use to reach it (e.g. an SNS type). */
	public abstract String getName(Context context);

	/** Higher comes first where plugins are listed. */
	public int getPriority(Context context) {
		return 0;
	}

	public abstract boolean isActionSupported(Context context, String action);

	/**
	 * A fact about the plugin, e.g. "region" ("China", "International" or "China,International"), "targets"
	 * (String[]), "name", "icon.&lt;size&gt;" (Drawable), "image.type".
	 * @return the value, or null when the plugin does not have it
	 */
	public Object getProperty(Context context, String key) {
		return null;
	}

	/**
	 * Runs an action and tells the callback (which may be null) once, on any thread.
	 */
	public abstract void execute(Context context, String action, HashMap<String, Object> data, KTPluginExecutor.Callback callback);
}
