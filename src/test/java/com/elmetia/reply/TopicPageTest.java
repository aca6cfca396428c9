package com.elmetia.reply;

import static com.obnenor.Harness.*;
import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.core.ItemAdapter;
import com.elmetia.hotpage.HomePageTest;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserModel;
import com.elmetia.res.ResourceIds.ViewIds;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.server.SdkServer;
import standin.server.TopicEndpoints;

@RunWith(RobolectricTestRunner.class)
public class TopicPageTest {

	/**
	 * The user is added under the store's monitor, and only the new user id is returned.
	 */
	private static long user(String nickname) throws Exception {
		synchronized (SdkServer.store()) {
			return SdkServer.store().addUser(new JSONObject().put("nickname", nickname)).getLong("user_id");
		}
	}

	/** Refreshes the home page, swipes its topic carousel to the topic and taps it. */
	private static void openFromHome(String title) {
		// The refresh makes the home page load topics added after the game started.
		pullToRefresh();
		swipeTo(title);
		tap(title);
	}

	private static void swipeTo(String title) {
		ViewPager pager = find(ViewIds.topicPager);
		// Stops as soon as the title is on screen or after trying each carousel page once. If the
		// title never shows, the following tap is what fails.
		for (int i = 0; findText(title) == null && i < pager.getAdapter().getCount(); i++) {
			pager.setCurrentItem(i);
			settle();
		}
	}

	/** The list row (or the list's header) that shows this text. */
	private static View row(String text) {
		View v = findText(text);
		assertNotNull("no " + text + " on screen: " + screenText(), v);
		// Climbs until the direct child of a ListView, which is a row or a header view; the text
		// must sit inside a ListView.
		while (!(v.getParent() instanceof ListView))
			v = (View) v.getParent();
		return v;
	}

	/** The texts shown inside a view, one a line. */
	private static String texts(View view) {
		// Hidden views add nothing. Empty TextViews are skipped, and children are visited
		// depth-first in child order, which fixes the line order the vote asserts compare.
		if (!view.isShown())
			return "";
		if (view instanceof TextView)
			return ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() + "\n" : "";
		String all = "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			all += texts(((ViewGroup) view).getChildAt(i));
		return all;
	}

	private static String likeCount(View row) {
		// The count label inside the row's like button. It reads "" when nobody likes the reply,
		// as likeAndDeleteReplies expects after unliking.
		return ((TextView) row.findViewById(ViewIds.likeButton).findViewById(ViewIds.actionButtonText)).getText().toString();
	}

	/** A topic by a new author, the game started, a new player logged in, the topic opened from the home page. */
	private static long openNewTopic(String title, boolean ownTopic) throws Exception {
		long author = user("Ann");
		JSONObject topic = TopicEndpoints.addTopic(author, title, "Share your combos", 0, null);
		startGame();
		UserModel me = login("Bob");
		if (ownTopic)
			topic.put("user_id", Long.parseLong(me.userId));
		openFromHome(title);
		return topic.getLong("topic_id");
	}

	@Test
	public void deleteOwnTopic() throws Exception {
		long id = openNewTopic("My old topic", true);
		tap((View) row("My old topic").findViewById(ViewIds.more_button));
		tap("Delete");
		tap("OK");
		assertTrue(TopicEndpoints.topic(id).optBoolean("deleted"));
		// "Featured topics" on screen means the page closed back to the home page.
		assertNotNull("the page closed", findText("Featured topics"));
		swipeTo("My old topic");
		assertNull("the home page reloaded", findText("My old topic"));
	}

