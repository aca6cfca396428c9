/*
 * Drives the chat screens under Robolectric the way players tap through them, against the local
 * SdkServer at 127.0.0.1. Each test starts the game and logs players in, then reaches a chat
 * through chatHome and openChat. Only then do sendText, sendPhoto, talk, rows and row work, since
 * they look up views of the open chat. Other players act through call and say, which send HTTP
 * requests with a token issued for that player, so the device and the server are checked side by
 * side. State that outlives one step is shared and put back in finally blocks: Photos.photo, the
 * ShadowView flags, the MIC observer, ApiUrls.baseUrl and the server's feature seed.
 */
package com.elmetia.chat;

import static com.obnenor.Harness.*;
import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.cell.ChatMessageCell;
import com.elmetia.cell.ChatMessageSelfCell;
import com.elmetia.core.AppContext;
import com.elmetia.core.ApiUrls;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.model.ModelHolder;
import com.elmetia.model.UserModel;
import com.elmetia.open.ElmeTia;
import com.elmetia.res.ResourceIds.ViewIds;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import standin.server.FriendEndpoints;
import standin.server.SdkServer;

/** Chat from the game's start on the server stand-in, as players tap through it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ChatTest {

	private static final byte[] VOICE = { '#', '!', 'A', 'M', 'R', '\n', 1, 2, 3 };
	/**
	 * A suffix of up to six digits appended to every nickname in the tests, so the players one
	 * test makes are not matched by name with players made by another.
	 */
	private final String n = String.valueOf(System.nanoTime() % 1000000);

	/** The device's photo library (MediaStore) with one photo, as the gallery button reads it. */
	public static class Photos extends ContentProvider {
		/**
		 * Set by sendPhoto before the provider is registered; query and openFile read it, so it
		 * must be non-null by then.
		 */
		static File photo;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Uri, projection, selection and order are all ignored: every query returns this one row,
		 * so the newest photo the gallery button sees is whichever file sendPhoto wrote last.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "_data" });
			cursor.addRow(new Object[] { "1", photo.getPath() });
			return cursor;
		}

		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		public String getType(Uri uri) {
			return "image/png";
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

	/** the microphone: what a recording writes while the player holds the talk button */
	private static final Observer MIC = new Observer() {
		// The notification's data is the KTChatMessage being recorded. Writing VOICE to its media
		// path gives the recording known contents, and any I/O failure turns into an
		// AssertionError so the test fails at the press itself.
		public void update(Observable o, Object data) {
			try {
				FileOutputStream out = new FileOutputStream(((KTChatMessage) ((Notification) data).data).media.path);
				out.write(VOICE);
				out.close();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
	};

	/** The game's sound: paused and resumed through the SDK's sound listeners, as the game registers them. */
	private static List<String> gameSound() {
		final List<String> calls = new ArrayList<String>();
		ElmeTia.setSoundListeners(new ElmeTia.OnSoundStartListener() {
			public void onSoundStart() {
				calls.add("pause");
			}
		}, new ElmeTia.OnSoundStopListener() {
			public void onSoundStop() {
				calls.add("resume");
			}
		});
		return calls;
	}

	private static long id(UserModel user) {
		// userId holds a decimal string; the server store and the token calls take the numeric id.
		return Long.parseLong(user.userId);
	}

	/** The game starts with this player logged in and opens the chat home: "me" tab, settings, chat row. */
	private static void chatHome(String nickname) {
		// Every call restarts the game, so chatHome also switches the logged-in player between the
		// steps of one test.
		startGame();
		login(nickname);
		tap(find(4));
		tap(((ViewGroup) find(ViewIds.toolbarButtonBar)).getChildAt(0));
		tap(find(ViewIds.chat_row));
	}

	/** From the chat home: the chat with this player, from the session list or (none yet) through "New chat". */
	private static void openChat(String nickname) {
		// findText gives null when the name is not on the session list, which is the case for a
		// first chat.
		if (findText(nickname) == null) {
			tap("New chat");
		}
		tap(nickname);
		assertNotNull(find(ViewIds.messageList));
	}

	private static void sendText(String text) {
		((EditText) find(ViewIds.inputEdit)).setText(text);
		tap(find(ViewIds.sendButton));
	}

	/** The gallery button sends the library's newest photo after its preview. */
	private static void sendPhoto(int color) {
		// A 40x30 bitmap filled with the colour is saved as a PNG at quality 100. The file name
		// carries the colour as a signed int, so 0xFF0000FF gives photo-16776961.png and each
		// colour gets its own file.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		Photos.photo = new File(AppContext.getContext().getCacheDir(), "photo" + color + ".png");
		try {
			FileOutputStream out = new FileOutputStream(Photos.photo);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// The provider is registered again on each call under the "media" authority, after
		// Photos.photo points at the new file.
		Robolectric.setupContentProvider(Photos.class, "media");
		tap(find(ViewIds.voiceButton)); // the bar with the photo and gallery buttons
		ShadowView.setUseRealViewAnimations(true); // the preview's own animation closes it: views draw and animate
		ShadowView.setUseRealDrawTraversals(true);
		try {
			tap(find(ViewIds.galleryButton));
			pass(1500); // the preview shows and goes
		} finally {
			// Put back in finally, so later taps and later tests run without real drawing even
			// when the tap throws.
			ShadowView.setUseRealViewAnimations(false);
			ShadowView.setUseRealDrawTraversals(false);
		}
	}

	/** Holds the talk button for millis; moved away from it before letting go when slideOut. */
	private static void talk(long millis, boolean slideOut) {
		// The talk button only exists after switching input modes; when it is already shown, the
		// switch is skipped so a second call does not toggle it away.
		if (find(ViewIds.talkButton) == null) {
			tap(find(ViewIds.emojiButton)); // the button that switches to "hold to talk"
		}
		View button = find(ViewIds.talkButton);
		// MIC listens only while the press lasts and is removed in finally. A failed press
		// therefore leaves no observer behind for the next test.
		NotificationCenter.addObserver(MIC, "kt.chat.talk.started");
		try {
			// The press starts at x=5, inside the button. With slideOut the finger moves to
			// x=-200, left of it, and is also released there; otherwise it is released where it
			// started.
			touch(button, MotionEvent.ACTION_DOWN, 5);
			pass(millis);
			if (slideOut) {
				touch(button, MotionEvent.ACTION_MOVE, -200);
			}
			touch(button, MotionEvent.ACTION_UP, slideOut ? -200 : 5);
		} finally {
			NotificationCenter.removeObserver(MIC);
		}
	}

	private static void touch(View view, int action, float x) {
		touch(view, action, x, 5);
	}

	private static void touch(View view, int action, float x, float y) {
		// Down time and event time are both the current uptime. Each event is followed by settle,
		// so the UI has reacted before the next event comes.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		settle();
	}

	private static ItemAdapter messages() {
		// The adapter is looked up again on every call, so it follows the list that is shown at
		// the moment.
		return ItemAdapter.from((ListView) find(ViewIds.messageList));
	}

	private static KTChatMessage message(int row) {
		// Unwraps ListItem, then ModelHolder, then the model. A row that does not hold a
		// KTChatMessage throws ClassCastException.
		return (KTChatMessage) ((ModelHolder) ((ListItem) messages().getItem(row)).getModel()).getModel();
	}

	/** the shown chat's rows (cell, content, a status other than done), in order */
	private static List<String> rows() {
		List<String> rows = new ArrayList<String>();
		// Because of the null check, rows() returns an empty list when no message list is shown.
		for (int i = 0; messages() != null && i < messages().getCount(); i++) {
			Object cell = messages().getItem(i);
			KTChatMessage m = message(i);
			// For example, a self cell with type 3, text "first" and status 4 gives "me: first
			// (failed)". Type 2 gives "image", and any other type is shown as voice with its
			// rounded seconds, such as "voice 2\"".
			rows.add((cell instanceof ChatMessageSelfCell ? "me: " : cell instanceof ChatMessageCell ? "them: " : "?: ")
					+ (m.type == 3 ? m.text : m.type == 2 ? "image" : "voice " + m.media.getRoundTime() + "\"")
					+ (m.status == 4 ? " (failed)" : m.status == 3 ? " (sending)" : ""));
		}
		return rows;
	}

	/** the shown row view of a chat's message */
	private static View row(int index) {
		ListView list = find(ViewIds.messageList);
		// Converts an adapter position into a child index of the visible window. With the first
		// visible position at 5, index 7 gives child 2, and a row off screen gives null.
		return list.getChildAt(index - list.getFirstVisiblePosition());
	}

	/** the names of the session list, top first */
	private static List<String> sessions() {
		ListView list = find(ViewIds.sessionList);
		List<String> names = new ArrayList<String>();
		// Reads only the children that are laid out, so the names come from the visible part of
		// the list.
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(ViewIds.chat_target_name)).getText().toString());
		}
		return names;
	}

	/** Another player's phone calls the stand-in: a chat/send or chat/messages with that player's token. */
	private static JSONObject call(UserModel player, String path, String query) {
		try {
			// A fresh token is issued for the player's id on every call, so the test can act as
			// any player without logging that player in on the device.
			String token = SdkServer.store().issueToken(id(player));
			URL url = new URL("http://127.0.0.1:" + SdkServer.PORT + "/2/" + path + "?app_key=k&user_token=" + token + "&" + query);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			InputStream in = connection.getInputStream();
			// The whole body is parsed as UTF-8 JSON. Any failure, including an HTTP error status
			// raised by getInputStream, becomes an AssertionError.
			JSONObject answer = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
			in.close();
			return answer;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static int say(UserModel from, UserModel to, String text) throws Exception {
		return call(from, "chat/send", "to_type=1&type=3&to_id=" + to.userId + "&text=" + URLEncoder.encode(text, "UTF-8")).getInt("code");
	}

	/** the texts of the messages the stand-in gives this player */
	private static List<String> serverTexts(UserModel player) {
		JSONArray list = call(player, "chat/messages", "since=0").optJSONObject("data").optJSONArray("messages");
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.length(); i++) {
			texts.add(list.optJSONObject(i).optString("text"));
		}
		return texts;
	}

	@Test
	public void twoPlayersExchangeTextImageAndVoice() throws Exception {
		startGame();
		UserModel bob = login("Bob" + n), ann = login("Ann" + n);
		FriendEndpoints.befriend(id(ann), id(bob));
		List<String> sound = gameSound();

		chatHome("Ann" + n);
		assertNotNull("no chats yet", findText("New chat"));
		openChat("Bob" + n);
		assertNull("an empty input shows the voice button, not Send", find(ViewIds.sendButton));
		sendText("Hi Bob");
		sendPhoto(0xFF0000FF);
		talk(1800, false);
		assertEquals(Arrays.asList("me: Hi Bob", "me: image", "me: voice 2\""), rows());
		assertEquals("no unread mark on my own voice", View.GONE, row(2).findViewById(ViewIds.chatVoiceUnreadDot).getVisibility());
		assertEquals("the game is quiet while the player talks", Arrays.asList("pause", "resume"), sound);

		chatHome("Bob" + n);
		assertEquals(Arrays.asList("Ann" + n), sessions());
		openChat("Ann" + n);
		assertEquals(Arrays.asList("them: Hi Bob", "them: image", "them: voice 2\""), rows());
		Bitmap shown = ((BitmapDrawable) ((ImageView) row(1).findViewById(ViewIds.chatImage)).getDrawable()).getBitmap();
		// The mask keeps the top four bits of red, green and blue and drops alpha, so JPEG noise
		// in the low bits still passes. The expected value is 0xFF0000FF & 0xF0F0F0 = 0x0000F0.
		assertEquals("Ann's blue photo (as JPEG)", 0xFF0000FF & 0xF0F0F0, shown.getPixel(5, 5) & 0xF0F0F0);
		// Every media source is reported as 2000 ms long, so playback ends within the 2500 ms
		// passed below and the stop listener adds "resume".
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(2000, 0);
			}
		});
		sound.clear();
		tap(row(2).findViewById(ViewIds.chatVoiceClickLayout));
		pass(2500);
		assertEquals("Bob hears Ann's voice", Arrays.asList("pause", "resume"), sound);
		FileInputStream heard = new FileInputStream(message(2).media.path);
		assertArrayEquals(VOICE, heard.readAllBytes());
		heard.close();
		sendText("Hi Ann");
		sendPhoto(0xFF00FF00);
		talk(2800, false);

		chatHome("Ann" + n);
		openChat("Bob" + n);
		assertEquals(Arrays.asList("me: Hi Bob", "me: image", "me: voice 2\"", "them: Hi Ann", "them: image", "them: voice 3\""), rows());
		assertEquals(Arrays.asList("Hi Bob", "", "", "Hi Ann", "", ""), serverTexts(ann));
	}

	@Test
	public void sessionsAreNewestFirstAndAnOpenChatReadsWhatArrives() throws Exception {
		startGame();
		UserModel bob = login("Bob" + n), cid = login("Cid" + n), ann = login("Ann" + n);
		// Sending b1, then c1, then b2 makes Bob's chat the newest: Bob is listed first, with 2
		// unread against Cid's 1.
		say(bob, ann, "b1");
		say(cid, ann, "c1");
		say(bob, ann, "b2");

		chatHome("Ann" + n);
		assertEquals(Arrays.asList("Bob" + n, "Cid" + n), sessions());
		KTChatUser bobChat = new KTChatUser(), cidChat = new KTChatUser();
		bobChat.userId = bob.userId;
		cidChat.userId = cid.userId;
		Context context = AppContext.getContext();
		assertEquals(2, KTChat.unreadMessageCount(context, bobChat));
		assertEquals(1, KTChat.unreadMessageCount(context, cidChat));

		openChat("Bob" + n);
		assertEquals(Arrays.asList("them: b1", "them: b2"), rows());
		assertEquals("the open chat is read", 0, KTChat.unreadMessageCount(context, bobChat));
		say(bob, ann, "b3");
		say(cid, ann, "c2");
		pass(3500); // the open chat polls
		assertEquals(Arrays.asList("them: b1", "them: b2", "them: b3"), rows());
		assertEquals(0, KTChat.unreadMessageCount(context, bobChat));
		assertEquals("another chat's messages stay unread", 2, KTChat.unreadMessageCount(context, cidChat));
		back();
		assertEquals(Arrays.asList("Cid" + n, "Bob" + n), sessions());
	}

	@Test
	public void copiedAndDeletedMessagesAndADeletedOneStaysGoneAfterReload() throws Exception {
		startGame();
		UserModel bob = login("Bob" + n), ann = login("Ann" + n);
		say(bob, ann, "keep this");
		say(bob, ann, "drop this");
		chatHome("Ann" + n);
		openChat("Bob" + n);

		longPress(row(0).findViewById(ViewIds.chatTextLayout));
		tap("Copy");
		ClipboardManager clipboard = (ClipboardManager) AppContext.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("keep this", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		longPress(row(1).findViewById(ViewIds.chatTextLayout));
		tap("Delete");
		assertEquals(Arrays.asList("them: keep this"), rows());
		// Deleting removes the message on the server for Ann as well, not only on the device.
		assertEquals(Arrays.asList("keep this"), serverTexts(ann));

		login("Bob" + n); // another player on this phone; Ann's chats are read again from the phone when she is back
		chatHome("Ann" + n);
		openChat("Bob" + n);
		assertEquals(Arrays.asList("them: keep this"), rows());
	}

	@Test
	public void aMessageThatFailedIsSentAgainAtTheEndOrDeleted() {
		startGame();
		UserModel bob = login("Bob" + n), ann = login("Ann" + n);
		FriendEndpoints.befriend(id(ann), id(bob));
		chatHome("Ann" + n);
		openChat("Bob" + n);
		// Port 9 on localhost stands for an unreachable server, so both sends fail. The field is
		// set to null in finally even if a send throws.
		ReflectionHelpers.setStaticField(ApiUrls.class, "baseUrl", "http://127.0.0.1:9/"); // no network
		try {
			sendText("first");
			sendText("oops");
		} finally {
			ReflectionHelpers.setStaticField(ApiUrls.class, "baseUrl", null);
		}
		assertEquals(Arrays.asList("me: first (failed)", "me: oops (failed)"), rows());
		sendText("second");
		// Trace: the rows are first(failed), oops(failed), second. "Send again" on row 0 moves
		// "first" to the end and sends it, giving oops, second, first. Row 0 is now "oops", and
		// deleting it leaves second, first.
		tap(row(0).findViewById(ViewIds.sendStatus));
		tap("Send again");
		tap(row(0).findViewById(ViewIds.sendStatus));
		tap("Delete");
		assertEquals(Arrays.asList("me: second", "me: first"), rows());
		// The server only ever got "second" and then the resent "first"; "oops" never reached it.
		assertEquals(Arrays.asList("second", "first"), serverTexts(ann));
	}

	@Test
	public void aBlockedPlayersMessagesStop() throws Exception {
		startGame();
		UserModel bob = login("Bob" + n), ann = login("Ann" + n);
		FriendEndpoints.befriend(id(ann), id(bob));
		say(bob, ann, "before");
		chatHome("Ann" + n);
		openChat("Bob" + n);
		// The first toolbar button opens the menu that holds "Block".
		tap(((ViewGroup) find(ViewIds.toolbarButtonBar)).getChildAt(0));
		tap("Block");
		tap("OK");
		assertNotNull(findText("Bob" + n + " (blocked)"));

		chatHome("Bob" + n);
		openChat("Ann" + n);
		sendText("after");
		assertEquals("Bob's own message (from his other phone) and the one that bounced",
				Arrays.asList("me: before", "me: after (failed)"), rows());
		assertEquals(150601, say(bob, ann, "and again"));
		assertEquals(Arrays.asList("before"), serverTexts(ann));

		chatHome("Ann" + n);
		openChat("Bob" + n);
		assertEquals(Arrays.asList("them: before"), rows());
		assertNotNull(findText("Bob" + n + " (blocked)"));
	}

	@Test
	public void tooShortOrSlidAwayVoiceIsNotSentAndTheGameSoundComesBack() {
		startGame();
		UserModel bob = login("Bob" + n), ann = login("Ann" + n);
		FriendEndpoints.befriend(id(ann), id(bob));
		List<String> sound = gameSound();
		chatHome("Ann" + n);
		openChat("Bob" + n);

		// A 100 ms hold is too short. The overlay stays up, and its private state field is read
		// through reflection because no accessor is used. It is gone after 2500 ms.
		talk(100, false);
		assertTrue("the recording overlay says too short", find(ViewIds.volumeView).isShown());
		assertEquals(2, (int) (Integer) ReflectionHelpers.getField(find(ViewIds.volumeView), "state"));
		pass(2500);
		assertNull(find(ViewIds.volumeView));
		// Sliding away before release cancels the recording and sets the button text back.
		talk(1500, true);
		assertEquals("Hold to talk", ((TextView) find(ViewIds.talkButton)).getText().toString());
		assertEquals(Arrays.asList(), rows());
		assertEquals(Arrays.asList(), serverTexts(ann));
		// Each attempt pauses and resumes the game sound, even though neither one sends anything.
		assertEquals(Arrays.asList("pause", "resume", "pause", "resume"), sound);
	}

	@Test
	public void emojiPanelTypesEmojiAndDeletesOneAtATime() {
		startGame();
		UserModel bob = login("Bob" + n), ann = login("Ann" + n);
		FriendEndpoints.befriend(id(ann), id(bob));
		chatHome("Ann" + n);
		openChat("Bob" + n);
		EditText input = find(ViewIds.inputEdit);
		input.setText("Hi\u2764"); // a heart from the keyboard
		// Places the cursor at the end: the text is three chars long, because U+2764 is a single
		// char.
		input.setSelection(3);
		tap(find(ViewIds.functionButton));
		// This emoji is a surrogate pair of two chars, inserted at the cursor.
		tap("\ud83d\ude00");
		assertEquals("Hi\u2764\ud83d\ude00", input.getText().toString());
		// The first backspace removes both chars of the pair together; the second removes only
		// U+2764, leaving "Hi".
		tap("\u232B");
		assertEquals("Hi\u2764", input.getText().toString());
		tap("\u232B");
		assertEquals("one character goes, not the letter before it", "Hi", input.getText().toString());
		tap(find(ViewIds.sendButton));
		assertEquals(Arrays.asList("me: Hi"), rows());
	}

	@Test
	public void groupChatInTheGamesChatWindow() throws Exception {
		startGame();
		login("Bob" + n);
		login("Ann" + n);
		ChatWindow.open(game().get(), "stickmanfight");
		settle();
		assertNotNull("the game's group, by its key", findText("stickmanfight chat"));
		sendText("hello all " + n);
		back();
		// The first back only shows the toast; the second closes the window and clears
		// ChatWindow.rootView.
		assertEquals("Press again to leave.", ShadowToast.getTextOfLatestToast());
		back();
		assertNull(ChatWindow.rootView);

		// After a restart as Bob, the last row of the group is Ann's message, shown with her
		// nickname.
		startGame();
		login("Bob" + n);
		ChatWindow.open(game().get(), "stickmanfight");
		settle();
		List<String> rows = rows();
		assertEquals("them: hello all " + n, rows.get(rows.size() - 1));
		assertEquals("Ann" + n, ((TextView) row(rows.size() - 1).findViewById(ViewIds.chatNickname)).getText().toString());
		ChatWindow.close();

		// Once logged out, the window shows that group chat is not available.
		com.elmetia.login.LoginManager.logout();
		ChatWindow.open(game().get(), "stickmanfight");
		settle();
		assertNotNull(findText("Group chat is not available."));
		ChatWindow.close();

		// The feature flag sits in the server's seed and is read when the game starts, so a
		// restart follows. It is set back to 1 in finally so later tests get chat again.
		JSONObject features = SdkServer.store().seed().getJSONObject("baseinfo").getJSONObject("features");
		features.put("chat", 0);
		try {
			startGame();
			login("Bob" + n);
			ChatWindow.open(game().get(), "stickmanfight");
			settle();
			assertNotNull("chat switched off by the operator", findText("Group chat is not available."));
			ChatWindow.close();
		} finally {
			features.put("chat", 1); // read at the next start
		}
	}

	@Test
	public void olderMessagesComeAboveOnPullingDown() throws Exception {
		startGame();
		UserModel bob = login("Bob" + n), ann = login("Ann" + n);
		List<String> said = new ArrayList<String>();
		for (int i = 1; i <= 25; i++) {
			say(bob, ann, "m" + i);
			said.add("them: m" + i);
		}
		chatHome("Ann" + n);
		openChat("Bob" + n);
		// 25 messages were sent and the first page holds the latest 20: m6 to m25, which is
		// subList(5, 25).
		assertEquals("the latest 20", said.subList(5, 25), rows());

		((ListView) find(ViewIds.messageList)).setSelection(0); // scrolled to the top, the player pulls down
		View pull = find(ViewIds.FRAMEWORK_PULLREFRESH_VIEW);
		// A drag from y=10 down to y=400 and a release there, with the list at its top, loads the
		// five older messages above.
		touch(pull, MotionEvent.ACTION_DOWN, 50, 10);
		touch(pull, MotionEvent.ACTION_MOVE, 50, 400);
		touch(pull, MotionEvent.ACTION_UP, 50, 400);
		assertEquals(said, rows());
	}
}
