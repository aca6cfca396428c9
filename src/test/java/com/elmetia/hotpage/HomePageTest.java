/*
 * Checks the home tab against data placed in the local server's store before the game starts:
 * users, topics with images or a video, and collections. The public static helpers user and
 * videoTopic build those store rows. swipeTo, tapIn and top navigate the screen and inspect the
 * ControllerManager's controller stack; tapIn returns to HotPage after each check. The second test
 * calls InterstitialApi directly, collects each callback's result in a one-slot array, and
 * compares the view and click counters the server keeps before and after.
 */
package com.elmetia.hotpage;

import static com.obnenor.Harness.*;
import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;

import com.elmetia.account.UserProfilePage;
import com.elmetia.core.ui.ControllerManager;
import com.elmetia.interstial.api.InterstitialApi;
import com.elmetia.message.inbox.MessageBoxController;
import com.elmetia.model.InterstitialResult;
import com.elmetia.open.KTError;
import com.elmetia.reply.CollectionDetailController;
import com.elmetia.reply.TopicReplyController;
import com.elmetia.res.ResourceIds.ViewIds;
import com.elmetia.widget.Controller;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.HomeEndpoints;
import standin.server.InterstitialEndpoints;
import standin.server.SdkServer;
import standin.server.TopicEndpoints;

