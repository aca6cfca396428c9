/*
 * Exercises the foundation library directly: NotificationCenter delivery, bitmap loading and
 * caching, plugin dispatch, the analytics facade, ParamChecker rules and CountdownTimer. Tests
 * that need the SDK's configuration first call Harness.startGame, which starts SdkServer and the
 * game's Activity; the others use the classes alone. Work that crosses threads or the main looper
 * is awaited through Harness.settle and waitUntil, or by moving the paused main looper's clock
 * with idleFor.
 */
package com.lanvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import com.elmetia.analytics.Analytics;
import com.elmetia.bitmap.BitmapManager;
import com.lanvotec.foundation.FoundationConfig;
import com.lanvotec.imagecache.ImageCache;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.util.CountdownTimer;
import com.lanvotec.util.ParamChecker;
import com.lanvotec.util.bitmap.BitmapCallback;
import com.lanvotec.util.bitmap.BitmapConfig;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.obnenor.Harness;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

import standin.plugin.StandinAnalyticsPlugin;
import standin.server.SdkServer;

/** The foundation library (notifications, bitmaps, plugins, analytics facade) and its rules. */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

	/** Records what it gets and on which thread. */
	static class Recorder implements Observer {
		final List<Notification> got = new ArrayList<Notification>();
		/**
		 * Set once any delivery runs off the main looper and never cleared, so a single stray call
		 * fails the test.
		 */
		boolean offMain;

		public void update(Observable o, Object data) {
			offMain |= Looper.myLooper() != Looper.getMainLooper();
			got.add((Notification) data);
		}
	}

	@Test
	public void notificationsReachTheirObserversByNameOnTheMainThreadUntilRemoved() throws Exception {
		// A unique name, so observers left by other tests cannot hear these posts.
		final String name = "test.note." + System.nanoTime();
		Recorder a = new Recorder();
		Recorder other = new Recorder();
		NotificationCenter.addObserver(a, name);
		NotificationCenter.addObserver(other, name + ".other");
		Thread worker = new Thread(new Runnable() {
			public void run() {
				Notification n = new Notification(name);
				n.data = "payload";
				NotificationCenter.post(n);
			}
		});
		worker.start();
		worker.join();
		// The worker's post has returned, yet nothing has been delivered; delivery waits until the
		// main looper runs inside settle.
		assertTrue("a worker's post waits for the main thread", a.got.isEmpty());
		Harness.settle();
		assertEquals(1, a.got.size());
		assertEquals("payload", a.got.get(0).data);
		assertFalse(a.offMain);
		assertTrue("another name hears nothing", other.got.isEmpty());

		// Posted from the main thread, these posts reach observers before the next assertion
		// without any settle. other now counts only the one post to name.
		NotificationCenter.addObserver(other, name);
		NotificationCenter.removeObserver(other, name + ".other");
		NotificationCenter.removeObserver(a);
		NotificationCenter.post(name);
		NotificationCenter.post(name + ".other");
		assertEquals("removed: no more", 1, a.got.size());
		assertEquals("removed from one name only", 1, other.got.size());
		NotificationCenter.removeObserver(other);
	}

	private static byte[] png(int color) {
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An 8x8 image of one colour, so any pixel such as (4, 4) shows which image was decoded.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static Bitmap load(BitmapConfig config, String url) {
		// One-element arrays let the anonymous callback set results that this thread reads. done
		// is also set on failure, and got[0] then stays null.
		final Bitmap[] got = new Bitmap[1];
		final boolean[] done = new boolean[1];
		config.load(url, new BitmapCallback() {
			@Override
			public void onLoadComplete(String u, Bitmap bmp) {
				got[0] = bmp;
				done[0] = true;
			}

			@Override
			public void onLoadFailed(String u) {
				done[0] = true;
			}
		});
		Harness.waitUntil("the image", new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		});
		return got[0];
	}

	@Test
	public void imageFromLoopbackLoadsThenComesFromMemoryAndDisk() throws Exception {
		// Mounted storage lets ImageCache write its disk copy, which the disk check below needs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device with its storage (Robolectric: removed)
		Harness.startGame();
		String url = SdkServer.store().saveFile(png(Color.RED), ".png");
		BitmapConfig config = BitmapManager.getBitmapConfig();

		Bitmap first = load(config, url);
		assertEquals(Color.RED, first.getPixel(4, 4));
		// assertSame requires the same Bitmap object, not an equal decode, which proves the memory
		// cache answered.
		assertSame("second load from memory", first, load(config, url));

		File cached = new File(ImageCache.getCachedImagePath(url));
		assertTrue("written to the disk cache", cached.isFile());
		assertEquals("the disk key", BitmapUtil.generateKey(url) + ".cache", cached.getName());
		// Overwriting the cached file with a blue image makes the next decoded colour show its
		// source: red would mean the network, blue the disk.
		FileOutputStream out = new FileOutputStream(cached);
		out.write(png(Color.BLUE));
		out.close();
		BitmapManager.clearCache();
		assertEquals("memory emptied, read from disk", Color.BLUE, load(config, url).getPixel(4, 4));
	}

	@Test
	public void pluginActionRunsToItsCallbackAndAnUnknownPluginFails() {
		// Zeroed first, so the 1280 seen after startGame can only come from initialisation during
		// the start.
		FoundationConfig.maxImageWidth = 0;
		Activity activity = Harness.startGame();
		assertEquals("FoundationConfig.init ran at the start", 1280, FoundationConfig.maxImageWidth);
		assertNotEquals(0, com.lanvotec.foundation.res.ResourceIds.ColorRes.themeColor);

		final List<Object> results = new ArrayList<Object>();
		KTPluginExecutor.Callback callback = new KTPluginExecutor.Callback() {
			public void onExecutionSuccess(Object result) {
				results.add(result);
			}

			public void onExecutionFailure(KTPluginError error) {
				results.add(error.code);
			}
		};
		KTSNS.authorize(activity, "standin_sns", callback);
		// Two failures that never reach an action: an unknown plugin name gives NOT_INSTALLED, and
		// an unknown action on a known plugin gives UNSUPPORTED.
		KTPluginExecutor.execute(activity, "no_such_plugin", "authorize", null, callback);
		KTPluginExecutor.execute(activity, "standin_sns", "no_such_action", null, callback);
		Harness.settle();
		// All three callbacks arrive by the settle, in call order, which the indexed checks below
		// rely on.
		assertEquals(3, results.size());
		assertEquals("sns_user_1", ((KTSNSAccount) results.get(0)).getUserId());
		assertEquals(KTPluginError.NOT_INSTALLED, results.get(1));
		assertEquals(KTPluginError.UNSUPPORTED, results.get(2));
	}

	@Test
	public void analyticsEventsReachTheUm4ktPlugin() {
		Activity activity = Harness.startGame();
		// A unique event id lets the loop pick this test's event out of
		// StandinAnalyticsPlugin.events, which keeps earlier tests' events; the last match wins.
		String id = "test_event_" + System.nanoTime();
		Analytics.logEvent(activity, id, Collections.singletonMap("page", "home"));
		Harness.settle();
		StandinAnalyticsPlugin.Event got = null;
		for (StandinAnalyticsPlugin.Event e : new ArrayList<StandinAnalyticsPlugin.Event>(StandinAnalyticsPlugin.events))
			got = id.equals(e.data.get("eventId")) ? e : got;
		assertEquals("logEvent", got.action);
		assertEquals("the key from baseinfo", "standin-um4kt-key", got.data.get("appKey"));
		assertEquals(Collections.singletonMap("page", "home"), got.data.get("params"));
	}

	@Test
	public void paramCheckerRules() throws Exception {
		// A null rule array makes a checker that accepts any field, even a null value.
		assertTrue("no rules: everything passes", ParamChecker.create(null).check("orderId", null));
		ParamChecker checker = ParamChecker.create(new JSONArray("[{\"name\":\"orderId\",\"required\":true,\"max_length\":4},"
				+ "{\"name\":\"level\",\"type\":\"int\",\"min\":1,\"max\":99},{\"name\":\"gender\",\"pattern\":\"[mf]\"}]"));
		assertTrue(checker.check("orderId", "a1"));
		assertFalse("required", checker.check("orderId", ""));
		assertFalse("too long", checker.check("orderId", "a1234"));
		assertTrue(checker.check("level", 99));
		assertFalse("above max", checker.check("level", 100));
		assertFalse("not an int", checker.check("level", "2.5"));
		assertFalse("not a number", checker.check("level", "two"));
		// level is not marked required, so null passes even though it is neither an int nor in
		// range.
		assertTrue("optional and empty", checker.check("level", null));
		assertFalse("pattern", checker.check("gender", "x"));
		assertTrue("no rule for the field", checker.check("productId", "anything"));
	}

	@Test
	public void countdownTimerTicks() {
		final List<String> heard = new ArrayList<String>();
		// 3 seconds at 1-second steps: ticks report 3, 2 and 1, then finish. isRunning is true at
		// start and false by the finish.
		final CountdownTimer timer = new CountdownTimer(3, 1);
		timer.setListener(new CountdownTimer.TimerListener() {
			public void onTimerStart(CountdownTimer t) {
				heard.add("start " + t.isRunning());
			}

			public void onTick(CountdownTimer t, int secondsLeft) {
				heard.add(String.valueOf(secondsLeft));
			}

			public void onTimerFinish(CountdownTimer t) {
				heard.add("finish " + t.isRunning());
			}
		});
		timer.start();
		// 3500 ms of looper time covers the three ticks and the finish, with some margin.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals("[start true, 3, 2, 1, finish false]", heard.toString());

		heard.clear();
		timer.start();
		// After 1500 ms ticks 3 and 2 have come; cancel then stops the rest, even across 5 more
		// seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		timer.cancel();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("cancelled: no more ticks", "[start true, 3, 2]", heard.toString());
		assertFalse(timer.isRunning());
	}
}
