package com.elmetia.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.elmetia.account.ProfileEntryController;
import com.elmetia.core.AppContext;
import com.elmetia.core.BitFlags;
import com.elmetia.core.FeatureFlags;
import com.elmetia.friend.FriendsFlowManager;
import com.elmetia.friend.UserListLauncher;
import com.elmetia.hotpage.InterstitialLauncher;
import com.elmetia.res.ResourceIds;
import com.elmetia.widget.Controller;
import com.lanvotec.notification.NotificationCenter;

import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

/**
 * The SDK's community window: a full-screen dialog (FrameDialog) over the game's Activity holding the main page stack, a
 * secondary stack above it (prompts over the tab pages) and the tab bar. All members are static.
 */
public class ControllerManager {

	private static Window window;
	private static DialogCallback dialogCallback;
	private static Intent currentIntent = new Intent();
	private static final HashSet<String> consumedActions = new HashSet<String>();

	/** The window's main page stack, or null while the window is closed. */
	public static com.elmetia.widget.ControllerManager getInstance() {
		return window != null ? window.main : null;
	}

	/** The stack in front: the secondary one while it holds pages, else the main one. */
	public static com.elmetia.widget.ControllerManager getCurrentManager() {
		if (window == null) {
			return null;
		}
		return window.secondary.size() > 0 ? window.secondary : window.main;
	}

	/** Opens the window with its tab bar and starts the first tab. */
	public static void showMainPage() {
		if (window != null && window.tabbed && window.root.getContext() == AppContext.getContext()) {
			window.show();
			return;
		}
		close(0);
		Window w = open(new Intent(AppContext.getContext().getIntent())); // the game's extras, e.g. "action"
		w.tabbed = true;
		ToolbarItemGroup tabs = w.tabs;
		tabs.setContainer((ViewGroup) w.root.findViewById(ResourceIds.ViewIds.rootTab));
		// each tab with the flags (BitFlags) its page reads for its marks
		if (FeatureFlags.communityEnabled) {
			addTab(w, ResourceIds.DrawableIds.frameTabHot, new InterstitialLauncher(w.main), 1, 1);
		}
		addTab(w, ResourceIds.DrawableIds.frameTabPlayers, new UserListLauncher(w.main), 2,
				FeatureFlags.msgStatusEvents ? 4 : 0);
		if (FeatureFlags.friendsEnabled) {
			addTab(w, ResourceIds.DrawableIds.frameTabFriends, new FriendsFlowManager(w.main, w.secondary), 3, 4);
		}
		addTab(w, ResourceIds.DrawableIds.frameTabMe, new ProfileEntryController(w.main), 4,
				FeatureFlags.communityEnabled ? 8 | 16 | 512 | 1024 : 0);
		NotificationCenter.addObserver(w, "kt.newmsgstatus.changed");
		w.markTabs();
		w.show();
		tabs.selectByTag(FeatureFlags.communityEnabled ? 1 : 2);
	}

	/** Opens the window with this page alone (no tab bar). */
	public static void presentPage(Controller controller) {
		close(0);
		Window w = open(new Intent());
		w.show();
		w.main.push(AppContext.getContext(), controller, null, null);
	}

	/** Pushes the page on the stack in front, opening the window first if it is closed. */
	public static void showController(Controller controller) {
		if (window == null) {
			open(new Intent());
		}
		window.show();
		getCurrentManager().push(AppContext.getContext(), controller, null, null);
	}

	/** Closes the window: its pages are destroyed and the tab routers cancelled. */
	public static void close(int code) {
		Window w = window;
		if (w == null) {
			return;
		}
		window = null;
		NotificationCenter.removeObserver(w);
		Context context = w.dialog.getContext();
		w.tabs.clearItems();
		w.secondary.release(context);
		w.main.release(context);
		if (w.dialog.isShowing()) {
			w.dialog.dismiss();
		}
		w.dialog.onDialogClosed(context);
	}

