/*
 * Stand-in for the Umeng analytics plugin "um4kt" behind com.lanvotec.analytics.AnalyticsFacade (Umeng's SDK is an
 * outside library that cannot be had here). It records every call it gets instead of sending it.
 */
package standin.plugin;

import android.content.Context;

import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class StandinAnalyticsPlugin extends KTPlugin {

	/** One recorded call: the action and the data it came with. */
	public static class Event {
		public final String action;
		public final HashMap<String, Object> data;

		Event(String action, HashMap<String, Object> data) {
			this.action = action;
			this.data = data;
		}

		@Override
		public String toString() {
			return action + data;
		}
	}

	public static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

	private static final List<String> ACTIONS = Arrays.asList("startSession", "endSession", "logEvent", "setDebugLogEnabled",
			"setChannel");

	@Override
	public String getName(Context context) {
		return "um4kt";
	}

	@Override
	public boolean isActionSupported(Context context, String action) {
		return ACTIONS.contains(action);
	}

	@Override
	public void execute(Context context, String action, HashMap<String, Object> data, KTPluginExecutor.Callback callback) {
		events.add(new Event(action, new HashMap<String, Object>(data)));
		callback.onExecutionSuccess(null);
	}
}
