package com.obnenor;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.ui.ControllerManager;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserModel;
import com.elmetia.tools.StringFormatter;
import com.elmetia.tools.Tools;
import com.elmetia.widget.PullRefreshView;
import com.lanvotec.net.KTNetDefaultDispatcher;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.ResponseCache;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.server.SdkServer;
import standin.server.Store;

/**
 * The tests' host: starts the server stand-in and the game as Android would, and waits for the program's worker
 * threads and main looper the way a user waits for the screen to settle.
 */
public class Harness {

	/**
	 * Holds the controller of the last startGame; pauseGame and game() act on it, so call
	 * startGame first.
	 */
	private static ActivityController<GameActivity> game;

	/** Starts the server stand-in and the game's Activity (which starts the SDK and its window), and settles. */
	public static GameActivity startGame() {
		return startGame(null);
	}

	/** startGame with the game's Activity started by this intent (extras as a notification would give them). */
	public static GameActivity startGame(Intent intent) {
		SdkServer.start();
		// a start as in a new process: nothing left of an earlier test (its requests report to its own looper, its
		// window, cached answers, click clocks and code countdown ran on its clock)
		ReflectionHelpers.<Map<?, ?>>getStaticField(KTNetDefaultDispatcher.class, "active").clear();
		ControllerManager.close(0);
		ResponseCache.clear();
		ReflectionHelpers.setStaticField(ThrottledClickListener.class, "lastGlobalClickTime", 0L);
		ReflectionHelpers.setStaticField(Tools.class, "lastClickTime", 0L);
		ReflectionHelpers.setStaticField(StringFormatter.class, "timer", null);
		// Must run before buildActivity, because the SDK's decoder threads start with the
		// Activity.
		warmUpGraphics();
		game = Robolectric.buildActivity(GameActivity.class, intent).setup();
		settle();
		return game.get();
	}

