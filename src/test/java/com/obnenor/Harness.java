package com.obnenor;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserModel;
import com.elmetia.tools.Tools;
import com.lanvotec.net.KTNetDefaultDispatcher;
import com.lanvotec.net.ResponseCache;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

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

	private static ActivityController<GameActivity> game;

	/** Starts the server stand-in and the game's Activity (which starts the SDK and its window), and settles. */
	public static GameActivity startGame() {
		SdkServer.start();
		// a start is a new process; the clock starts again with each test, so an earlier test's last click goes
		ReflectionHelpers.setStaticField(ThrottledClickListener.class, "lastGlobalClickTime", 0L);
		ReflectionHelpers.setStaticField(Tools.class, "lastClickTime", 0L);
		ResponseCache.clear(); // nor does it keep an earlier game's cached answers
		game = Robolectric.buildActivity(GameActivity.class).setup();
		settle();
		return game.get();
	}

	/** The lifecycle of the game's Activity of the last startGame (pause, resume...) as Android drives it. */
	public static ActivityController<GameActivity> game() {
		return game;
	}

	/**
	 * Logs this player in as the app does with a login answer (the player is made in the stand-in's store the first
	 * time); a player already logged in logs out first. Stands for the account pages' login until those are joined.
	 */
	public static UserModel login(String nickname) {
		Store store = SdkServer.store();
		JSONObject answer;
		synchronized (store) {
			JSONObject user = null;
			for (JSONObject u : store.users()) {
				if (nickname.equals(u.optString("nickname"))) {
					user = u;
				}
			}
			try {
				if (user == null) {
					user = store.addUser(new JSONObject().put("nickname", nickname));
				}
				answer = new JSONObject(user.toString()).put("user_token", store.issueToken(user.getLong("user_id")));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		if (LoginManager.isLoggedIn()) {
			LoginManager.logout();
		}
		LoginManager.setLoginUser(UserModel.parse(answer));
		settle();
		return LoginManager.getLoginUser();
	}

	/**
	 * Runs the main looper until no request is in flight and nothing is left to run, for a few rounds in a row; its
	 * clock moves on as the real one does (short delays the program posts come due, as on a device).
	 */
	public static void settle() {
		Map<?, ?> active = ReflectionHelpers.getStaticField(KTNetDefaultDispatcher.class, "active");
		long end = System.currentTimeMillis() + 15000;
		int quiet = 0;
		while (quiet < 4) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			quiet = active.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
			if (System.currentTimeMillis() > end) {
				fail("the program did not settle: " + active.size() + " requests in flight");
			}
			sleep(25);
		}
	}

	/** Settles until the condition holds (images, polls and other work that is not a request). */
	public static void waitUntil(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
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
		settle();
	}

	/** The windows on screen, the top one last. */
	public static List<View> roots() {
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
		TextView view = findText(text);
		assertTrue("no \"" + text + "\" on screen: " + screenText(), view != null);
		tap(view);
	}

	/**
	 * Taps the view (the tap goes to it or, as on a screen, to the nearest clickable view around it) and settles.
	 * Taps come a user's pace apart (the clicks' throttle counts uptime).
	 */
	public static void tap(View view) {
		assertTrue(view + " is not shown", view != null && view.isShown());
		while (!view.isClickable() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		view.performClick();
		settle();
	}

	/** Long-presses the view (a user's pace after the last tap) and settles. */
	public static void longPress(View view) {
		assertTrue(view + " is not shown", view != null && view.isShown());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		view.performLongClick();
		settle();
	}

	/** Lets this much time pass (a user waits, or holds a button down) on both of the program's clocks, and settles. */
	public static void pass(long millis) {
		long start = System.currentTimeMillis(), last = start;
		while (last - start < millis) {
			sleep(25);
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
		}
		settle();
	}

	/** Taps the link with this text in the shown text that holds it, and settles. */
	public static void tapLink(String link) {
		for (View root : roots()) {
			TextView view = findTextContaining(root, link);
			if (view != null) {
				Spanned text = (Spanned) view.getText();
				int at = text.toString().indexOf(link);
				ClickableSpan[] spans = text.getSpans(at, at + link.length(), ClickableSpan.class);
				assertTrue("\"" + link + "\" is no link", spans.length > 0);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
				spans[0].onClick(view);
				settle();
				return;
			}
		}
		fail("no \"" + link + "\" on screen: " + screenText());
	}

	/** Presses the device's back key in the top window, and settles. */
	public static void back() {
		List<View> roots = roots();
		View top = roots.get(roots.size() - 1);
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	/** All the texts shown, window by window, in order. */
	public static String screenText() {
		StringBuilder out = new StringBuilder();
		for (View root : roots()) {
			appendTexts(root, out);
		}
		return out.toString();
	}

	private static TextView findText(View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				TextView found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static TextView findTextContaining(View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findTextContaining(group.getChildAt(i), text);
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

	private static void appendTexts(View view, StringBuilder out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				appendTexts(group.getChildAt(i), out);
			}
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
