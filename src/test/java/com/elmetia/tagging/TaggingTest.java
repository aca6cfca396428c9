/*
 * Calls TaggingManager's event methods from a started game and reads back, from
 * ServicesEndpoints.taggingActions, what the tagging endpoint recorded, comparing "action params"
 * strings in order. before marks how many actions earlier tests left, so recorded shows only this
 * test's actions. Two tests redirect baseinfo's tagging url, under the store's lock, to an address
 * that fails, start the game again and then restore the url. They check that events logged while
 * the upload failed still arrive after a later start.
 */
package com.elmetia.tagging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obnenor.Harness;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.server.SdkServer;
import standin.server.ServicesEndpoints;

/** The game's player-behaviour events through TaggingManager to the tagging server (its sign checked there). */
@RunWith(RobolectricTestRunner.class)
public class TaggingTest {

	private Context game;
	/**
	 * The count of recorded actions before this test's game started; the sublist in recorded
	 * begins here.
	 */
	private int before;

	/** The game's start (the SDK's start joins tagging: its account, baseinfo's tagging settings, resume's start). */
	@Before
	public void start() {
		before = ServicesEndpoints.taggingActions.size();
		game = Harness.startGame();
	}

	/** The operator points the game's tagging server (baseinfo's "tagging") at a path nothing answers, or back. */
	private static void taggingDown(boolean down) throws Exception {
		synchronized (SdkServer.store()) {
			JSONObject tagging = SdkServer.store().seed().getJSONObject("baseinfo").getJSONObject("tagging");
			// The regex matches an optional "-down" at the end, so setting it twice adds it only
			// once and clearing strips it; for example, ".../tagging" becomes ".../tagging-down"
			// and back again.
			tagging.put("url", tagging.getString("url").replaceFirst("(-down)?$", down ? "-down" : ""));
		}
	}

	/** Waits for the action and gives what the tagging server recorded since the test began: "action params" each. */
	private String recordedUntil(final String last) {
		Harness.waitUntil(last + " recorded", new Callable<Boolean>() {
			public Boolean call() {
				// This is a substring test on the joined list, so last can be a prefix such as
				// "usage " whose params vary.
				return recorded().contains(last);
			}
		});
		return recorded();
	}

	private String recorded() {
		List<String> actions = new ArrayList<String>();
		// The list is copied first, so an append from another thread cannot disturb the sublist
		// while it is read.
		for (JSONObject action : new ArrayList<JSONObject>(ServicesEndpoints.taggingActions).subList(before, ServicesEndpoints.taggingActions.size())) {
			actions.add(action.optString("action") + " " + action.optJSONObject("params"));
		}
		return actions.toString();
	}

	@Test
	public void gameEventsRecordedInOrder() throws Exception {
		assertTrue(TaggingManager.startStage(game, 3));
		assertTrue(TaggingManager.completeStage(game, 3, 1, 42));
		assertTrue(TaggingManager.logLevelUp(game, 2, 120));
		assertTrue(TaggingManager.setProfile(game, "Stick", 20, 1));
		assertTrue(TaggingManager.logLabel(game, "mode", "a&b=c d%"));
		assertTrue(TaggingManager.logNumber(game, "coins", 1500));
		assertTrue(TaggingManager.logChargeRequest(game, "o1", "USD", 0.99, "gems_10", 10, "standin_pay"));
		assertTrue(TaggingManager.logChargeSuccess(game, "o1"));
		// Pausing the Activity produces the final usage action. Its duration varies, so it is
		// replaced by the bare word before comparing.
		Harness.pauseGame();
		assertEquals("[activate {}, stage_start {\"stage\":3}, stage_complete {\"stage\":3,\"status\":1,\"duration\":42}, "
				+ "level {\"duration\":120,\"level\":2}, profile {\"name\":\"Stick\",\"age\":20,\"gender\":1}, "
				+ "label {\"key\":\"mode\",\"value\":\"a&b=c d%\"}, number {\"key\":\"coins\",\"value\":1500}, "
				+ "charge_request {\"order_id\":\"o1\",\"currency_type\":\"USD\",\"currency_amount\":0.99,\"iap_type\":\"gems_10\","
				+ "\"iap_amount\":10,\"source\":\"standin_pay\"}, charge_success {\"order_id\":\"o1\"}, usage]",
				recordedUntil("usage ").replaceFirst("usage \\{\"duration\":\\d+\\}", "usage"));
	}

