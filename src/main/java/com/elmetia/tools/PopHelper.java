package com.elmetia.tools;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.elmetia.analytics.Analytics;
import com.elmetia.promotion.PromotePosition;
import com.elmetia.promotion.PromoteUnit;

/**
 * Shows the ad of a promotion position (e.g. over the video player when it pauses) in the middle of its anchor;
 * the key names the analytics event logged when it shows.
 */
public class PopHelper {

	/** True if an ad was shown (the position has one and the anchor is on screen). */
	public static boolean show(PromotePosition position, View anchor, String key) {
		if (position == null || position.getSnapshot().units.isEmpty() || anchor == null
				|| anchor.getWindowToken() == null) {
			return false;
		}
		PromoteUnit unit = position.getSnapshot().units.get(0);
		View pop = unit.createView(anchor.getContext());
		if (pop.getParent() != null) {
			((ViewGroup) pop.getParent()).removeView(pop);
		}
		PopupWindow window = new PopupWindow(pop, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setOutsideTouchable(true);
		window.showAtLocation(anchor, Gravity.CENTER, 0, 0);
		unit.reportToPosition();
		Analytics.logEvent(anchor.getContext(), key, null);
		return true;
	}
}
