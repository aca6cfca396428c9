/*
 * Shows a page built from the reward_hint layout under a toolbar titled with the reward_title
 * string. Its one clickable view, confirm_button, calls showWithAnimation. RewardListPage pushes
 * it after a successful reward claim and passes null for both the intent and the extras map, which
 * the constructor never reads.
 */
package com.elmetia.reply;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.core.ui.ToolbarFactory.ToolbarOptions;
import com.elmetia.page.PageController;
import com.elmetia.page.PageController.PageOptions;
import com.elmetia.res.ResourceIds;

import java.util.HashMap;

public class HintPage extends PageController {

	/**
	 * The extras map is ignored, so passing null here is accepted.
	 */
	public HintPage(Context viewContext, Intent intent, HashMap<String, Object> extras) {
		super(viewContext, intent);
	}
	
	@Override
	protected void configure(PageOptions options) {
		super.configure(options);
		
		options.layoutRes = ResourceIds.LayoutIds.reward_hint;
	}
	
	@Override
	protected void onViewAttached(Context viewContext, View layoutRoot) {
		super.onViewAttached(viewContext, layoutRoot);
		
		showContainer();
	}
	
	@Override
	protected View createTitlebar(Context viewContext) {
		ToolbarOptions options = new ToolbarOptions();
		options.titleText = viewContext.getString(ResourceIds.StringIds.reward_title);
		return ToolbarFactory.inflateToolbar(viewContext, this, options);
	}
	
	@Override
	public void onShow(Context viewContext) {
		super.onShow(viewContext);
	}
	
	@Override
	public void onDestroy(Context viewContext) {
		super.onDestroy(viewContext);
	}

	@Override
	public int[] getClickableIds() {
		// onClick2 compares against this same id, so the two must change together.
		return new int[] {
			ResourceIds.ViewIds.confirm_button	
		};
	}

	@Override
	public void onClick2(View v) {
		int id = v.getId();
		if (id == ResourceIds.ViewIds.confirm_button) {
			showWithAnimation(getAppContext(), null, null);
		}
	}
}