	@Test
	public void rulesOfTaggingCheck() throws Exception {
		// Refused calls return false and record nothing. The long channel and level 0 also return
		// false, yet they are still recorded, as the expected list shows.
		assertFalse("currency not 3 capitals: refused", TaggingManager.logChargeRequest(game, "o2", "usd", 1, "gems", 1, "pay"));
		assertFalse("no order: refused", TaggingManager.logChargeRequest(game, "", "USD", 1, "gems", 1, "pay"));
		assertFalse("negative amount: refused", TaggingManager.logChargeRequest(game, "o2", "USD", -1, "gems", 1, "pay"));
		assertFalse("long channel: sent, flagged", TaggingManager.logChargeRequest(game, "o3", "USD", 1, "gems", 1,
				"a-payment-channel-longer-than-32-chars"));
		assertFalse("level 0: sent, flagged", TaggingManager.logLevelUp(game, 0, 5));
		assertTrue(TaggingManager.logChargeSuccess(game, "o3"));
		assertEquals("[activate {}, charge_request {\"order_id\":\"o3\",\"currency_type\":\"USD\",\"currency_amount\":1,"
				+ "\"iap_type\":\"gems\",\"iap_amount\":1,\"source\":\"a-payment-channel-longer-than-32-chars\"}, "
				+ "level {\"duration\":5,\"level\":0}, charge_success {\"order_id\":\"o3\"}]", recordedUntil("charge_success {\"order_id\":\"o3\"}"));
	}

	@Test
	public void queueKeptUntilTheServerTakesIt() throws Exception {
		assertTrue(TaggingManager.logChargeSuccess(game, "o4"));
		assertEquals("kept while the device was unknown", "[activate {}, charge_success {\"order_id\":\"o4\"}]",
				recordedUntil("charge_success {\"order_id\":\"o4\"}"));

		taggingDown(true);
		try {
			// A new start with the url pointing at a missing path: o5 is accepted and queued, but
			// its upload fails.
			game = Harness.startGame();
			assertTrue(TaggingManager.logChargeSuccess(game, "o5"));
			Harness.settle();
		} finally {
			taggingDown(false);
		}
		// Started again with the working url, the queue is sent: o5 arrives before o6, each after
		// its own start's activate.
		game = Harness.startGame();
		assertTrue(TaggingManager.logChargeSuccess(game, "o6"));
		assertEquals("kept over a failed upload", "[activate {}, charge_success {\"order_id\":\"o4\"}, activate {}, "
				+ "charge_success {\"order_id\":\"o5\"}, activate {}, charge_success {\"order_id\":\"o6\"}]",
				recordedUntil("charge_success {\"order_id\":\"o6\"}"));
	}

	@Test
	public void queueKeptWhenTheServerCannotBeReached() throws Exception {
		JSONObject tagging = SdkServer.store().seed().getJSONObject("baseinfo").getJSONObject("tagging");
		String url = tagging.getString("url");
		synchronized (SdkServer.store()) {
			// Loopback port 1 makes the connection itself fail, rather than giving a request that
			// the server answers with an error.
			tagging.put("url", "http://127.0.0.1:1/");
		}
		try {
			game = Harness.startGame();
			assertTrue(TaggingManager.logChargeSuccess(game, "o7"));
			Harness.settle();
		} finally {
			synchronized (SdkServer.store()) {
				tagging.put("url", url);
			}
		}
		game = Harness.startGame();
		assertTrue(TaggingManager.logChargeSuccess(game, "o8"));
		assertTrue("kept over the failed connection", recordedUntil("charge_success {\"order_id\":\"o8\"}").contains("\"o7\""));
	}
}
