/*
 * On start, shows a new HotPage built from the application context through this lifecycle
 * controller.
 */
package com.elmetia.hotpage;

import com.elmetia.core.AppContext;
import com.elmetia.core.ui.LifeCycleController;
import com.elmetia.widget.ControllerManager;

public class InterstitialLauncher extends LifeCycleController {

	public InterstitialLauncher(ControllerManager manager) {
		super(manager);
	}

	@Override
	protected void onStart() {
		HotPage c = new HotPage(
				AppContext.getContext());
		show(c, null, null);
	}

}
