package com.elmetia.core;

import android.app.Activity;
import android.view.WindowManager;

/**
 * The status bar over the SDK's pages: pages that are "status bar aware" keep it shown and leave room for it.
 */
public class StatusBarUtils {
	private static boolean statusBarAware;

	public static void setStatusBarAware(boolean aware) {
		statusBarAware = aware;
	}

	/** True if the status bar takes room above the pages (an aware page and no full-screen Activity). */
	public static boolean isStatusBarShown() {
		Activity activity = AppContext.getContext();
		if (!statusBarAware || activity == null) {
			return false;
		}
		int flags = activity.getWindow().getAttributes().flags;
		return (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
	}
}
