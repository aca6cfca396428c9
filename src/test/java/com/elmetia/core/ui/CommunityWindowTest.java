/*
 * Starts the game and drives the community window that ControllerManager holds. It checks that the
 * window sits above the game's decor view, and that four tabs tagged 1 to 4 each start their page.
 * It also walks the toolbar's message button and back presses down to a closed window, and follows
 * the terms link on the login page. ControllerManager.getInstance() serves as the page stack
 * through size and peek, and is null once the window is closed.
 */
package com.elmetia.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.elmetia.account.login.SnsLoginPage;
import com.elmetia.friend.LoginPromptController;
import com.elmetia.friend.UserListController;
import com.elmetia.hotpage.HotPage;
import com.elmetia.message.inbox.MessageBoxController;
import com.elmetia.res.ResourceIds.ViewIds;
import com.elmetia.widget.Controller;
import com.obnenor.GameActivity;
import com.obnenor.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.server.SdkServer;

/** The community window the game opens at start, its tabs, back, and the terms page. */
@RunWith(RobolectricTestRunner.class)
public class CommunityWindowTest {

	/**
	 * Finds the tab by its tag used as a view id and taps it. The stack must then hold exactly one
	 * page, so a tab replaces the stack rather than pushing onto it; that page is returned.
	 */
	private static Controller tab(int tag) {
		Harness.tap((View) ControllerManager.getCurrentRootView().findViewById(tag));
		assertEquals("a tab shows one page", 1, ControllerManager.getInstance().size());
		return ControllerManager.getInstance().peek();
	}

	@Test
	public void startOpensTheWindowOverTheGameWithItsTabs() {
		GameActivity game = Harness.startGame();
		View window = ControllerManager.getCurrentRootView();
		List<View> roots = Harness.roots();
		// The last of Harness.roots() is taken as the topmost window.
		assertEquals("the window is on top", window.getRootView(), roots.get(roots.size() - 1));
		assertTrue("over the game", roots.indexOf(game.getWindow().getDecorView()) >= 0);
		ViewGroup tabs = (ViewGroup) window.findViewById(ViewIds.rootTab);
		assertEquals(4, tabs.getChildCount());
		// Tab 1 starts selected, with HotPage on top of the stack.
		assertTrue(tabs.findViewById(1).isSelected());
		assertTrue(ControllerManager.getInstance().peek() instanceof HotPage);
		assertNotNull(Harness.findText("Community"));
		assertNull("the pull-to-refresh head shows only while pulling", Harness.findText("Pull to refresh"));
	}

	@Test
	public void eachTabStartsItsRoutersPage() {
		Harness.startGame();
		assertTrue(tab(2) instanceof UserListController);
		assertNotNull(Harness.findText("Players"));
		assertTrue(tab(3) instanceof LoginPromptController);
		assertNotNull(Harness.findText("Log in to see your friends."));
		assertTrue(tab(4) instanceof SnsLoginPage);
		assertTrue(tab(1) instanceof HotPage);
		assertNotNull(Harness.findText("Community"));
		// Coming back to tab 1 moves the selection to it and clears tab 4.
		assertTrue(ControllerManager.getCurrentRootView().findViewById(1).isSelected());
		assertFalse(ControllerManager.getCurrentRootView().findViewById(4).isSelected());
	}

	@Test
	public void backPopsPagesThenClosesTheWindow() {
		GameActivity game = Harness.startGame();
		ViewGroup buttons = Harness.find(ViewIds.toolbarButtonBar);
		// The first button of the toolbar bar pushes MessageBoxController above HotPage.
		Harness.tap(buttons.getChildAt(0));
		assertTrue(ControllerManager.getInstance().peek() instanceof MessageBoxController);
		assertNotNull(Harness.findText("Messages"));

		Harness.back();
		assertTrue(ControllerManager.getInstance().peek() instanceof HotPage);
		assertNull(Harness.findText("Messages"));
		assertNotNull(Harness.findText("Community"));

		Harness.back();
		// A second back, with only HotPage left, closes the window itself: the manager is gone and
		// only the game's root remains.
		assertNull("the window is closed", ControllerManager.getInstance());
		assertEquals(1, Harness.roots().size());
		// Closing the window does not finish the game; only the game's own back press does.
		assertFalse(game.isFinishing());
		game.onBackPressed();
		assertTrue("then back leaves the game", game.isFinishing());
	}

	@Test
	public void termsOpenInATextPageFromTheLoginPage() throws Exception {
		Harness.startGame();
		tab(4);
		Harness.tapLink("Terms of Service");
		assertTrue(ControllerManager.getInstance().peek() instanceof TextPage);
		// The page must show the exact "terms" text from the server's seed.
		assertNotNull(Harness.findText(SdkServer.store().seed().getString("terms")));

		// The toolbar's left button pops the text page and returns to the login page.
		Harness.tap((View) Harness.find(ViewIds.toolbarLeftButton));
		assertTrue(ControllerManager.getInstance().peek() instanceof SnsLoginPage);
	}
}