	@Test
	public void likeAndDeleteReplies() throws Exception {
		long author = user("Cid");
		long topicId = TopicEndpoints.addTopic(author, "Reply here", "", 0, null).getLong("topic_id");
		long theirs = TopicEndpoints.addReply(topicId, author, "First!", null).getLong("reply_id");
		startGame();
		long me = Long.parseLong(login("Dee").userId);
		long mine = TopicEndpoints.addReply(topicId, me, "Mine", null).getLong("reply_id");
		openFromHome("Reply here");
		assertNotNull(findText("2 replies"));
		tap(row("First!").findViewById(ViewIds.likeButton));
		assertEquals("1", likeCount(row("First!")));
		// The liked flag is read through replyJson with the player's id as viewer, so it reflects
		// this player's like.
		assertEquals(1, TopicEndpoints.replyJson(TopicEndpoints.reply(theirs), me, 0).getInt("liked"));
		tap(row("First!").findViewById(ViewIds.likeButton));
		// A second tap takes the like back, and the count label goes empty rather than showing 0.
		assertEquals("", likeCount(row("First!")));
		assertEquals(0, TopicEndpoints.replyJson(TopicEndpoints.reply(theirs), me, 0).getInt("like_count"));
		tap((View) row("Mine").findViewById(ViewIds.deleteButton));
		tap("OK");
		assertNull(findText("Mine"));
		// The reply count follows the deletion from 2 to 1.
		assertNotNull(findText("1 replies"));
		assertTrue(TopicEndpoints.reply(mine).optBoolean("deleted"));
	}

	@Test
	public void replyThread() throws Exception {
		long author = user("Eve");
		long topicId = TopicEndpoints.addTopic(author, "Thread topic", "", 0, null).getLong("topic_id");
		long reply = TopicEndpoints.addReply(topicId, author, "Talk to me", null).getLong("reply_id");
		long first = TopicEndpoints.addAnswer(reply, author, "Anyone?", 0).getLong("reply_answer_id");
		startGame();
		long me = Long.parseLong(login("Fay").userId);
		openFromHome("Thread topic");
		tap("Talk to me");
		// Tapping the answer makes the next message a reply to that answer.
		tap("Eve: Anyone?"); // answers that answer
		EditText input = find(ViewIds.chatInputField);
		input.setText("Hello Eve");
		tap((View) find(ViewIds.chatSendButton));
		// The sent answer is looked up as the id after the seeded one, relying on the server
		// handing out answer ids in sequence with none added in between.
		JSONObject sent = TopicEndpoints.answer(first + 1);
		assertEquals(me, sent.getLong("user_id"));
		assertEquals(first, sent.getLong("target_reply_answer_id"));
		longPress(findText("Fay Reply to Eve: Hello Eve"));
		tap("Delete");
		tap("OK");
		assertTrue(TopicEndpoints.answer(first + 1).optBoolean("deleted"));
		assertNull(findText("Fay Reply to Eve: Hello Eve"));
		// The thread page's like control is like_button, a different id from the topic page rows'
		// likeButton.
		TextView likes = ((View) find(ViewIds.like_button)).findViewById(ViewIds.actionButtonText);
		tap(likes);
		assertEquals("1", likes.getText().toString());
		tap((View) find(ViewIds.toolbarLeftButton));
		// Back on the topic page, the reply's row already shows the like made on the thread page.
		assertEquals("the open topic page heard of the like", "1", likeCount(row("Talk to me")));
	}

	@Test
	public void deleteCommentFromTopicPage() throws Exception {
		long author = user("Gus");
		long topicId = TopicEndpoints.addTopic(author, "Comment topic", "", 0, null).getLong("topic_id");
		long reply = TopicEndpoints.addReply(topicId, author, "Comment on me", null).getLong("reply_id");
		startGame();
		long me = Long.parseLong(login("Hal").userId);
		// The answer is added after login with this player's id, so it is theirs to delete from
		// the topic page.
		long answer = TopicEndpoints.addAnswer(reply, me, "Done", 0).getLong("reply_answer_id");
		openFromHome("Comment topic");
		longPress(findText("Hal: Done"));
		tap("Delete");
		tap("OK");
		assertNull(findText("Hal: Done"));
		assertTrue(TopicEndpoints.answer(answer).optBoolean("deleted"));
	}

