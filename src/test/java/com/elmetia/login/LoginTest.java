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

/** Issue 8: login, registration and the game's account calls, run from the game's start on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/** What a login listener heard: success, user, error. */
	static class Heard implements KTAccountManager.KTLoginListener {
		final List<Object[]> calls = new ArrayList<Object[]>();

		public void onLoginResult(boolean success, KTUser user, KTError error) {
			calls.add(new Object[] { success, user, error });
		}
	}

	private static String newPhone() {
		return String.format("139%08d", System.nanoTime() % 100000000L);
	}

	private static JSONObject serverUser(String userId) {
		synchronized (SdkServer.store()) {
			return SdkServer.store().user(Long.parseLong(userId));
		}
	}

	/** A player registered by phone (code read off the stand-in's "SMS") through LoginManager, then logged out. */
	private static String phonePlayer() {
		String phone = newPhone();
		AccountApi.requestVerifyCode("CN", phone, 0, null);
		Harness.settle();
		LoginManager.loginWithPhoneAndCode(CountryHelper.getCountryInfo(AppContext.getContext(), "CN"), phone,
				Harness.PASSWORD, AccountEndpoints.verifyCode("CN", phone, 0), null);
		Harness.settle();
		assertEquals(phone, LoginManager.getLoginUser().phoneNumber);
		LoginManager.logout();
		return phone;
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void newPlayerRegistersByPhoneFromTheMeTab() {
		Harness.startGame();
		Harness.tapIcon(DrawableIds.frameTabMe);
		Harness.tap("Register");
		assertNotNull("the dial code shows with the region", Harness.findText("CN+86"));
		String phone = newPhone();
		Harness.enter(ViewIds.registerPhoneNumber, phone);
		Harness.tap("Get code");
		assertEquals("Code sent.", ShadowToast.getTextOfLatestToast());
		Harness.enter(ViewIds.registerVerifyCode, AccountEndpoints.verifyCode("CN", phone, 0));
		Harness.enter(ViewIds.registerPassword, Harness.PASSWORD);
		Harness.tap(Harness.find(ViewIds.registerButton));
		UserModel user = LoginManager.getLoginUser();
		assertNotNull(Harness.findText("Welcome, " + user.nickname + "!"));
		Harness.tap("Continue");
		assertNotNull(Harness.findText("Me"));
		JSONObject stored = serverUser(user.userId);
		assertEquals(phone, stored.optString("phone_number"));
		assertEquals("CN", stored.optString("phone_regioncode"));
		assertEquals(1, stored.optInt("password"));
	}

	@Test
	public void playerLogsOutFromTheSettingsPage() {
		Harness.startGame();
		UserModel player = Harness.newPlayer();
		Harness.tapIcon(DrawableIds.frameTabMe);
		Harness.tapIcon(DrawableIds.settingsButton);
		Harness.tap("Log out");
		if (Harness.findText("Log out anyway") != null) {
			Harness.tap("Log out anyway");
		}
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
		assertEquals("Wrong password.", ShadowToast.getTextOfLatestToast());
		assertFalse(LoginManager.isLoggedIn());
		Harness.enter(ViewIds.phoneLoginPassword, Harness.PASSWORD);
		Harness.tap(Harness.find(ViewIds.phoneLoginButton));
		assertEquals(phone, LoginManager.getLoginUser().phoneNumber);
		assertNotNull(Harness.findText("Me"));
	}

	@Test
	public void logsInByEmailFromTheFriendsTab() {
		Harness.startGame();
		String email = "p" + System.nanoTime() % 100000000L + "@example.com";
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
		LoginManager.showLogin(true, 0, heard);
		Harness.settle();
		assertNotNull(Harness.screenText(), Harness.findText("Stand-in SNS"));
		Harness.tap(Harness.find(ViewIds.closeButton));
		assertNull("the dialog is gone", Harness.findText("Stand-in SNS"));
		assertEquals(1, heard.calls.size());
		assertEquals(false, heard.calls.get(0)[0]);
		assertEquals("Cancelled", ((KTError) heard.calls.get(0)[2]).description);
	}

	@Test
	public void logsInThroughTheSnsStandinInTheGamesDialog() {
		Harness.startGame();
		Heard heard = new Heard();
		LoginManager.showLogin(false, 0, heard);
		Harness.settle();
		Harness.tap("Stand-in SNS");
		Harness.waitUntil("the SNS avatar upload", new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return serverUser(LoginManager.getLoginUser().userId).optString("head_url").length() > 0;
			}
		});
		assertNull("the dialog closed", Harness.findText("Stand-in SNS"));
		assertEquals(true, heard.calls.get(0)[0]);
		UserModel user = LoginManager.getLoginUser();
		assertEquals("sns_user_1", user.getSnsUserId("standin_sns"));
		assertEquals("Stand-in Player", serverUser(user.userId).optString("nickname"));
		assertEquals("Stand-in Player", user.nickname);
	}

	@Test
	public void stillLoggedInAfterARestart() {
		Harness.startGame();
		UserModel player = Harness.newPlayer();
		ReflectionHelpers.setStaticField(LoginManager.class, "loginUser", null); // a new process
		Harness.startGame();
		UserModel restored = LoginManager.getLoginUser();
		assertEquals(player.userId, restored.userId);
		synchronized (SdkServer.store()) {
			assertNotNull("the saved token still works", SdkServer.store().userForToken(restored.userToken));
		}
		Harness.tapIcon(DrawableIds.frameTabMe);
		assertNotNull(Harness.findText("Me"));
	}
}
