package com.elmetia.reply;

import static com.obnenor.Harness.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.cell.CrossPromotionCell;
import com.elmetia.cell.PostItem;
import com.elmetia.cell.TopicCell;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ControllerManager;
import com.elmetia.model.HistoryModel;
import com.elmetia.model.TopicModel;
import com.elmetia.res.ResourceIds.ViewIds;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.server.SdkServer;
import standin.server.TopicEndpoints;

/** The search home (hot words, history, suggestions) and the results page, from the home page. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/** Starts the game and taps the home page's search field as a finger does: the search home opens. */
	private static void openSearch() {
		startGame();
		View field = find(ViewIds.toolbarSearch);
		pass(1000);
		touch(field, MotionEvent.ACTION_DOWN, 5, 5);
		touch(field, MotionEvent.ACTION_UP, 5, 5);
		settle();
		// The down/up pair must reach the field's own touch handling; the assert fails fast if the
		// search home did not open.
		assertTrue(ControllerManager.getInstance().peek() instanceof SearchController);
	}

	/** Types the keyword into the page's search field and presses the keyboard's search key. */
	private static void search(String keyword) {
		enter(ViewIds.toolbarSearch, keyword);
		((TextView) find(ViewIds.toolbarSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle();
	}

	/** The rows of the shown list with this id. */
	private static List<ListItem> rows(int listId) {
		// from can return null, and the loop guard turns that into an empty list instead of a
		// NullPointerException.
		ItemAdapter adapter = ItemAdapter.from((ListView) find(listId));
		List<ListItem> rows = new ArrayList<ListItem>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			rows.add((ListItem) adapter.getItem(i));
		return rows;
	}

	/**
	 * Topic rows are named by their model's title and all other rows by their item key, so a mixed
	 * list compares as one list of strings. For example, a cross-promotion row shows up as "1".
	 */
	private static List<String> keys(List<ListItem> rows) {
		List<String> keys = new ArrayList<String>();
		for (ListItem row : rows)
			keys.add(row.getModel() instanceof TopicModel ? ((TopicModel) row.getModel()).title : row.getKey());
		return keys;
	}

	/**
	 * JUnit makes a new instance for each test, so this list only holds the current test's topics.
	 */
	private final List<JSONObject> topics = new ArrayList<JSONObject>();

	/** A topic by the operator's team (seed user 1), kept as game/topic/create would. */
	private JSONObject topic(String title, String content) {
		// addTopic returns the server's own row, so later puts on it (deleted, create_time) change
		// what the server serves.
		topics.add(TopicEndpoints.addTopic(1, title, content, 0, null));
		return topics.get(topics.size() - 1);
	}

	/** The test's topics go (deleted as their author would), so other tests' home pages show what they did. */
	@After
	public void deleteTopics() throws Exception {
		// Marking the rows deleted, rather than removing them, hides them from later tests' home
		// pages and searches.
		for (JSONObject t : topics)
			t.put("deleted", true);
	}

	private static List<String> stored() {
		List<String> words = new ArrayList<String>();
		// loadSearches lists the oldest word first, as historyKeepsTenWordsOnceEachAndClears
		// shows.
		for (HistoryModel m : SearchHistory.loadSearches(RuntimeEnvironment.getApplication()))
			words.add(m.keyword);
		return words;
	}

	@Test
	public void searchHome() throws Exception {
		topic("Quokka jump guide", "Jump twice near a wall");
		openSearch();
		assertNotNull("the operator's hot words", findText("Boss fight"));
		tap("Skins");
		assertTrue(ControllerManager.getInstance().peek() instanceof TopicSearchController);
		back();
		enter(ViewIds.toolbarSearch, "quokka");
		tap("Quokka jump guide"); // the live suggestion from the server's topics
		// Tapping the suggestion runs a search for its title, so that topic is the first result
		// row.
		assertEquals(Arrays.asList("Quokka jump guide"), keys(rows(ViewIds.topicList)).subList(0, 1));
		back();
		// The history list shows the newest first: the suggestion tapped last comes before
		// "Skins".
		assertEquals("the newest first", Arrays.asList("Quokka jump guide", "Skins"),
				keys(rows(ViewIds.historyList)).subList(0, 2));
		tap("Clear history");
		tap("OK");
		assertEquals(0, rows(ViewIds.historyList).size());
		assertNull(findText("Clear history"));
		assertEquals(0, stored().size());
		// The leading space checks that a padded keyword still finds the suggestion. After the tap
		// and back, the field holds the suggestion's title rather than the typed text.
		enter(ViewIds.toolbarSearch, " quokka");
		tap("Quokka jump guide");
		back();
		assertEquals("Quokka jump guide", ((TextView) find(ViewIds.toolbarSearch)).getText().toString());
	}

	@Test
	public void searchResultsOpenTheTopic() throws Exception {
		topic("Marmot combo", "Kick, kick, spin");
		topic("Beat the boss", "A marmot trick");
		topic("Unrelated", "Nothing");
		openSearch();
		search("marmot");
		assertTrue(ControllerManager.getInstance().peek() instanceof TopicSearchController);
		assertNotNull(findText("Topics found: 2"));
		List<ListItem> rows = rows(ViewIds.topicList);
		// "Beat the boss" matches only by its content and, being added later, comes first.
		// "Unrelated" is left out, and the cross-promotion row with key "1" follows the two
		// topics. The found count of 2 counts topics only.
		assertEquals(Arrays.asList("Beat the boss", "Marmot combo", "1"), keys(rows));
		assertTrue("list style 0: post rows", rows.get(0) instanceof PostItem);
		assertTrue(rows.get(2) instanceof CrossPromotionCell);
		List<String> history = stored();
		// The newest saved word is the last one stored.
		assertEquals("marmot", history.get(history.size() - 1));
		back(); // the suggestions still shown over the results close
		tap("Marmot combo");
		assertTrue(ControllerManager.getInstance().peek() instanceof TopicReplyController);
		assertNotNull(findText("Kick, kick, spin"));
	}

	@Test
	public void pagingKeepsItsFirstTimeAndANewSearchStartsAgain() throws Exception {
		JSONObject baseinfo = SdkServer.store().seed().getJSONObject("baseinfo");
		for (int i = 1; i <= 17; i++)
			topic("Wombat tip " + i, "");
		// Card style is on only while the search home opens and is reset in finally, yet the
		// results still use TopicCell. This shows the page keeps the style it read when it opened.
		baseinfo.put("list_style", 1);
		try {
			openSearch();
		} finally {
			baseinfo.put("list_style", 0);
		}
		search("wombat");
		assertNotNull(findText("Topics found: 17"));
		List<ListItem> rows = rows(ViewIds.topicList);
		assertEquals(16, rows.size());
		assertTrue("card style: topic cells", rows.get(0) instanceof TopicCell);
		// The first page has 16 rows. Tips 17 down to 3 fill indexes 0 to 14 (index i is tip 17 -
		// i), and index 15 is a row that is no wombat tip, so tip 3 sits at 14.
		assertEquals("Wombat tip 3", keys(rows).get(14));
		JSONObject late = topic("Wombat late", "");
		// Making this topic one second newer than its creation puts it after the first page's
		// time. The next page must still leave it out, because paging keeps the first request's
		// time.
		late.put("create_time", late.getLong("create_time") + 1); // posted after the first page came
		scrollToEnd((ListView) find(ViewIds.topicList));
		List<String> titles = keys(rows(ViewIds.topicList));
		// The second page appends tips 2 and 1 at indexes 16 and 17, giving 18 rows.
		assertEquals(Arrays.asList("Wombat tip 2", "Wombat tip 1"), titles.subList(16, 18));
		assertFalse(titles.contains("Wombat late"));
		scrollToEnd((ListView) find(ViewIds.topicList)); // down to the list's footer
		assertNotNull("no more pages", findText("That is all"));
		search("wombat tip 1"); // tip 1 and 10 to 17, from the first page on
		assertNotNull(findText("Topics found: 9"));
		// The new search starts from page one: tip 1 and tips 10 to 17 make 9 topics plus one
		// extra row, 10 rows, with the newest first.
		assertEquals(Arrays.asList("Wombat tip 17", "Wombat tip 16"), keys(rows(ViewIds.topicList)).subList(0, 2));
		assertEquals(10, rows(ViewIds.topicList).size());
	}

	@Test
	public void historyKeepsTenWordsOnceEachAndClears() {
		Context context = RuntimeEnvironment.getApplication();
		SearchHistory.clearSearches(context);
		// Trace: kick, spin; KICK and the second kick count as the same word as kick and do not
		// move it. w1 to w9 then make 11 entries, and the oldest, kick, is dropped. If KICK were a
		// separate word, spin would go too.
		for (String word : new String[] { "kick", "spin", "KICK", "kick", "w1", "w2", "w3", "w4", "w5", "w6", "w7", "w8", "w9" }) {
			HistoryModel m = new HistoryModel();
			m.keyword = word;
			SearchHistory.saveSearch(context, m);
		}
		assertEquals("a word searched again keeps its place; past ten the oldest goes",
				Arrays.asList("spin", "w1", "w2", "w3", "w4", "w5", "w6", "w7", "w8", "w9"), stored());
		SearchHistory.clearSearches(context);
		assertEquals(0, stored().size());
	}
}
