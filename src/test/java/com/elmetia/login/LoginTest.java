/*
 * Drives the login, registration and account calls of LoginManager end to end under Robolectric:
 * each test starts the game through Harness, acts through taps, typed text or direct LoginManager
 * calls, and then checks three things. These are the logged-in user LoginManager reports, the
 * toasts or screen text shown, and the user records kept by SdkServer.store(). Asynchronous calls
 * are followed by Harness.settle() before their results are read, while some calls are checked at
 * once because they answer synchronously. Tests that change shared settings, such as sync sign-on,
 * the status listener or the portal switch, restore them in a finally block.
 */
package com.elmetia.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import com.elmetia.account.api.AccountApi;
import com.elmetia.core.AppContext;
import com.elmetia.core.CountryHelper;
import com.elmetia.core.ElmeTiaAPIInternal;
import com.elmetia.model.AppConfig;
import com.elmetia.model.GameBrief;
import com.elmetia.model.UserModel;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.res.ResourceIds.DrawableIds;
import com.elmetia.res.ResourceIds.ViewIds;
import com.lanvotec.util.PrefsHelper;
import com.obnenor.Harness;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import standin.server.AccountEndpoints;
import standin.server.SdkServer;

/** Login, registration and the game's account calls, run from the game's start on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/** What a login listener heard: success, user, error. */
	static class Heard implements KTAccountManager.KTLoginListener {
		/**
		 * One entry per callback, holding success, user and error in that order, so tests read
		 * index 0 for success, 1 for the user and 2 for the error.
		 */
		final List<Object[]> calls = new ArrayList<Object[]>();

		public void onLoginResult(boolean success, KTUser user, KTError error) {
			calls.add(new Object[] { success, user, error });
		}
	}

	private static String newPhone() {
		// The nanosecond clock modulo 100000000 is zero-padded to eight digits after "139", giving
		// an eleven-digit number; for example a remainder of 42317 gives "13900042317", which
		// passes the register form's length check.
		return String.format("139%08d", System.nanoTime() % 100000000L);
	}

	private static JSONObject serverUser(String userId) {
		// The store is read under its own lock, the same one taken wherever these tests read or
		// change it.
		synchronized (SdkServer.store()) {
			// User ids are decimal strings here; a non-numeric id would make parseLong throw
			// NumberFormatException.
			return SdkServer.store().user(Long.parseLong(userId));
		}
	}

	/** A player registered by phone (code read off the stand-in's "SMS") through LoginManager, then logged out. */
	private static String phonePlayer() {
		String phone = newPhone();
		// The third argument selects the code kind; the same value is passed to
		// AccountEndpoints.verifyCode below, and the password-reset flows use 2 on both sides
		// instead of 0.
		AccountApi.requestVerifyCode("CN", phone, 0, null);
		// The code must be issued before AccountEndpoints.verifyCode can read it back.
		Harness.settle();
		LoginManager.loginWithPhoneAndCode(CountryHelper.getCountryInfo(AppContext.getContext(), "CN"), phone,
				Harness.PASSWORD, AccountEndpoints.verifyCode("CN", phone, 0), null);
		Harness.settle();
		assertEquals(phone, LoginManager.getLoginUser().phoneNumber);
		// Leaving the player logged out lets callers check that the login pages prefill this phone
		// number from the saved account.
		LoginManager.logout();
		return phone;
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void newPlayerRegistersByPhoneFromTheMeTab() {
		Harness.startGame();
		Harness.tapIcon(DrawableIds.frameTabMe);
		Harness.tap("Register");
		// The zh-rCN qualifier gives the phone registration form with the CN region, while the
		// test without it gets the email form.
		assertNotNull("the dial code shows with the region", Harness.findText("CN+86"));
		String phone = newPhone();
		Harness.enter(ViewIds.registerPhoneNumber, phone);
		Harness.tap("Get code");
		// The toast confirms the request went out before the code is read from the server side.
		assertEquals("Code sent.", ShadowToast.getTextOfLatestToast());
		Harness.enter(ViewIds.registerVerifyCode, AccountEndpoints.verifyCode("CN", phone, 0));
		Harness.enter(ViewIds.registerPassword, Harness.PASSWORD);
		Harness.tap(Harness.find(ViewIds.registerButton));
		// The logged-in user is read right after the tap, so the welcome text can be matched
		// against the nickname the server assigned.
		UserModel user = LoginManager.getLoginUser();
		assertNotNull(Harness.findText("Welcome, " + user.nickname + "!"));
		Harness.tap("Continue");
		assertNotNull(Harness.findText("Me"));
		JSONObject stored = serverUser(user.userId);
		assertEquals(phone, stored.optString("phone_number"));
		assertEquals("CN", stored.optString("phone_regioncode"));
		// The server record's password field is checked as the number 1, not as the password text.
		assertEquals(1, stored.optInt("password"));
	}

	@Test
	public void newPlayerRegistersByEmailAbroad() {
		Harness.startGame();
		Harness.tapIcon(DrawableIds.frameTabMe);
		Harness.tap("Register");
		String email = "n" + System.nanoTime() % 100000000L + "@example.com";
		Harness.enter(ViewIds.intlRegisterEmail, email);
		Harness.enter(ViewIds.intlRegisterPassword, Harness.PASSWORD);
		Harness.tap(Harness.find(ViewIds.intlRegisterButton));
		assertEquals(email, LoginManager.getLoginUser().email);
		assertNotNull(Harness.findText("Me"));
		// A freshly registered email reads 0 in email_active.
		assertEquals(0, serverUser(LoginManager.getLoginUser().userId).optInt("email_active"));
	}

	@Test
	public void playerLogsOutFromTheSettingsPage() {
		Harness.startGame();
		UserModel player = Harness.newPlayer();
		Harness.tapIcon(DrawableIds.frameTabMe);
		Harness.tapIcon(DrawableIds.settingsButton);
		Harness.tap("Log out");
		// The confirmation step is optional here, so the test passes whether or not that dialog
		// appears.
		if (Harness.findText("Log out anyway") != null) {
			Harness.tap("Log out anyway");
		}
		// The screen text is the failure message, so a failed check shows what was on screen.
		assertFalse(Harness.screenText(), LoginManager.isLoggedIn());
		assertNotNull("the saved account is offered", Harness.findText("Choose an account"));
		assertNotNull(Harness.findText(player.nickname));
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void logsInByPhoneAfterAWrongPassword() {
		Harness.startGame();
		String phone = phonePlayer();
		Harness.tapIcon(DrawableIds.frameTabMe);
		Harness.tap("Use another account");
		Harness.tap("Other ways");
		assertNotNull("the last phone number is filled in", Harness.findText(phone));
		Harness.enter(ViewIds.phoneLoginPassword, "wrong123");
		Harness.tap(Harness.find(ViewIds.phoneLoginButton));
		// The first wrong password only gives a toast and leaves the player logged out.
		assertEquals("Wrong password.", ShadowToast.getTextOfLatestToast());
		assertFalse(LoginManager.isLoggedIn());
		Harness.tap(Harness.find(ViewIds.phoneLoginButton));
		// A second tap with the same wrong password brings up the dialog instead of the toast.
		assertNotNull("twice: a reset is offered", Harness.findText("Could not log in. Check your phone number and password."));
		Harness.tap("Cancel");
		Harness.enter(ViewIds.phoneLoginPassword, Harness.PASSWORD);
		Harness.tap(Harness.find(ViewIds.phoneLoginButton));
		assertEquals(phone, LoginManager.getLoginUser().phoneNumber);
		assertNotNull(Harness.findText("Me"));
	}

	@Test
	public void logsInByEmailFromTheFriendsTab() {
		Harness.startGame();
		String email = "p" + System.nanoTime() % 100000000L + "@example.com";
		// Registering through LoginManager and then logging out leaves this email saved, which the
		// login page is expected to prefill.
		LoginManager.registerWithEmail(email, Harness.PASSWORD, null);
		Harness.settle();
		LoginManager.logout();
		Harness.tapIcon(DrawableIds.frameTabFriends);
		Harness.tap("Log in");
		Harness.tap("Use another account");
		Harness.tap("Other ways");
		assertNotNull("the last email is filled in", Harness.findText(email));
		Harness.enter(ViewIds.email_password, Harness.PASSWORD);
		Harness.tap(Harness.find(ViewIds.email_login));
		assertEquals(email, LoginManager.getLoginUser().email);
	}

	@Test
	public void showLoginOpensTheDialogAndTellsItsListenerWhenClosed() {
		Harness.startGame();
		Heard heard = new Heard();
		// While logged out, showLogin opens the dialog, and the listener is told only when the
		// dialog ends.
		LoginManager.showLogin(true, 0, heard);
		Harness.settle();
		assertNotNull(Harness.screenText(), Harness.findText("Stand-in SNS"));
		Harness.tap(Harness.find(ViewIds.closeButton));
		assertNull("the dialog is gone", Harness.findText("Stand-in SNS"));
		assertEquals(1, heard.calls.size());
		assertEquals(false, heard.calls.get(0)[0]);
		// Closing the dialog counts as one failed result whose error description is "Cancelled".
		assertEquals("Cancelled", ((KTError) heard.calls.get(0)[2]).description);
		UserModel player = Harness.newPlayer();
		// Once a player is logged in, showLogin answers without a settle, so the second entry is
		// read at once.
		LoginManager.showLogin(true, 0, heard);
		assertEquals("logged in: answered at once", player.nickname, ((KTUser) heard.calls.get(1)[1]).getNickname());
	}

	@Test
	public void logsInThroughTheSnsStandinFromTheMeTab() {
		Harness.startGame();
		Harness.tapIcon(DrawableIds.frameTabMe);
		Harness.tap("Stand-in SNS");
		// The avatar upload finishes after the login itself, so the test waits until the server
		// record has a non-empty head_url before comparing profiles.
		Harness.waitUntil("the SNS avatar upload", new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return serverUser(LoginManager.getLoginUser().userId).optString("head_url").length() > 0;
			}
		});
		Harness.tapIcon(DrawableIds.frameTabHot);
		Harness.tapIcon(DrawableIds.frameTabMe); // the own profile is read again
		UserModel user = LoginManager.getLoginUser();
		assertEquals("sns_user_1", user.getSnsUserId("standin_sns"));
		assertEquals("Stand-in Player", serverUser(user.userId).optString("nickname"));
		assertEquals("Stand-in Player", user.nickname);
		assertEquals("the uploaded avatar", serverUser(user.userId).optString("head_url"), user.headUrl);
		// The first saved account must carry the SNS nickname as well.
		assertEquals("saved", "Stand-in Player", LoginRedirector.getAccounts(AppContext.getContext(), false).get(0).user.nickname);
		assertNotNull("the own profile", Harness.findText("Stand-in Player"));
		Harness.tapIcon(DrawableIds.settingsButton);
		assertNotNull(Harness.findText("Stand-in Player"));
		assertNotNull(Harness.screenText(), Harness.findText("Male"));
	}

	@Test
	public void stillLoggedInAfterARestart() {
		Harness.startGame();
		UserModel player = Harness.newPlayer();
		// Clearing the static user mimics a fresh process, so the second startGame has to restore
		// the player from what was saved.
		ReflectionHelpers.setStaticField(LoginManager.class, "loginUser", null); // a new process
		Harness.startGame();
		UserModel restored = LoginManager.getLoginUser();
		assertEquals(player.userId, restored.userId);
		synchronized (SdkServer.store()) {
			// The restored token must still resolve to a user on the server, not just exist on the
			// device.
			assertNotNull("the saved token still works", SdkServer.store().userForToken(restored.userToken));
		}
		Harness.tapIcon(DrawableIds.frameTabMe);
		assertNotNull(Harness.findText("Me"));
	}

	@Test
	public void gameLogsInWithItsOwnUserId() {
		Harness.startGame();
		final List<Object[]> heard = new ArrayList<Object[]>();
		KTAccountManager.KTGameUserLoginListener listener = new KTAccountManager.KTGameUserLoginListener() {
			public void onLoginResult(boolean success, String gameUserId, KTUser user, KTError error) {
				heard.add(new Object[] { success, gameUserId });
			}
		};
		// The nanosecond suffix keeps the id unused, so the first call must register a new
		// account.
		String gameUserId = "g" + System.nanoTime();
		LoginManager.loginWithGameUserId(gameUserId, listener);
		Harness.settle();
		UserModel first = LoginManager.getLoginUser();
		assertEquals(gameUserId, first.gameUserId);
		assertTrue(first.newlyRegistered);
		LoginManager.loginWithGameUserId(gameUserId, listener);
		Harness.settle();
		assertEquals("the same account again", first.userId, LoginManager.getLoginUser().userId);
		// The second call with the same game user id reaches the existing account, which is no
		// longer marked newly registered.
		assertFalse(LoginManager.getLoginUser().newlyRegistered);
		assertEquals(2, heard.size());
		assertEquals(true, heard.get(1)[0]);
		assertEquals(gameUserId, heard.get(1)[1]);
	}

	@Test
	public void syncSignOnKeepsTheLastLoginButNotItsPassword() {
		Harness.startGame();
		// Sync sign-on is switched off again in finally so the setting does not outlive this test.
		LoginManager.setSyncSignOn(true);
		try {
			LoginManager.loginWithUsername("tracked", Harness.PASSWORD, new Heard());
			Harness.settle();
		} finally {
			LoginManager.setSyncSignOn(false);
		}
		String kept = PrefsHelper.getPreferences(AppContext.getContext()).getString("kt_login_track_info", "");
		// The kept value is the failure message, and it must name the username without holding the
		// password.
		assertTrue(kept, kept.contains("tracked") && !kept.contains(Harness.PASSWORD));
	}

	@Test
	public void gameSetsTheNickname() {
		Harness.startGame();
		final List<Object[]> heard = new ArrayList<Object[]>();
		KTAccountManager.OnSetNicknameListener listener = new KTAccountManager.OnSetNicknameListener() {
			public void onSetNicknameResult(boolean success, String nickname, KTUser user, KTError error) {
				heard.add(new Object[] { success, user, error });
			}
		};
		LoginManager.setNickname("Nobody", listener);
		// While logged out the refusal arrives synchronously, before any settle.
		assertEquals("logged out: refused at once", 11101, ((KTError) heard.get(0)[2]).code);
		UserModel player = Harness.newPlayer();
		String nickname = "Hero" + System.nanoTime() % 100000;
		LoginManager.setNickname(nickname, listener);
		Harness.settle();
		assertEquals(true, heard.get(1)[0]);
		assertEquals(nickname, ((KTUser) heard.get(1)[1]).getNickname());
		// The new nickname must reach the listener's user, the stored login user and the server
		// record alike.
		assertEquals("the stored player has it too", nickname, LoginManager.getLoginUser().nickname);
		assertEquals(nickname, serverUser(player.userId).optString("nickname"));
	}

	@Test
	public void loginStatusListenerHearsLoginAndLogout() {
		Harness.startGame();
		final List<Object> heard = new ArrayList<Object>();
		LoginManager.setLoginStatusListener(new KTAccountManager.OnLoginStatusChangedListener() {
			public void onLoginStatusChanged(boolean loggedIn, KTUser user) {
				heard.add(loggedIn ? user.getNickname() : null);
			}
		});
		try {
			UserModel player = Harness.newPlayer();
			LoginManager.logout();
			Harness.settle();
			// Login reports the nickname and logout reports null, in that order.
			assertEquals(java.util.Arrays.asList(player.nickname, null), heard);
		} finally {
			// The listener is cleared so later tests do not report into this list.
			LoginManager.setLoginStatusListener(null);
		}
	}

	@Test
	public void gameAsksForAPasswordResetMail() {
		Harness.startGame();
		final List<Object[]> heard = new ArrayList<Object[]>();
		ElmeTiaAPIInternal.OnResetPasswordListener listener = new ElmeTiaAPIInternal.OnResetPasswordListener() {
			public void onResetPasswordResult(boolean success, String email, KTError error) {
				heard.add(new Object[] { success, error });
			}
		};
		String email = "r" + System.nanoTime() % 100000000L + "@example.com";
		LoginManager.registerWithEmail(email, Harness.PASSWORD, null);
		Harness.settle();
		LoginManager.logout();
		LoginManager.resetPassword(email, listener);
		Harness.settle();
		// Prefixing "x" gives an address no account uses, so the second answer is the failure.
		LoginManager.resetPassword("x" + email, listener);
		Harness.settle();
		assertEquals(true, heard.get(0)[0]);
		// A sent reset mail is recorded by the server as "reset:" plus the address.
		assertTrue(AccountEndpoints.mails().contains("reset:" + email));
		assertEquals("unknown email", 150207, ((KTError) heard.get(1)[1]).code);
	}

	@Test
	public void portalSwitchedOffBlocksLogin() throws Exception {
		// The portal flag is changed in the server's seed before startGame, so the game reads it
		// disabled at start-up, and it is set back in finally.
		JSONObject baseinfo = SdkServer.store().seed().getJSONObject("baseinfo");
		synchronized (SdkServer.store()) {
			baseinfo.put("enabled", false);
		}
		try {
			Harness.startGame();
			assertFalse(AppConfig.isEnabled());
			Heard heard = new Heard();
			LoginManager.showLogin(true, 0, heard);
			// Both calls share one listener: the first entry comes from showLogin, the second from
			// loginWithUsername.
			LoginManager.loginWithUsername("anyone", Harness.PASSWORD, heard);
			Harness.settle();
			assertNull("no dialog", Harness.findText("Stand-in SNS"));
			assertEquals("ElmeTia Feature is disabled in portal side", ((KTError) heard.calls.get(0)[2]).description);
			assertEquals("nothing sent", 10101, ((KTError) heard.calls.get(1)[2]).code);
		} finally {
			synchronized (SdkServer.store()) {
				baseinfo.put("enabled", true);
			}
		}
	}

	/** The positions of the played game and of a decoy in the secure login's grid. */
	private static int[] playedAndDecoy(GridView grid) {
		// Index 0 receives the played game's position and index 1 a decoy's; each stays -1 if no
		// such game is found, and when there are several decoys the last one wins. For example,
		// six games with the played one at 2 give {2, 5}.
		int[] positions = { -1, -1 };
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			GameBrief game = (GameBrief) ((com.elmetia.core.ListItem) grid.getAdapter().getItem(i)).getModel();
			// The game's appId is compared as a string against gameId.
			positions[String.valueOf(AppConfig.appId).equals(game.gameId) ? 0 : 1] = i;
		}
		return positions;
	}

	@Test
	public void savedAccountLogsInByPickingThePlayedGame() {
		Harness.startGame();
		UserModel player = Harness.newPlayer();
		LoginManager.logout();
		Harness.tapIcon(DrawableIds.frameTabMe);
		assertNotNull(Harness.findText(player.nickname));
		Harness.tap("Log in");
		GridView grid = Harness.find(ViewIds.game_list_grid);
		// The grid is expected to hold six entries for this account.
		assertEquals("fewer than eight games", 6, grid.getAdapter().getCount());
		Harness.tapItem(grid, playedAndDecoy(grid)[0]);
		// Picking the played game and confirming leads to the safety notice before the login
		// completes.
		Harness.tap(Harness.find(ViewIds.game_list_login));
		assertNotNull(Harness.findText("Your account is safe"));
		Harness.tap("Continue");
		assertEquals(player.userId, LoginManager.getLoginUser().userId);
		assertNotNull(Harness.findText("Me"));
	}

	@Test
	public void savedAccountsDropAfterTwoWrongGamesOrWhenGone() {
		Harness.startGame();
		UserModel player = Harness.newPlayer();
		LoginManager.logout();
		Harness.tapIcon(DrawableIds.frameTabMe);
		Harness.tap("Log in");
		// Two rounds, with tries going from 1 to 0, so the message counts the remaining tries
		// down.
		for (int tries = 1; tries >= 0; tries--) {
			GridView grid = Harness.find(ViewIds.game_list_grid);
			Harness.tapItem(grid, playedAndDecoy(grid)[1]);
			Harness.tap(Harness.find(ViewIds.game_list_login));
			assertNotNull(Harness.screenText(), Harness.findText("That is not a game you played. " + tries + " of 2 tries left."));
			Harness.tap("Back");
		}
		assertFalse(LoginManager.isLoggedIn());
		// After the second wrong pick the saved accounts are no longer returned.
		assertNull("no longer offered", LoginRedirector.getAccounts(AppContext.getContext(), true));

		UserModel gone = Harness.newPlayer();
		// A login code the server does not know makes the saved account unusable, which the next
		// login attempt should report.
		gone.platformLoginCode = "deleted-on-the-server";
		LoginRedirector.saveAccount(AppContext.getContext(), gone);
		LoginManager.logout();
		Harness.startGame();
		Harness.tapIcon(DrawableIds.frameTabMe);
		Harness.tap("Log in");
		// The failed saved login shows a toast and falls back to the regular login page.
		assertEquals("This account no longer exists.", ShadowToast.getTextOfLatestToast());
		assertNotNull("the login page instead", Harness.findText("Stand-in SNS"));
		assertEquals(1, LoginRedirector.getAccounts(AppContext.getContext(), false).size());
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void forgottenPasswordIsResetBySmsCode() {
		Harness.startGame();
		String phone = phonePlayer();
		Harness.tapIcon(DrawableIds.frameTabMe);
		Harness.tap("Use another account");
		Harness.tap("Other ways");
		Harness.tap("Forgot password");
		assertNotNull("the phone and its region come along", Harness.findText(phone));
		assertNotNull(Harness.findText("CN+86"));
		Harness.tap("Get code");
		// Code kind 2 is the one requested by the "Get code" tap on the reset page.
		Harness.enter(ViewIds.setPasswordVerifyCode, AccountEndpoints.verifyCode("CN", phone, 2));
		Harness.enter(ViewIds.setPasswordNewPassword, "newpass7");
		Harness.tap("Save");
		assertEquals("Password set.", ShadowToast.getTextOfLatestToast());
		// After saving, the phone login form is back, and only the new password is tried.
		Harness.enter(ViewIds.phoneLoginPassword, "newpass7");
		Harness.tap(Harness.find(ViewIds.phoneLoginButton));
		assertEquals(phone, LoginManager.getLoginUser().phoneNumber);
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void badTokensLogThePlayerOut() {
		Harness.startGame();
		String phone = phonePlayer();
		LoginManager.loginWithPhone(CountryHelper.getCountryInfo(AppContext.getContext(), "CN"), phone, Harness.PASSWORD, null);
		AccountApi.requestVerifyCode("CN", phone, 2, null); // the password is reset on another phone
		Harness.settle();
		// Resetting the password through the API leaves the earlier session token rejected by the
		// server.
		AccountApi.resetPasswordByPhone("CN", phone, "newpass7", AccountEndpoints.verifyCode("CN", phone, 2), null);
		Harness.settle();
		Heard heard = new Heard();
		LoginManager.bindSns("standin_sns", "s" + System.nanoTime(), heard);
		Harness.settle();
		// The next authenticated call fails with the expected code and also logs the player out.
		assertEquals("session expired", 150104, ((KTError) heard.calls.get(0)[2]).code);
		assertFalse(LoginManager.isLoggedIn());

		// A token the server never issued gives a different error code but also ends the session.
		Harness.newPlayer().userToken = "forged";
		LoginManager.bindSns("standin_sns", "s" + System.nanoTime(), heard);
		Harness.settle();
		assertEquals("unknown token", 150101, ((KTError) heard.calls.get(1)[2]).code);
		assertFalse(LoginManager.isLoggedIn());
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void registerFormChecksItsFields() {
		Harness.startGame();
		Harness.tapIcon(DrawableIds.frameTabMe);
		Harness.tap("Register");
		View register = Harness.find(ViewIds.registerButton);
		View getCode = Harness.find(ViewIds.registerGetVerifyCode);
		Harness.enter(ViewIds.registerPhoneNumber, "1390000");
		// Seven digits keep "Get code" disabled, while newPhone's eleven digits enable it.
		assertFalse("a Chinese number has 11 digits", getCode.isEnabled());
		String phone = newPhone();
		Harness.enter(ViewIds.registerPhoneNumber, phone);
		assertTrue(getCode.isEnabled());
		Harness.enter(ViewIds.registerVerifyCode, "12ab");
		Harness.enter(ViewIds.registerPassword, "abc12");
		// A four-character code with letters and a five-character password keep the button
		// disabled.
		assertFalse(register.isEnabled());
		Harness.enter(ViewIds.registerVerifyCode, "123456");
		assertFalse("passwords have 6 to 18 characters", register.isEnabled());
		Harness.enter(ViewIds.registerPassword, "abc!123");
		// The form enables the button for a seven-character password even though it holds '!'.
		assertTrue(register.isEnabled());
		Harness.tap(register);
		// The click-time check refuses the '!' with a toast, although the toast text speaks only
		// of length.
		assertEquals("letters and digits only", "The password must be 6 to 18 characters.", ShadowToast.getTextOfLatestToast());
		Harness.enter(ViewIds.registerPassword, "abc1234");
		Harness.tap(register);
		// No code was ever requested in this test, so a well-formed code is still refused and the
		// player stays logged out.
		assertEquals("Wrong verification code.", ShadowToast.getTextOfLatestToast());
		assertFalse(LoginManager.isLoggedIn());
	}
}
