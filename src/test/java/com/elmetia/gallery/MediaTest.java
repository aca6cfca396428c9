/*
 * Robolectric tests, with Harness.SleepingClock as a shadow, of the media pages reached while
 * composing a topic: the image gallery with its folder menu, pick limit and preview, and the video
 * picker with its upload and playback. Each test starts the game, mounts a gallery, adds photos or
 * videos to it and logs in. It then opens a compose page that already holds media shared by the
 * game, picks more through the pages and posts. The posted topic is then checked on the test
 * server.
 */
package com.elmetia.gallery;

import static com.obnenor.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.elmetia.community.ComposeTest;
import com.elmetia.core.ListItem;
import com.elmetia.model.ImageModel;
import com.elmetia.model.VideoModel;
import com.elmetia.core.AppContext;
import com.elmetia.reply.TopicActions;
import com.elmetia.res.ResourceIds.DrawableIds;
import com.elmetia.res.ResourceIds.ViewIds;
import com.elmetia.tools.Tools;
import com.lanvotec.notification.NotificationCenter;
import com.obnenor.Harness;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.Callable;

import standin.server.TopicEndpoints;

/** Picking, cropping and previewing images; picking, posting and playing a video. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Harness.SleepingClock.class)
public class MediaTest {

	/** The game shares a picture of its own (not in the gallery): the compose page of a topic with it. */
	static void composeWithPicture() throws Exception {
		// A blank 20 by 20 PNG is written to the cache directory and shared, so the compose page
		// opens with one picture already in its draft.
		File file = new File(AppContext.getContext().getCacheDir(), "game.png");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		TopicActions.shareImage(file.getPath(), "Mine", "");
		settle();
	}

	static AdapterView<?> openGallery(int photos) {
		AbsListView grid = find(ViewIds.image_grid);
		scrollToEnd(grid); // a third row may be below the grid's edge
		tap(grid.getChildAt(grid.getChildCount() - 1).findViewById(ViewIds.pickedImage)); // the add cell
		tap("Choose from album");
		// Waits until the gallery grid shows the given number of photos, then returns it.
		return waitForItems(ViewIds.imageGrid, photos);
	}

	@Test
	public void theGalleryPicksUpToWhatTheDraftHasRoomFor() throws Exception {
		startGame();
		mountGallery();
		// Nine photos, each a different shade of red.
		for (int i = 0; i < 9; i++)
			addPhoto("Camera", Color.rgb(20 * i, 0, 0), 20, 20);
		login("Gus");
		composeWithPicture();
		AdapterView<?> gallery = openGallery(9);
		// All nine are tapped although the draft has room for only eight, so the ninth is refused
		// with the toast.
		for (int i = 0; i < 9; i++)
			tap(gallery.getChildAt(i).findViewById(ViewIds.grid_image_check));
		assertEquals("the draft has one picture: 8 more of 9", "You can pick up to 8 images.",
				ShadowToast.getTextOfLatestToast());
		tapIcon(DrawableIds.confirmIcon);
		// The shared picture plus eight picked ones fill all nine places, so the add cell is gone.
		AdapterView<?> grid = waitForItems(ViewIds.image_grid, 9); // 9 pictures, no add cell
		assertNotNull("the last is a picture, not the add cell", ((ImageModel) ((ListItem) grid.getItemAtPosition(8)).getModel()).path);
		tap(grid.getChildAt(0).findViewById(ViewIds.deleteImage));
		// Deleting the first picture moves the rest up and brings the add cell back at position 8,
		// its model without a path.
		assertNull("8 pictures and the add cell", ((ImageModel) ((ListItem) grid.getItemAtPosition(8)).getModel()).path);
		openGallery(9);
		assertFalse("nothing checked yet", find(1000000).isEnabled()); // the confirm button
	}

	@Test
	public void theGallerysPreviewSwipesAndSelects() throws Exception {
		startGame();
		mountGallery();
		String red = addPhoto("Camera", Color.RED, 20, 20);
		addPhoto("Camera", Color.BLUE, 20, 20);
		addPhoto("Download", Color.GREEN, 20, 20);
		login("Hob");
		composeWithPicture();
		openGallery(3);
		tap("All images"); // the folder menu
		tap("Camera (2)");
		AdapterView<?> gallery = waitForItems(ViewIds.imageGrid, 2); // newest first: the two were added in the same second
		// The order of the two photos added in the same second is not fixed, so the colour at
		// position 1 is worked out from its path.
		int second = red.equals(((ImageModel) ((ListItem) gallery.getItemAtPosition(1)).getModel()).path) ? Color.RED : Color.BLUE;
		tap(gallery.getChildAt(0).findViewById(ViewIds.grid_image));
		assertNotNull(findText("1/2"));
		// A swipe left goes from the first preview to the second, 2/2.
		drag((View) find(ViewIds.imagePager), 250, 200, -230, 0);
		assertNotNull(findText("2/2"));
		tap((View) find(ViewIds.selectButton));
		assertNotNull(findText("1")); // selected
		tap((View) find(ViewIds.okButton));
		AdapterView<?> grid = waitForItems(ViewIds.image_grid, 3); // the game's picture, the second one, the add cell
		tap(grid.getChildAt(1).findViewById(ViewIds.pickedImage));
		assertNotNull("the picked picture's preview", findText("2/2"));
		back();
		tapIcon(DrawableIds.draft_send);
		ComposeTest.waitForPost("Posted.");
		// The posted topic's second image, at index 1, must show the colour of the photo picked in
		// the preview.
		assertTrue(ComposeTest.shows(second, TopicEndpoints.topics().get(0).getJSONArray("images").getString(1)));
	}

	@Test
	public void aPickedVideoIsUploadedAndPlaysFromItsTopic() throws Exception {
		startGame();
		mountGallery();
		// A 3000-byte clip filled with 7s, compared byte for byte after its trip through the
		// server.
		byte[] clip = new byte[3000];
		Arrays.fill(clip, (byte) 7);
		String other = addVideo("Movies/Clips", "other.mp4", 2000, clip);
		addVideo("Movies", "long.mp4", 6 * 60000, clip); // over the length limit: last in its lists
		String path = addVideo("Movies", "clip.mp4", 2000, clip);
		final long me = Long.parseLong(login("Jay").userId);
		shadowOf(AppContext.getContext().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		TopicActions.shareVideo(new File(AppContext.getContext().getCacheDir(), "run.mp4").getPath(), "My run", "Watch");
		settle();
		tap("Video: run.mp4 (tap to remove)"); // the player takes another one
		tap("Add a video");
		// All three videos are listed before the folder menu narrows them down.
		waitForItems(ViewIds.videoGrid, 3);
		tap("All videos"); // the folder menu
		tap("Clips (1)");
		// The Clips folder holds only other.mp4.
		assertEquals(other, ((VideoModel) ((ListItem) waitForItems(ViewIds.videoGrid, 1).getItemAtPosition(0)).getModel()).path);
		tap("Clips"); // the folder menu
		tap("Movies (2)");
		AdapterView<?> movies = waitForItems(ViewIds.videoGrid, 2);
		// The long video comes second in Movies, after clip.mp4.
		assertTrue(((VideoModel) ((ListItem) movies.getItemAtPosition(1)).getModel()).path.contains("/Movies/long"));
		tap(movies.getChildAt(0).findViewById(ViewIds.video_cover));
		tap((View) find(ViewIds.layerSelectButton)); // in the player's "select this" layer
		assertNotNull(findText("Video: " + new File(path).getName() + " (tap to remove)"));
		tapIcon(DrawableIds.draft_send);
		ComposeTest.waitForPost("Posted.");
		final JSONObject topic = TopicEndpoints.topics().get(0);
		assertEquals("My run", topic.getString("title"));
		// The video's first URL serves a playlist, and its fourth line is read as the URL of the
		// uploaded mp4.
		String playlist = new Scanner(new URL(topic.getJSONObject("video").getJSONArray("urls").getJSONObject(0)
				.getString("url")).openStream(), "UTF-8").useDelimiter("\\A").next();
		String mp4 = playlist.split("\n")[3];
		InputStream in = new URL(mp4).openStream();
		byte[] served = new byte[4000];
		int n = 0;
		// Reads until the end of the stream or until the 4000-byte buffer is full, so n is the
		// number of bytes served, up to 4000.
		for (int r; (r = in.read(served, n, served.length - n)) > 0;)
			n += r;
		in.close();
		assertArrayEquals("the clip went to Qiniu", clip, Arrays.copyOf(served, n));

		TopicActions.openTopic(topic.getLong("topic_id")); // the game opens it
		settle();
		assertNotNull("the topic's time beside its video", findText(Tools.formatTime(topic.getLong("create_time"))));
		tap((View) find(ViewIds.videoView));
		// The end view appears once playback finishes.
		waitUntil("the end of the video", new Callable<Boolean>() {
			public Boolean call() {
				return find(ViewIds.end_view) != null;
			}
		});
		// Playing to the end is expected to count one play on the server's topic.
		assertEquals("topic/play", 1, topic.optInt("play_count"));
		tap((View) find(ViewIds.like_layout)); // like at the end
		assertEquals(Arrays.asList(me), TopicEndpoints.likesOf(topic.getLong("topic_id")));
		tap(((View) find(ViewIds.favorite_button)));
		assertEquals(Arrays.asList(topic.getLong("topic_id")), TopicEndpoints.favoritesOf(me));
		tap(((View) find(ViewIds.reply_button)));
		assertNotNull(findText("Reply"));
		back();
		back(); // the player closes: its poll thread ends
		// The observers field is read by reflection and turned into a string. After the player
		// closes, no TopicActionBar may remain among them.
		assertFalse("its action bar no longer listens", ReflectionHelpers.getStaticField(NotificationCenter.class,
				"observers").toString().contains("TopicActionBar"));
	}
}
