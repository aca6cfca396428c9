package com.elmetia.standalone.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ViewFlipper;

import com.elmetia.hotpage.HotPage;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.elmetia.widget.ControllerManager;

/**
 * The community shown alone (standalone mode, no tab bar): the hot page and the pages it opens live in this
 * page's own stack; back goes back in it, and the page closes when its stack is empty.
 */
public class StandalonePage extends PageController {
	private ControllerManager stack;

	public StandalonePage(Context context, Intent intent) {
		super(context, intent);
	}

	@Override
	protected void configure(PageOptions options) {
		super.configure(options);
		options.layoutRes = ResourceIds.LayoutIds.standalonePage;
	}

	@Override
	protected void onViewAttached(Context context, View view) {
		super.onViewAttached(context, view);
		stack = new ControllerManager(context, (ViewFlipper) view.findViewById(ResourceIds.ViewIds.standaloneContent)) {
			@Override
			protected void onDetach(Context context) {
				if (stack != null) {
					StandalonePage.super.onFinish(context);
				}
			}
		};
		showContainer();
		stack.push(context, new HotPage(context), null, null);
	}

	@Override
	public void onFinish(Context context) {
		if (stack != null) {
			stack.popController(context);
		}
	}

	@Override
	public void onDestroy(Context context) {
		ControllerManager s = stack;
		stack = null;
		if (s != null) {
			s.release(context);
		}
		super.onDestroy(context);
	}
}