	@Test
	public void reportTopicAndReply() throws Exception {
		long author = user("Ivy");
		long topicId = TopicEndpoints.addTopic(author, "Spam topic", "Buy gold", 0, null).getLong("topic_id");
		long reply = TopicEndpoints.addReply(topicId, author, "More spam", null).getLong("reply_id");
		startGame();
		long me = Long.parseLong(login("Jo").userId);
		openFromHome("Spam topic");
		tap((View) row("Spam topic").findViewById(ViewIds.more_button));
		tap("Report");
		tap("Cheating");
		tap("Submit");
		tap("Done");
		tap((View) row("More spam").findViewById(ViewIds.replyButton));
		tap("Report");
		tap("Other");
		tap("Submit");
		tap("Done");
		int n = TopicEndpoints.reports.size();
		// The two reports are the last two stored, in tap order. The topic report has type 1 and
		// rtype "3" for "Cheating", and the reply report has rtype "4" for "Other".
		assertEquals("{\"user_id\":" + me + ",\"type\":1,\"type_id\":" + topicId + ",\"rtype\":\"3\",\"moderator\":0}",
				TopicEndpoints.reports.get(n - 2).toString());
		assertEquals(reply, TopicEndpoints.reports.get(n - 1).getLong("type_id"));
		assertEquals("4", TopicEndpoints.reports.get(n - 1).getString("rtype"));
		// A player's report leaves the reply on screen, unlike the moderator's report in
		// moderateTopicAndReply.
		assertNotNull(findText("More spam"));
	}

	@Test
	public void moderateTopicAndReply() throws Exception {
		long author = user("Lee");
		long topicId = TopicEndpoints.addTopic(author, "Moderate me", "", 0, null).getLong("topic_id");
		long reply = TopicEndpoints.addReply(topicId, author, "Rude words", null).getLong("reply_id");
		// Kim is a level-1 moderator with every topic permission listed here.
		// moderationRowsFollowPermissions gives Ned level 2 and only topic_lock.
		TopicEndpoints.setModerator(user("Kim"), 1, "topic_lock", "topic_unlock", "topic_top", "topic_highlight",
				"topic_category", "topic_report", "topic_insert_topic");
		startGame();
		login("Kim");
		openFromHome("Moderate me");
		tap((View) row("Moderate me").findViewById(ViewIds.more_button));
		tap("Moderate");
		// Each action needs its OK. Lock, Pin to top and Highlight set locked, topped and
		// highlighted, Guides sets category 1, and Topic adds a hot insert for this topic.
		for (String action : new String[] { "Lock", "Pin to top", "Highlight", "Guides", "Topic" }) {
			tap(action);
			tap("OK");
		}
		JSONObject row = TopicEndpoints.topic(topicId);
		assertEquals("{true, true, true, 1}", "{" + row.optBoolean("locked") + ", " + row.optBoolean("topped") + ", "
				+ row.optBoolean("highlighted") + ", " + row.optInt("category") + "}");
		assertEquals(topicId, TopicEndpoints.hotInserts.get(TopicEndpoints.hotInserts.size() - 1).getLong("topic_id"));
		// Once locked, the menu offers Unlock, since Kim also holds topic_unlock.
		assertNotNull(findText("Unlock"));
		tap((View) find(ViewIds.toolbarLeftButton));
		// The home list shows the topic's state as prefix tags.
		assertNotNull(findText("[Top] [Highlighted] [Locked]"));
		tap((View) row("Rude words").findViewById(ViewIds.replyButton));
		tap("Moderate");
		// Reporting through Moderate deletes the reply outright.
		tap("Report");
		tap("OK");
		assertTrue(TopicEndpoints.reply(reply).optBoolean("deleted"));
		assertNull(findText("Rude words"));
	}

	@Test
	public void moderationRowsFollowPermissions() throws Exception {
		long topicId = TopicEndpoints.addTopic(user("Mo"), "Rows topic", "", 0, null).getLong("topic_id");
		TopicEndpoints.setModerator(user("Ned"), 2, "topic_lock");
		startGame();
		login("Oz"); // no moderator
		openFromHome("Rows topic");
		tap((View) row("Rows topic").findViewById(ViewIds.more_button));
		assertNotNull(findText("Report"));
		assertNull(findText("Moderate"));
		tap("Report");
		back();
		back();
		login("Ned");
		openFromHome("Rows topic");
		tap((View) row("Rows topic").findViewById(ViewIds.more_button));
		tap("Moderate");
		String shown = screenText();
		assertTrue(shown, shown.contains("Lock"));
		// With only topic_lock, Ned's moderation menu has Lock and none of the rows the other
		// permissions would add.
		for (String row : new String[] { "Report", "Pin to top", "Highlight", "Category", "Show on main page" })
			assertFalse(shown, shown.contains(row));
		tap("Lock");
		tap("OK");
		assertTrue(TopicEndpoints.topic(topicId).optBoolean("locked"));
		assertNull("no unlock permission", findText("Unlock"));
	}

