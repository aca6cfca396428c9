/*
 * Drives the friends tab (tag 3) and the players tab (tag 2) from the game's start through Harness
 * helpers. Data is arranged directly in the server's Store and FriendEndpoints, then read back
 * from the shown lists through ItemAdapter and from the server through requestState and friendsOf.
 * Every nickname carries the per-test suffix n, so players added by other tests to the same store
 * cannot match. login switches the signed-in player, and friendsTab reloads the friends page by
 * passing through the players tab. The tests run on a 1200dp tall screen.
 */
package com.elmetia.friend;

import static com.obnenor.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.model.ChatRequest;
import com.elmetia.model.FriendEntry;
import com.elmetia.model.NearbyUserModel;
import com.elmetia.model.UserModel;
import com.elmetia.res.ResourceIds.ViewIds;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import standin.plugin.StandinSnsPlugin;
import standin.server.FriendEndpoints;
import standin.server.SdkServer;

/** The friends and players tabs, run from the game's start on the server stand-in, as a player taps through them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class FriendsTest {

	/**
	 * JUnit builds a new instance for each test, so each test gets its own suffix, the last six
	 * digits of nanoTime.
	 */
	private final String n = String.valueOf(System.nanoTime() % 1000000);

	/**
	 * userId is a decimal string; FriendEndpoints takes ids as long.
	 */
	private static long id(UserModel user) {
		return Long.parseLong(user.userId);
	}

	/** A player the stand-in holds (made as the account pages would), with one more key of the user JSON. */
	private static long player(String nickname, String key, Object value) {
		// Adds the player to the server without logging in as them. Checked JSON errors become an
		// AssertionError, so callers need no throws clause.
		try {
			synchronized (SdkServer.store()) {
				return SdkServer.store().addUser(new JSONObject().put("nickname", nickname).put(key, value)).getLong("user_id");
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** the nicknames a list (or grid) of the shown page holds, in order */
	private static List<String> names(int listId) {
		AdapterView<?> list = find(listId);
		assertNotNull("no list " + listId + " on screen: " + screenText(), list);
		// A list with no ItemAdapter yields an empty list of names rather than failing.
		ItemAdapter adapter = ItemAdapter.from(list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i), model = ((ListItem) item).getModel();
			// When an item has no model, its private "user" field is read instead.
			model = model != null ? model : ReflectionHelpers.getField(item, "user"); // FriendListItem keeps no model
			// Models are tried as FriendEntry, then NearbyUserModel, then UserModel; any other
			// type throws ClassCastException.
			names.add(model instanceof FriendEntry ? ((FriendEntry) model).user.nickname
					: model instanceof NearbyUserModel ? ((NearbyUserModel) model).nickname : ((UserModel) model).nickname);
		}
		return names;
	}

	/** the shown row of a list's item */
	private static View row(int listId, int index) {
		AdapterView<?> list = find(listId);
		// Example: with one header view and the first visible position 0, item 0 is child 1. Grids
		// have no headers.
		int position = index + (list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static void tab(int tag) {
		tap(find(tag));
	}

	/** Back to the friends tab from another tab: it starts over, as a player sees it. */
	private static void friendsTab() {
		tab(2);
		// Visiting tab 2 first makes tab 3 start its page again, picking up the latest login and
		// server data.
		tab(3);
	}

	private static void search(String keyword) {
		// The search field exists only after the search button has been tapped; a second search
		// reuses the open field.
		if (find(ViewIds.toolbarSearch) == null)
			tap(find(516)); // the search button opens the field
		EditText field = find(ViewIds.toolbarSearch);
		field.setText(keyword);
		// The IME search action submits the keyword as the keyboard's search key would.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle();
	}

	@Test
	public void loggedOutFriendsTabAsksForLoginThenOffersFindingFriends() {
		startGame();
		tab(3);
		assertNotNull(findText("Log in to see your friends."));
		tap(find(ViewIds.loginButton));
		// The login page opens over the prompt, hiding its text.
		assertNull("the login page covers the prompt", findText("Log in to see your friends."));
		login("Ann" + n);
		friendsTab();
		// A player with no friends and no requests lands on the find-friends page.
		assertNotNull("no friends: the search page", find(ViewIds.find_friends_button));
		tap("Browse players");
		assertNotNull(findText("Players"));
	}

	@Test
	public void requestAcceptedAndBothListEachOther() {
		startGame();
		// Three logins create the three players; the last one, Bob, stays signed in for the
		// search.
		UserModel cid = login("Cid" + n), ann = login("Ann" + n), bob = login("Bob" + n);
		// Ann and Cid become friends on the server, without any request.
		FriendEndpoints.befriend(id(ann), id(cid));
		tab(3);
		tap("Find friends");
		search("Ann" + n);
		assertEquals(Arrays.asList("Ann" + n), names(ViewIds.friendList));
		tap(row(ViewIds.friendList, 0));
		tap(find(ViewIds.addFriendButton));
		// Adding Ann from the search results leaves Bob's request pending on the server.
		assertEquals(FriendEndpoints.PENDING, FriendEndpoints.requestState(id(bob), id(ann)));

		login("Ann" + n);
		friendsTab();
		assertEquals(Arrays.asList("Cid" + n), names(ViewIds.friend_list));
		assertEquals("1", ((TextView) find(ViewIds.request_count)).getText().toString());
		final List<Notification> accepted = new ArrayList<Notification>();
		Observer observer = new Observer() {
			public void update(Observable o, Object data) {
				accepted.add((Notification) data);
			}
		};
		// The observer listens only around the accept tap, so accepted holds just that
		// notification.
		NotificationCenter.addObserver(observer, "kt.friend.accepted");
		tap(find(ViewIds.request_banner));
		assertEquals(Arrays.asList("Bob" + n), names(ViewIds.friendRequestsList));
		tap(find(ViewIds.actionButton));
		NotificationCenter.removeObserver(observer);
		ChatRequest request = (ChatRequest) accepted.get(0).data;
		assertEquals(bob.userId, request.targetUserId);
		assertEquals("Bob" + n, request.profile.nickname);
		// The accept notification carries a ChatRequest aimed at Bob, with his profile and
		// targetChatActive set.
		assertTrue(request.targetChatActive);
		assertEquals(FriendEndpoints.ACCEPTED, FriendEndpoints.requestState(id(bob), id(ann)));
		friendsTab();
		assertEquals("newest friend first", Arrays.asList("Bob" + n, "Cid" + n), names(ViewIds.friend_list));

		login("Bob" + n);
		friendsTab();
		// The acceptance holds both ways: Bob sees Ann in his list.
		assertEquals(Arrays.asList("Ann" + n), names(ViewIds.friend_list));
	}

	@Test
	public void requestsRejectedOneByOneOrAllAndTheBannerCountsOnlyNewOnes() {
		startGame();
		// Ann logs in last, so she is the player signed in for the test.
		long bob = id(login("Bob" + n)), cid = id(login("Cid" + n)), dan = id(login("Dan" + n)), eve = id(login("Eve" + n));
		long ann = id(login("Ann" + n));
		FriendEndpoints.befriend(ann, eve);
		for (long from : new long[] { bob, cid, dan })
			FriendEndpoints.request(from, ann);
		tab(3);
		assertEquals("3", ((TextView) find(ViewIds.request_count)).getText().toString());
		tap(find(ViewIds.request_banner));
		// Requests came from Bob, Cid and Dan in that order and are listed newest first.
		assertEquals(Arrays.asList("Dan" + n, "Cid" + n, "Bob" + n), names(ViewIds.friendRequestsList));
		// A long press on row 1 (Cid) opens the menu holding "Reject".
		row(ViewIds.friendRequestsList, 1).performLongClick();
		settle();
		tap("Reject");
		assertEquals("the rejected row goes", Arrays.asList("Dan" + n, "Bob" + n), names(ViewIds.friendRequestsList));
		assertEquals(FriendEndpoints.DENIED, FriendEndpoints.requestState(cid, ann));
		// Row 1 is now Bob; tapping his avatar opens his profile.
		tap(row(ViewIds.friendRequestsList, 1).findViewById(ViewIds.avatar));
		assertNotNull("the requester's profile", findText("Bob" + n));
		back();
		// The first back leaves the profile, the second the requests page; once seen, the requests
		// no longer show the banner, only the plain requests button.
		back();
		assertNull("seen requests leave the banner", find(ViewIds.request_banner));
		assertNotNull(find(ViewIds.friend_requests_button));
		// Fay's login creates her, and her request reaches Ann; Ann logs in again to see it.
		FriendEndpoints.request(id(login("Fay" + n)), ann);
		login("Ann" + n);
		friendsTab();
		assertEquals("only the new one counts", "1", ((TextView) find(ViewIds.request_count)).getText().toString());

		tap(find(ViewIds.request_banner));
		// The first toolbar button on the requests page, confirmed with OK, rejects every request
		// still listed.
		tap(((android.view.ViewGroup) find(ViewIds.toolbarButtonBar)).getChildAt(0));
		tap("OK");
		for (long from : new long[] { bob, dan })
			assertEquals(FriendEndpoints.DENIED, FriendEndpoints.requestState(from, ann));
		// With no requests left, the page falls back to Ann's one friend, Eve.
		assertEquals("cleared: back on my friends", Arrays.asList("Eve" + n), names(ViewIds.friend_list));
		assertNull(find(ViewIds.request_entry));
	}

	@Test
	public void aPlayerWithNoFriendsReachesHerRequestsFromTheFriendsTab() {
		startGame();
		// player() only adds the three to the server; nobody logs in until Ann does, from the
		// window.
		long bob = player("Bob" + n, "gender", 1), cid = player("Cid" + n, "gender", 2), ann = player("Ann" + n, "gender", 2);
		FriendEndpoints.request(bob, ann);
		FriendEndpoints.request(cid, ann);
		login("Ann" + n); // in the window
		// The badge view inside tab 3's own view.
		View friendsTab = ((View) find(3)).findViewById(ViewIds.toolbarItemBadge);
		assertTrue("her requests mark the friends tab", friendsTab.isShown());
		// Switching to Dan, who has no requests, must hide the badge.
		login("Dan" + n);
		assertFalse("another player: none of her marks", friendsTab.isShown());
		tab(3);
		assertNotNull("no friends, no requests: the search page", find(ViewIds.find_friends_button));
		login("Ann" + n);
		// Logging back in as Ann while her friends tab is open brings the banner with her two
		// requests.
		assertEquals("her requests' news bring her friends page", "2", ((TextView) find(ViewIds.request_count)).getText().toString());
		tap(find(ViewIds.request_banner));
		assertFalse("her requests were seen", friendsTab.isShown());
		assertEquals(Arrays.asList("Cid" + n, "Bob" + n), names(ViewIds.friendRequestsList));
		// Accepts Cid, the newest request, from row 0.
		tap(row(ViewIds.friendRequestsList, 0).findViewById(ViewIds.actionButton));
		assertEquals(FriendEndpoints.ACCEPTED, FriendEndpoints.requestState(cid, ann));
		back(); // one of hers left pending
		// Dov is created here, with a pending request from Bob.
		FriendEndpoints.request(bob, player("Dov" + n, "gender", 1));
		login("Dov" + n);
		assertTrue("his unseen request marks his tab, though she saw hers", friendsTab.isShown());
		friendsTab();
		assertEquals("1", ((TextView) find(ViewIds.request_count)).getText().toString());
	}

	@Test
	public void acceptingARequestNoLongerOpenShowsWhyAndKeepsTheRow() {
		startGame();
		long bob = player("Bob" + n, "gender", 1), cid = player("Cid" + n, "gender", 2);
		long ann = id(login("Ann" + n));
		FriendEndpoints.befriend(ann, cid);
		FriendEndpoints.request(bob, ann);
		tab(3);
		tap(find(ViewIds.request_banner));
		// Ann asks Bob after his request is already on screen, so the row still offers "accept"
		// for a request the server now reports as ACCEPTED.
		FriendEndpoints.request(ann, bob); // meanwhile Ann asks Bob elsewhere: his request is taken as accepted
		assertEquals(FriendEndpoints.ACCEPTED, FriendEndpoints.requestState(bob, ann));
		tap(find(ViewIds.actionButton));
		assertEquals("This request is no longer open.", ShadowToast.getTextOfLatestToast());
		// The row stays, and Ann ends with both friends.
		assertEquals(Arrays.asList("Bob" + n), names(ViewIds.friendRequestsList));
		assertEquals(Arrays.asList(bob, cid), FriendEndpoints.friendsOf(ann));
	}

	@Test
	public void profileAddsAndRemovesAFriend() {
		startGame();
		long bob = player("Bob" + n, "gender", 1), cid = player("Cid" + n, "gender", 2);
		long ann = id(login("Ann" + n));
		FriendEndpoints.befriend(ann, cid);
		tab(2);
		// The grid lists players newest first: Ann, created by login, before Cid and Bob.
		assertEquals(Arrays.asList("Ann" + n, "Cid" + n, "Bob" + n), names(ViewIds.userGrid).subList(0, 3));
		// Cell 2 is Bob; tapping his avatar opens his profile.
		tap(row(ViewIds.userGrid, 2).findViewById(ViewIds.item_avatar));
		tap("Add friend");
		assertEquals(FriendEndpoints.PENDING, FriendEndpoints.requestState(ann, bob));
		assertNotNull(findText("Request sent"));

		tab(3);
		// Row 0 of Ann's friends is Cid, her only friend.
		tap(row(ViewIds.friend_list, 0));
		tap("Remove friend");
		tap("OK");
		assertTrue(FriendEndpoints.friendsOf(ann).isEmpty());
		// After removal the profile offers "Add friend" again.
		assertNotNull(findText("Add friend"));
		back();
		assertEquals(new ArrayList<String>(), names(ViewIds.friend_list));
	}

	@Test
	public void findFriendsSuggestsSearchesAndAddsSeveral() {
		startGame();
		long cid = player("Cid" + n, "gender", 0), dan = player("Dan" + n, "gender", 0), eve = player("Eve" + n, "gender", 0);
		long ann = id(login("Ann" + n));
		FriendEndpoints.befriend(cid, eve);
		// Eve is a friend of Cid, Ann's friend, so she is suggested first; Cid, already a friend,
		// is not suggested at all.
		FriendEndpoints.befriend(ann, cid);
		tab(3);
		tap(((android.view.ViewGroup) find(ViewIds.toolbarButtonBar)).getChildAt(0));
		List<String> suggested = names(ViewIds.friendList);
		assertEquals("a friend's friend first, then the newest", Arrays.asList("Eve" + n, "Dan" + n), suggested.subList(0, 2));
		assertFalse(suggested.contains("Cid" + n));
		// Tapping two rows selects both, and one press of the add button sends a request to each.
		tap(row(ViewIds.friendList, 0));
		tap(row(ViewIds.friendList, 1));
		tap(find(ViewIds.addFriendButton));
		assertEquals(FriendEndpoints.PENDING, FriendEndpoints.requestState(ann, eve));
		assertEquals(FriendEndpoints.PENDING, FriendEndpoints.requestState(ann, dan));
		assertNotNull(findText("Added"));
		// The lowercase keyword must still find "Dan", so search ignores case.
		search("dan" + n);
		assertEquals(Arrays.asList("Dan" + n), names(ViewIds.friendList));
		search("nobody" + n);
		assertEquals(new ArrayList<String>(), names(ViewIds.friendList));
		// With no results the add button is disabled.
		assertFalse(((View) find(ViewIds.addFriendButton)).isEnabled());
	}

	@Test
	public void snsFriendsFoundAddedAndInvited() throws Exception {
		startGame();
		// Al and Bo have SNS ids under the plugin's NAME; Cy's id sits under another key, so he
		// must not be found.
		long al = player("Al" + n, "sns_list", new JSONObject().put(StandinSnsPlugin.NAME, "sns_friend_1"));
		player("Bo" + n, "sns_list", new JSONObject().put(StandinSnsPlugin.NAME, "sns_friend_2"));
		player("Cy" + n, "sns_list", new JSONObject().put("other_sns", "sns_friend_3"));
		UserModel ann = login("Ann" + n); // not signed in to the SNS: it asks the player's consent on first use
		tab(3);
		tap("Find friends");
		tap("Friends on SNS");
		tap("Stand-in SNS");
		List<String> found = names(ViewIds.snsList);
		assertTrue(found.toString(), found.containsAll(Arrays.asList("Al" + n, "Bo" + n)));
		assertFalse(found.contains("Cy" + n));
		// The row index comes from the names list, so the tap hits Al wherever he is listed.
		tap(row(ViewIds.snsList, found.indexOf("Al" + n)).findViewById(ViewIds.follow_button));
		assertEquals(FriendEndpoints.PENDING, FriendEndpoints.requestState(id(ann), al));
		int posts = StandinSnsPlugin.posts.size();
		tap(find(ViewIds.snsInviteButton));
		// Inviting posts exactly once through the plugin, and the post names Ann.
		assertEquals(posts + 1, StandinSnsPlugin.posts.size());
		assertTrue(String.valueOf(StandinSnsPlugin.posts.get(posts)).contains("Ann" + n));
	}

	@Test
	public void nearbyPlayersListedNearestFirstAndAdded() {
		startGame();
		long near = player("Near" + n, "gender", 1), mid = player("Mid" + n, "gender", 2), far = player("Far" + n, "gender", 0);
		// Far is placed several degrees away from the others; only Near and Mid must be listed,
		// Near first.
		FriendEndpoints.locate(mid, 31.2500, 121.4800);
		FriendEndpoints.locate(far, 39.9042, 116.4074);
		FriendEndpoints.locate(near, 31.2320, 121.4740);
		long ann = id(login("Ann" + n));
		LocationManager manager = (LocationManager) AppContext.getContext().getSystemService(Context.LOCATION_SERVICE);
		// Enables GPS and sets a last known fix next to Near, through Robolectric's
		// LocationManager shadow.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.2304);
		here.setLongitude(121.4737);
		here.setTime(System.currentTimeMillis());
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		tab(3);
		tap("Find friends");
		tap("Players nearby");
		tap("OK");
		assertEquals(Arrays.asList("Near" + n, "Mid" + n), names(ViewIds.nearbyList));
		tap(row(ViewIds.nearbyList, 0));
		tap(find(ViewIds.addFriendButton));
		assertEquals(FriendEndpoints.PENDING, FriendEndpoints.requestState(ann, near));
		// requestState returns -1 for Mid, since Ann sent Mid no request.
		assertEquals(-1, FriendEndpoints.requestState(ann, mid));
	}

	/** The device's address book (ContactsContract) with two numbers. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores the URI, projection, selection and order, and always answers with the same two
		 * rows in the NUMBER column.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER });
			// The concatenation gives "+86 138-0011-2233".
			cursor.addRow(new Object[] { "+86 138-0011-" + 2233 });
			cursor.addRow(new Object[] { "555 0100" });
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void contactsMatchedToPlayersAndAdded() {
		startGame();
		// Registers Contacts under the contacts authority, so the app's contacts query reaches it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// Eve's number is the first contact's local digits; Fay's differs from the second contact
		// in its last two digits and must not match.
		long eve = player("Eve" + n, "phone_number", "13800112233");
		player("Fay" + n, "phone_number", "5550199");
		long ann = id(login("Ann" + n));
		tab(3);
		tap("Find friends");
		tap("Contacts");
		tap("OK");
		List<String> matched = names(ViewIds.contactsList);
		assertTrue(matched.toString(), matched.contains("Eve" + n));
		assertFalse(matched.contains("Fay" + n));
		tap(row(ViewIds.contactsList, matched.indexOf("Eve" + n)));
		tap(find(ViewIds.addFriendButton));
		assertEquals(FriendEndpoints.PENDING, FriendEndpoints.requestState(ann, eve));
	}

	@Test
	public void friendsTopicFeedOpensFromAFriendsProfile() {
		startGame();
		long bob = player("Bob" + n, "gender", 1);
		FriendEndpoints.befriend(id(login("Ann" + n)), bob);
		tab(3);
		tap(row(ViewIds.friend_list, 0));
		tap("Friends' topics");
		assertNotNull(find(ViewIds.topicList));
		// The server holds no topics for Ann's friends, so the feed is empty and shows its empty
		// footer.
		assertEquals("what the stand-in holds: no topics", 0, ItemAdapter.from((AdapterView<?>) find(ViewIds.topicList)).getCount());
		assertNotNull("the footer of an empty list", findText("No topics yet"));
	}

	@Test
	public void playersTabListsAllPlayersNewestFirstAndTheMostLiked() {
		startGame();
		// Like counts far above any other player's put these two at the top of the most-liked
		// grid, Loved ahead of Liked.
		player("Liked" + n, "be_liked_count", 9000001);
		player("Loved" + n, "be_liked_count", 9000002);
		player("New" + n, "gender", 0);
		tab(2);
		// The main grid goes by creation: New, created last, comes first.
		assertEquals(Arrays.asList("New" + n, "Loved" + n, "Liked" + n), names(ViewIds.userGrid).subList(0, 3));
		assertEquals(Arrays.asList("Loved" + n, "Liked" + n), names(ViewIds.topUserGrid).subList(0, 2));
		tap(row(ViewIds.topUserGrid, 0).findViewById(ViewIds.item_avatar));
		assertNotNull("the player's profile", findText("Loved" + n));
	}
}
