/*
 * Finds a plugin by name through PluginRegistry, checks that it supports the action, and runs it
 * with the caller's callback wrapped in MainThreadCallback. The wrapper lets only the first answer
 * through and moves it to the main looper. A missing plugin, an unsupported action or an exception
 * from the plugin's execute each become a NOT_INSTALLED, UNSUPPORTED or FAILED error through the
 * same wrapper.
 */
package com.lanvotec.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanvotec.util.KTLog;

import java.util.HashMap;

/**
 * Runs a plugin action by plugin name; the callback hears on the main thread.
 */
public class KTPluginExecutor {

	public interface Callback {
		void onExecutionSuccess(Object result);

		void onExecutionFailure(KTPluginError error);
	}

	/**
	 * Empty defaults, so callers override only the outcome they need.
	 */
	public static abstract class CallbackAdapter implements Callback {
		public void onExecutionSuccess(Object result) {
		}

		public void onExecutionFailure(KTPluginError error) {
		}
	}

	/** Hands the plugin's answer to the caller's callback on the main thread, once. */
	private static class MainThreadCallback implements Callback {
		private final Callback target;
		private boolean done;

		MainThreadCallback(Callback target) {
			this.target = target;
		}

		/**
		 * Synchronized so that when a success and a failure race on two threads, exactly one wins;
		 * every later call returns false.
		 */
		private synchronized boolean first() {
			if (done)
				return false;
			done = true;
			return true;
		}

		private void run(Runnable r) {
			// On the main thread the target is called before this returns; from any other thread
			// it is called later.
			if (Looper.myLooper() == Looper.getMainLooper())
				r.run();
			else
				new Handler(Looper.getMainLooper()).post(r);
		}

		public void onExecutionSuccess(final Object result) {
			if (first() && target != null) {
				run(new Runnable() {
					public void run() {
						target.onExecutionSuccess(result);
					}
				});
			}
		}

		public void onExecutionFailure(final KTPluginError error) {
			if (first() && target != null) {
				run(new Runnable() {
					public void run() {
						target.onExecutionFailure(error);
					}
				});
			}
		}
	}

	public static void execute(Context context, String pluginName, String action, HashMap<String, Object> data, Callback callback) {
		MainThreadCallback cb = new MainThreadCallback(callback);
		KTPlugin plugin = PluginRegistry.getPlugin(context, pluginName);
		if (plugin == null) {
			KTLog.d("KTPluginExecutor", "no plugin " + pluginName + " for " + action);
			cb.onExecutionFailure(new KTPluginError(KTPluginError.NOT_INSTALLED, "plugin not installed: " + pluginName));
			return;
		}
		if (!plugin.isActionSupported(context, action)) {
			cb.onExecutionFailure(new KTPluginError(KTPluginError.UNSUPPORTED, pluginName + " does not support " + action));
			return;
		}
		try {
			// A null map becomes an empty one, so plugins never receive null data.
			plugin.execute(context, action, data == null ? new HashMap<String, Object>() : data, cb);
		} catch (Exception e) {
			KTLog.e("KTPluginExecutor", pluginName + "." + action + " failed", e);
			// If the plugin answered before throwing, first() turns this failure into a no-op.
			cb.onExecutionFailure(new KTPluginError(KTPluginError.FAILED, String.valueOf(e.getMessage())));
		}
	}
}