	/**
	 * Robolectric's native graphics look up their Java names on the first decode of a file, once a process; decoder
	 * threads of the SDK meeting there at once run out of stack and deadlock with the garbage collector. The test's
	 * thread makes that first decode alone.
	 */
	private static void warmUpGraphics() {
		try {
			File file = File.createTempFile("warm", ".png");
			FileOutputStream out = new FileOutputStream(file);
			// A 4 x 4 picture is enough to make the first decode; PNG is lossless, so the quality
			// of 100 has no effect.
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			BitmapFactory.decodeFile(file.getPath());
			file.delete();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The player leaves the game (e.g. the home button): its Activity pauses. */
	public static void pauseGame() {
		game.pause();
	}

	/** The lifecycle of the game's Activity of the last startGame (pause, resume...) as Android drives it. */
	public static ActivityController<GameActivity> game() {
		return game;
	}

	/** The password of the players newPlayer makes. */
	public static final String PASSWORD = "secret1";
	private static int players;

	/**
	 * Registers a new player (a unique username, PASSWORD) the way the app does, through LoginManager on the server
	 * stand-in, and leaves them logged in. Call it after startGame.
	 */
	public static UserModel newPlayer() {
		// The counter keeps names apart within one run, and the time part keeps them apart across
		// runs (third player at nanoTime 123456789 gives "player3x456789").
		String username = "player" + (++players) + "x" + System.nanoTime() % 1000000;
		LoginManager.registerWithUsername(username, PASSWORD, null);
		settle();
		UserModel player = LoginManager.getLoginUser();
		assertTrue("registering " + username + " failed", player != null && username.equals(player.username));
		return player;
	}

	/**
	 * Logs this player in as the app does with a login answer (the player is made in the stand-in's store the first
	 * time); a player already logged in logs out first.
	 */
	public static UserModel login(String nickname) {
		Store store = SdkServer.store();
		JSONObject answer;
		// The lookup and the add happen under the store's lock, so together they are one step for
		// any code that locks the same store.
		synchronized (store) {
			JSONObject user = null;
			// No break: when several users share the nickname, the last one listed wins.
			for (JSONObject u : store.users()) {
				if (nickname.equals(u.optString("nickname"))) {
					user = u;
				}
			}
			try {
				if (user == null) {
					user = store.addUser(new JSONObject().put("nickname", nickname));
				}
				// The answer is a copy made from the text, so adding user_token leaves the stored
				// user unchanged.
				answer = new JSONObject(user.toString()).put("user_token", store.issueToken(user.getLong("user_id")));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		if (LoginManager.isLoggedIn()) {
			LoginManager.logout();
		}
		LoginManager.handleLoginResult(true, UserModel.parse(answer), null, null);
		settle();
		return LoginManager.getLoginUser();
	}

	/**
	 * Runs the main looper until no request is in flight and nothing is left to run, for a few rounds in a row; its
	 * clock moves on as the real one does (short delays the program posts come due, as on a device).
	 */
	public static void settle() {
		Map<?, ?> active = ReflectionHelpers.getStaticField(KTNetDefaultDispatcher.class, "active");
		// The limit is wall time, not the looper's clock, so a program that keeps posting work
		// still fails after 15 s.
		long end = System.currentTimeMillis() + 15000;
		int quiet = 0;
		// Four quiet rounds in a row (about 100 ms) are needed, since a worker thread can post to
		// the looper just after one quiet check; any busy round starts the count again.
		while (quiet < 4) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			quiet = active.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
			if (System.currentTimeMillis() > end) {
				StringBuilder urls = new StringBuilder();
				for (Object request : active.values()) {
					urls.append(' ').append(((KTNetRequest) request).getURL());
				}
				fail("the program did not settle, requests in flight:" + urls);
			}
			// A real pause lets the worker threads run; the looper's clock moved separately in
			// idleFor.
			sleep(25);
		}
	}

	/** Settles until the condition holds (images, polls and other work that is not a request). */
	public static void waitUntil(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			// fail throws an AssertionError, which is an Error and passes the catch unchanged;
			// only exceptions from the condition are wrapped.
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					fail("timed out waiting for " + what);
				}
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
				sleep(25);
			}
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
		// Settles afterwards so work started by what the condition waited for also finishes.
		settle();
	}

	/** Waits for the shown list or grid to hold n items (pictures are read and decoded in the background). */
	public static AdapterView<?> waitForItems(final int id, final int n) {
		waitUntil(n + " items", new Callable<Boolean>() {
			public Boolean call() {
				AdapterView<?> list = find(id);
				// The count must be exact: a list that grows past n never matches and times out.
				return list != null && list.getCount() == n;
			}
		});
		return find(id);
	}

	/** Lets this much time pass (a user waits, or holds a button down) on both of the program's clocks, and settles. */
	public static void pass(long millis) {
		// The looper's clock advances by the real time measured each round, so both clocks stay
		// together; the last round can overshoot by about 25 ms.
		long start = System.currentTimeMillis(), last = start;
		while (last - start < millis) {
			sleep(25);
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
		}
		settle();
	}

	private static long downTime;

	/** Sends one touch event (x, y in the view's coordinates), 20 ms after the last one; runs nothing else. */
	public static void touch(View view, int action, float x, float y) {
		// Every event comes 20 ms after the last, so the ten moves of a drag span 200 ms of
		// uptime.
		ShadowSystemClock.advanceBy(Duration.ofMillis(20));
		long now = SystemClock.uptimeMillis();
		// All events of one gesture carry the time of its ACTION_DOWN, as MotionEvent expects.
		downTime = action == MotionEvent.ACTION_DOWN ? now : downTime;
		MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		// The event goes back to the pool and must not be used after this.
		event.recycle();
	}

	/** A finger drags over the view from (x, y) by (dx, dy), rests, and lifts (no fling); then settles. */
	public static void drag(View view, float x, float y, float dx, float dy) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 10; i++) {
			touch(view, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
		}
		// The rest before the last move leaves no recent motion, so lifting the finger gives no
		// fling velocity (a 2000 px drag moves 200 px per 20 ms step).
		pass(300);
		touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
		touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
		pass(500);
	}

