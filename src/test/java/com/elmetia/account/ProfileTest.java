/*
 * Checks the "me" tab and other players' profiles by driving the UI from the game's start. Likes,
 * favourites, topics and friendships are written straight into the server through the endpoint
 * helpers, and feature switches are set in the seed's baseinfo before startGame reads them.
 * menuRows reads the menu as laid out on screen. Tests that change a switch set it back in
 * finally, so later tests start from the default.
 */
package com.elmetia.account;

import static com.obnenor.Harness.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elmetia.core.FeatureFlags;
import com.elmetia.core.ItemAdapter;
import com.elmetia.login.LoginManager;
import com.elmetia.model.GameBrief;
import com.elmetia.model.UserModel;
import com.elmetia.res.ResourceIds.DrawableIds;
import com.elmetia.res.ResourceIds.ViewIds;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.server.FriendEndpoints;
import standin.server.ProfileEndpoints;
import standin.server.TopicEndpoints;
import standin.server.SdkServer;

/** The "me" tab and players' profiles, run from the game's start on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ProfileTest {

	/**
	 * A per-test suffix, made the same way as in the settings tests, that keeps topic titles
	 * apart.
	 */
	private final String n = String.valueOf(System.nanoTime() % 1000000);

	private static long id(UserModel user) {
		return Long.parseLong(user.userId);
	}

	/** Sets a feature switch of the operator's portal (seed baseinfo "features"), read at the game's start. */
	private static void seedFeature(String name, int on) throws Exception {
		// Writes 1 or 0 under the lock; the change only matters from the next startGame.
		synchronized (SdkServer.store()) {
			SdkServer.store().seed().getJSONObject("baseinfo").getJSONObject("features").put(name, on);
		}
	}

	/** The rows of the profile's menu, as shown. */
	private static List<String> menuRows() {
		ListView menu = find(ViewIds.menuList);
		List<String> rows = new ArrayList<String>();
		// Only children currently laid out are read, so rows scrolled out of view would be
		// missing.
		for (int i = 0; i < menu.getChildCount(); i++)
			rows.add(((android.widget.TextView) menu.getChildAt(i).findViewById(ViewIds.menuTitle)).getText().toString());
		return rows;
	}

	@Test
	public void meTabShowsTheLoginPageThenTheOwnProfileAndAfterLogoutTheLoginPageAgain() {
		startGame();
		tapIcon(DrawableIds.frameTabMe);
		assertNull("logged out: no profile", find(ViewIds.menuList));
		tap("Stand-in SNS");
		UserModel player = LoginManager.getLoginUser();
		assertNotNull(findText("Me"));
		assertNotNull("the own profile", findText(player.nickname));
		tapIcon(DrawableIds.settingsButton);
		tap("Log out");
		// Logging out first asks to bind the account; going back from the binding page leaves the
		// logout still to confirm.
		assertNotNull("the binding prompt", findText("Bind your account so you do not lose it when you log out."));
		tap("Bind now");
		assertNotNull("the email binding page", find(ViewIds.primaryInput));
		back();
		tap("Log out");
		tap("Log out anyway");
		assertFalse(LoginManager.isLoggedIn());
		assertNull(find(ViewIds.menuList));
		// The login page lists the saved account by its nickname.
		assertNotNull("the login page (its saved account)", findText(player.nickname));
		assertNotNull(findText("Log in"));
	}

	@Test
	public void anotherPlayersProfileOpensFromTheirAvatarWithGamesLikesAndFavourites() throws Exception {
		seedFeature("user_games", 1); // the operator shows the games players played
		try {
			profileFromAvatar();
		} finally {
			// Set back even if the check fails, so other tests see the games feature off.
			seedFeature("user_games", 0);
		}
	}

	private void profileFromAvatar() throws Exception {
		startGame();
		UserModel cid = newPlayer(), bob = newPlayer(), ann = newPlayer();
		// ann likes bob; the likes page of bob must then list ann.
		ProfileEndpoints.like(id(ann), id(bob));
		// One favourite with a known title plus 21 more in the loop gives bob 22.
		TopicEndpoints.favorite(id(bob), TopicEndpoints.addTopic(id(cid), "Best combo " + n, "Jump, then kick.", 0, null)
				.getLong("topic_id"));
		for (int i = 1; i <= 21; i++) // 22 favourites: two pages
			TopicEndpoints.favorite(id(bob), TopicEndpoints.addTopic(id(cid), "Combo " + i, "", 0, null).getLong("topic_id"));
		tapIcon(DrawableIds.frameTabPlayers);
		AdapterView<?> players = find(ViewIds.userGrid);
		// The test expects the second cell of the players grid to be bob.
		tap(players.getChildAt(1).findViewById(ViewIds.item_avatar));
		assertNotNull(findText(bob.nickname));
		assertNotNull(findText(" " + bob.username));
		assertNotNull(findText("Add friend"));
		AdapterView<?> games = find(ViewIds.gameList);
		assertEquals("the games Bob played", "ReStickman", ((GameBrief) ((com.elmetia.core.ListItem) ItemAdapter.from(games).getItem(0)).getModel()).name);
		// The counts appear in the row labels, e.g. "Favourites 22" and "Likes 1".
		assertEquals(Arrays.asList("My topics", "My replies", "Favourites 22", "Likes 1"), menuRows());
		tap("Likes 1");
		assertNotNull("who liked Bob", findText(ann.nickname));
		assertNotNull("the footer of a list all loaded", findText("No more likes"));
		back();
		tap("Favourites 22");
		ListView favourites = find(ViewIds.topicList);
		// The first page holds 20 items, and scrolling to the end loads the other 2, giving 22.
		assertEquals(20, ItemAdapter.from(favourites).getCount());
		scrollToEnd(favourites); // the second page comes
		assertEquals(22, ItemAdapter.from(favourites).getCount());
		scrollToEnd(favourites);
		assertNotNull(findText("Best combo " + n));
		assertNotNull("the footer of a list all loaded", findText("That is all"));
		// The first favourites row was written by cid, so its avatar opens that profile.
		tap(((ListView) find(ViewIds.topicList)).getChildAt(0).findViewById(ViewIds.avatar));
		assertNotNull("the topic author's profile", findText(cid.nickname));
		assertNotNull(findText(" " + cid.username));
	}

	@Test
	public void ownMenuRowsOpenTheirPages() {
		startGame();
		newPlayer();
		tapIcon(DrawableIds.frameTabMe);
		List<String> rows = menuRows();
		assertEquals(Arrays.asList("Messages", "My topics", "My replies", "Favourites", "Likes", "Friends", "Videos", "Drafts"), rows);
		// Paired with the rows by index: "Messages" must open a page titled "Notifications",
		// "Friends" one titled "My friends".
		String[] titles = { "Notifications", "Topics", "Sent", "Favourites", "Likes", "My friends", "Media", "Drafts" };
		for (int i = 0; i < rows.size(); i++) {
			tap(rows.get(i));
			assertNotNull(rows.get(i) + " opens " + titles[i] + ": " + screenText(), find(ViewIds.toolbarTitle));
			assertEquals(rows.get(i), titles[i], ((android.widget.TextView) find(ViewIds.toolbarTitle)).getText().toString());
			if (rows.get(i).equals("My topics"))
				assertNotNull("the footer of an empty list", findText("No topics yet"));
			back();
		}
	}

	@Test
	public void withFriendsSwitchedOffTheProfilesOpenWithoutFriendRows() throws Exception {
		seedFeature("friends", 0);
		try {
			startGame();
			UserModel bob = newPlayer();
			newPlayer();
			tapIcon(DrawableIds.frameTabMe);
			// With friends switched off, "Friends" is missing from the menu and "Add friend" from
			// the other profile.
			assertEquals(Arrays.asList("Messages", "My topics", "My replies", "Favourites", "Likes", "Videos", "Drafts"), menuRows());
			tapIcon(DrawableIds.frameTabPlayers);
			tap(((AdapterView<?>) find(ViewIds.userGrid)).getChildAt(1).findViewById(ViewIds.item_avatar));
			assertNotNull(findText(bob.nickname));
			assertNull(findText("Add friend"));
		} finally {
			seedFeature("friends", 1);
			// The static flag is set back as well as the seed value, since the flag stays set
			// after this test ends.
			FeatureFlags.friendsEnabled = true;
		}
	}

	@Test
	public void theSavedLoginKeepsTheLikeDateAndFriendCountTheProfileLoaded() {
		startGame();
		UserModel bob = newPlayer(), ann = newPlayer();
		// bob likes ann and they become friends; ann, the logged-in player, then has a
		// last_like_date and one friend.
		ProfileEndpoints.like(id(bob), id(ann));
		FriendEndpoints.befriend(id(ann), id(bob));
		tapIcon(DrawableIds.frameTabMe);
		long likeDate;
		synchronized (SdkServer.store()) {
			likeDate = SdkServer.store().user(id(ann)).optLong("last_like_date");
		}
		ReflectionHelpers.setStaticField(LoginManager.class, "loginUser", null); // a new process
		startGame();
		// After the restart, the login user must carry the like date and friend count the profile
		// load saved.
		assertEquals(likeDate, LoginManager.getLoginUser().lastLikeDate);
		assertEquals(1, LoginManager.getLoginUser().friendsCount);
	}
}