/** The home tab (HotPage) from the game's start: its sections from game/mainpage and what a tap opens. */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

	/** the id of the home page's message button (HotPage's actionId) */
	public static final int MESSAGE_BUTTON = 999;
	/**
	 * Base URL for file links on the local server; the topics' images and video thumbnails point
	 * here.
	 */
	public static final String FILES = "http://127.0.0.1:18380/files/";

	public static long user(String nickname) throws Exception {
		// Holds the store's lock for the add, matching the other code in these tests that locks
		// the same object.
		synchronized (SdkServer.store()) {
			return SdkServer.store().addUser(new JSONObject().put("nickname", nickname)).getLong("user_id");
		}
	}

	/** A topic with a video, as the store keeps one (VideoModel's keys). */
	public static JSONObject videoTopic(long author, String title) throws Exception {
		// The video object is attached to the row after addTopic has returned it.
		JSONObject row = TopicEndpoints.addTopic(author, title, "watch", 0, null);
		row.put("video", new JSONObject().put("videoId", 7).put("thumbnailUrl", FILES + "game_icon.png").put("duration", 30)
				.put("urls", new JSONArray().put(new JSONObject().put("url", FILES + "v.mp4").put("qName", "SD"))));
		return row;
	}

	private static Controller top() {
		// The controller on top of the current manager's stack is the page now on screen.
		return ControllerManager.getCurrentManager().peek();
	}

	/** Swipes the home page's carousel until it shows the title. */
	static void swipeTo(String title) {
		ViewPager pager = find(ViewIds.topicPager);
		// Checks the current page first, then tries indexes 0 up to the adapter's count, stopping
		// as soon as the title is found; settle lets each new page render.
		for (int i = 0; findText(pager, title) == null && i < pager.getAdapter().getCount(); i++) {
			pager.setCurrentItem(i);
			settle();
		}
		// Fails if no page of the carousel showed the title.
		assertNotNull(title + " in the carousel", findText(pager, title));
	}

	/** Taps the view of this id inside the home page's section, and checks what opened; then goes back. */
	private static void tapIn(int section, int id, Class<?> opens) {
		// Searching inside the section keeps an id shared by several sections from matching the
		// wrong one.
		tap(((View) find(section)).findViewById(id));
		assertEquals(opens, top().getClass());
		back();
		// Confirms that back returned to the home page, so the next tapIn starts from it.
		assertEquals(HotPage.class, top().getClass());
	}

	@Test
	public void homePageShowsTheStoreAndOpensWhatIsTapped() throws Exception {
		long ann = user("Ann");
		TopicEndpoints.addTopic(ann, "Pic topic", "look", 2, new JSONArray().put(FILES + "game_icon.png"));
		videoTopic(ann, "Video topic");
		// Both collections below hold this newest topic.
		long inColl = TopicEndpoints.addTopic(ann, "Newest topic", "", 0, null).getLong("topic_id");
		HomeEndpoints.addCollection("Coll two", "second", inColl);
		HomeEndpoints.addCollection("Coll three", "third", inColl);
		startGame();
		// The screen text is read once; each expected block below must occur in it as one
		// substring, line breaks included, so the two collections must appear in the order given.
		String screen = screenText();
		for (String shown : new String[] { "Featured topics", "Collections\nColl three\nthird\n"
				+ "Coll two\nsecond\nMore collections", "Videos\nVideo topic", "Images\nPic topic", "Popular games", "Active players" })
			assertTrue(shown + " in " + screen, screen.contains(shown));
		assertEquals("the seed's games but this one", 5, ((AdapterView<?>) find(ViewIds.gameGallery)).getAdapter().getCount());
		assertEquals("the newest topics' authors first", "Ann",
				((com.elmetia.model.UserModel) ((com.elmetia.core.ListItem) ((AdapterView<?>) find(ViewIds.userGallery))
						.getItemAtPosition(0)).getModel()).nickname);

		swipeTo("Newest topic");
		// The tap is searched inside the pager, so a title shown elsewhere on the page does not
		// count.
		tap(findText((View) find(ViewIds.topicPager), "Newest topic"));
		assertEquals(TopicReplyController.class, top().getClass());
		back();
		tapIn(ViewIds.hotVideoLayout, ViewIds.coverImage, TopicReplyController.class);
		tapIn(ViewIds.hotImageLayout, ViewIds.feed_cover_image, TopicReplyController.class);
		tapIn(ViewIds.hotImageLayout, ViewIds.feed_avatar, UserProfilePage.class);
		tap("Coll three");
		assertEquals(CollectionDetailController.class, top().getClass());
		back();
		// Position 0 of the player gallery is the author of the newest topics, as checked above.
		tapItem((AdapterView<?>) find(ViewIds.userGallery), 0);
		assertEquals(UserProfilePage.class, top().getClass());
		assertNotNull(findText("Ann"));
		back();
		tap((View) find(MESSAGE_BUTTON));
		assertEquals(MessageBoxController.class, top().getClass());
	}

	/** The interstitial a game asks for after the start (InterstitialApi): the operator's for this game, its view and click. */
	@Test
	public void interstitialOfThisGameIsQueriedShownAndClicked() throws Exception {
		startGame();
		// An anonymous class can only use final locals, so the callback writes into this
		// one-element array: the success object on success, the failure object otherwise.
		final Object[] answer = new Object[1];
		KTNetRequestAdapter heard = new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
				answer[0] = success ? successObj : failureObj;
			}
		};
		InterstitialApi.query("home", heard);
		// Lets the request's reply arrive before the result is read.
		settle();
		InterstitialResult ad = (InterstitialResult) answer[0];
		assertEquals("the operator's for this game", "1", ad.id);
		assertEquals(FILES + "interstitial.png", ad.imageUrl);
		assertEquals("http://127.0.0.1:18380/share/game/2", ad.link);
		// The counters are read before show and click, so the test checks a rise of one whatever
		// counts earlier runs left.
		int views = InterstitialEndpoints.count("view", "1"), clicks = InterstitialEndpoints.count("click", "1");
		InterstitialApi.show(ad.id, "home", heard);
		settle();
		InterstitialApi.click(ad.id, "home", heard);
		settle();
		assertEquals(views + 1, InterstitialEndpoints.count("view", "1"));
		assertEquals(clicks + 1, InterstitialEndpoints.count("click", "1"));
		// An id the server does not know yields a KTError as the failure object.
		InterstitialApi.click("99", "home", heard);
		settle();
		assertEquals("an unknown one is refused", 10400, ((KTError) answer[0]).code);
	}
}
