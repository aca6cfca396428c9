package com.lanvotec.plugin;

import android.content.Context;

import com.lanvotec.util.KTLog;

import java.util.ArrayList;

/**
 * The installed plugins: the classes named in the string-array resource lanvotec_plugin_classes, created once.
 */
public class PluginRegistry {

	private static ArrayList<KTPlugin> plugins;
	private static Context appContext;

	/** Loads the plugin list (once); FoundationConfig.init calls it at the SDK's start. */
	public static synchronized void init(Context context) {
		if (plugins != null)
			return;
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		plugins = new ArrayList<KTPlugin>();
		int id = context.getResources().getIdentifier("lanvotec_plugin_classes", "array", context.getPackageName());
		if (id == 0) {
			KTLog.d("KTPluginRegistry", "no plugin list (lanvotec_plugin_classes)");
			return;
		}
		for (String className : context.getResources().getStringArray(id)) {
			try {
				plugins.add((KTPlugin) Class.forName(className.trim()).newInstance());
			} catch (Throwable e) {
				KTLog.e("KTPluginRegistry", "cannot load plugin " + className, e);
			}
		}
	}

	public static synchronized ArrayList<KTPlugin> getPlugins(Context context) {
		if (plugins == null && context != null)
			init(context);
		return plugins == null ? new ArrayList<KTPlugin>() : new ArrayList<KTPlugin>(plugins);
	}

	static synchronized KTPlugin getPlugin(Context context, String name) {
		if (name == null)
			return null;
		for (KTPlugin plugin : getPlugins(context)) {
			if (name.equals(plugin.getName(context != null ? context : appContext)))
				return plugin;
		}
		return null;
	}

	/** @return the plugin of that name, or null when it is not installed */
	public static KTPlugin getPlugin(String name) {
		return getPlugin(appContext, name);
	}
}