	/** The dialog pages are shown in: the last BaseDialog that registered, else the window. */
	public static BaseDialog getCurrentContainer() {
		if (dialogCallback instanceof BaseDialog) {
			return (BaseDialog) dialogCallback;
		}
		return window != null ? window.dialog : null;
	}

	public static void setDialogCallback(DialogCallback callback) {
		dialogCallback = callback;
	}

	public static void setFullScreen(boolean fullScreen) {
		if (window != null) {
			if (fullScreen) {
				window.dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				window.dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
	}

	/** Shows or hides the window's global close button. */
	public static void setGlobalVisible(Context context, boolean visible) {
		if (window != null) {
			View close = window.root.findViewById(ResourceIds.ViewIds.FRAMEWORK_DIALOG_GLOBAL_CLOSE);
			if (close != null) {
				close.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}
	}

	/** Keeps the screen on while a video plays. */
	public static void setVideoPlaying(boolean playing) {
		Activity activity = AppContext.getContext();
		if (activity != null) {
			if (playing) {
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	/** The intent the window was opened with (its extras, e.g. "action"). */
	public static Intent getCurrentIntent() {
		return currentIntent;
	}

	/** True if the action was handled already; marks it handled. */
	public static synchronized boolean consumeAction(String action) {
		return !consumedActions.add(action);
	}

	/** The window's root view (navigationBar, rootTab, contentOverlay), or null while closed. */
	public static View getCurrentRootView() {
		return window != null ? window.root : null;
	}

	private static Window open(Intent intent) {
		currentIntent = intent;
		consumedActions.clear();
		window = new Window(AppContext.getContext());
		return window;
	}

	private static void addTab(Window w, int icon, LifeCycleController router, int tag, int news) {
		ToolbarItem item = new ToolbarItem(icon, router);
		item.setTag(tag);
		w.tabs.addItem(item);
		w.tabNews.put(tag, news);
	}

	/** The window's content: its root view, the two stacks and the tab bar, shown in a FrameDialog. */
	private static class Window implements DialogFrame, Observer {
		final View root;
		final com.elmetia.widget.ControllerManager main;
		final com.elmetia.widget.ControllerManager secondary;
		final ToolbarItemGroup tabs = new ToolbarItemGroup();
		final SparseIntArray tabNews = new SparseIntArray();
		FrameDialog dialog;
		boolean tabbed;

		Window(Activity activity) {
			root = activity.getLayoutInflater().inflate(ResourceIds.LayoutIds.frameWindow, null);
			main = new com.elmetia.widget.ControllerManager(activity) {
				@Override
				protected void onDetach(Context context) {
					// the last page of the main stack went away: the window closes
					if (window == Window.this) {
						close(0);
					}
				}
			};
			secondary = new com.elmetia.widget.ControllerManager(activity);
			ViewGroup content = (ViewGroup) root.findViewById(ResourceIds.ViewIds.frameWindowContent);
			content.addView(main.getView());
			content.addView(secondary.getView());
			root.findViewById(ResourceIds.ViewIds.FRAMEWORK_DIALOG_GLOBAL_CLOSE).setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onSingleClick(View v) {
					close(0);
				}
			});
			new FrameDialog(activity, this);
			dialog.setContentView2(root);
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}

		@Override
		public void attach(FrameDialog frameDialog) {
			dialog = frameDialog;
		}

		@Override
		public void onBack(Context context) {
			getCurrentManager().popController(context);
		}

		/** A tab is marked while a flag of its page is set ("kt.newmsgstatus.changed" tells of each change). */
		void markTabs() {
			for (int i = 0; i < tabNews.size(); i++) {
				tabs.findByTag(tabNews.keyAt(i)).setHasNewMessage(BitFlags.isSet(tabNews.valueAt(i)));
			}
		}

		@Override
		public void update(Observable observable, Object data) {
			markTabs();
		}

		void show() {
			root.findViewById(ResourceIds.ViewIds.navigationBar).setVisibility(tabbed ? View.VISIBLE : View.GONE);
			if (!dialog.isShowing()) {
				dialog.show();
			}
		}
	}
}
