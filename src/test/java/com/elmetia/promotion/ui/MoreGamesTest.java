package com.elmetia.promotion.ui;

import static com.obnenor.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.elmetia.core.ui.ControllerManager;
import com.elmetia.res.ResourceIds.ViewIds;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.SdkServer;

/** "More games" (PromoteListPage) from the more-game button the home page shows when the operator turns it on. */
@RunWith(RobolectricTestRunner.class)
public class MoreGamesTest {

	/**
	 * The seed is edited while holding the store's monitor, so the change cannot interleave with
	 * other code synchronized on the same store. 1 shows the button and 0 hides it.
	 */
	private static void moreGameButton(int on) throws Exception {
		synchronized (SdkServer.store()) {
			SdkServer.store().seed().getJSONObject("baseinfo").getJSONObject("features").put("more_game_button", on);
		}
	}

	@Test
	public void moreGamesFromTheHomePage() throws Exception {
		startGame();
		assertNull("off unless the operator turns it on", findText("More games"));
		moreGameButton(1);
		try {
			startGame();
			tap("More games");
		} finally {
			// This runs even if the tap fails, so later tests start with the button hidden.
			moreGameButton(0);
		}
		assertTrue(ControllerManager.getCurrentManager().peek() instanceof PromoteListPage);
		String screen = screenText();
		// One substring pins the order: the first game's name, then its description line, then the
		// next game's name.
		assertTrue(screen, screen.contains("Sky Racer\nRace the clouds\nBlock Town\n"));
		assertFalse("not this game", screen.contains("ReStickman\n"));
		// The name's parent's parent is the game's row, and the icon is looked up inside that row.
		tap(((View) findText("Sky Racer").getParent().getParent()).findViewById(ViewIds.game_icon));
		Intent opened = shadowOf(game().get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://127.0.0.1:18380/share/game/2", opened.getDataString());
	}
}
