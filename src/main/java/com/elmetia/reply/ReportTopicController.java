/*
 * Lets the user pick a report reason and submit it against a topic or a topic reply. The reasons
 * come from AppConfig.reportReasons, and each is wrapped in a RadioCell that reports back to this
 * controller. A pick arrives through onItemAction under tag 2000, is stored in the static
 * selectedModel, and enables the submit button. On submit, the "type" parameter chooses
 * TopicApi.reportReply or TopicApi.reportTopic. Input stays blocked until the callback runs.
 * Success pushes a ReportResultController, and failure shows the error as a toast. onDestroy
 * resets the static selection.
 */
package com.elmetia.reply;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.cell.RadioCell;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.core.ui.ToolbarFactory.ToolbarOptions;
import com.elmetia.model.AppConfig;
import com.elmetia.model.AppConfig.ReportReason;
import com.elmetia.open.KTError;
import com.elmetia.page.PageController;
import com.elmetia.page.PageController.PageOptions;
import com.elmetia.res.ResourceIds.LayoutIds;
import com.elmetia.res.ResourceIds.StringIds;
import com.elmetia.res.ResourceIds.ViewIds;
import com.elmetia.tools.StringFormatter;

import java.util.ArrayList;
import java.util.HashMap;

public class ReportTopicController extends PageController implements ItemActionListener {
	/**
	 * This field is static, so one selection is shared by every instance. It persists until
	 * onDestroy clears it, and only onItemAction sets it.
	 */
	public static ReportReason selectedModel = null;
	public static CheckBox selectedCheckBox = null;

	private String reportType;
	private long reportId;
	private FrameLayout submitButton;
	private ArrayList<ReportReason> reasonModels;

	private ListView listView;

	public ReportTopicController(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		// The "reportId" entry must be a Long. If it is missing, unboxing throws
		// NullPointerException, and an entry of another type throws ClassCastException.
		reportId = (Long) (params.get("reportId"));
		// This value decides the request in onClick2. Only "reportTopicReply" and "reportTopic"
		// send anything, so any other value makes submit do nothing, and a null value throws when
		// equals is called on it.
		reportType = (String) params.get("type");
		reasonModels = AppConfig.reportReasons;
	}

	@Override
	protected void configure(PageOptions options) {
		super.configure(options);
		options.layoutRes = LayoutIds.reportPage;
	}

	@Override
	public void onClick2(View v) {
		int id = v.getId();

		if (id == ViewIds.submitButton) {
			// Without a selected reason the click is ignored, which matches the button being
			// disabled until onItemAction enables it.
			if (selectedModel != null) {
				if (reportType.equals("reportTopicReply")) {
					// Input is blocked before the request is sent. The callback unblocks it first
					// on both success and failure, so the page never stays blocked after a reply.
					blockInput();
					int tag = TopicApi.reportReply(reportId, selectedModel.id, new KTNetRequestAdapter() {

						@Override
						public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObject,
								Object errorObject) {
							unblockInput();
							if (success) {
								ReportResultController controller = new ReportResultController(AppContext.getContext(),
										new Intent());
								// The result page is pushed first, and only then is
								// showWithAnimation called on this controller.
								pushController(AppContext.getContext(), controller);
								ReportTopicController.this.showWithAnimation(AppContext.getContext(), null, null);
							} else {
								// On failure, errorObject is cast to KTError and its description
								// becomes the toast text.
								KTError error = (KTError) errorObject;
								StringFormatter.showToast(error.description);
							}
						}
					});
					// The tag returned by the API call is registered with the base class through
					// addRequestTag.
					addRequestTag(tag);
				} else if (reportType.equals("reportTopic")) {
					blockInput();
					int tag = TopicApi.reportTopic(reportId, selectedModel.id, new KTNetRequestAdapter() {

						@Override
						public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObject,
								Object errorObject) {
							unblockInput();
							if (success) {
								ReportResultController controller = new ReportResultController(AppContext.getContext(),
										new Intent());
								pushController(AppContext.getContext(), controller);
								ReportTopicController.this.showWithAnimation(AppContext.getContext(), null, null);
							} else {
								KTError error = (KTError) errorObject;
								StringFormatter.showToast(error.description);
							}
						}
					});
					addRequestTag(tag);
				}
			}
		}
	}

	@Override
	protected void onViewAttached(Context context, View view) {
		super.onViewAttached(context, view);
		updateGlobalClose();
		showContainer();
	}

	private void updateGlobalClose() {
		listView = (ListView) getRootView().findViewById(ViewIds.reasonList);

		// Submitting stays disabled until a reason is picked
		submitButton = (FrameLayout) getRootView().findViewById(ViewIds.submitButton);
		submitButton.setEnabled(false);

		ArrayList<ListItem> items = new ArrayList<ListItem>();
		for (ReportReason type : reasonModels) {
			RadioCell cell = new RadioCell(type, this);
			items.add(cell);
		}
		// If the reason list is empty, no adapter is set, so the list shows nothing and submit can
		// never be enabled.
		if (items.size() > 0) {
			final ItemAdapter adapter = new ItemAdapter(getAppContext(), listView, items);
			listView.setAdapter(adapter);
		}
	}

	@Override
	protected View createTitlebar(Context context) {
		ToolbarOptions ope = new ToolbarOptions();
		ope.titleText = context.getString(StringIds.reportTitle);
		ope.showBackButton = true;
		return ToolbarFactory.inflateToolbar(context, this, ope);
	}

	@Override
	protected int[] getClickableIds() {
		int[] items = { ViewIds.submitButton };
		return items;
	}

	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
		// The selection fields are static, so they are cleared here to keep a stale pick from
		// carrying over to the next report page.
		selectedCheckBox = null;
		selectedModel = null;
	}

	@Override
	public void onItemAction(ListItem item, int tag, Object data) {
		switch (tag) {
		// Tag 2000 carries the chosen ReportReason in data. A null value stores no selection and
		// disables submit again.
		case 2000: {
			selectedModel = (ReportReason) data;
			submitButton.setEnabled((selectedModel != null));
		}
			break;
		}
	}
}
