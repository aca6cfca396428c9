package com.elmetia.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.Gravity;

import com.elmetia.core.AppContext;
import com.elmetia.core.ui.ControllerManager;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.page.PageController;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.obnenor.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import standin.plugin.StandinSnsPlugin;

/** Sharing from a page of the SDK's window through the SNS plugins (the stand-in SNS), and a share's reward. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/** Opens the share menu on the SDK window's page as the topic and collection pages do, and taps the SNS. */
	private static void share(ShareOptions options) {
		// The page on top of the current controller stack must be a PageController, or this cast
		// fails.
		PageController page = (PageController) ControllerManager.getCurrentManager().peek();
		PopupMenuHelper.MenuOptions menu = new PopupMenuHelper.MenuOptions();
		menu.anchorView = page.getRootView();
		menu.gravity = Gravity.RIGHT | Gravity.TOP;
		SnsShareUtils.showShareMenu(page, AppContext.getContext(), options, menu);
		Harness.settle();
		Harness.tap("Stand-in SNS");
	}

	private static ShareOptions topicShare(String topicId) {
		ShareOptions options = new ShareOptions();
		options.title = "A topic";
		options.text = "Come and play!";
		options.url = "http://127.0.0.1:18380/share/topic/" + topicId;
		// A reward is requested here, so the missing reward toast below shows that the cancel
		// stops it.
		options.requestReward = true;
		options.type = 0;
		options.contentId = topicId;
		return options;
	}

	@Test
	public void cancelledShareAndFriendInvite() {
		Harness.startGame();
		int before = StandinSnsPlugin.posts.size();
		// The flag is set before sharing so the plugin cancels this share's post.
		StandinSnsPlugin.cancelNext = true;
		share(topicShare("1"));
		assertEquals("Share cancelled.", ShadowToast.getTextOfLatestToast());
		assertFalse("no reward asked", ShadowToast.showedToast("You got a reward for sharing. Claim it in your messages."));

		final List<Object> invited = new ArrayList<Object>();
		Observer friendList = new Observer() {
			public void update(Observable o, Object n) {
				invited.add(((Notification) n).data);
			}
		};
		NotificationCenter.addObserver(friendList, "kt.friend.snsinv");
		ShareOptions invite = new ShareOptions();
		invite.allowFriendInvite = true;
		share(invite);
		// The observer is removed right after the share, so it cannot collect notifications from
		// later tests.
		NotificationCenter.removeObserver(friendList);
		assertEquals("the friend list is asked for the SNS's friends", "[standin_sns]", invited.toString());
		assertEquals("nothing posted", before, StandinSnsPlugin.posts.size());
	}
}
