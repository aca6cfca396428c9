package com.obnenor;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.elmetia.core.ui.ThrottledClickListener;
import com.lanvotec.net.KTNetDefaultDispatcher;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.server.SdkServer;

/**
 * The tests' host: starts the server stand-in and the game as Android would, and waits for the program's worker
 * threads and main looper the way a user waits for the screen to settle.
 */
public class Harness {

	/** Starts the server stand-in and the game's Activity (which starts the SDK and its window), and settles. */
	public static GameActivity startGame() {
		SdkServer.start();
		// requests an earlier test left in flight answer to that test's main looper, never to this one
		ReflectionHelpers.<Map<?, ?>>getStaticField(KTNetDefaultDispatcher.class, "active").clear();
		// each test's clock starts anew: the last tap of an earlier test must not throttle this one's
		ReflectionHelpers.setStaticField(ThrottledClickListener.class, "lastGlobalClickTime", -100000L);
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		settle();
		return activity;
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

	/** Lets this much time pass on the main looper's clock (animations, tap and long-press timeouts), then settles. */
	public static void pass(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
		settle();
	}

	private static long downTime;

	/** Sends one touch event (x, y in the view's coordinates), 20 ms after the last one; runs nothing else. */
	public static void touch(View view, int action, float x, float y) {
		ShadowSystemClock.advanceBy(Duration.ofMillis(20));
		long now = SystemClock.uptimeMillis();
		downTime = action == MotionEvent.ACTION_DOWN ? now : downTime;
		MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A finger drags over the view from (x, y) by (dx, dy), rests, and lifts (no fling); then settles. */
	public static void drag(View view, float x, float y, float dx, float dy) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 10; i++) {
			touch(view, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
		}
		pass(300);
		touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
		touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
		pass(500);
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

	/** Taps the view and settles. */
	public static void tap(View view) {
		assertTrue(view + " is not shown", view != null && view.isShown());
		view.performClick();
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