	@Test
	public void voteShowsTheResult() throws Exception {
		long operator = user("Pat");
		long kick = TopicEndpoints.addTopic(operator, "Kick", "", 0, null).getLong("topic_id");
		long spin = TopicEndpoints.addTopic(operator, "Spin", "", 0, null).getLong("topic_id");
		JSONObject vote = TopicEndpoints.addTopic(operator, "Best move?", "", 0, null);
		// end_time is in seconds, one day (86400 s) ahead. Each option points at another topic by
		// id.
		vote.put("end_time", System.currentTimeMillis() / 1000 + 86400).put("vote", new JSONObject().put("type", 1).put("options",
				new JSONArray().put(new JSONObject().put("topic_id", kick).put("text", "Kick it"))
						.put(new JSONObject().put("topic_id", spin).put("text", "Spin it"))));
		startGame();
		login("Quin");
		openFromHome("Best move?");
		tap("Spin it");
		tap("Vote");
		// The count, the percentage and the voted mark are shown as one text.
		assertNotNull(findText("1 (100%)Voted"));
		assertNotNull(findText("1 votes"));
		login("Rae"); // the open page reloads for the new player, who has not voted
		tap("Kick it");
		tap("Vote");
		assertNotNull(findText("2 votes"));
		// Two votes, one per option, make 50% each.
		assertEquals("1. Kick it\n1 (50%)Voted\n2. Spin it\n1 (50%)Voted\n", texts(find(ViewIds.header_vote_list)));
		assertNull(findText("Vote"));
		login("Quin"); // voted before: sees the results, no vote button
		// Quin's view marks only "Spin it", his own choice.
		assertEquals("1. Kick it\n1 (50%)\n2. Spin it\n1 (50%)Voted\n", texts(find(ViewIds.header_vote_list)));
		assertNull(findText("Vote"));
		// Read with viewer 0, the server's tally counts both votes.
		JSONObject result = TopicEndpoints.topicJson(vote, 0).getJSONObject("vote_result");
		assertEquals(2, result.getInt("total"));
	}

	@Test
	public void voteWithoutAnEndTime() throws Exception {
		long operator = user("Pat");
		long jump = TopicEndpoints.addTopic(operator, "Jump", "", 0, null).getLong("topic_id");
		// No end_time is put on this vote.
		TopicEndpoints.addTopic(operator, "Open vote?", "", 0, null).put("vote", new JSONObject().put("type", 1)
				.put("options", new JSONArray().put(new JSONObject().put("topic_id", jump).put("text", "Jump it"))));
		startGame();
		login("Quin");
		openFromHome("Open vote?");
		tap("Jump it");
		tap("Vote");
		assertNotNull(findText("1 (100%)Voted"));
	}

	@Test
	public void shareTopicForReward() throws Exception {
		// Topic 1 is the seed's share-reward topic. The hot insert of type 0 keeps it on the home
		// page however many newer topics earlier tests added.
		TopicEndpoints.hotInserts.add(new JSONObject().put("topic_id", 1).put("type", 0)); // on the home page, however many are newer
		startGame();
		login("Sam");
		openFromHome("Stickman Cup 2026"); // the operator's topic with a share reward (seed)
		assertNotNull(findText("Share")); // the reward banner
		tap(((ViewGroup) find(ViewIds.toolbarButtonBar)).getChildAt(1));
		tap("Stand-in SNS");
		assertNotNull(findText("Gold x 20")); // RewardListPage
		tap((View) find(ViewIds.confirm_button));
		// The toast's text "Gold x20" differs in spacing from the list's "Gold x 20".
		assertEquals("Gold x20", ShadowToast.getTextOfLatestToast()); // given to the game
		assertNotNull(findText("Your reward was sent to the game.")); // HintPage
		tap((View) find(ViewIds.confirm_button));
		assertNotNull(findText("Stickman Cup 2026"));
		assertNull("the banner goes once the reward is had", findText("Share"));
	}

