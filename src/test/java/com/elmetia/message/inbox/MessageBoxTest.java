/*
 * Drives the message box through the UI from a game start under Robolectric. Each test logs a
 * player in, seeds messages through MessageEndpoints, opens the box from the home page's message
 * button and reads the screen back as text. The send and status helpers go straight to the server
 * side. That lets assertions check what the box reported back, such as read status, click counts,
 * deletion and claimed rewards. The tests also cover paging of older messages, the news badges on
 * the message button, the me tab and the profile rows, and opening the box from the game's launch
 * intent.
 */
package com.elmetia.message.inbox;

import static com.obnenor.Harness.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.core.ui.ControllerManager;
import com.elmetia.hotpage.HomePageTest;
import com.elmetia.hotpage.HotPage;
import com.elmetia.reply.TopicReplyController;
import com.elmetia.res.ResourceIds.DrawableIds;
import com.elmetia.res.ResourceIds.ViewIds;
import com.elmetia.widget.Controller;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.server.MessageEndpoints;
import standin.server.ServicesEndpoints;
import standin.server.TopicEndpoints;

/** The message box (MessageBoxController) from the home page's title button and from the game's intent. */
@RunWith(RobolectricTestRunner.class)
public class MessageBoxTest {

	/**
	 * The page on top of the current controller stack; tests use it to check which page a tap or a
	 * back press led to.
	 */
	private static Controller top() {
		return ControllerManager.getCurrentManager().peek();
	}

	/**
	 * The content is the title followed by an exclamation mark, so the tests can find both title
	 * and body on screen. putOpt leaves target out when it is null, so plain notifications carry
	 * no target.
	 */
	private static JSONObject send(long to, String type, String title, Object target) throws Exception {
		return MessageEndpoints.send(to, new JSONObject().put("type", type).put("title", title).put("content", title + "!")
				.putOpt("target", target));
	}

	/**
	 * Reads the stored status by msg_id. The tests join several of these, so a missing status
	 * gives an empty string and shortens the joined text.
	 */
	private static String status(JSONObject message) {
		return MessageEndpoints.message(message.optLong("msg_id")).optString("status");
	}

	/**
	 * The gotopic message is sent last and heads the screen, while the notification sent first
	 * comes last, so the list shows newest first.
	 */
	@Test
	public void listOpenDeleteAndEmpty() throws Exception {
		startGame();
		long me = Long.parseLong(login("Reader").userId);
		long topic = TopicEndpoints.addTopic(me, "My combo", "", 0, null).getLong("topic_id");
		JSONObject notice = send(me, "notification", "Maintenance", null);
		JSONObject like = MessageEndpoints.send(me, new JSONObject().put("type", "like_topic")
				.put("sender", HomePageTest.user("Ann")).put("topic_id", topic));
		JSONObject go = send(me, "gotopic", "Hot topic", topic);
		tap((View) find(HomePageTest.MESSAGE_BUTTON));
		String screen = screenText();
		// The (?s) flag lets .* run across line breaks, so only the order of the texts is pinned,
		// with any other rows in between.
		assertTrue(screen, screen.matches("(?s)Messages\nHot topic\n.*Hot topic!\nView topic\nAnn\nliked your topic\n.*My combo\n.*"
				+ "Maintenance\n.*Maintenance!\n.*"));
		// Showing marks these kinds as read, so the three statuses joined give 111; the reward in
		// the next test stays 0.
		assertEquals("read once shown", "111", status(notice) + status(like) + status(go));

		// View topic is the gotopic message's button; it opens the topic reply page and the server
		// counts one click.
		tap("View topic");
		assertTrue(top() instanceof TopicReplyController);
		assertEquals("the click is counted", 1, MessageEndpoints.message(go.getLong("msg_id")).optInt("clicks"));
		// Sent while the topic page is on top, so it can only show up if the box lists it when it
		// is shown again after back.
		send(me, "notification", "Welcome back", null);
		back();
		assertTrue("what came meanwhile goes on top", screenText().startsWith("Messages\nWelcome back\n"));

		// Maintenance is the oldest row, so the list is scrolled to the end before the long press
		// looks for it.
		scrollToEnd((ListView) find(ViewIds.message_list));
		// A long press asks to delete this one message; OK removes the row and marks it deleted on
		// the server.
		longPress(findText("Maintenance"));
		tap("OK");
		assertNull(findText("Maintenance"));
		assertTrue(MessageEndpoints.message(notice.getLong("msg_id")).optBoolean("deleted"));
		// The empty icon deletes every message, after its own confirmation dialog.
		tapIcon(DrawableIds.message_box_empty);
		assertNotNull(findText("Delete all messages?"));
		tap("OK");
		assertNotNull(findText("No messages"));
		assertTrue(MessageEndpoints.message(go.getLong("msg_id")).optBoolean("deleted"));
		// Reopening the box from the home page must still show nothing, so the deletions hold on
		// the server too.
		back();
		tap((View) find(HomePageTest.MESSAGE_BUTTON));
		assertNotNull("nothing comes back", findText("No messages"));
	}

