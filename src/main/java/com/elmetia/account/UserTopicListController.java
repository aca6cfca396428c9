/*
 * Shows a paged, pull-to-refresh list of topics for the user id passed to the constructor, with a
 * menu to unfavorite topics when the viewer is that user. loadTopics asks the account API for the
 * current page and page size and wraps each result in a TopicListItem. appendItems then replaces
 * or extends the ListView adapter, and onPageLoaded receives the pagination, an error flag and the
 * page size. The page listens for "kt.unfavoritedtopic" and removes the matching row, so the list
 * updates however the unfavorite was made.
 */
package com.elmetia.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.notification.Notification;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.cell.TopicListItem;
import com.elmetia.core.AppContext;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PaginatedPage;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.model.Pagination;
import com.elmetia.model.TopicModel;
import com.elmetia.model.TopicSummaryModel;
import com.elmetia.reply.TopicActions;
import com.elmetia.reply.TopicReplyController;
import com.elmetia.res.ResourceIds;
import com.elmetia.widget.menu.ActionDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class UserTopicListController extends PaginatedPage implements ItemActionListener {
	private ArrayList<ListItem> items;
	/**
	 * Owner of the listed topics. It is compared with the logged-in user's id to decide whether
	 * the remove menu is offered.
	 */
	private String userId;

	public UserTopicListController(Context context, Intent intent, String userId) {
		super(context, intent);
		this.userId = userId;
	}

	@Override
	protected void configure(PageOptions options) {
		super.configure(options);
		options.layoutRes = ResourceIds.LayoutIds.favoriteTopicListPage;
		options.style = 1;
	}

	@Override
	protected String[] getNotificationNames() {
		// Subscribes only to the unfavorite notification handled in handleNotification.
		String[] notificationNames = new String[] { "kt.unfavoritedtopic", };
		return notificationNames;
	}

	@Override
	protected void onViewAttached(Context context, View rootView) {
		super.onViewAttached(context, rootView);
		ListView listView = (ListView) rootView.findViewById(ResourceIds.ViewIds.topicList);
		Activity activity = (Activity) getAppContext();
		// An empty adapter is installed up front so pagination can be set up before any data
		// arrives; appendItems replaces it on the first page.
		ItemAdapter mAdapter = new ItemAdapter(getAppContext(), listView, null);
		listView.setAdapter(mAdapter);
		setupPagination(listView);
		getManager();
		getPullRefreshView().setRefreshListener(this);
	}

	@Override
	protected View createTitlebar(Context context) {
		ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
		options.showBackButton = true;
		options.titleText = AppContext.getContext().getString(ResourceIds.StringIds.favoriteTopicsTitle);
		return ToolbarFactory.inflateToolbar(context, this, options);
	}

	@Override
	public void onDestroy(Context context) {
		items = null;
		super.onDestroy(context);
	}

	@Override
	protected void getManager() {
		loadTopics();
	}

	private void loadTopics() {
		Context context = getAppContext();
		final int curPage = getPageIndex();
		final int pageSize = getPageSize();
		int tag = AccountApi.listUserTopics(userId, curPage, pageSize, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean successed, Object result, Object error) {
				// Replies that arrive after the page is destroyed are dropped before any view is
				// touched.
				if (isDestroyed()) {
					return;
				}
				unblockInput();
				getPullRefreshView().onRefreshComplete();
				// Stays null on failure, so onPageLoaded then receives null together with an error
				// flag of true.
				Pagination dataPagination = null;
				if (!successed) {
					PageUtils.showKTError(error);
					showContainerNow();
				} else {
					dataPagination = (Pagination) result;
					ArrayList<TopicSummaryModel> list = dataPagination.getItems();
					appendItems(convertModels(list), curPage);
					if (isFirstPage(curPage)) {
					}
					showContainer();
				}
				// Called for both outcomes, after any rows have been added.
				onPageLoaded(dataPagination, !successed, pageSize);

			}
		});
		addRequestTag(tag);
	}

	private ArrayList<ListItem> convertModels(ArrayList<TopicSummaryModel> list) {
		int len = list == null ? 0 : list.size();
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		ListItem item;
		for (int i = 0; i < len; i++) {
			item = new TopicListItem(this, (TopicModel) list.get(i));
			items.add(item);
		}
		return items;
	}

	private void appendItems(ArrayList<ListItem> addItems, int curPage) {
		// The ListView is looked up from the root view on each call rather than kept in a field.
		ListView listView = (ListView) getRootView().findViewById(ResourceIds.ViewIds.topicList);
		ItemAdapter adapter;
		if (isFirstPage(curPage)) {
			items = addItems;
			adapter = new ItemAdapter(getAppContext(), listView, items);
			listView.setAdapter(adapter);
		} else {
			// Later pages extend whatever adapter the list currently holds.
			adapter = ItemAdapter.from(listView);
			adapter.addItems(addItems);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public int[] getClickableIds() {
		return null;
	}

	@Override
	public void onClick2(View v) {

	}

	@Override
	public void onItemAction(ListItem item, int act, Object obj) {
		switch (act) {
		// Action 0 opens a user profile for the passed object, 1 opens the topic's reply page, and
		// 3 shows the remove menu; other codes are ignored.
		case 0:
			PageUtils.openUserProfile(this, obj);
			break;

		case 1:
			TopicModel topicModel = (TopicModel) obj;
			// A null topic is ignored, so no reply page is opened.
			if (topicModel != null) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("model", topicModel);
				TopicReplyController tdController = new TopicReplyController(AppContext.getContext(), null, params);
				pushController(getAppContext(), tdController);
			}

			break;
		case 3:
			// Only the owner of the list may remove topics from it
			if (LoginManager.isLoggedIn() && LoginManager.getLoginUser().userId.equals(userId)) {
				PopupMenuHelper.MenuOptions options = new PopupMenuHelper.MenuOptions();
				options.menuResId = ResourceIds.MenuIds.favoriteTopicMenu;
				options.listener = new ActionDialog.ActionListener() {

					@Override
					public void onItemChosen(ActionDialog dialog, MenuItem menuItem) {
						// The row is not removed here; removal happens in handleNotification when
						// "kt.unfavoritedtopic" arrives.
						TopicActions.unfavoriteTopic(getAppContext(), (TopicModel) obj, UserTopicListController.this);
					}

					@Override
					public void onDismiss(ActionDialog dialog) {
					}
				};
				ListView listview = (ListView) getRootView().findViewById(ResourceIds.ViewIds.topicList);
				// The visible area is written into the options before the menu is positioned at
				// the item.
				fillVisibleRect(options);
				PopupMenuHelper.showMenuForItem(getAppContext(), listview, item, options);
			}
			break;
		default:
			break;
		}

	}

	@Override
	public int[] getAdapterViewIds() {
		return new int[] { ResourceIds.ViewIds.topicList };
	}
	
	@Override
	public void onRefresh() {
		super.onRefresh();
		// A pull calls refresh() after the base onRefresh to reload the list.
		refresh();
	}

	@Override
	public void handleNotification(Notification notif) {
		super.handleNotification(notif);
		if (notif.matches("kt.unfavoritedtopic")) {
			// The notification data is cast to TopicModel, and the row is matched by that topic's
			// id.
			TopicModel topic = (TopicModel) notif.data;
			ListView listView = (ListView) getRootView().findViewById(ResourceIds.ViewIds.topicList);
			ItemAdapter adapter = ItemAdapter.from(listView);
			adapter.removeItem(topic.getId());
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected ListView getListView() {
		return (ListView) getRootView().findViewById(ResourceIds.ViewIds.topicList);
	}

	/**
	 * Two string ids for the empty state: a message and a hint.
	 */
	protected int[] getEmptyTextIds() {

		return new int[] { ResourceIds.StringIds.favoriteTopicsEmpty, ResourceIds.StringIds.favoriteTopicsEmptyHint };
	}
}
