/*
 * Checks two event paths. Events logged with string params go through the analytics plugin, whose
 * calls are recorded in StandinAnalyticsPlugin.events. Events from logEventWithParams go to the
 * analytics server, whose batches are kept in ServicesEndpoints.analyticsRecords. Before each test
 * the server config and the AnalyticsManager singleton are cleared and the game started again.
 * Event names carry the per-test prefix run, so received keeps only this test's records.
 */
package com.elmetia.analytics.uma;

import static org.junit.Assert.assertEquals;

import com.elmetia.analytics.Analytics;
import com.elmetia.core.AppContext;
import com.elmetia.model.AppConfig;
import com.obnenor.Harness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import standin.plugin.StandinAnalyticsPlugin;
import standin.server.ServicesEndpoints;

/** The game's Umeng events (plugin "um4kt") and the SDK's own events to its analytics server. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	/**
	 * E.g. "e123_", so an event named "first" is sent as "e123_first".
	 */
	private final String run = "e" + System.nanoTime() + "_";

	@Before
	public void start() {
		// a new run of the app: no settings until baseinfo answers, no analytics manager until the first event
		AppConfig.analyticsServerConfig = null;
		// Clears the singleton through reflection, so the first getInstance builds a new manager.
		ReflectionHelpers.setStaticField(AnalyticsManager.class, "instance", null);
		Harness.startGame();
	}

	/** The record keys of this test's events the analytics server got, in order, with the headers' appkey. */
	private String received() throws Exception {
		List<String> keys = new ArrayList<String>();
		// Iterates over a copy, so batches added meanwhile do not disturb the loop. Each entry
		// reads appkey:name{kv}, e.g. standin-app-key:first{"n":"1"}.
		for (JSONObject batch : new ArrayList<JSONObject>(ServicesEndpoints.analyticsRecords)) {
			JSONArray datas = batch.getJSONArray("datas");
			for (int i = 0; i < datas.length(); i++) {
				String key = datas.getJSONObject(i).getString("record_key");
				if (key.startsWith(run)) {
					keys.add(batch.getJSONObject("headers").getString("appkey") + ":" + key.substring(run.length())
							+ datas.getJSONObject(i).optJSONObject("kv"));
				}
			}
		}
		return keys.toString();
	}

	private void logEvent(String name) {
		// The integer 1 comes back from the server as the string "1".
		Analytics.logEventWithParams(AppContext.getContext(), run + name, Collections.<String, Object>singletonMap("n", 1));
	}

	@Test
	public void umengEventsGoThroughThePlugin() {
		// Only events recorded after this point are checked.
		int before = StandinAnalyticsPlugin.events.size();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("stage", "3");
		Analytics.logEvent(AppContext.getContext(), "stage_clear", params);
		Analytics.startSecondary(AppContext.getContext());
		Analytics.endSession(AppContext.getContext());
		List<StandinAnalyticsPlugin.Event> events = StandinAnalyticsPlugin.events.subList(before, StandinAnalyticsPlugin.events.size());
		// Three calls give two events: startSecondary records nothing, and both recorded events
		// carry the plugin's app key.
		assertEquals("no secondary key: nothing for it", "2: logEvent stage_clear {stage=3} standin-um4kt-key, endSession standin-um4kt-key",
				events.size() + ": " + events.get(0).action + " " + events.get(0).data.get("eventId") + " " + events.get(0).data.get("params")
						+ " " + events.get(0).data.get("appKey") + ", " + events.get(1).action + " " + events.get(1).data.get("appKey"));
	}

	@Test
	public void sdkEventsQueuedThenFlushedOnPause() throws Exception {
		final AnalyticsManager manager = AnalyticsManager.getInstance();
		logEvent("first");
		// The first event is sent at once; the next two wait in pendingEvents and are not sent
		// until the game pauses.
		Harness.waitUntil("the first event sent at once", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return received().contains("first");
			}
		});
		logEvent("second");
		logEvent("third");
		Harness.waitUntil("two events queued", new Callable<Boolean>() {
			public Boolean call() {
				return manager.pendingEvents.size() == 2;
			}
		});
		assertEquals("kept until the next flush", "[standin-app-key:first{\"n\":\"1\"}]", received());
		Harness.pauseGame();
		Harness.waitUntil("the queue flushed", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return received().contains("third");
			}
		});
		assertEquals("[standin-app-key:first{\"n\":\"1\"}, standin-app-key:second{\"n\":\"1\"}, standin-app-key:third{\"n\":\"1\"}]", received());
	}

	@Test
	public void eventsKeptOnANetworkErrorAndSentNextRun() throws Exception {
		JSONObject server = AppConfig.analyticsServerConfig;
		// Adds "-down" to the server url so the send fails and the event is written to
		// storageFileName in the files directory.
		AppConfig.analyticsServerConfig = new JSONObject(server.toString()).put("url", server.getString("url") + "-down");
		final AnalyticsManager down = AnalyticsManager.getInstance();
		final File saved = new File(AppContext.getContext().getFilesDir(), down.storageFileName);
		logEvent("lost");
		Harness.waitUntil("the event saved after the failure", new Callable<Boolean>() {
			public Boolean call() {
				return saved.exists();
			}
		});

		// the next run of the app reaches the server: the saved event goes first
		AppConfig.analyticsServerConfig = server;
		// With the real url back and a fresh manager, the saved event must be sent before the new
		// one.
		ReflectionHelpers.setStaticField(AnalyticsManager.class, "instance", null);
		logEvent("next");
		Harness.waitUntil("both sent", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return received().contains("next");
			}
		});
		assertEquals("[standin-app-key:lost{\"n\":\"1\"}, standin-app-key:next{\"n\":\"1\"}]", received());
	}
}
