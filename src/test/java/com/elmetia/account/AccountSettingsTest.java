/*
 * Drives the account settings pages through the Harness UI helpers, from the game's start and
 * logged in, and checks each change twice: in the user records held by SdkServer.store() and in
 * what the screen shows. Each test makes its player either with newPlayer or with gamePlayer,
 * which logs in by a fresh game user id and is the account these tests treat as having no
 * password. Settings are opened from the "me" tab, and rows are tapped by their labels. Values
 * typed into forms carry the suffix n, so the usernames, emails and phone numbers of one test
 * differ from those of another.
 */
package com.elmetia.account;

import static com.obnenor.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.account.api.AccountApi;
import com.elmetia.core.AppContext;
import com.elmetia.core.CountryHelper;
import com.elmetia.core.ui.ControllerManager;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserModel;
import com.elmetia.open.ElmeTia;
import com.elmetia.res.ResourceIds.DrawableIds;
import com.elmetia.res.ResourceIds.ViewIds;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import standin.server.AccountEndpoints;
import standin.server.SdkServer;

/** The account settings rows, run from the game's start and the "me" tab, logged in, on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AccountSettingsTest {

	/**
	 * JUnit makes a new instance for each test method, so each test gets its own suffix: the last
	 * six digits of nanoTime, e.g. 123456789012 gives "789012", or fewer digits when the remainder
	 * is small.
	 */
	private final String n = String.valueOf(System.nanoTime() % 1000000);

	/**
	 * Takes the lock on the store object, the same lock the tests hold when they put fields into a
	 * record. The tests later write into the object this returns and expect the server to see the
	 * change. userId must be a decimal string, or parseLong throws.
	 */
	static JSONObject stored(UserModel user) {
		synchronized (SdkServer.store()) {
			return SdkServer.store().user(Long.parseLong(user.userId));
		}
	}

	/** The "me" tab, then its settings button. */
	static void openSettings() {
		tapIcon(DrawableIds.frameTabMe);
		tapIcon(DrawableIds.settingsButton);
	}

	static String text(int id) {
		// The view found under this id must be a TextView, or the cast throws.
		return ((TextView) find(id)).getText().toString();
	}

	/** The game starts again (a new process) and the "me" tab loads the own profile from the stand-in. */
	static void reloadProfile() {
		startGame();
		tapIcon(DrawableIds.frameTabMe);
	}

	/** A player with no password: made by the game's own user id. */
	static UserModel gamePlayer() {
		// The "g" prefix plus nanoTime gives a new game user id on each call, so each call logs in
		// a new account; settle runs before getLoginUser so that account is the one returned.
		LoginManager.loginWithGameUserId("g" + System.nanoTime(), null);
		settle();
		return LoginManager.getLoginUser();
	}

	@Test
	public void avatarPickedAndCroppedIsUploadedAndShownOnTheProfile() throws Exception {
		startGame();
		mountGallery();
		// A red 300 by 100 photo: its short side, 100, is the side the square crop is expected to
		// keep.
		addPhoto("Camera", Color.RED, 300, 100);
		UserModel player = newPlayer();
		openSettings();
		tap("Avatar");
		// Taps the first cell of the image grid once at least one item is there.
		tap(waitForItems(ViewIds.imageGrid, 1).getChildAt(0).findViewById(ViewIds.grid_image));
		waitUntil("the picture in the crop frame", new Callable<Boolean>() {
			public Boolean call() {
				// The crop mask must exist and be more than 1 pixel tall, that is laid out, before
				// the confirm icon is tapped.
				return find(ViewIds.cropMask) != null && find(ViewIds.cropMask).getHeight() > 1;
			}
		});
		tapIcon(DrawableIds.cropConfirmIcon);
		if (find(ViewIds.cropMask) != null) // the first tap fitted the picture to the frame (a pixel short)
			tapIcon(DrawableIds.cropConfirmIcon);
		// head_url in the stored record points at the uploaded file; the test fetches it over
		// plain HTTP and decodes it.
		String url = stored(player).optString("head_url");
		InputStream in = new URL(url).openStream();
		Bitmap avatar = BitmapFactory.decodeStream(in);
		in.close();
		assertTrue("the cropped jpeg is served back", isRed(avatar));
		assertEquals("a square", avatar.getWidth(), avatar.getHeight());
		// A tolerance of 2 pixels allows for rounding in the crop: for the 300 by 100 photo, any
		// side from 98 to 102 passes.
		assertTrue("of the picture's short side: " + avatar.getWidth(), Math.abs(avatar.getWidth() - 100) <= 2);
		// A new start followed by the "me" tab, so the avatar must come from the reloaded profile
		// and not from the pages just used.
		reloadProfile();
		waitUntil("the new avatar on the profile", new Callable<Boolean>() {
			public Boolean call() {
				ImageView avatar = find(ViewIds.avatar);
				// Only a BitmapDrawable with a red centre passes; a placeholder of any other
				// drawable type keeps the wait going.
				return avatar.getDrawable() instanceof BitmapDrawable && isRed(((BitmapDrawable) avatar.getDrawable()).getBitmap());
			}
		});
	}

	/**
	 * Samples only the centre pixel, with loose bounds for JPEG error: (230, 20, 15) passes, while
	 * (180, 0, 0) fails because red must be above 200. A null bitmap gives false, so waits keep
	 * polling until the image is set.
	 */
	static boolean isRed(Bitmap bitmap) {
		if (bitmap == null)
			return false;
		int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
	}

	@Test
	public void nicknameAndGenderReachTheStandinAndTheProfileReadAgain() {
		startGame();
		UserModel player = newPlayer();
		openSettings();
		tap("Nickname");
		enter(ViewIds.primaryInput, "Zoe" + n);
		tap("Submit");
		assertEquals("Zoe" + n, stored(player).optString("nickname"));
		assertEquals("Zoe" + n, text(ViewIds.nickname_text));
		back();
		// Going to the hot tab and back makes the "me" tab read the profile again.
		tapIcon(DrawableIds.frameTabHot);
		tapIcon(DrawableIds.frameTabMe);
		assertNotNull("the tab read again", findText("Zoe" + n));
		tapIcon(DrawableIds.settingsButton);
		tap("Gender");
		tap("Female");
		// Female is stored as gender 2.
		assertEquals(2, stored(player).optInt("gender"));
		assertEquals("the gender change keeps the new nickname", "Zoe" + n, stored(player).optString("nickname"));
		assertEquals("Female", text(ViewIds.gender_text));
		// Closes pages until ControllerManager has no instance, meaning the SDK window is shut,
		// then shows it again.
		while (ControllerManager.getInstance() != null)
			back();
		ElmeTia.show();
		settle();
		tapIcon(DrawableIds.frameTabMe);
		assertNotNull("the window reopened", findText("Zoe" + n));
		// The gender icon's background must have been created from the female drawable resource.
		assertEquals(DrawableIds.genderFemale, shadowOf(find(ViewIds.gender).getBackground()).getCreatedFromResId());
		assertEquals(2, LoginManager.getLoginUser().gender);
		reloadProfile();
		assertNotNull(findText("Zoe" + n));
	}

	@Test
	public void usernameIsSetOnceWithinTheServersRules() {
		startGame();
		UserModel other = newPlayer(), player = gamePlayer();
		openSettings();
		tap("Username");
		// Three refusals, each checked by its toast: "ab" is too short, "no spaces" has a space,
		// and the other player's username is already taken.
		for (String[] bad : new String[][] { { "ab", "The username is too long or too short." },
				{ "no spaces", "This username is not valid." }, { other.username, "This username is not valid." } }) {
			enter(ViewIds.primaryInput, bad[0]);
			tap("Submit");
			assertEquals(bad[0], bad[1], ShadowToast.getTextOfLatestToast());
		}
		enter(ViewIds.primaryInput, "zoe_" + n);
		tap("Submit");
		assertEquals("zoe_" + n, stored(player).optString("username"));
		assertEquals("zoe_" + n, text(ViewIds.username_text));
		// Once a username is set, the row's arrow view is gone, so the row no longer opens an
		// editor.
		assertFalse("set once: the row no longer edits", find(ViewIds.username_arrow) != null);
		reloadProfile();
		assertNotNull(findText(" zoe_" + n));
	}

	@Test
	public void passwordIsChangedAfterTheEditChecks() {
		startGame();
		UserModel player = newPlayer();
		openSettings();
		tap("Password");
		// Four refusals: a wrong old password, a new one equal to PASSWORD (which the asserts
		// treat as the newPlayer account's own password), one of 3 characters, and one with a
		// space.
		for (String[] bad : new String[][] { { "wrong12", "newpass8", "Wrong password." },
				{ PASSWORD, PASSWORD, "The new password is the same as the old one." },
				{ PASSWORD, "abc", "The password must be 6 to 18 characters." },
				{ PASSWORD, "new pass", "The password has characters that are not allowed." } }) {
			enter(ViewIds.primaryInput, bad[0]);
			enter(ViewIds.secondaryInput, bad[1]);
			tap("Submit");
			assertEquals(bad[1], bad[2], ShadowToast.getTextOfLatestToast());
		}
		// The old-password field still holds PASSWORD from the last loop case, so only the new
		// password is typed again.
		enter(ViewIds.secondaryInput, "newpass8");
		tap("Submit");
		assertEquals("Password saved.", ShadowToast.getTextOfLatestToast());
		assertNotNull("back on the settings", findText("Log out"));
		LoginManager.logout();
		// Logging in again with the new password must yield the same user id.
		LoginManager.loginWithUsername(player.username, "newpass8", null);
		settle();
		assertEquals(player.userId, LoginManager.getLoginUser().userId);
	}

	@Test
	@Config(qualifiers = "zh-rCN-h1200dp")
	public void firstPasswordIsSetWhenTheAccountHasNone() throws Exception {
		startGame();
		UserModel player = gamePlayer();
		synchronized (SdkServer.store()) { // the account came with a phone number (made by the operator) but no password
			// Done inside the store lock, like other writes to a record.
			stored(player).put("phone_number", "1380000" + n).put("phone_regioncode", "CN");
		}
		reloadProfile();
		tapIcon(DrawableIds.settingsButton);
		assertEquals("Not set", text(ViewIds.password_status));
		tap("Password");
		enter(ViewIds.primaryInput, "first12");
		tap("Submit");
		// The stored record shows the password as 1, not as the text typed.
		assertEquals(1, stored(player).optInt("password"));
		assertEquals("Change", text(ViewIds.password_status));
		LoginManager.logout();
		LoginManager.loginWithPhone(CountryHelper.getCountryInfo(AppContext.getContext(), "CN"),
				"1380000" + n, "first12", null);
		settle();
		assertEquals(player.userId, LoginManager.getLoginUser().userId);
	}

	/**
	 * Counts exact matches among the mails sent so far: two mails to "verify:a@b" give 2 for that
	 * string.
	 */
	private static int mails(String mail) {
		int count = 0;
		for (String sent : AccountEndpoints.mails())
			count += sent.equals(mail) ? 1 : 0;
		return count;
	}

	@Test
	public void emailIsBoundOnceAndItsMailResentAtMostEveryFiveMinutes() {
		startGame();
		UserModel player = newPlayer();
		String email = "zoe" + n + "@example.com";
		openSettings();
		tap("Email");
		enter(ViewIds.primaryInput, "zoe" + n);
		tap("Submit");
		// An address with no domain part is refused before anything is sent.
		assertEquals("This email address is not valid.", ShadowToast.getTextOfLatestToast());
		enter(ViewIds.primaryInput, email);
		tap("Submit");
		assertNotNull("the mail is on its way", findText(email));
		assertEquals(email, stored(player).optString("email"));
		// email_active stays 0 until the address is verified.
		assertEquals(0, stored(player).optInt("email_active"));
		assertEquals("one bind request, one mail", 1, mails("verify:" + email));
		tap("OK");
		assertEquals(email + " (unverified)", text(ViewIds.email_status));
		// The first resend is accepted; the second, straight after it, is refused with the
		// five-minute message, so only two mails exist: the bind and one resend.
		tapLink("Resend email");
		assertEquals("Verification email sent.", ShadowToast.getTextOfLatestToast());
		tapLink("Resend email");
		assertEquals("You can send another email in 5 minutes.", ShadowToast.getTextOfLatestToast());
		assertEquals(2, mails("verify:" + email));
	}

	@Test
	public void emailBindAsksForAPasswordWhenThereIsNoneAndRefusesATakenEmail() {
		startGame();
		UserModel other = newPlayer(), player = gamePlayer();
		String email = "zoe" + n + "@example.com";
		synchronized (SdkServer.store()) {
			// put throws the checked JSONException, so it is wrapped to fail the test.
			try {
				stored(other).put("email", "taken" + n + "@example.com");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		openSettings();
		tap("Email");
		enter(ViewIds.primaryInput, "taken" + n + "@example.com");
		tap("Submit");
		assertNotNull(findText("This email cannot be used. Try another one."));
		// optString gives "" when no email is stored, so the taken address was not bound.
		assertEquals("", stored(player).optString("email"));
		enter(ViewIds.primaryInput, email);
		tap("Submit");
		// gamePlayer has no password, so binding asks for one before it finishes.
		enter(ViewIds.passwordInput, "first12");
		tap("Confirm");
		assertEquals(email, stored(player).optString("email"));
		tap("OK");
		LoginManager.logout();
		// The email works as the login name with the password set during binding.
		LoginManager.loginWithUsername(email, "first12", null);
		settle();
		assertEquals("the password came with the email", player.userId, LoginManager.getLoginUser().userId);
	}

	@Test
	@Config(qualifiers = "zh-rCN-h1200dp")
	public void phoneIsBoundByItsSmsCode() {
		startGame();
		UserModel player = newPlayer();
		String phone = "1391" + n + "0";
		openSettings();
		tap("Phone");
		enter(ViewIds.phoneInput, phone);
		tap("Next");
		// The code is sent as the verification page opens, before any further tap.
		assertEquals("the code is sent as the page opens", "Code sent.", ShadowToast.getTextOfLatestToast());
		enter(ViewIds.verifyCodeInput, "000000");
		tap("Confirm");
		assertEquals("Wrong verification code.", ShadowToast.getTextOfLatestToast());
		// Reads the code the server issued for this number, so the bind succeeds where "000000"
		// failed.
		enter(ViewIds.verifyCodeInput, AccountEndpoints.verifyCode("CN", phone, 1));
		tap("Confirm");
		assertEquals("Phone number bound.", ShadowToast.getTextOfLatestToast());
		assertEquals(phone, stored(player).optString("phone_number"));
		assertEquals(phone, text(ViewIds.phone_status));
	}

	@Test
	@Config(qualifiers = "zh-rCN-h1200dp")
	public void phoneBindAsksForAPasswordWhenThereIsNoneAndRefusesATakenNumber() {
		startGame();
		String taken = "1392" + n + "0", phone = "1393" + n + "0";
		// Makes the account that owns the taken number: request a code for it, then log in with
		// the number and that code.
		AccountApi.requestVerifyCode("CN", taken, 0, null);
		settle();
		LoginManager.loginWithPhoneAndCode(CountryHelper.getCountryInfo(AppContext.getContext(), "CN"), taken, PASSWORD,
				AccountEndpoints.verifyCode("CN", taken, 0), null);
		settle();
		UserModel player = gamePlayer();
		openSettings();
		tap("Phone");
		enter(ViewIds.phoneInput, taken);
		tap("Next");
		assertNotNull(findText("This phone number is bound to another account"));
		// The taken number is shown masked: its first three digits, four stars, then everything
		// from index 7, e.g. "1392123450" shows as "139****450".
		assertNotNull("the number half hidden", findText(taken.substring(0, 3) + "****" + taken.substring(7)));
		enter(ViewIds.phoneInput, phone);
		tap("Next");
		enter(ViewIds.verifyCodeInput, AccountEndpoints.verifyCode("CN", phone, 1));
		enter(ViewIds.passwordInput, "first12");
		tap("Confirm");
		assertEquals(phone, stored(player).optString("phone_number"));
		assertEquals(1, stored(player).optInt("password"));
		assertEquals(phone, text(ViewIds.phone_status));
	}

	@Test
	public void termsShowAndTheSoundSwitchStaysAsSet() {
		startGame();
		newPlayer();
		openSettings();
		tap("Terms of Service");
		assertNotNull(findText("Terms of Service: play fair, be kind, and keep your account safe."));
		back();
		CheckBox sound = find(ViewIds.sound_checkbox);
		assertTrue(sound.isChecked());
		// The sound box starts checked; after one tap and a reopening of the settings it must
		// still be unchecked.
		tap(sound);
		back();
		tapIcon(DrawableIds.settingsButton);
		assertFalse("still off when the settings open again", ((CheckBox) find(ViewIds.sound_checkbox)).isChecked());
	}
}