	@Test
	public void claimARewardAndPageThroughOlderMessages() throws Exception {
		startGame();
		long me = Long.parseLong(login("Claimer").userId);
		// Together with the reward these make 22 messages, more than the first page shows, so
		// Notice 1, the oldest, waits for the older page.
		for (int i = 1; i <= 21; i++)
			send(me, "notification", "Notice " + i, null);
		JSONArray gold = new JSONArray().put(new JSONObject().put("id", "gold").put("name", "Gold").put("value", 5));
		// The reward message takes its msg_id from the reward registered for gold, so isClaimed
		// can check the claim under the same id.
		JSONObject gift = MessageEndpoints.send(me, new JSONObject().put("msg_id", Long.parseLong(ServicesEndpoints.addRewardMessage(gold)))
				.put("type", "reward").put("title", "Daily gift").put("content", "Gold x5"));
		tap((View) find(HomePageTest.MESSAGE_BUTTON));
		assertEquals("a reward is not read by showing it", "0", status(gift));
		// Claiming shows two toasts, the confirmation and the reward content, and the button then
		// reads Received.
		tap("Get reward");
		assertTrue(ShadowToast.showedToast("Reward claimed"));
		assertTrue(ShadowToast.showedToast("Gold x5"));
		assertNotNull(findText("Received"));
		assertTrue(ServicesEndpoints.isClaimed(me, gift.getString("msg_id")));

		ListView list = find(ViewIds.message_list);
		assertNull(findText("Notice 1"));
		// The second scroll reaches the end of the now longer list, where Notice 1 is.
		scrollToEnd(list); // loads the older page
		scrollToEnd(list);
		assertNotNull("the older page", findText("Notice 1"));
		// 22 messages plus one footer row give 23 adapter entries; an older page appended twice
		// would raise the count.
		assertEquals("each once: 22 rows and the footer", 23, list.getAdapter().getCount());
		back();
		tap((View) find(HomePageTest.MESSAGE_BUTTON));
		assertNotNull("claimed stays claimed", findText("Received"));

		// After logging in as another player, reopening the box must show an empty list rather
		// than the previous player's messages.
		login("Not the claimer");
		back();
		tap((View) find(HomePageTest.MESSAGE_BUTTON));
		assertNotNull("a player sees their own box only", findText("No messages"));
	}

	@Test
	public void newsMarkTheMessageButtonUntilTheBoxIsOpenedAndTheOwnProfilesRows() throws Exception {
		startGame();
		// fan is a second user's id; that user's reply and like are the news for the Writer.
		long me = Long.parseLong(login("Writer").userId), fan = HomePageTest.user("Fan");
		long topic = TopicEndpoints.addTopic(me, "Rate my run", "", 0, null).getLong("topic_id");
		TopicEndpoints.addReply(topic, fan, "Nice run", null);
		MessageEndpoints.send(me, new JSONObject().put("type", "like_topic").put("sender", fan).put("topic_id", topic));
		// The badge is a child of the message button and stays hidden until the game looks for
		// news.
		View badge = ((View) find(HomePageTest.MESSAGE_BUTTON)).findViewById(ViewIds.badgeView);
		assertFalse(badge.isShown());
		// Pausing and resuming the game is what makes the badge appear here; settle lets the
		// queued work finish before the check.
		pauseGame();
		game().resume(); // she comes back to the game
		settle();
		assertTrue("news: the message button's badge", badge.isShown());
		tap((View) find(HomePageTest.MESSAGE_BUTTON));
		back();
		assertFalse("the box was opened", badge.isShown());

		View meTab = ((View) find(4)).findViewById(ViewIds.toolbarItemBadge);
		assertTrue("the me tab's page has news", meTab.isShown());
		tapIcon(DrawableIds.frameTabMe);
		// Two marked rows read Messages;Likes; in list order.
		assertEquals("a new reply and a like", "Messages;Likes;", markedRows());
		tap("Messages");
		back();
		// Opening a row clears only its own mark; the me tab keeps its badge while Likes is still
		// marked.
		assertEquals("the replies were seen", "Likes;", markedRows());
		assertTrue(meTab.isShown());
		tap("Likes");
		back();
		assertEquals("", markedRows());
		assertFalse("no news left", meTab.isShown());
	}

	/** the own profile's rows that are marked */
	private static String markedRows() {
		// getChildCount counts the row views the list has laid out, not every adapter item, so
		// only those rows are checked.
		ListView menu = find(ViewIds.menuList);
		StringBuilder marked = new StringBuilder();
		for (int i = 0; i < menu.getChildCount(); i++)
			if (menu.getChildAt(i).findViewById(ViewIds.menuBadge).isShown())
				marked.append(((TextView) menu.getChildAt(i).findViewById(ViewIds.menuTitle)).getText()).append(';');
		// Each marked row's title is followed by a semicolon, so no marked rows give an empty
		// string.
		return marked.toString();
	}

	@Test
	public void theGamesIntentOpensTheMessageBoxOnce() {
		// The action extra makes the start open the message box on top of the hot page; back must
		// land on HotPage rather than open the box again.
		Intent intent = new Intent();
		intent.putExtra("action", "action-open-msgbox");
		startGame(intent);
		assertTrue(top() instanceof MessageBoxController);
		back();
		assertTrue(top() instanceof HotPage);
	}
}
