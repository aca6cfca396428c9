/*
 * Shared base for pages that list users and send friend requests to the checked ones in one call.
 * A subclass sets listView and emptyView, starts a request with usersListener, and turns each
 * returned model into a row through toItem. showUsers rebuilds the list and resets the selection.
 * onItemAction keeps selectedItems and the add button's enabled state in step, and a click on the
 * button sends the requests.
 */
package com.elmetia.friend;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.model.Pagination;
import com.elmetia.model.TopicSummaryModel;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds.StringIds;
import com.elmetia.res.ResourceIds.ViewIds;
import com.elmetia.tools.StringFormatter;

import java.util.ArrayList;

/**
 * 可多选加好友的玩家列表（附近的玩家、通讯录好友）：列出玩家，勾选后一次发出好友请求。
 * 行的 getKey() 是玩家的 userId，勾选/取消发 action 0/1，点头像发 action 2（data 为 UserModel）。
 */
abstract class FriendPickPage extends PageController implements ItemActionListener {
	protected ListView listView;
	/** 没有玩家时显示 */
	protected View emptyView;
	private ItemAdapter adapter;
	private ArrayList<ListItem> selectedItems = new ArrayList<ListItem>();

	FriendPickPage(Context context, Intent intent) {
		super(context, intent);
	}

	/** 列表的一行 */
	protected abstract ListItem toItem(TopicSummaryModel user);

	/** 取玩家列表的请求的回调：列出玩家或提示错误 */
	protected KTNetRequestAdapter usersListener() {
		return new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObject, Object failObject) {
				// A reply that arrives after the page is destroyed is dropped before it touches
				// any view.
				if (isDestroyed()) {
					return;
				}
				unblockInput();
				if (success) {
					showUsers(((Pagination) successObject).getItems());
				} else {
					PageUtils.showKTError(failObject);
				}
			}
		};
	}

	protected void showUsers(ArrayList<TopicSummaryModel> users) {
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		// A null list counts as empty, so the empty view shows and no rows are built.
		int len = users == null ? 0 : users.size();
		for (int i = 0; i < len; i++) {
			items.add(toItem(users.get(i)));
		}
		// The new rows replace the old ones, so the old selection is cleared and the button is
		// disabled.
		selectedItems.clear();
		getRootView().findViewById(ViewIds.addFriendButton).setEnabled(false);
		emptyView.setVisibility(len == 0 ? View.VISIBLE : View.GONE);
		adapter = new ItemAdapter(getAppContext(), listView, items);
		listView.setAdapter(adapter);
	}

	private void sendFriendRequests() {
		StringBuilder ids = new StringBuilder();
		for (ListItem item : selectedItems) {
			if (ids.length() > 0) {
				ids.append(',');
			}
			// Each key is a userId, so two checked rows give e.g. "12,34".
			ids.append(item.getKey());
		}
		blockInput();
		int tag = FriendApi.addFriends(ids.toString(), new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObject, Object failObject) {
				unblockInput();
				if (success) {
					for (ListItem item : selectedItems) {
						// On success each sent row gets event 1 and the selection is emptied, so
						// the button stays off until new rows are checked.
						item.onEvent(1, 0, null);
					}
					selectedItems.clear();
					getRootView().findViewById(ViewIds.addFriendButton).setEnabled(false);
					adapter.notifyDataSetChanged();
					StringFormatter.showToast(StringIds.friendRequestSent);
				} else {
					PageUtils.showKTError(failObject);
				}
			}
		});
		addRequestTag(tag);
	}

	@Override
	public void onItemAction(ListItem item, int action, Object data) {
		switch (action) {
		case 0:
			selectedItems.add((ListItem) data);
			break;
		case 1:
			selectedItems.remove(data);
			break;
		case 2:
			PageUtils.openUserProfile(this, data);
			break;
		default:
			break;
		}
		// Runs after every action, so the button is enabled exactly while something is checked.
		getRootView().findViewById(ViewIds.addFriendButton).setEnabled(!selectedItems.isEmpty());
	}

	@Override
	public int[] getClickableIds() {
		return new int[] { ViewIds.addFriendButton };
	}

	@Override
	public void onClick2(View v) {
		if (v.getId() == ViewIds.addFriendButton && !selectedItems.isEmpty()) {
			sendFriendRequests();
		}
	}
}
