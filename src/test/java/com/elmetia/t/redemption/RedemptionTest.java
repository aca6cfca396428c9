/*
 * Drives the redemption dialog through its views the way a player would, and checks both what the
 * screen shows and which rewards reach the game. An Observer registered for the "elmetia.rewards"
 * notification turns each posted reward list into "name xvalue" strings in granted, so assertions
 * compare the dialog's text with what was really granted. start logs out before each test, and
 * stop dismisses the dialog and logs out, so each test begins with no player and no open dialog.
 */
package com.elmetia.t.redemption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.elmetia.login.LoginManager;
import com.elmetia.open.KTRewardItem;
import com.elmetia.res.ResourceIds;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.obnenor.Harness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/** Redemption codes: the game opens the dialog, the player types a code and gets its rewards once. */
@RunWith(RobolectricTestRunner.class)
public class RedemptionTest {

	/**
	 * Filled by the observer in delivery order. A second grant of the same code would add entries,
	 * which is why its size is checked after a refusal.
	 */
	private final List<String> granted = new ArrayList<String>();

	/** The game's listener of rewards: what it is handed, "name xvalue" each. */
	private final Observer game = new Observer() {
		public void update(Observable o, Object data) {
			for (Object item : (List<?>) ((Notification) data).data) {
				granted.add(((KTRewardItem) item).getName() + " x" + ((KTRewardItem) item).getValue());
			}
		}
	};

	@Before
	public void start() {
		Harness.startGame();
		LoginManager.logout();
		NotificationCenter.addObserver(game, "elmetia.rewards");
	}

	@After
	public void stop() {
		NotificationCenter.removeObserver(game);
		RedemptionDialogManager.dismiss();
		LoginManager.logout();
		Harness.settle();
	}

	/**
	 * Opens the dialog and settles so the input exists, then types and taps without settling here,
	 * because Harness.tap settles after the click.
	 */
	private void redeem(String code) {
		RedemptionDialogManager.show(0);
		Harness.settle();
		EditText input = Harness.find(ResourceIds.ViewIds.redeemCodeInput);
		input.setText(code);
		Harness.tap(Harness.find(ResourceIds.ViewIds.redeemButton));
	}

	@Test
	public void codeRedeemedOnceThenRefused() {
		// The clock makes the nickname unique, so Harness.login creates a fresh player who has not
		// redeemed anything yet.
		Harness.login("redeemer" + System.nanoTime());
		redeem("STICKMAN");
		String screen = Harness.screenText();
		assertTrue(screen, screen.contains("Redeemed\nGems x 5\nGold x 50\nDone"));
		assertEquals("[Gems x5, Gold x50]", granted.toString());
		Harness.tap("Done");
		assertNull("closed", RedemptionDialogManager.dialog);

		redeem("STICKMAN");
		assertEquals("You have already used this code.", ShadowToast.getTextOfLatestToast());
		// Still two, because the refusal granted nothing more.
		assertEquals(2, granted.size());
	}

	@Test
	public void loggedOutPlayerIsAskedToLogInThenClaimsOnce() {
		redeem("WELCOME2026");
		String screen = Harness.screenText();
		assertTrue(screen, screen.contains("Log in\nGold x 100\nLog in to redeem your code."));
		Harness.tap("Log in to redeem your code.");
		assertTrue(Harness.screenText(), Harness.findText("Stand-in SNS") != null);
		Harness.tap("Stand-in SNS");
		assertTrue(Harness.screenText(), Harness.screenText().contains("Redeemed\nGold x 100\nDone"));
		assertEquals("one claim per login", "[Gold x100]", granted.toString());
	}

	@Test
	public void unknownCodeStaysOnTheCodePage() {
		redeem("NO-SUCH-CODE");
		assertEquals("This code is not valid.", ShadowToast.getTextOfLatestToast());
		assertTrue(Harness.find(ResourceIds.ViewIds.redeemCodeInput) != null);
	}
}