	/** Presses the view long (or the nearest long-clickable view around it) and settles. */
	public static void longPress(View view) {
		assertTrue(view + " is not shown", view != null && view.isShown());
		while (!view.isLongClickable() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700)); // a user's pace after the last tap
		view.performLongClick();
		settle();
	}

	/** Scrolls the list to its end, as a finger would after a pause, and settles (lists load their next page). */
	public static void scrollToEnd(AbsListView list) {
		// This only moves the clock; the settle below runs what came due.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		list.setSelection(list.getCount() - 1);
		settle();
	}

	/** Pulls the top-most shown pull-to-refresh view down, as a finger would, and settles. */
	public static void pullToRefresh() {
		List<View> roots = roots();
		PullRefreshView pull = null;
		// Searches windows from the top down; the first view found wins.
		for (int i = roots.size() - 1; i >= 0 && pull == null; i--) {
			pull = findPullRefresh(roots.get(i));
		}
		assertTrue("nothing to pull on screen", pull != null);
		drag(pull, 10, 10, 0, 2000);
	}

	/** The windows on screen, the top one last. */
	public static List<View> roots() {
		// This is WindowManagerGlobal's private list, in the order the windows were added; the
		// copy keeps the callers' loops unaffected by windows that open or close meanwhile.
		List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
		return new ArrayList<View>(roots);
	}

	/** The shown view with exactly this text, in the top-most window that has one. */
	public static TextView findText(String text) {
		List<View> roots = roots();
		for (int i = roots.size() - 1; i >= 0; i--) {
			TextView found = findText(roots.get(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The shown view with this id, in the top-most window that has one. */
	@SuppressWarnings("unchecked")
	public static <T extends View> T find(int id) {
		List<View> roots = roots();
		for (int i = roots.size() - 1; i >= 0; i--) {
			View found = find(roots.get(i), id);
			if (found != null) {
				return (T) found;
			}
		}
		return null;
	}

	/** Taps the shown view with this text and settles. */
	public static void tap(String text) {
		View view = findText(text);
		assertTrue("no \"" + text + "\" on screen: " + screenText(), view != null);
		tap(view);
	}

	/**
	 * Taps the view (the tap goes to it or, as on a screen, to the nearest view around it that takes clicks) and
	 * settles. Taps come a user's pace apart (the clicks' throttles count uptime).
	 */
	public static void tap(View view) {
		assertTrue(view + " is not shown", view != null && view.isShown());
		// Climbs to the nearest ancestor that takes clicks; if none does, the root is clicked.
		while (!view.isClickable() && !view.hasOnClickListeners() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		// A second of uptime passes so that click throttles, which count uptime, accept this tap;
		// due work runs as well.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		view.performClick();
		settle();
	}

	/** Taps the item at this position of a shown list or grid, as a user taps its row, and settles. */
	public static void tapItem(AdapterView<?> list, int position) {
		assertTrue(list + " is not shown", list != null && list.isShown());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// row is null when the position is scrolled off screen; the item click still goes out,
		// with a null view.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		settle();
	}

	/** Taps the shown icon (an ImageView showing this drawable resource: a tab, a toolbar button...) and settles. */
	public static void tapIcon(int drawableRes) {
		List<View> roots = roots();
		View icon = null;
		for (int i = roots.size() - 1; i >= 0 && icon == null; i--) {
			icon = findIcon(roots.get(i), drawableRes);
		}
		assertTrue("no icon " + drawableRes + " on screen: " + screenText(), icon != null);
		while (!icon.hasOnClickListeners() && icon.getParent() instanceof View) {
			icon = (View) icon.getParent();
		}
		tap(icon);
	}

	/** Taps the link (a ClickableSpan) with this text in a shown text and settles. */
	public static void tapLink(String text) {
		for (TextView view : texts()) {
			if (view.getText() instanceof Spanned) {
				Spanned spanned = (Spanned) view.getText();
				for (ClickableSpan link : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
					// Only a span whose own text equals the given text, exactly and in full,
					// matches.
					if (text.equals(spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString())) {
						shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
						link.onClick(view);
						settle();
						return;
					}
				}
			}
		}
		fail("no link \"" + text + "\" on screen: " + screenText());
	}

	/** Types the text into the shown text field with this id (replacing what it held) and settles. */
	public static void enter(int id, String text) {
		TextView field = find(id);
		assertTrue("no field " + id + " on screen: " + screenText(), field != null);
		// setText replaces the text and notifies text watchers; no key events are sent.
		field.setText(text);
		settle();
	}

	/** Presses the device's back key in the top window, and settles. */
	public static void back() {
		List<View> roots = roots();
		View top = roots.get(roots.size() - 1);
		// Android acts on back at the UP that follows a tracked DOWN, so both are sent.
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	/**
	 * Mounts the device's external storage and gives it a gallery (MediaStore, Robolectric's FakeMediaProvider); call it
	 * once a test, after startGame. The fake keeps pictures and videos in one table and lists both for either kind:
	 * give a test one kind at a time.
	 */
	public static void mountGallery() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// "media" is MediaStore's authority, so MediaStore URIs resolve to this provider.
		Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
	}

	/** Puts a w x h picture of one colour (a PNG) into the gallery's Pictures/folder. @return its file path */
	public static String addPhoto(String folder, int color, int w, int h) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		return addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/" + folder, "p.png", "image/png", 0,
				png.toByteArray());
	}

	/** Puts a video file (its bytes, its length in ms) into the gallery's folder (e.g. Movies). @return its file path */
	public static String addVideo(String folder, String name, long ms, byte[] bytes) throws Exception {
		return addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, folder, name, "video/mp4", ms, bytes);
	}

	private static String addMedia(Uri table, String folder, String name, String type, long ms, byte[] bytes) throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, type);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
		values.put(MediaStore.MediaColumns.SIZE, bytes.length);
		// DURATION is set for pictures too; for them it is 0.
		values.put(MediaStore.Video.VideoColumns.DURATION, ms);
		Uri uri = resolver.insert(table, values);
		OutputStream out = resolver.openOutputStream(uri);
		out.write(bytes);
		out.close();
		// DATA holds the file path the provider gave the new row.
		Cursor cursor = resolver.query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		cursor.moveToFirst();
		String path = cursor.getString(0);
		cursor.close();
		return path;
	}

	/**
	 * SystemClock.sleep waits on a device; Robolectric's moves its clock on at once instead, so a thread that polls with
	 * it (the video player's) would run without pause. Tests that play videos take this shadow (@Config(shadows)).
	 */
	@Implements(SystemClock.class)
	public static class SleepingClock extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long ms) {
			// A real wait on the calling thread; the looper's clock does not move here.
			Harness.sleep(ms);
		}
	}

	/** All the texts shown, window by window, in order. */
	public static String screenText() {
		StringBuilder out = new StringBuilder();
		for (TextView view : texts()) {
			out.append(view.getText()).append('\n');
		}
		return out.toString();
	}

	/** The shown text views with a text, window by window, in order. */
	public static List<TextView> texts() {
		List<TextView> out = new ArrayList<TextView>();
		for (View root : roots()) {
			appendTexts(root, out);
		}
		return out;
	}

	/** The shown view with exactly this text inside this view (or the view itself), or null. */
	public static TextView findText(View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		// Matches only when the whole text is equal, not a part of it.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Children are searched from last to first; the last child is drawn on top, so the
			// top-most sibling wins.
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				TextView found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static View findIcon(View view, int drawableRes) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
				&& shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == drawableRes) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View found = findIcon(group.getChildAt(i), drawableRes);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static View find(View view, int id) {
		if (!view.isShown()) {
			return null;
		}
		if (view.getId() == id) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View found = find(group.getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void appendTexts(View view, List<TextView> out) {
		if (!view.isShown()) {
			return;
		}
		// Empty texts are left out; children come first to last here, unlike the finders, so the
		// output follows drawing order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add((TextView) view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				appendTexts(group.getChildAt(i), out);
			}
		}
	}

	private static PullRefreshView findPullRefresh(View view) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof PullRefreshView) {
			return (PullRefreshView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				PullRefreshView found = findPullRefresh(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Sleep ends early; the flag is set again so callers can still see the interrupt.
			Thread.currentThread().interrupt();
		}
	}
}
