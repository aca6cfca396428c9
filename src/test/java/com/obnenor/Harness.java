package com.obnenor;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.model.UserModel;
import com.elmetia.page.PageController;
import com.lanvotec.net.KTNetDefaultDispatcher;
import com.lanvotec.net.KTNetRequest;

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

/**
 * The tests' host: starts the server stand-in and the game as Android would, and waits for the program's worker
 * threads and main looper the way a user waits for the screen to settle.
 */
public class Harness {

	private static ActivityController<GameActivity> game;

	/** Starts the server stand-in and the game's Activity (which starts the SDK and its window), and settles. */
	public static GameActivity startGame() {
		SdkServer.start();
		// a new run of the app: the clock starts again, so the last tap of an earlier test must not swallow taps,
		// and answers an earlier test's main looper never delivered are not waited for
		ReflectionHelpers.setStaticField(ThrottledClickListener.class, "lastGlobalClickTime", 0L);
		((Map<?, ?>) ReflectionHelpers.getStaticField(KTNetDefaultDispatcher.class, "active")).clear();
		game = Robolectric.buildActivity(GameActivity.class).setup();
		settle();
		return game.get();
	}

	/** The player leaves the game (e.g. the home button): its Activity pauses. */
	public static void pauseGame() {
		game.pause();
		settle();
	}

	/**
	 * Logs a new player in as the app does after a login (until the account endpoints are in): the user is made in
	 * the stand-in's Store with a token and given to LoginManager's own setter; an open login page (or null) is then
	 * closed as the login pages close themselves (LoginManager.onLoginFinished).
	 */
	public static UserModel login(String nickname, PageController loginPage) {
		try {
			JSONObject user = new JSONObject().put("nickname", nickname);
			synchronized (SdkServer.store()) {
				SdkServer.store().addUser(user);
				user = new JSONObject(user.toString()).put("user_token", SdkServer.store().issueToken(user.getLong("user_id")));
			}
			UserModel model = UserModel.parse(user);
			LoginManager.setLoginUser(model);
			if (loginPage != null) {
				LoginManager.onLoginFinished(AppContext.getContext(), new LoginSettings(), loginPage);
			}
			settle();
			return model;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until no request is in flight and nothing is left to run, for a few rounds in a row. */
	public static void settle() {
		Map<?, ?> active = ReflectionHelpers.getStaticField(KTNetDefaultDispatcher.class, "active");
		long end = System.currentTimeMillis() + 15000;
		int quiet = 0;
		while (quiet < 4) {
			shadowOf(Looper.getMainLooper()).idle();
			quiet = active.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
			if (System.currentTimeMillis() > end) {
				StringBuilder urls = new StringBuilder();
				for (Object request : active.values()) {
					urls.append(' ').append(((KTNetRequest) request).getURL());
				}
				fail("the program did not settle, requests in flight:" + urls);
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
				shadowOf(Looper.getMainLooper()).idle();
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

	/** Taps the view (the tap goes to it or to the nearest parent that takes clicks, as a finger's does) and settles. */
	public static void tap(View view) {
		assertTrue(view + " is not shown", view != null && view.isShown());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a user's pause: click throttles pass
		View target = view;
		while (!target.hasOnClickListeners() && target.getParent() instanceof ViewGroup) {
			target = (View) target.getParent();
		}
		(target.hasOnClickListeners() ? target : view).performClick();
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