	@Test
	public void userContentLists() throws Exception {
		long author = user("Tia");
		long topicId = TopicEndpoints.addTopic(author, "Tia's topic", "", 0, null).getLong("topic_id");
		startGame();
		long me = Long.parseLong(login("Uma").userId);
		long reply = TopicEndpoints.addReply(topicId, me, "Uma was here", null).getLong("reply_id");
		TopicEndpoints.addAnswer(reply, author, "Thanks Uma", 0);
		openFromHome("Tia's topic");
		// The video topic is added for Uma so that "Videos" in her profile has an entry.
		HomePageTest.videoTopic(me, "My clip");
		// Tia authored the topic, so the header avatar opens her profile and its lists are hers.
		tap((View) find(ViewIds.header_avatar)); // Tia's profile
		tap("My topics");
		assertNotNull(findText("Topics"));
		assertNotNull(findText("Tia's topic"));
		back();
		tap("My replies"); // what Tia sent
		assertNotNull(findText("replied to Uma"));
		assertNotNull(findText("Thanks Uma"));
		back();
		back();
		// The root tab with view id 4 is the player's own profile.
		tap(((View) find(ViewIds.rootTab)).findViewById(4)); // my profile
		tap("Messages"); // my notifications
		tap("Thanks Uma");
		assertNotNull("account.ReplyDetail: the reply and its answers", findText("Tia: Thanks Uma"));
		assertNotNull(findText("Uma was here"));
		back();
		back();
		// The menu is scrolled so the "Videos" row is laid out and can be found.
		scrollToEnd((ListView) find(ViewIds.menuList));
		tap("Videos");
		assertNotNull(findText("My clip"));
	}

	@Test
	public void topicPageWithPagedReplies() throws Exception {
		long author = user("Vic");
		long topicId = TopicEndpoints.addTopic(author, "Long thread", "Count with me", 0, null).getLong("topic_id");
		for (int i = 1; i <= 25; i++)
			TopicEndpoints.addReply(topicId, author, "Reply " + i, null);
		startGame();
		login("Wes");
		openFromHome("Long thread");
		assertNotNull(findText("Count with me"));
		assertNotNull(findText("25 replies"));
		ListView list = find(ViewIds.replyList);
		// Replies come 20 to a page. Scrolling to the end loads the other 5, and a further scroll
		// shows the end-of-list footer.
		assertEquals(20, ItemAdapter.from(list).getCount());
		scrollToEnd(list); // the next page comes
		assertEquals(25, ItemAdapter.from(list).getCount());
		scrollToEnd(list);
		assertNotNull(findText("Reply 25"));
		assertNotNull(findText("No more replies"));
	}

	@Test
	public void goneTopic() throws Exception {
		JSONObject topic = TopicEndpoints.addTopic(user("Xan"), "Soon gone", "", 0, null);
		startGame();
		login("Yul");
		pullToRefresh();
		// The topic is deleted after the home page loaded, so the carousel still shows it. The tap
		// then gets a toast, and no topic page opens.
		topic.put("deleted", true); // its author deleted it meanwhile
		swipeTo("Soon gone");
		tap("Soon gone");
		assertEquals("the topic is gone", ShadowToast.getTextOfLatestToast());
		assertNull(findText("Soon gone"));
		assertNull(findText("Write a reply"));
	}

	@Test
	public void likeAndFavoriteTopic() throws Exception {
		long id = openNewTopic("Best combo?", false);
		long me = Long.parseLong(LoginManager.getLoginUser().userId);
		TextView like = find(ViewIds.header_like_button);
		tap(like);
		assertEquals("1", like.getText().toString());
		// The like is recorded on the server under this player's id and taken back by the second
		// tap.
		assertEquals(Arrays.asList(me), TopicEndpoints.likesOf(id));
		tap(like);
		assertEquals("0", like.getText().toString());
		assertEquals(0, TopicEndpoints.likesOf(id).size());
		// The favorite control is the toolbar bar's view with id 1; the share test above uses its
		// child at index 1.
		View favorite = ((View) find(ViewIds.toolbarButtonBar)).findViewById(1);
		tap(favorite);
		assertTrue(favorite.isSelected());
		assertEquals(Arrays.asList(id), TopicEndpoints.favoritesOf(me));
		tap(favorite);
		assertFalse(favorite.isSelected());
		assertEquals(0, TopicEndpoints.favoritesOf(me).size());
	}
}
