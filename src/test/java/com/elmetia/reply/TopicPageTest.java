package com.elmetia.reply;

import static com.obnenor.Harness.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import com.elmetia.model.UserModel;
import com.elmetia.res.ResourceIds.ViewIds;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.SdkServer;
import standin.server.TopicEndpoints;

@RunWith(RobolectricTestRunner.class)
public class TopicPageTest {

	private static long user(String nickname) throws Exception {
		synchronized (SdkServer.store()) {
			return SdkServer.store().addUser(new JSONObject().put("nickname", nickname)).getLong("user_id");
		}
	}

	/** A topic by a new author, the game started, a new player logged in, the topic opened from the home page. */
	private static long openNewTopic(String title, boolean ownTopic) throws Exception {
		long author = user("Ann");
		JSONObject topic = TopicEndpoints.addTopic(author, title, "Share your combos", 0, null);
		startGame();
		pullToRefresh();
		UserModel me = login("Bob");
		if (ownTopic)
			topic.put("user_id", Long.parseLong(me.userId));
		tap(title);
		return topic.getLong("topic_id");
	}

	@Test
	public void deleteOwnTopic() throws Exception {
		long id = openNewTopic("My old topic", true);
		tap((View) find(ViewIds.more_button));
		System.out.println("SCREEN\n" + screenText());
		tap("Delete");
		System.out.println("SCREEN\n" + screenText());
		tap("OK");
		System.out.println("SCREEN\n" + screenText());
		assertTrue(TopicEndpoints.topic(id).optBoolean("deleted"));
	}

	@Test
	public void likeAndDeleteReplies() throws Exception {
		long author = user("Cid");
		JSONObject topic = TopicEndpoints.addTopic(author, "Reply here", "", 0, null);
		long topicId = topic.getLong("topic_id");
		JSONObject theirs = TopicEndpoints.addReply(topicId, author, "First!", null);
		startGame();
		pullToRefresh();
		UserModel me = login("Dee");
		JSONObject mine = TopicEndpoints.addReply(topicId, Long.parseLong(me.userId), "Mine", null);
		TopicEndpoints.addAnswer(theirs.getLong("reply_id"), Long.parseLong(me.userId), "Nice one", 0);
		tap("Reply here");
		System.out.println("SCREEN\n" + screenText());
	}

	@Test
	public void likeAndFavoriteTopic() throws Exception {
		long id = openNewTopic("Best combo?", false);
		long me = Long.parseLong(com.elmetia.login.LoginManager.getLoginUser().userId);
		TextView like = find(ViewIds.header_like_button);
		System.out.println("SCREEN\n" + screenText());
		tap(like);
		assertEquals("1", like.getText().toString());
		assertEquals(java.util.Arrays.asList(me), TopicEndpoints.likesOf(id));
		tap(like);
		assertEquals("0", like.getText().toString());
		View favorite = ((View) find(ViewIds.toolbarButtonBar)).findViewById(1);
		tap(favorite);
		assertTrue(favorite.isSelected());
		assertEquals(java.util.Arrays.asList(id), TopicEndpoints.favoritesOf(me));
		tap(favorite);
		assertFalse(favorite.isSelected());
		System.out.println("SCREEN\n" + screenText());
	}
}
