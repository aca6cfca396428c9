/*
 * Tests writing topics and replies under Robolectric, from the compose page through the post that
 * runs in the background to the drafts box. Data goes in through TopicEndpoints and the SdkServer
 * store and is read back from the same store after each post. Helpers reach a topic page, wait for
 * the post's closing toast and open the drafts row. Picture checks decode the posted images over
 * their URLs and compare colours within a tolerance, since the images are JPEGs.
 */
package com.elmetia.community;

import static com.obnenor.Harness.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.elmetia.core.ListItem;
import com.elmetia.model.ImageModel;
import com.elmetia.reply.TopicActions;
import com.elmetia.res.ResourceIds.DrawableIds;
import com.elmetia.res.ResourceIds.ViewIds;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import standin.server.SdkServer;
import standin.server.TopicEndpoints;

/** Writing topics and replies: the compose page, the post in the background, the drafts box. */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest {

	static long user(String nickname) throws Exception {
		// Adds the user while holding the store's monitor, the same lock CollectionsTest takes
		// when it edits the seed.
		synchronized (SdkServer.store()) {
			return SdkServer.store().addUser(new JSONObject().put("nickname", nickname)).getLong("user_id");
		}
	}

	/** Opens the topic from the home page's topic carousel. */
	static void openFromHome(String title) {
		ViewPager pager = find(ViewIds.topicPager);
		// Moves the carousel page by page until the title is found among its views. If it never
		// appears, findText returns null and the tap gets null.
		for (int i = 0; findText(pager, title) == null && i < pager.getAdapter().getCount(); i++) {
			pager.setCurrentItem(i);
			settle();
		}
		tap(findText(pager, title));
	}

	/** A new player on a topic's page, from the game's start on a device with no drafts. */
	static JSONObject onTopicPage(String title) throws Exception {
		// The topic is made by a new "Ann" user with empty content. Drafts are removed after
		// startGame, so the box starts empty. The player is named Bob plus the topic id, one per
		// topic, and the pull to refresh loads the new topic into the carousel.
		JSONObject topic = TopicEndpoints.addTopic(user("Ann"), title, "", 0, null);
		startGame();
		for (Draft draft : DraftFactory.getAll())
			DraftFactory.remove(draft);
		login("Bob" + topic.getLong("topic_id"));
		pullToRefresh();
		openFromHome(title);
		return topic;
	}

	/** The posts run in the background (the TaskQueue): waits for their end (the toast of their group). */
	public static void waitForPost(final String toast) {
		// Polls until the latest toast equals the expected text; an earlier toast with other text
		// does not count.
		waitUntil("the post", new Callable<Boolean>() {
			public Boolean call() {
				return toast.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	static void openDrafts(String row) {
		tap(((View) find(ViewIds.rootTab)).findViewById(4)); // the "me" tab: the own profile
		// The drafts row is near the end of the menu, so the menu is scrolled before tapping it by
		// text, such as "Drafts 1".
		scrollToEnd((ListView) find(ViewIds.menuList));
		tap(row);
	}

	/** Whether the picture at the URL is (near: a JPEG) of this colour. */
	public static boolean shows(int color, String url) throws Exception {
		InputStream in = new URL(url).openStream();
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		in.close();
		// Samples the centre pixel; for a 40x30 picture that is (20, 15).
		return near(color, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
	}

	public static boolean near(int a, int b) {
		// Compares blue, green and red (shifts 0, 8 and 16) but not alpha, allowing 24 per
		// channel. For example, 0xFF0000FF against 0xFF1010F0 differs by 15, 16 and 16, so the
		// colours count as near.
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs((a >> shift & 0xFF) - (b >> shift & 0xFF)) > 24)
				return false;
		return true;
	}

	@Test
	public void replyFromTheTopicPage() throws Exception {
		long topicId = onTopicPage("Reply to me").getLong("topic_id");
		tap("Write a reply");
		assertNotNull(findText("Reply"));
		assertNull("a reply has no title", find(ViewIds.draft_title));
		enter(ViewIds.draft_content, "My first reply");
		tapIcon(DrawableIds.draft_send);
		// The post runs in the background; the page and the drafts box are only checked once the
		// "Posted." toast appears.
		waitForPost("Posted.");
		List<JSONObject> replies = TopicEndpoints.replies(topicId);
		assertEquals("My first reply", replies.get(0).getString("content"));
		assertNotNull("the topic page reloaded", findText("My first reply"));
		assertNotNull(findText("1 replies"));
		assertTrue("a sent draft leaves the drafts box", DraftFactory.getAll().isEmpty());
	}

	@Test
	public void topicWithTwoImagesFromTheGameShowsOnTheHomePageAndIsPreviewed() throws Exception {
		startGame();
		mountGallery();
		String red = addPhoto("Screenshots", Color.RED, 40, 30);
		addPhoto("Camera", Color.BLUE, 40, 30);
		login("Cat");
		TopicActions.shareImage(red, "Look", "My red screen"); // the game shares a picture
		settle();
		assertEquals("Look", ((EditText) find(ViewIds.draft_title)).getText().toString());
		AdapterView<?> grid = find(ViewIds.image_grid);
		// One shared picture plus the cell that adds more.
		assertEquals("the picture and the add cell", 2, grid.getCount());
		tap(grid.getChildAt(1).findViewById(ViewIds.pickedImage));
		tap("Choose from album");
		AdapterView<?> gallery = waitForItems(ViewIds.imageGrid, 2);
		// The album's order is not fixed, so the blue photo's position is worked out from where
		// the red path sits: 1 if red is first, else 0.
		int blue = red.equals(((ImageModel) ((ListItem) gallery.getItemAtPosition(0)).getModel()).path) ? 1 : 0;
		tap(gallery.getChildAt(blue).findViewById(ViewIds.grid_image_check));
		tapIcon(DrawableIds.confirmIcon);
		// Two pictures plus the add cell.
		waitForItems(ViewIds.image_grid, 3);
		tapIcon(DrawableIds.draft_send);
		waitForPost("Posted.");
		JSONObject topic = TopicEndpoints.topics().get(0);
		assertEquals("Look", topic.getString("title"));
		assertEquals("My red screen", topic.getString("content"));
		JSONArray images = topic.getJSONArray("images");
		assertEquals(2, images.length());
		// The images are stored in the order they were picked: red first, then blue.
		assertTrue(shows(Color.RED, images.getString(0)) && shows(Color.BLUE, images.getString(1)));

		openFromHome("Look"); // the home page reloaded when the topic was made
		AdapterView<?> shown = find(ViewIds.header_image_grid);
		assertEquals(2, shown.getCount());
		tap(shown.getChildAt(1));
		assertNotNull(findText("2/2"));
		// A drag from x=20 to x=250 moves right, back to the first image.
		drag((View) find(ViewIds.imagePager), 20, 200, 250, 0); // swipe back to the first
		assertNotNull(findText("1/2"));
		final ImageView save = find(ViewIds.saveButton);
		waitUntil("the full image", new Callable<Boolean>() {
			public Boolean call() {
				return find(ViewIds.loadingView) == null; // gone
			}
		});
		// Saving is only tapped once the loading view is gone, so the full image is what gets
		// saved.
		tap(save);
		waitUntil("the saved image", new Callable<Boolean>() {
			public Boolean call() {
				return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Image saved to ");
			}
		});
		// The directory is the toast text after the prefix. It must hold exactly one file, red at
		// (5, 5).
		String dir = ShadowToast.getTextOfLatestToast().substring("Image saved to ".length());
		File[] saved = new File(dir).listFiles();
		assertEquals(1, saved.length);
		assertTrue(near(Color.RED, BitmapFactory.decodeFile(saved[0].getPath()).getPixel(5, 5)));
	}

	@Test
	public void theGamesScreenshotIsPreviewedAndPosted() throws Exception {
		startGame();
		mountGallery();
		addPhoto("Screenshots", Color.GREEN, 40, 30);
		login("Dot");
		// The screenshot posted is the newest one in the Screenshots album, the green photo added
		// above.
		TopicActions.shareScreenshot("Boss down", "Beat it!");
		waitUntil("the latest screenshot, previewed", new Callable<Boolean>() {
			public Boolean call() {
				ImageView shown = find(ViewIds.screenshotImage);
				return shown != null && shown.getDrawable() != null;
			}
		});
		assertEquals("the screenshot and the add cell", 2, ((AdapterView<?>) find(ViewIds.image_grid)).getCount());
		tapIcon(DrawableIds.draft_send);
		waitForPost("Posted.");
		JSONObject topic = TopicEndpoints.topics().get(0);
		assertEquals("Boss down", topic.getString("title"));
		assertTrue(shows(Color.GREEN, topic.getJSONArray("images").getString(0)));
	}

	@Test
	public void aReplyThatFailedWaitsInTheDraftsBoxAndIsSentAgain() throws Exception {
		JSONObject topic = onTopicPage("Soon locked");
		tap("Write a reply");
		enter(ViewIds.draft_content, "Too late");
		topic.put("locked", true); // a moderator locks the topic meanwhile
		tapIcon(DrawableIds.draft_send);
		waitForPost("1 posts could not be sent.");
		openDrafts("Drafts 1");
		assertNotNull(findText("Too late"));
		assertNotNull(findText("Reply not sent"));
		topic.put("locked", false);
		// Once unlocked, the same draft is sent from the drafts box, which then shows "No drafts".
		tap("Send");
		waitForPost("Posted.");
		assertEquals("Too late", TopicEndpoints.replies(topic.getLong("topic_id")).get(0).getString("content"));
		assertNotNull(findText("No drafts"));
	}

	@Test
	public void draftsAreKeptWhenLeftWithTextAndDeleted() throws Exception {
		onTopicPage("Draft here");
		tap("Write a reply");
		back(); // left empty: no draft
		tap("Write a reply");
		enter(ViewIds.draft_content, "Later");
		back(); // left with text: kept
		// A kept draft is not posted.
		assertEquals(0, TopicEndpoints.replies(TopicEndpoints.topics().get(0).getLong("topic_id")).size());
		openDrafts("Drafts 1");
		assertNotNull(findText("Reply not sent"));
		tap("Later"); // opened again
		assertEquals("Later", ((EditText) find(ViewIds.draft_content)).getText().toString());
		enter(ViewIds.draft_content, "Later, more");
		back();
		// Opening and changing a draft updates it instead of adding a second one.
		assertNotNull("kept as changed, once", findText("Later, more"));
		tap("Delete");
		tap("OK");
		assertNotNull(findText("No drafts"));
		assertTrue(DraftFactory.getAll().isEmpty());
	}
}
