/*
 * Starts the SDK through the test harness and checks what the start loads: resource ids, and the
 * game's settings read from the server's seeded baseinfo. Other tests drive the controller stack
 * directly, with the Page controller recording each lifecycle call in order. They also check that
 * the game's pause and resume are posted as notifications and load resource ids against resources
 * with one entry missing. A last test checks that flag bits persist across a new init.
 */
package com.elmetia.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.view.View;
import android.widget.ViewAnimator;

import com.elmetia.core.AppContext;
import com.elmetia.core.BitFlags;
import com.elmetia.core.FeatureSupport;
import com.elmetia.core.ui.TextPage;
import com.elmetia.model.AppConfig;
import com.elmetia.res.ResourceIds;
import com.elmetia.res.ResourceIds.LayoutIds;
import com.elmetia.widget.Controller;
import com.elmetia.widget.ControllerManager;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.obnenor.Harness;
import com.obnenor.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import standin.server.SdkServer;

/** The SDK's start from the game, its settings, resource ids, page stack and tools. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

	@Test
	public void startingTheGameLoadsIdsAndTheGamesSettings() throws Exception {
		// Both fields are reset first, so the values checked below must come from this start.
		AppConfig.appName = null;
		AppConfig.reportReasons = new ArrayList<AppConfig.ReportReason>();
		Harness.startGame();

		assertEquals(R.layout.frame_window, LayoutIds.frameWindow);
		JSONObject info = SdkServer.store().seed().getJSONObject("baseinfo");
		assertEquals(info.getInt("game_id"), AppConfig.appId);
		assertEquals(info.getString("app_name"), AppConfig.appName);
		assertEquals(info.getString("share_url"), AppConfig.shareUrl);
		// JSONObject has no value equality, so both objects are compared by their string form.
		assertEquals(info.getJSONObject("analytics_server").toString(), AppConfig.analyticsServerConfig.toString());
		JSONArray reasons = info.getJSONArray("report_reasons");
		assertEquals(reasons.length(), AppConfig.reportReasons.size());
		assertEquals(reasons.getJSONObject(2).getString("reason"), AppConfig.reportReasons.get(2).reason);
		assertEquals(info.getJSONArray("categories").getJSONObject(1).getString("name"), AppConfig.categoryItems.get(1).name);
		assertTrue(AppConfig.isFeatureOn(0) && AppConfig.isFeatureOn(1) && !AppConfig.isFeatureOn(2));
		assertTrue(FeatureSupport.isSupported(4096) && !FeatureSupport.isSupported(1024));
	}

	@Test
	public void aPagePushedOnTheWindowsStackShowsAndPopsBack() {
		Harness.startGame();
		// The core ui class's instance is held through the widget ControllerManager type, so the
		// window's stack is driven through the same calls the later test makes on a new stack.
		ControllerManager stack = com.elmetia.core.ui.ControllerManager.getInstance();
		Controller hot = stack.peek();
		Context context = AppContext.getContext();
		// Featured topics is text on the hot page, so its absence shows the pushed page hides the
		// one below.
		stack.push(context, new TextPage(context, "A pushed page", "Pushed"), null, null);
		// settle lets posted view work run before the screen is read.
		Harness.settle();
		assertNotNull(Harness.findText("A pushed page"));
		assertNull("the page below is hidden", Harness.findText("Featured topics"));

		stack.pop(context);
		Harness.settle();
		assertNull(Harness.findText("A pushed page"));
		// Popping shows the same hot page instance again, not a new one.
		assertSame(hot, stack.peek());
		assertNotNull(Harness.findText("Featured topics"));
	}

	@Test
	public void gameActivityForwardsPauseAndResume() {
		Harness.startGame();
		final List<String> seen = new ArrayList<String>();
		Observer observer = new Observer() {
			@Override
			public void update(Observable o, Object data) {
				seen.add(((Notification) data).name);
			}
		};
		// The observer is removed in finally so it hears nothing from later tests, even when pause
		// or resume throws.
		NotificationCenter.addObserver(observer, "kt.activity.pause");
		NotificationCenter.addObserver(observer, "kt.activity.resume");
		try {
			Harness.game().pause();
			Harness.game().resume();
			Harness.settle();
		} finally {
			NotificationCenter.removeObserver(observer);
		}
		// Order matters: pause must be posted before resume.
		assertEquals(Arrays.asList("kt.activity.pause", "kt.activity.resume"), seen);
	}

	@Test
	public void loadIdsMapsFieldNamesAndLogsAMissingResource() {
		Context app = RuntimeEnvironment.getApplication();
		final Resources real = app.getResources();
		// Reports 0 for frame_window and delegates every other name, so exactly one lookup fails.
		final Resources without = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
			@Override
			public int getIdentifier(String name, String type, String packageName) {
				return "frame_window".equals(name) ? 0 : real.getIdentifier(name, type, packageName);
			}
		};
		try {
			// The wrapper hands those resources to loadIds and otherwise behaves as the
			// application.
			ResourceIds.loadIds(new ContextWrapper(app) {
				@Override
				public Resources getResources() {
					return without;
				}
			});
			// The camel-case and underscore field names both get the id of reply_detail_header,
			// and upper-case names for other types are filled too.
			assertEquals(R.layout.reply_detail_header, LayoutIds.replyDetailHeader);
			assertEquals(R.layout.reply_detail_header, LayoutIds.reply_detail_header);
			assertEquals(R.id.framework_page_loading, ResourceIds.ViewIds.FRAMEWORK_PAGE_LOADING);
			assertEquals(R.drawable.bind_icon_type2, ResourceIds.DrawableIds.bindIconType2);
			assertEquals(R.style.dialog_window, ResourceIds.StyleIds.DIALOG_WINDOW);
			// The failed lookup leaves 0 in the field and is logged under the ResourceIds tag with
			// the resource and field names.
			assertEquals(0, LayoutIds.frameWindow);
			boolean logged = false;
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ResourceIds")) {
				logged |= item.msg.contains("layout/frame_window (LayoutIds.frameWindow)");
			}
			assertTrue("the missing resource is logged", logged);
		} finally {
			// Loading again from the application restores frameWindow, so later tests see real
			// ids.
			ResourceIds.loadIds(app);
		}
	}

	/** Records the lifecycle calls the stack makes. */
	static class Page extends Controller {
		/**
		 * Each entry is prefixed with name; the pages and the stack share one log, so a single
		 * list shows the order of calls across all of them.
		 */
		final String name;
		final List<String> log;

		Page(Context context, String name, List<String> log) {
			super(context);
			this.name = name;
			this.log = log;
		}

		@Override
		protected View createView(Context context) {
			log.add(name + ".create");
			return new View(context);
		}

		@Override
		protected void onAttach(Context context) {
			log.add(name + ".attach");
		}

		@Override
		public void onShow(Context context) {
			super.onShow(context);
			log.add(name + ".show");
		}

		@Override
		public void onHide(Context context) {
			super.onHide(context);
			log.add(name + ".hide");
		}

		@Override
		public void onDestroy(Context context) {
			super.onDestroy(context);
			log.add(name + ".destroy");
		}
	}

	@Test
	public void controllerStackKeepsOrderAndDetachesWhenEmpty() {
		Activity context = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> log = new ArrayList<String>();
		// A new stack on its own activity, with onDetach logging when it is detached.
		ControllerManager stack = new ControllerManager(context) {
			@Override
			protected void onDetach(Context c) {
				log.add("detach");
			}
		};
		Page a = new Page(context, "a", log), b = new Page(context, "b", log), c = new Page(context, "c", log);
		stack.push(context, a, null, null);
		stack.push(context, b, null, null);
		stack.push(context, c, null, null);
		// Each push hides the current top before creating, attaching and showing the new page, so
		// a.hide follows a.show and comes before b.create.
		assertEquals(Arrays.asList("a.create", "a.attach", "a.show", "a.hide", "b.create", "b.attach", "b.show",
				"b.hide", "c.create", "c.attach", "c.show"), log);
		// The stack's view is a ViewAnimator whose current child is the top page's root view.
		assertSame(c.getRootView(), ((ViewAnimator) stack.getView()).getCurrentView());

		log.clear();
		stack.popTo(context, a);
		// popTo hides only the top page, then destroys it and each page down to a, which is shown
		// again without being created anew.
		assertEquals(Arrays.asList("c.hide", "c.destroy", "b.destroy", "a.show"), log);
		assertSame(a, stack.peek());
		assertSame(a.getRootView(), ((ViewAnimator) stack.getView()).getCurrentView());

		log.clear();
		Page d = new Page(context, "d", log);
		// replace destroys a before creating d; popping d then empties the stack, so detach comes
		// last.
		stack.replace(context, d);
		stack.pop(context);
		assertEquals(Arrays.asList("a.hide", "a.destroy", "d.create", "d.attach", "d.show", "d.hide", "d.destroy",
				"detach"), log);
		assertEquals(0, stack.size());
		assertTrue(a.isDestroyed() && d.isDestroyed());
	}

	@Test
	public void bitFlagsPersistEachBitOnItsOwn() {
		AppContext.init(Robolectric.buildActivity(Activity.class).setup().get(), "k");
		BitFlags.setFlag(4, true);
		BitFlags.setFlag(16, true);
		// Clearing 4 leaves 16 set, so each bit is written on its own; 8 was never set and reads
		// false.
		BitFlags.setFlag(4, false);
		// Initializing again with the same key reads the flags back from storage, which is what
		// the checks below test.
		AppContext.init(Robolectric.buildActivity(Activity.class).setup().get(), "k");
		assertFalse(BitFlags.isSet(4));
		assertTrue(BitFlags.isSet(16));
		assertFalse(BitFlags.isSet(8));
	}
}
