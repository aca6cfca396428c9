/*
 * Robolectric tests of ItemAdapter and CarouselAdapter on real widgets inside the started
 * GameActivity. They cover a ListView with PaginationController paging and lookups by key and
 * record id, mixed chat bubble cells, rows whose images load over HTTP from the local test server
 * while the list is dragged, a HorizontalListView gallery, a ViewPager carousel and the image
 * preview pager with its pinch zoom. setUp starts the game before every test and draws a random
 * run tag that image() puts into each URL, so no image cache can answer from an earlier run.
 * Images are told apart by the colour at their centre: colorOf maps a URL to the colour expected
 * for its file and shownColor reads what an ImageView draws, each giving 0 when there is nothing
 * to match. Harness helpers send the touches and settle the main looper, and the wait helpers poll
 * until the rows show their images.
 */
package com.elmetia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.elmetia.cell.ChatMessageCell;
import com.elmetia.cell.ChatMessageSelfCell;
import com.elmetia.cell.TopicCell;
import com.elmetia.cell.UserCell;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatUser;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.model.TopicModel;
import com.elmetia.model.UserModel;
import com.elmetia.res.ResourceIds;
import com.elmetia.ui.PaginationController;
import com.elmetia.widget.HorizontalListView;
import com.elmetia.widget.YoMoveImage;
import com.obnenor.GameActivity;
import com.obnenor.Harness;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * The list layer as the pages use it: ItemAdapter over a ListView with paging, lookup and mixed cells; images from the
 * server stand-in in recycled rows; the HorizontalListView and ViewPager of the home page.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	/** the stand-in's placeholder images (seed.json) and their colours */
	private static final String[] IMAGES = { "app_icon.png", "sns_avatar.png", "default_avatar.png", "inapp_cover_cn.png" };
	/**
	 * Parallel to IMAGES: COLORS[i] is the colour expected at the centre of IMAGES[i].
	 */
	private static final int[] COLORS = { 0xFFFF8800, 0xFF3B9BE0, 0xFF9E9E9E, 0xFF4CAF50 };

	private GameActivity activity;
	private String run;
	/**
	 * Every item action the cells report to listener is recorded as key:action, e.g. 100:1 for a
	 * tap on the body of topic 100.
	 */
	private final ArrayList<String> actions = new ArrayList<String>();
	private final ItemActionListener listener = new ItemActionListener() {
		@Override
		public void onItemAction(ListItem item, int action, Object data) {
			actions.add(item.getKey() + ":" + action);
		}
	};

	@Before
	public void setUp() {
		activity = Harness.startGame();
		// Eight hex characters of a random UUID are enough to make each test's image URLs differ
		// from those of other runs.
		run = UUID.randomUUID().toString().substring(0, 8);
	}

	/** A distinct URL per row and test (no cache has it) of image i % 4 of the stand-in. */
	private String image(int i) {
		// Example: i = 5 picks sns_avatar.png, since 5 % 4 = 1, with row=5 and the run tag in the
		// query. The query keeps the URL unique, while the path still selects the file whose
		// colour colorOf looks up.
		return "http://127.0.0.1:18380/files/" + IMAGES[i % IMAGES.length] + "?run=" + run + "&row=" + i;
	}

	/**
	 * Returns the colour of the first file name found after a slash in the URL, or 0. shownColor
	 * also returns 0 for an empty view, so an unknown URL matches a view with no bitmap.
	 */
	private static int colorOf(String url) {
		for (int i = 0; i < IMAGES.length; i++) {
			if (url.contains("/" + IMAGES[i])) {
				return COLORS[i];
			}
		}
		return 0;
	}

	/** The colour in the middle of the image the view shows, 0 when it shows no bitmap. */
	private static int shownColor(ImageView view) {
		Bitmap bitmap = view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
		// Only the centre pixel is read, at the integer halves of width and height. A drawable
		// that is not a BitmapDrawable counts as no bitmap.
		return bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/** Topics as the server sends them (TopicModel's keys), each with one image of its own. */
	private ArrayList<ListItem> topicCells(int from, int to) throws Exception {
		ArrayList<ListItem> cells = new ArrayList<ListItem>();
		for (int i = from; i < to; i++) {
			TopicModel topic = new TopicModel();
			// Topic i gets id 100 + i and user id i. Its avatar comes from image(i + 1) and its
			// picture from image(i), so a row's avatar and picture are always different files and
			// so different colours.
			topic.fromJSON(new JSONObject("{\"topic_id\":" + (100 + i) + ",\"title\":\"Topic " + i + "\",\"content\":\"Body\","
					+ "\"create_time\":1765000000,\"user\":{\"user_id\":\"" + i + "\",\"nickname\":\"Player " + i + "\",\"head_url\":\"" + image(i + 1) + "\"},"
					+ "\"images\":[\"" + image(i) + "\"]}"), null);
			cells.add(new TopicCell(listener, topic));
		}
		return cells;
	}

	private ListView showList() {
		// A fresh ListView becomes the activity's whole content and is settled, so it has a size
		// before any adapter is set.
		ListView list = new ListView(activity);
		activity.setContentView(list);
		Harness.settle();
		return list;
	}

	@Test
	public void pagesAppendAndCellsAreFoundAndRemovedByKey() throws Exception {
		ListView list = showList();
		// A one-element array, so the anonymous callback can count the loads it is asked for.
		final int[] loads = new int[1];
		// as PaginatedPage sets up its list: the paginator's scroll listener, a footer, then the first page's adapter
		PaginationController paginator = new PaginationController(list, new PaginationController.Callback() {
			@Override
			public void onLoadMore() {
				loads[0]++;
			}

			@Override
			public void onPageResult(boolean finished, boolean isEmpty) {
			}
		});
		list.addFooterView(activity.getLayoutInflater().inflate(ResourceIds.LayoutIds.listFooter, null));
		ArrayList<ListItem> items = topicCells(0, 7);
		// The adapter works on the caller's list, so later adds and removes show up in items, as
		// the size checks below rely on.
		ItemAdapter adapter = new ItemAdapter(activity, list, items);
		list.setAdapter(adapter);
		// The first page is reported as finished: seven empty topics with has_more true, so the
		// paginator may ask for more once the end is reached.
		paginator.onRequestFinished(true);
		paginator.onPageLoaded(page("{\"topics\":[{},{},{},{},{},{},{}],\"has_more\":true}"), 7);
		Harness.settle();
		// ItemAdapter.from is expected to return the very adapter set on the list.
		assertSame(adapter, ItemAdapter.from(list));
		assertTrue(Harness.screenText(), Harness.screenText().contains("Topic 0"));

		scrollToEnd(list);
		assertEquals("reaching the end asks for the next page once", 1, loads[0]);
		ArrayList<ListItem> next = topicCells(7, 13);
		// The next page is appended, then reported with has_more false, which is what stops any
		// further load.
		adapter.addItems(next);
		paginator.onRequestFinished(true);
		paginator.onPageLoaded(page("{\"topics\":[{},{},{},{},{},{}],\"has_more\":false}"), 7);
		assertEquals("the caller's list holds both pages", 13, items.size());
		scrollToEnd(list);
		assertEquals("the last page asks for no more", 1, loads[0]);
		assertTrue(Harness.screenText(), Harness.screenText().contains("Topic 12"));

		// The list goes back to the top, so the lookups and the removal run while the first rows,
		// Topic 1 among them, are on screen.
		list.setSelection(0);
		Harness.settle();
		// findItem looks up by key, here the topic id: 112 is topic 12 at next[5].
		// findItemByRecordId with 107 gives topic 7, the first of next.
		assertSame(next.get(5), adapter.findItem("112"));
		assertSame(next.get(0), adapter.findItemByRecordId("107"));
		adapter.removeItem("101");
		Harness.settle();
		assertNull(adapter.findItem("101"));
		assertEquals(12, items.size());
		// The check looks for Topic 1 followed by a newline, so Topics 10 to 12 do not match it.
		assertTrue(Harness.screenText(), !Harness.screenText().contains("Topic 1\n"));

		// The first row is Topic 0 with id 100, so a tap on its body records 100:1.
		Harness.tap(list.getChildAt(0).findViewById(ResourceIds.ViewIds.topic_body));
		assertEquals("[100:1]", actions.toString());
	}

	@Test
	public void chatBubblesInAndOutKeepTheirOwnRowsAndAreFoundByRecordId() {
		// as ChatController2 shows a conversation: incoming and own bubbles share a holder type, not a layout
		ListView list = showList();
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		// Every third bubble (i = 0, 3, 6, 9, 12, 15) is an own ChatMessageSelfCell; the rest are
		// incoming ChatMessageCells.
		for (int i = 0; i < 16; i++) {
			items.add(bubble(i));
		}
		ItemAdapter adapter = new ItemAdapter(activity, list, items);
		list.setAdapter(adapter);
		Harness.settle();
		// The list is dragged up, then down, by 300 pixels. After each drag, a visible row must
		// have a send progress view exactly when its item is an own bubble, which catches a row
		// recycled from the other kind.
		for (int turn = 0; turn < 2; turn++) {
			Harness.drag(list, 100, 400, 0, turn == 0 ? -300 : 300);
			for (int i = 0; i < list.getChildCount(); i++) {
				ListItem item = (ListItem) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
				boolean own = list.getChildAt(i).findViewById(ResourceIds.ViewIds.sendProgress) != null;
				assertEquals(item.getModel().getId(), item instanceof ChatMessageSelfCell, own);
			}
		}
		ArrayList<ListItem> older = new ArrayList<ListItem>();
		older.add(bubble(-1));
		// insertItems at 0 also puts the older bubble at the front of the caller's list, which
		// moves r3 from index 3 to 4.
		adapter.insertItems(older, 0);
		assertSame(older.get(0), items.get(0));
		assertEquals(4, adapter.indexOfRecordId("r3"));
		assertSame(items.get(4), adapter.findItemByRecordId("r3"));
		adapter.removeByRecordId("r3");
		assertNull(adapter.findItemByRecordId("r3"));
		// Sixteen bubbles plus the older one, minus the removed r3, leave 16.
		assertEquals(16, adapter.getCount());
	}

	private ListItem bubble(int i) {
		KTChatMessage message = new KTChatMessage();
		message.type = 3;
		message.text = "message " + i;
		message.recordId = "r" + i;
		// The bubbles are one second apart, in milliseconds, in the order of i.
		message.time = 1765000000000L + i * 1000L;
		message.sender = new KTChatUser();
		return i % 3 == 0 ? new ChatMessageSelfCell(listener, message, false) : new ChatMessageCell(listener, message, false);
	}

	private static com.elmetia.model.Pagination page(String json) throws Exception {
		// A Pagination that reads the topics array as TopicModel. The test pages carry empty topic
		// objects, because the cells shown come from topicCells.
		com.elmetia.model.Pagination page = new com.elmetia.model.Pagination("topics", TopicModel.class);
		page.fromJSON(new JSONObject(json), json);
		return page;
	}

	private static void scrollToEnd(ListView list) {
		// At most 30 drags of 250 pixels up, stopping once the last visible position is the last
		// item; with a footer added, getCount includes it.
		for (int i = 0; i < 30 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
				Harness.drag(list, 100, 300, 0, -250);
		}
	}

	@Test
	public void imagesFromTheStandInLandInTheirOwnRowsWhileTheListScrolls() throws Exception {
		final ListView list = showList();
		ItemAdapter adapter = new ItemAdapter(activity, list, topicCells(0, 16));
		list.setAdapter(adapter);
		// The list is measured and laid out at its current size right away, so the first rows are
		// created and start their image loads now.
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		Thread.sleep(1000); // the first rows' images are fetched and wait for the main thread
		// The height of one row, so the drags below move by whole rows.
		int row = list.getChildAt(0).getHeight();

		// the finger scrolls two rows on: the rows are reused for other topics before the images arrive
		int y = list.getHeight() - 10;
		Harness.touch(list, MotionEvent.ACTION_DOWN, 100, y);
		y = move(list, y, -2 * row);
		Harness.settle();
		// Passing false allows empty images while rows are reused for other topics, but never
		// another row's picture in a row.
		assertRowsShowTheirOwnImages(list, false);
		Harness.touch(list, MotionEvent.ACTION_UP, 100, y);
		waitForImages(list);

		// two rows on and back within one gesture: rows come back to the topics they showed before
		y = list.getHeight() - 10;
		Harness.touch(list, MotionEvent.ACTION_DOWN, 100, y);
		// The inner move goes two rows on and the outer one comes back, all while the finger stays
		// down.
		y = move(list, move(list, y, -2 * row), 2 * row);
		Harness.touch(list, MotionEvent.ACTION_UP, 100, y);
		waitForImages(list);

		// new rows start their loads, and the page is left (PageController.onHide pauses its lists) and shown again
		y = list.getHeight() - 10;
		Harness.touch(list, MotionEvent.ACTION_DOWN, 100, y);
		// The finger is lifted at the y that move returns, three rows on.
		Harness.touch(list, MotionEvent.ACTION_UP, 100, move(list, y, -3 * row));
		// The loads started by this scroll get half a second while the adapter is paused and the
		// list hidden. Once it is shown again, every visible row must still reach its own images.
		adapter.pause();
		list.setVisibility(View.GONE);
		Thread.sleep(500);
		Harness.settle();
		list.setVisibility(View.VISIBLE);
		waitForImages(list);
	}

	/** Moves the finger by dy in small steps, then rests on the spot (no fling); returns the new y. */
	private static int move(ListView list, int y, int dy) {
		// Twenty steps of dy / 20, with the product taken before the division. For dy = -300 this
		// gives -15, -30 and so on, ending exactly at -300.
		for (int i = 1; i <= 20; i++) {
			Harness.touch(list, MotionEvent.ACTION_MOVE, 100, y + dy * i / 20);
		}
		// Ten moves on the same spot bring the tracked velocity to near zero, so lifting the
		// finger does not fling the list.
		for (int i = 0; i < 10; i++) {
			Harness.touch(list, MotionEvent.ACTION_MOVE, 100, y + dy);
		}
		return y + dy;
	}

	private void waitForImages(final ListView list) {
		Harness.waitUntil("the rows' images", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (int i = 0; i < list.getChildCount(); i++) {
					TopicModel topic = (TopicModel) ((ListItem) list.getItemAtPosition(list.getFirstVisiblePosition() + i)).getModel();
					// A row is done when its avatar has its author's colour and its picture shows
					// any bitmap. The picture's exact colour is checked by the assertion after the
					// wait.
					if (shownColor(image(list, i, ResourceIds.ViewIds.avatar)) != colorOf(topic.author.headUrl)
							|| shownColor(image(list, i, ResourceIds.ViewIds.topic_single_image)) == 0) {
						return false;
					}
				}
				return true;
			}
		});
		assertRowsShowTheirOwnImages(list, true);
	}

	private static ImageView image(ListView list, int row, int id) {
		return (ImageView) list.getChildAt(row).findViewById(id);
	}

	/** Each row shows its topic's image and avatar, or (shown = false: while scrolling) none, never another row's. */
	private static void assertRowsShowTheirOwnImages(ListView list, boolean shown) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TopicModel topic = (TopicModel) ((ListItem) list.getItemAtPosition(list.getFirstVisiblePosition() + i)).getModel();
			int color = shownColor(image(list, i, ResourceIds.ViewIds.topic_single_image));
			int avatar = shownColor(image(list, i, ResourceIds.ViewIds.avatar));
			// The picture must have its own file's colour; while scrolling, an empty picture is
			// also accepted.
			assertTrue(topic.title + " shows " + Integer.toHexString(color), color == colorOf(topic.images.get(0)) || !shown && color == 0);
			// While scrolling, the avatar may be anything but the colour of this row's picture,
			// which always differs from the avatar's file. Once loaded, it must be the author's
			// colour.
			assertTrue(topic.title + "'s author shows " + Integer.toHexString(avatar),
					avatar == colorOf(topic.author.headUrl) || !shown && avatar != colorOf(topic.images.get(0)));
		}
	}

	@Test
	public void homePageGalleryScrollsReusesItsViewsAndReportsTaps() throws Exception {
		// as HotPage shows its active players: UserCells over a HorizontalListView, taps to its item listener
		HorizontalListView gallery = new HorizontalListView(activity);
		activity.setContentView(gallery);
		final ArrayList<ListItem> users = new ArrayList<ListItem>();
		for (int i = 0; i < 20; i++) {
			// Users 500 to 519, each with image(i) as avatar, so the files cycle every four cells.
			UserModel user = UserModel.parse(new JSONObject("{\"user_id\":\"" + (500 + i) + "\",\"nickname\":\"P" + i
					+ "\",\"head_url\":\"" + image(i) + "\"}"));
			users.add(new UserCell(user));
		}
		final ItemAdapter adapter = new ItemAdapter(activity, gallery, users);
		gallery.setAdapter(adapter);
		final ArrayList<String> tapped = new ArrayList<String>();
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				tapped.add(((ListItem) adapter.getItem(position)).getModel().getId());
			}
		});
		Harness.settle();
		int shown = gallery.getChildCount();
		int cell = gallery.getChildAt(0).getWidth();
		assertTrue("only the visible cells are made: " + shown, shown > 1 && shown < 20);

		// The drag goes left by five cells plus 5 pixels, starting near the right edge, so exactly
		// five cells leave and position 5 comes first.
		Harness.drag(gallery, gallery.getWidth() - 10, 30, -cell * 5 - 5, 0);
		assertEquals(5, gallery.getFirstVisiblePosition());
		// At most one view more than at rest shows that the gallery reuses its views instead of
		// making one per item.
		assertTrue(gallery.getChildCount() <= shown + 1);
		waitForGalleryImages(gallery, adapter);
		// A drag of thirty cells overshoots the 20 items, so the gallery has to stop with item 19
		// last.
		Harness.drag(gallery, gallery.getWidth() - 10, 30, -cell * 30, 0);
		assertEquals("the end stops the scroll", 19, gallery.getLastVisiblePosition());
		waitForGalleryImages(gallery, adapter);

		// The tap goes to the middle of the second visible cell, position first + 1, whose user id
		// is 500 + that position.
		Harness.touch(gallery, MotionEvent.ACTION_DOWN, gallery.getChildAt(1).getLeft() + cell / 2, 30);
		Harness.touch(gallery, MotionEvent.ACTION_UP, gallery.getChildAt(1).getLeft() + cell / 2, 30);
		Harness.pass(500);
		assertEquals("[" + (500 + gallery.getFirstVisiblePosition() + 1) + "]", tapped.toString());
	}

	private void waitForGalleryImages(final HorizontalListView gallery, final ItemAdapter adapter) {
		Harness.waitUntil("the gallery's avatars", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (int i = 0; i < gallery.getChildCount(); i++) {
					UserModel user = (UserModel) ((ListItem) adapter.getItem(gallery.getFirstVisiblePosition() + i)).getModel();
					ImageView avatar = (ImageView) gallery.getChildAt(i).findViewById(ResourceIds.ViewIds.avatarImage);
					if (shownColor(avatar) != colorOf(user.headUrl)) {
						return false;
					}
				}
				return true;
			}
		});
	}

	@Test
	public void homePageCarouselPagesThroughItsCells() throws Exception {
		// as HotPage shows its featured topics: one TopicCell per page, cycled with setCurrentItem, swiped by hand
		ViewPager pager = new ViewPager(activity);
		pager.setId(View.generateViewId());
		activity.setContentView(pager);
		ArrayList<ListItem> pages = topicCells(0, 3);
		CarouselAdapter adapter = new CarouselAdapter(activity, pages);
		pager.setAdapter(adapter);
		final ArrayList<Integer> selected = new ArrayList<Integer>();
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selected.add(position);
			}
		});
		Harness.settle();
		assertTrue(Harness.screenText().contains("Topic 0"));

		// Dragging left by two thirds of the width, from the right edge, turns to page 1.
		Harness.drag(pager, pager.getWidth() - 10, 100, -pager.getWidth() * 2 / 3, 0);
		assertEquals(1, pager.getCurrentItem());
		// setCurrentItem goes to 2 % 3 = 2 and then 3 % 3 = 0. After the swipe to 1, the listener
		// records [1, 2, 0].
		for (int cycle = 2; cycle <= 3; cycle++) {
			pager.setCurrentItem(cycle % adapter.getCount(), false);
		}
		assertEquals("[1, 2, 0]", selected.toString());

		// The list entry is replaced and notifyDataSetChanged called, so page 0 has to be rebuilt
		// with Topic 7.
		pages.set(0, topicCells(7, 8).get(0));
		adapter.notifyDataSetChanged();
		Harness.settle();
		assertTrue(Harness.screenText(), Harness.screenText().contains("Topic 7"));
		assertTrue(!Harness.screenText().contains("Topic 0"));
		assertNotNull(pager.findViewById(ResourceIds.ViewIds.topic_body));
	}

	@Test
	public void aTopicsImageOpensThePreviewPagerAtThatImage() throws Exception {
		TopicModel topic = new TopicModel();
		// The three images use files 0, 1 and 2. Tapping the second opens the preview at index 1,
		// whose centre should show COLORS[1].
		topic.fromJSON(new JSONObject("{\"topic_id\":1,\"title\":\"Three images\",\"images\":[\"" + image(0) + "\",\""
				+ image(1) + "\",\"" + image(2) + "\"]}"), null);
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		items.add(new TopicCell(listener, topic));
		ListView list = showList();
		list.setAdapter(new ItemAdapter(activity, list, items));
		Harness.settle();
		Harness.pass(1000);
		Harness.tap(((AdapterView<?>) list.getChildAt(0).findViewById(ResourceIds.ViewIds.topic_image_grid)).getChildAt(1));
		final ViewPager pager = Harness.find(ResourceIds.ViewIds.imagePager);
		assertEquals(1, pager.getCurrentItem());
		assertNotNull(Harness.findText("2/3"));
		Harness.waitUntil("the previewed image", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				YoMoveImage shown = shownImage(pager);
				return shown != null && shownColor(shown) == COLORS[1];
			}
		});
		// Dragging right by 250 pixels from the left edge goes back to page 0.
		Harness.drag(pager, 20, 200, 250, 0);
		assertEquals(0, pager.getCurrentItem());
		assertNotNull(Harness.findText("1/3"));
		YoMoveImage image = shownImage(pager);
		float fitted = scaleOf(image);
		float[] gaps = { 40, 40, 60, 80 }; // two fingers spread: the small image, fitted larger than 4x, zooms in
		for (int i = 0; i < gaps.length; i++) {
			// Pointer 0 goes down alone first, then pointer 1 with its index shifted into the
			// action. The last two events move pointer 1, widening the gap from 40 to 80.
			MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
			ids[1].id = 1;
			MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			at[0].x = 100;
			at[1].x = 100 + gaps[i];
			at[0].y = at[1].y = 100;
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_POINTER_DOWN
					| 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : MotionEvent.ACTION_MOVE;
			image.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, action, i == 0 ? 1 : 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		// The gap doubles from 40 to 80, so the scale must be twice the fitted scale, within 0.01.
		assertEquals(fitted * 2, scaleOf(image), 0.01f);
	}

	/** The image of the preview pager's current page. */
	private static YoMoveImage shownImage(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// The current page is the child whose left edge sits at currentItem pager widths, e.g.
			// page 1 at one width. The other pages the ViewPager keeps sit elsewhere.
			if (page.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
				return (YoMoveImage) page.findViewById(ResourceIds.ViewIds.previewImage);
			}
		}
		return null;
	}

	private static float scaleOf(ImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		// MSCALE_X of the image matrix is the horizontal scale the image is drawn at.
		return values[Matrix.MSCALE_X];
	}
}
