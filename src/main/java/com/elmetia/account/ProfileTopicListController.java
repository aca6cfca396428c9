/*
 * Lists user entries for the profile given by the "model" param in a paged ListView with
 * pull-to-refresh. loadTopics requests the list for the model's id and wraps each returned item in
 * a FriendListItem. appendItems then either replaces the adapter on the first page or appends to
 * the current one, and re-arms pagination. The toolbar title depends on the "is_myprofile" intent
 * extra, and destroying the page clears its references and sets UserProfilePage.isProfileDirty.
 */
package com.elmetia.account;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.cell.FriendListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PaginatedPage;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.model.Pagination;
import com.elmetia.model.TopicSummaryModel;
import com.elmetia.model.UserModel;
import com.elmetia.res.ResourceIds;

import java.util.ArrayList;
import java.util.HashMap;

public class ProfileTopicListController extends PaginatedPage implements ItemActionListener {
	private UserModel model;
	private ListView listView;
	private ArrayList<ListItem> items;

	public ProfileTopicListController(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent);
		model = (UserModel) params.get("model");
		// Read from the intent, not from params, so the intent must be non-null; the value
		// defaults to false when the extra is absent.
		isMyProfile = intent.getBooleanExtra("is_myprofile", false);
	}

	@Override
	protected void configure(PageOptions options) {
		super.configure(options);
		options.layoutRes = ResourceIds.LayoutIds.profileTopicList;

	}

	/**
	 * Chooses between the two toolbar titles in createTitlebar.
	 */
	private boolean isMyProfile;

	@Override
	protected void onViewAttached(Context context, View view) {
		super.onViewAttached(context, view);
		listView = (ListView) view.findViewById(ResourceIds.ViewIds.userList);
		getPullRefreshView().setRefreshListener(this);
		// The first load starts as soon as the view is attached.
		getManager();
	}

	@Override
	protected View createTitlebar(Context context) {
		ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
		options.showBackButton = true;
		if (isMyProfile) {
			options.titleText = context.getString(ResourceIds.StringIds.myUserListTitle);
		} else {
			options.titleText = context.getString(ResourceIds.StringIds.userListTitle);
		}
		return ToolbarFactory.inflateToolbar(context, this, options);
	}

	@Override
	public void onDestroy(Context context) {
		model = null;
		// Set on every destroy, whether or not anything was loaded.
		UserProfilePage.isProfileDirty = true;
		items = null;
		super.onDestroy(context);
	}

	@Override
	protected void getManager() {
		loadTopics();
	}

	private void loadTopics() {
		// The page index is captured before the request, so the callback appends to the page that
		// was asked for.
		final int curPage = getPageIndex();
		int tag = FriendApi.getFriendList(model.getId(), new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean successed, Object result, Object error) {
				// Input is unblocked and the refresh view completed on both success and failure.
				unblockInput();
				getPullRefreshView().onRefreshComplete();
				if (!successed) {
					PageUtils.showKTError(error);
					showContainerNow();
				} else {
					Pagination dataPagination = (Pagination) result;
					ArrayList<TopicSummaryModel> list = dataPagination.getItems();
					appendItems(convertModels(list), curPage);
					showContainer();
				}
			}
		});
		addRequestTag(tag);
	}

	private ArrayList<ListItem> convertModels(ArrayList<TopicSummaryModel> list) {
		// A null list yields an empty result rather than an exception.
		int len = list == null ? 0 : list.size();
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		UserModel model;
		ListItem item;
		for (int i = 0; i < len; i++) {
			// Each element is treated as a UserModel and wrapped with this page as its action
			// listener.
			model = (UserModel) list.get(i);
			item = new FriendListItem(this, model);
			items.add(item);
		}
		return items;
	}

	private void appendItems(ArrayList<ListItem> addItems, int curPage) {
		ItemAdapter adapter;
		// On the first page, a new adapter replaces the old one and drops earlier rows; later
		// pages are added to the existing adapter and the list is notified.
		if (isFirstPage(curPage)) {
			items = addItems;
			adapter = new ItemAdapter(getAppContext(), listView, items);
			listView.setAdapter(adapter);
		} else {
			adapter = (ItemAdapter) listView.getAdapter();
			adapter.addItems(addItems);
			adapter.notifyDataSetChanged();
		}
		// Pagination is set up again after both branches.
		setupPagination(listView);
	}

	@Override
	public int[] getClickableIds() {
		return null;
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		// The refresh view is completed right after the base onRefresh call, without waiting for a
		// load.
		getPullRefreshView().onRefreshComplete();
	}

	@Override
	public void onClick2(View v) {

	}

	@Override
	public void onItemAction(ListItem item, int act, Object obj) {
		switch (act) {
		// Action 1 opens a user profile for the object the item passes; other codes are ignored.
		case 1:
			PageUtils.openUserProfile(this, obj);
			break;
		default:
			break;
		}

	}

	@Override
	public int[] getAdapterViewIds() {
		return new int[] { ResourceIds.ViewIds.userList };
	}

	@Override
	protected ListView getListView() {
		return listView;
	}
}
