package com.obnenor;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserModel;
import com.elmetia.widget.PullRefreshView;
import com.lanvotec.net.KTNetDefaultDispatcher;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;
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

	/** Starts the server stand-in and the game's Activity (which starts the SDK and its window), and settles. */
	public static GameActivity startGame() {
		SdkServer.start();
		// the clock starts over in each test while the program's statics stay: the last tap is long ago
		ReflectionHelpers.setStaticField(ThrottledClickListener.class, "lastGlobalClickTime", 0L);
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		settle();
		return activity;
	}

	private static GameActivity activity;

	/** Presses the device's back button (the game forwards it to the SDK) and settles. */
	public static void back() {
		activity.onBackPressed();
		settle();
	}

	/**
	 * Logs the player of this nickname in (made first when the stand-in has none). Until the account endpoints are in,
	 * the stand-in's store gives the player a token, and the app takes the player as it takes a login answer
	 * (LoginManager.handleLoginResult).
	 */
	public static UserModel login(String nickname) {
		Store store = SdkServer.store();
		JSONObject json = null;
		try {
			synchronized (store) {
				for (JSONObject user : store.users()) {
					if (nickname.equals(user.optString("nickname"))) {
						json = user;
					}
				}
				json = new JSONObject((json != null ? json : store.addUser(new JSONObject().put("nickname", nickname))).toString());
				json.put("user_token", store.issueToken(json.getLong("user_id")));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		UserModel user = UserModel.parse(json);
		LoginManager.handleLoginResult(true, user, null, null);
		settle();
		return user;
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

	/** Taps the view (the tap goes to it or, as on a screen, to the nearest clickable view around it) and settles. */
	public static void tap(View view) {
		assertTrue(view + " is not shown", view != null && view.isShown());
		while (!view.isClickable() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		ShadowSystemClock.advanceBy(Duration.ofMillis(700)); // a user's pause: taps closer together are dropped
		view.performClick();
		settle();
	}

	/** Presses the view long (or the nearest long-clickable view around it) and settles. */
	public static void longPress(View view) {
		assertTrue(view + " is not shown", view != null && view.isShown());
		while (!view.isLongClickable() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		view.performLongClick();
		settle();
	}

	/** Scrolls the list to its end, as a finger would after a pause, and settles (lists load their next page). */
	public static void scrollToEnd(android.widget.AbsListView list) {
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		list.setSelection(list.getCount() - 1);
		settle();
	}

	/** Pulls the top-most shown list down to refresh it, as a finger would, and settles. */
	public static void pullToRefresh() {
		List<View> roots = roots();
		PullRefreshView pull = null;
		for (int i = roots.size() - 1; i >= 0 && pull == null; i--) {
			pull = findPullRefresh(roots.get(i));
		}
		assertTrue("nothing to pull on screen", pull != null);
		long t = android.os.SystemClock.uptimeMillis();
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 400, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 2000, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 10, 2000, 0));
		settle();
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
