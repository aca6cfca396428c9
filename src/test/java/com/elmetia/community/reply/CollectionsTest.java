/*
 * Robolectric tests that put topics and collections on the local test server, start the game
 * through the Harness helpers and drive the collection pages by tapping text and views. They check
 * the screen text, the top controller on ControllerManager's stack, toasts and the state the
 * server records. Each test adds its own topics and collections before startGame, so the pages
 * load them on their first fetch. Two tests also write share rewards into the server's seed,
 * inside a block synchronized on its store. The offline test points ApiUrls.baseUrl at an
 * unreachable port and sets it back to null in a finally block, even when an assertion fails.
 */
package com.elmetia.community.reply;

import static com.obnenor.Harness.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;

import com.elmetia.core.ApiUrls;
import com.elmetia.core.ui.ControllerManager;
import com.elmetia.hotpage.HomePageTest;
import com.elmetia.reply.CollectionDetailController;
import com.elmetia.reply.TopicReplyController;
import com.elmetia.res.ResourceIds.ViewIds;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.server.HomeEndpoints;
import standin.server.MessageEndpoints;
import standin.server.SdkServer;
import standin.server.ServicesEndpoints;
import standin.server.TopicEndpoints;

/** Collections from the home page: all of them (CollectionController) and one's detail (CollectionDetailController). */
@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {

	@Test
	public void allCollectionsFromTheHomePage() throws Exception {
		// addTopic returns the created topic as JSON, and its topic_id is the value addCollection
		// links to.
		long topic = TopicEndpoints.addTopic(HomePageTest.user("Ann"), "Wall jump", "", 0, null).getLong("topic_id");
		HomeEndpoints.addCollection("Guides", "How to", topic);
		HomeEndpoints.addCollection("Best of", "The best", topic);
		startGame();
		tap("More collections");
		// The list is expected newest first: Best of was added after Guides, so it heads the list
		// under the Collections title.
		assertTrue(screenText(), screenText().startsWith("Collections\nBest of\nThe best\nGuides\nHow to\n"));
		// A ListView only has views for the rows on screen, so the list is scrolled to its end
		// before the oldest collection is searched for.
		scrollToEnd((ListView) find(ViewIds.collections_list));
		assertNotNull("the seed's, the oldest, last", findText("Cup moves"));
		tap("Guides");
		assertTrue(ControllerManager.getCurrentManager().peek() instanceof CollectionDetailController);
		assertNotNull(findText("How to"));
		// Two backs leave the detail page and the collections list for the home page. Its refresh
		// reloads the cards, where opening Guides is expected to have raised the view count to 1.
		back();
		back();
		pullToRefresh(); // the home page's cards
		assertNotNull("the card counts the view", findText("Views 1"));
	}

	@Test
	public void collectionDetailAndItsRewardedShare() throws Exception {
		long ann = HomePageTest.user("Ann");
		long first = TopicEndpoints.addTopic(ann, "Combo one", "", 0, null).getLong("topic_id");
		long second = TopicEndpoints.addTopic(ann, "Combo two", "", 0, null).getLong("topic_id");
		// The deleted flag is set on the server's copy after the topic is created, so the topic
		// still gets an id.
		TopicEndpoints.addTopic(ann, "Gone combo", "", 0, null).put("deleted", true);
		// second + 1 is the id of the topic added right after second, the deleted one. The
		// collection so holds two live topics and one deleted topic.
		long id = HomeEndpoints.addCollection("Combos", "Two combos", first, second, second + 1).getLong("collection_id");
		JSONArray items = new JSONArray().put(new JSONObject().put("id", "gold").put("name", "Gold").put("value", 30)
				.put("icon", HomePageTest.FILES + "app_icon.png"));
		synchronized (SdkServer.store()) {
			// The key is "1:" followed by the collection id, and it maps to the reward items
			// offered for sharing that collection.
			SdkServer.store().seed().getJSONObject("share_rewards").put("1:" + id, items);
		}
		startGame();
		// userId is a string; it is parsed so it can be compared with the user_id of the server's
		// messages below.
		long me = Long.parseLong(login("Sharer").userId);
		tap("Combos");
		String screen = screenText();
		// The banner shows the reward as name x value, here Gold x30, above the title, view count
		// and description. The topic count is 2 because the deleted topic is not counted.
		assertTrue(screen, screen.contains("Share reward\nShare to get:") && screen.contains("Goldx30\nShare\nCombos\n"
				+ "Views 1\nTwo combos\nTopics 2"));
		scrollToEnd((ListView) find(ViewIds.collection_list));
		assertNull("deleted topics are left out", findText("Gone combo"));
		tap("Combo two");
		assertTrue(ControllerManager.getCurrentManager().peek() instanceof TopicReplyController);
		back();
		((ListView) find(ViewIds.collection_list)).setSelection(0); // back to the banner
		// settle lets the list lay out at the top again, so the share button in the banner has a
		// view to tap.
		settle();
		tap((View) find(ViewIds.reward_share_button));
		tap("Stand-in SNS");
		assertNotNull("the reward list", findText("Gold x 30"));
		tap("OK");
		JSONObject message = null;
		// Messages are numbered from 1 and read until the first missing one, and the last that
		// belongs to the sharer is kept. If the share sent none, message stays null and the
		// assertion below fails with a NullPointerException.
		for (long m = 1; MessageEndpoints.message(m) != null; m++)
			if (MessageEndpoints.message(m).optLong("user_id") == me)
				message = MessageEndpoints.message(m);
		assertEquals("the share's reward message in the sharer's box", "Gold x30", message.getString("content"));
		assertEquals("read after the share", "1", message.getString("status"));
		assertTrue("claimed", ServicesEndpoints.isClaimed(me, message.getString("msg_id")));
	}

	@Test
	public void aFailedReloadKeepsTheCollectionShown() throws Exception {
		long topic = TopicEndpoints.addTopic(HomePageTest.user("Ann"), "Kept combo", "", 0, null).getLong("topic_id");
		long id = HomeEndpoints.addCollection("Kept", "Still here", topic).getLong("collection_id");
		synchronized (SdkServer.store()) {
			SdkServer.store().seed().getJSONObject("share_rewards").put("1:" + id, new JSONArray().put(new JSONObject()
					.put("id", "gold").put("name", "Gold").put("value", 5).put("icon", HomePageTest.FILES + "app_icon.png")));
		}
		startGame();
		tap("Kept");
		ReflectionHelpers.setStaticField(ApiUrls.class, "baseUrl", "http://127.0.0.1:1/"); // offline: the reload fails
		// The try covers every step run against the unreachable address, so the finally block
		// restores baseUrl whatever fails.
		try {
			pullToRefresh();
			assertEquals("Network unavailable. Please try again.", ShadowToast.getTextOfLatestToast());
			// With the reload failed, share answers with a not-loaded toast, yet the rows from the
			// first load still open their topic.
			tap((View) find(ViewIds.reward_share_button));
			assertEquals("The collection is not loaded yet.", ShadowToast.getTextOfLatestToast());
			scrollToEnd((ListView) find(ViewIds.collection_list));
			tap("Kept combo");
			assertTrue(ControllerManager.getCurrentManager().peek() instanceof TopicReplyController);
		} finally {
			ReflectionHelpers.setStaticField(ApiUrls.class, "baseUrl", null);
		}
	}

	@Test
	public void aCollectionThatIsGoneShowsTheErrorAndReloads() throws Exception {
		startGame();
		long me = Long.parseLong(login("Opener").userId);
		// The message is sent after login, so it lands in this user's box. Type gocollection with
		// a target no collection has makes View topic open a collection detail page that the
		// server answers with an error.
		MessageEndpoints.send(me, new JSONObject().put("type", "gocollection").put("title", "See this").put("target", "987654"));
		tap((View) find(HomePageTest.MESSAGE_BUTTON));
		tap("View topic");
		assertTrue(ControllerManager.getCurrentManager().peek() instanceof CollectionDetailController);
		assertEquals("the collection is gone", ShadowToast.getTextOfLatestToast());
		// reset clears the recorded toasts, so the next check only passes if the refresh asks the
		// server again and shows the error anew.
		ShadowToast.reset();
		pullToRefresh();
		assertEquals("asked again", "the collection is gone", ShadowToast.getTextOfLatestToast());
	}
}
