/*
 * Full-screen paginated page that shows users in a grid of 50 per page and, when the like-events
 * flag is on, a five-column grid of popular users. onViewAttached sets the column count and calls
 * getManager for the first page. Its callback renders or appends the page, then either chains
 * refreshTopUsers or unblocks input directly, and always finishes with onPageLoaded. Notifications
 * registered in the constructor, under the same flags as getNotificationNames, either force a
 * popular-users reload or toggle the badge on toolbar button 999. Item actions 0 and 1 push a
 * UserProfilePage for the tapped user.
 */
package com.elmetia.friend;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.CacheableNetRequest;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.account.UserProfilePage;
import com.elmetia.cell.CityItem;
import com.elmetia.cell.ImageItem;
import com.elmetia.core.AppContext;
import com.elmetia.core.BitFlags;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ControllerManager;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PaginatedPage;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.friend.LoginState;
import com.elmetia.model.AppConfig;
import com.elmetia.model.Pagination;
import com.elmetia.model.TopicSummaryModel;
import com.elmetia.model.UserModel;
import com.elmetia.error.NetRequestFactory;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.Tools;
import com.elmetia.topic.api.TopicApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class UserListController extends PaginatedPage implements ItemActionListener {
	/**
	 * Main paginated grid. Its adapter is replaced on the first page and appended to on later
	 * pages.
	 */
	private GridView userGrid;
	/**
	 * Looked up in the page callback only when like events are on, so it stays null otherwise.
	 */
	private GridView topUserGrid;
	/**
	 * Set to 50 on each load and passed both to the request and to onPageLoaded.
	 */
	private int pageSize;
	/**
	 * 7 columns in landscape and 5 otherwise, decided when the view is attached.
	 */
	private int columnCount;

	public UserListController(Context context, Intent intent) {
		super(context, intent);
		setManager(ControllerManager.getInstance());
		// These registrations must match the names returned by getNotificationNames, which checks
		// the same flags.
		if(FeatureFlags.likeEvents){
		NotificationCenter.addObserver(this, "kt.likedreply");
		NotificationCenter.addObserver(this, "kt.likedtopic");
		}
		if(FeatureFlags.msgStatusEvents)
			NotificationCenter.addObserver(this, "kt.newmsgstatus.changed");

	}

	@Override
	protected void configure(PageOptions options) {
		super.configure(options);
		options.layoutRes = ResourceIds.LayoutIds.userListPage;
	}

	@Override
	protected String[] getNotificationNames() {
		List<String> names = new ArrayList<String>();
		if(FeatureFlags.likeEvents){
		names.add("kt.likedreply");
		names.add("kt.likedtopic");
		}
		if(FeatureFlags.msgStatusEvents)
			names.add("kt.newmsgstatus.changed");
		
		// Returns null instead of an empty array when both flags are off.
		String[] nameArray = null;
		if (!names.isEmpty()) {
			nameArray = new String[names.size()];
			names.toArray(nameArray);
		}
		return nameArray;
	}

	@Override
	protected void onViewAttached(Context context, View parentView) {
		super.onViewAttached(context, parentView);

		userGrid = (GridView) parentView.findViewById(ResourceIds.ViewIds.userGrid);
		int screenOrientation = AppContext.getContext().getResources().getConfiguration().orientation;
		if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			columnCount = 7;
		} else {
			columnCount = 5;
		}
		userGrid.setNumColumns(columnCount);
		setupPagination(userGrid);
		
		// With like events off, the popular-users section is hidden and the tips view's bottom
		// margin becomes 6, a pixel value in the layout params.
		if(!FeatureFlags.likeEvents){
			View topUserView =parentView.findViewById(ResourceIds.ViewIds.topUserSection);
			topUserView.setVisibility(View.GONE);
			
			View userListTips =parentView.findViewById(ResourceIds.ViewIds.userListTips);
			RelativeLayout.LayoutParams p =(RelativeLayout.LayoutParams) userListTips.getLayoutParams();
			p.bottomMargin=6;
			userListTips.setLayoutParams(p);
		}

		// 999 is the id of the message button added in createTitlebar
		if(FeatureFlags.msgStatusEvents)
			PageUtils.setButtonBadgeVisible(this, 999, BitFlags.isSet(4));

		// Starts the first page load once the grid and its pagination are set up.
		getManager();
	}

	@Override
	protected View createTitlebar(Context context) {
		ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
		options.titleText = context.getString(ResourceIds.StringIds.userListTitle);
		if(FeatureFlags.msgStatusEvents)
			options.addButton(ResourceIds.DrawableIds.messageButton, new ThrottledClickListener() {

				@Override
				public void onSingleClick(View v) {
					// The message button restarts the LoginState bound to this page's controller
					// manager.
					LoginState.of(getControllerManager()).restart();
				}
			}, 999, false);
		View view = ToolbarFactory.inflateToolbar(context, this, options);
		return view;
	}

	@Override
	public void onShow(Context context) {
		super.onShow(context);
	}

	@Override
	protected void getManager() {
		// Captured as final so the callback renders into the page that was requested, even if the
		// index moves on before the reply arrives.
		final int curPage = getPageIndex();
		this.pageSize = 50;
		// Input stays blocked until onPageLoaded, the popular-users callback, or the flag-off
		// branch below releases it.
		blockInput();
		NetRequestFactory.RequestOptions opts = NetRequestFactory.RequestOptions.obtain();
		// The forceRefresh value is read back from the request in the callback. A forced list
		// refresh therefore also forces the popular-users reload.
		opts.forceRefresh = consumeRefreshFlag();
		int tag = TopicApi.listUsersDefaultSort(opts, curPage, pageSize, getCacheTime(), new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
				// Replies that arrive after destruction are dropped completely, including the
				// onPageLoaded call.
				if (!isDestroyed()) {
					getPullRefreshView().onRefreshComplete();
					Pagination pageUsers = null;
					if (success) {
						pageUsers = (Pagination) successObj;
						if (pageUsers != null) {
							ArrayList<TopicSummaryModel> userList = pageUsers.getItems();
							renderUserGrid(userList, curPage, pageUsers.getTotalCount());
							if (isFirstPage(curPage)) {
							}
						}

						if(FeatureFlags.likeEvents){
							topUserGrid =  (GridView) getRootView().findViewById(ResourceIds.ViewIds.topUserGrid);
							refreshTopUsers(((CacheableNetRequest) request).isForceRefresh());
						}else{
							unblockInput();
							showContainer();
						}

					} else {
						// On failure pageUsers stays null, and onPageLoaded receives isFailed as
						// true.
						PageUtils.showKTError(failureObj);
						showContainerNow();
					}
					// Runs on both outcomes, and the override below also unblocks input.
					onPageLoaded(pageUsers, !success, pageSize);
				}
			}
		});
		addRequestTag(tag);
	}

	private void refreshTopUsers(boolean forceUpdate) {
		// The popular users are fetched only when the grid is missing, a reload is forced, or the
		// grid has no children yet. A plain page-2 load with a filled grid sends no second
		// request.
		if (topUserGrid == null || forceUpdate || topUserGrid.getChildCount()<=0) {
			NetRequestFactory.RequestOptions opts = NetRequestFactory.RequestOptions.obtain();
			opts.forceRefresh = forceUpdate;
			int tag = TopicApi.listPopularUsers(opts, new KTNetRequestAdapter() {
				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
					if (!isDestroyed()) {
						// Unblocks before the success check so input is released on either
						// outcome.
						unblockInput();
						if (success) {
							Pagination pageUsers = (Pagination) successObj;
							if (pageUsers != null) {
								ArrayList<TopicSummaryModel> userList = pageUsers.getItems();
								renderTopUsers(userList);
							}
							showContainer();
						} else {
							PageUtils.showKTError(failureObj);
							showContainerNow();
						}
					}
				}
			});
			addRequestTag(tag);
		}
	}

	/**
	 * Page 1 installs a fresh adapter, which drops earlier rows. Later pages append to the
	 * existing adapter, so a full page 2 adds 50 ImageItems. items stays null when the list is
	 * empty or null.
	 */
	private void renderUserGrid(ArrayList<TopicSummaryModel> userList, int page, int totalCount) {
		int len = userList == null ? 0 : userList.size();
		ArrayList<ListItem> items = null;

		if (len > 0) {
			items = new ArrayList<ListItem>();
			for (TopicSummaryModel model : userList) {
				// Each entry must be a UserModel instance, or the cast throws.
				UserModel userModel = (UserModel) model;
				ImageItem item = new ImageItem(this, userModel);
				items.add(item);
			}
		}

		// Appending requires a first-page render to have set the adapter already.
		if (!isFirstPage(page)) {
			ItemAdapter adapter = (ItemAdapter) userGrid.getAdapter();
			adapter.addItems(items);
			adapter.notifyDataSetChanged();
		} else {
			ItemAdapter adapter = new ItemAdapter(getAppContext(), userGrid, items);
			userGrid.setAdapter(adapter);
		}
	}

	/**
	 * Rebuilds the popular grid from scratch each time. Every CityItem receives its list index, so
	 * the third user gets 2.
	 */
	private void renderTopUsers(ArrayList<TopicSummaryModel> userList) {
		int len = userList == null ? 0 : userList.size();
		ArrayList<ListItem> items = null;

		if (len > 0) {
			items = new ArrayList<ListItem>();
			for (int i = 0; i < len; i++) {
				TopicSummaryModel model = userList.get(i);
				UserModel userModel = (UserModel) model;
				CityItem item = new CityItem(this, userModel, i);
				items.add(item);
			}
		}
		// Fixed at 5 columns whatever the orientation.
		topUserGrid.setNumColumns(5);
		ItemAdapter userTop5adapter = new ItemAdapter(getAppContext(), topUserGrid, items);
		topUserGrid.setAdapter(userTop5adapter);
	}

	@Override
	protected boolean isFullScreen() {
		return true;
	}

	@Override
	protected void onLoadStart() {
		super.onLoadStart();
	}

	@Override
	protected void onPageLoaded(Pagination paginationBase, boolean isFailed, int pageSize) {
		super.onPageLoaded(paginationBase, isFailed, pageSize);
		unblockInput();
	}

	@Override
	protected ListView getListView() {
		// The page has no ListView. Its scrolling views are the grids named in getAdapterViewIds.
		return null;

	}

	@Override
	protected void handleNotification(Notification notification) {
		super.handleNotification(notification);
		// Like events force a reload even when the popular grid already has content.
		if (notification.matches("kt.likedreply") || notification.matches("kt.likedtopic")) {
			refreshTopUsers(true);
		} else if (notification.matches("kt.newmsgstatus.changed")) {
			// Only code 4 is handled. A value above zero shows the badge, matching the
			// BitFlags.isSet(4) check made on attach.
			if (notification.code == 4) {
				boolean hasUnreadMsg = notification.value > 0;
				PageUtils.setButtonBadgeVisible(this, 999, hasUnreadMsg);
			}
		}

	}


	@Override
	public void onDestroy(Context context) {
		// Adapters are detached and the grids nulled before the superclass teardown.
		if (userGrid != null) {
			userGrid.setAdapter(null);
			userGrid = null;
		}
		// The popular grid is only ever assigned under this flag, so it is only cleared under it.
		if(FeatureFlags.likeEvents){
		if (topUserGrid != null) {
			topUserGrid.setAdapter(null);
			topUserGrid = null;
		}
		}
		super.onDestroy(context);

	}
	

	@Override
	public int[] getClickableIds() {
		return new int[] { ResourceIds.ViewIds.clickTarget };
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		refresh();
	}

	@Override
	public void onClick2(View v) {
	}
	
	@Override
	public void onItemAction(ListItem item, int action, Object arg2) {
		// arg2 is cast to UserModel before the switch, whatever the action.
		UserModel model = (UserModel) arg2;
		switch (action) {
		case 0:
		case 1:
			// Fast repeat taps are ignored so a single tap pushes only one profile page.
			if (!Tools.isFastDoubleClick()) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("model", model);
				UserProfilePage controller = new UserProfilePage(getAppContext(), null, params);
				pushController(getAppContext(), controller);
			}
			break;
		}
	}

	@Override
	public int[] getAdapterViewIds() {
		// Both grid ids are reported even when the popular section is hidden.
		int[] vids = new int[] { ResourceIds.ViewIds.userGrid,ResourceIds.ViewIds.topUserGrid };
		return vids;
	}
	
	@Override
	protected Hashtable<String, Object> getMoreGameConfig() {
		// Returns the analytics tag only when the analytics flag and config feature 1 are both on,
		// and null otherwise.
		if(FeatureFlags.analyticsEnabled &&  AppConfig.isFeatureOn(1)){
			Hashtable<String, Object> params = new Hashtable<String, Object>();
			params.put("analytics", "userlist");
			return params;
		}else{
			return null;
		}
		
	}
}
