/*
 * Shows the page that follows a successful report. configure selects the result layout, and the
 * toolbar carries the result title. Once the view is attached, setupViews runs and the container
 * is shown. The done button is the only clickable id, and clicking it calls showWithoutAnimation
 * with the application context.
 */
package com.elmetia.reply;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.core.ui.ToolbarFactory.ToolbarOptions;
import com.elmetia.page.PageController;
import com.elmetia.page.PageController.PageOptions;
import com.elmetia.res.ResourceIds.LayoutIds;
import com.elmetia.res.ResourceIds.StringIds;
import com.elmetia.res.ResourceIds.ViewIds;

public class ReportResultController extends PageController {

	public ReportResultController(Context context, Intent intent) {
		super(context, intent);
	}

	@Override
	protected void configure(PageOptions options) {
		super.configure(options);
		options.layoutRes = LayoutIds.reportResultPage;
	}

	@Override
	protected void onViewAttached(Context context, View view) {
		super.onViewAttached(context, view);
		// setupViews is called before showContainer, so any view setup finishes before the
		// container becomes visible.
		setupViews(view);
		showContainer();
	}

	@Override
	public void onFinish(Context context) {

	}

	@Override
	public void onHide(Context context) {
		super.onHide(context);
	}

	public void setupViews(View parent) {

	}

	@Override
	public int[] getClickableIds() {
		// Only the done button is listed here, and onClick2 handles only that id.
		int[] ret = { ViewIds.doneButton };
		return ret;
	}

	@Override
	public void onClick2(View triggerView) {
		int id = triggerView.getId();

		if (id == ViewIds.doneButton) {
            showWithoutAnimation(getAppContext());
		}
	}

	@Override
	protected View createTitlebar(Context context) {
		ToolbarOptions options = new ToolbarOptions();
		options.titleText = context.getString(StringIds.reportResultTitle);
		return ToolbarFactory.inflateToolbar(context, this, options);
	}
}
