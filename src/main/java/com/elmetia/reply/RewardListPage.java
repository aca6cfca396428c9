/*
 * Lists the rewards held by a RewardModel passed under the "model" extra, one RewardItem per
 * entry, and claims them when confirm_button is pressed. The claim calls RewardApi.claimReward
 * with the model's msgId; on success, if the page is still alive, it pushes HintPage and then
 * calls showWithAnimation. A kt.login notification starts the same claim, so a claim also runs
 * after login.
 */
package com.elmetia.reply;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanvotec.notification.Notification;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.cell.RewardItem;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.core.ui.ToolbarFactory.ToolbarOptions;
import com.elmetia.model.RewardModel;
import com.elmetia.model.TopicSummaryModel;
import com.elmetia.open.KTRewardItem;
import com.elmetia.page.PageController;
import com.elmetia.page.PageController.PageOptions;
import com.elmetia.res.ResourceIds;
import com.elmetia.reward.RewardApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RewardListPage extends PageController {

	private ListView listView;
	private ImageView emptyImage;
	/**
	 * Read once in the constructor; its rewards list must hold KTRewardItem instances, because
	 * toItems casts each one.
	 */
	private RewardModel rewardModel;

	public RewardListPage(Context viewContext, Intent intent, HashMap<String, Object> extras) {
		super(viewContext, intent);

		// kt.login is registered directly here and is also listed in getNotificationNames.
		registerNotification("kt.login");

		rewardModel = (RewardModel) extras.get("model");
	}

	@Override
	protected String[] getNotificationNames() {
		return new String[] { "kt.loginregister.finish",
				"kt.login" };
	}

	@Override
	protected void configure(PageOptions options) {
		super.configure(options);

		options.layoutRes = ResourceIds.LayoutIds.reward_list;
	}

	@Override
	protected void onViewAttached(Context viewContext, View layoutRoot) {
		super.onViewAttached(viewContext, layoutRoot);
		setupContent();

		showContainer();
	}

	@Override
	protected View createTitlebar(Context viewContext) {
		ToolbarOptions options = new ToolbarOptions();
		options.showBackButton = true;
		options.titleText = viewContext.getString(ResourceIds.StringIds.reward_title);
		return ToolbarFactory.inflateToolbar(viewContext, this, options);
	}

	private void setupContent() {
		// Must run first: it finds listView and emptyImage, which applyStatusBarMargin and
		// setItems use.
		updateGlobalClose();
		applyStatusBarMargin();
		flushPendingNotifications();

		ArrayList<ListItem> items;

		// The raw List cast lets rewards pass as List<TopicSummaryModel>; each element is then
		// cast to KTRewardItem.
		items = toItems((List) rewardModel.rewards);

		setItems(items);
	}

	@Override
	public void onShow(Context viewContext) {
		super.onShow(viewContext);
	}

	@Override
	public void onDestroy(Context viewContext) {
		// The claim callback checks isDestroyed before it pushes HintPage.
		listView = null;
		super.onDestroy(viewContext);
	}

	public void updateGlobalClose() {
		listView = (ListView) getRootView().findViewById(ResourceIds.ViewIds.reward_list_view);
		emptyImage = (ImageView) getRootView().findViewById(ResourceIds.ViewIds.empty_image);
	}

	public void applyStatusBarMargin() {
		// The empty image is hidden whether or not rewards has entries.
		emptyImage.setVisibility(View.GONE);
	}

	public void flushPendingNotifications() {
	}

	private ArrayList<ListItem> toItems(List<TopicSummaryModel> users) {
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		// A null list throws here; an empty list gives an empty adapter.
		for (TopicSummaryModel model : users) {
			RewardItem item = new RewardItem((KTRewardItem) model);
			items.add(item);
		}

		return items;
	}

	private void setItems(ArrayList<ListItem> items) {
		ItemAdapter adapter = new ItemAdapter(getAppContext(), listView, items);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	public int[] getClickableIds() {
		return new int[] { ResourceIds.ViewIds.confirm_button };
	}

	@Override
	public void onClick2(View v) {
		Context context = getAppContext();
		int id = v.getId();
		if (id == ResourceIds.ViewIds.confirm_button) {
				showActions();
		}
	}

	private void showActions() {
		RewardApi.claimReward(this, rewardModel.msgId, false,
				new KTNetRequestAdapter() {
					@Override
					public void onNetRequestComplete(KTNetRequest request,
							boolean successful, Object successObject,
							Object errorObject) {
						// Failures and responses after destruction are ignored.
						if (successful && !isDestroyed()) {
							HintPage controller = new HintPage(
									getAppContext(), null, null);
							pushController(getAppContext(), controller);

							showWithAnimation(getAppContext(), null, null);
						}
					}
				});
	}

	@Override
	protected void handleNotification(Notification notification) {
		super.handleNotification(notification);
		// A login notification starts the claim; kt.loginregister.finish matches but does nothing.
		if ("kt.login".equals(notification.name)) {
			showActions();

		} else if ("kt.loginregister.finish"
				.equals(notification.name)) {
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {

		}
		return super.handleMessage(msg);
	}
}
