package com.elmetia.promotion;

import android.content.Context;
import android.view.View;

/**
 * One ad placed at a promotion position (provided by an ad network's plugin).
 */
public interface PromoteUnit {

	/** The ad's view (the same view on each call). */
	View createView(Context context);

	/** Reports to the position that the ad was shown. */
	void reportToPosition();

	String getUnitName();
}
