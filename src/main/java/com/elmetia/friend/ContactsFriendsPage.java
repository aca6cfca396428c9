package com.elmetia.friend;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.PrefsHelper;
import com.elmetia.cell.SelectableItemAdapter;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.model.Pagination;
import com.elmetia.model.TopicSummaryModel;
import com.elmetia.model.UserModel;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds.LayoutIds;
import com.elmetia.res.ResourceIds.StringIds;
import com.elmetia.res.ResourceIds.ViewIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.ui.DialogUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * 通讯录好友：把通讯录里的手机号交给服务器，列出已注册的用户，可多选加好友
 */
public class ContactsFriendsPage extends PageController implements ItemActionListener {
	private ListView listView;
	private ItemAdapter adapter;
	private ArrayList<SelectableItemAdapter> selectedItems = new ArrayList<SelectableItemAdapter>();

	public ContactsFriendsPage(Context context, Intent intent) {
		super(context, intent);
	}

	@Override
	protected void configure(PageOptions options) {
		super.configure(options);
		options.layoutRes = LayoutIds.contactsFriendsPage;
	}

	@Override
	protected View createTitlebar(Context context) {
		ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
		options.showBackButton = true;
		options.titleText = context.getString(StringIds.contactsTitle);
		return ToolbarFactory.inflateToolbar(context, this, options);
	}

	@Override
	protected void onViewAttached(Context context, View view) {
		super.onViewAttached(context, view);
		listView = (ListView) view.findViewById(ViewIds.contactsList);
		view.findViewById(ViewIds.addFriendButton).setEnabled(false);
		showContainer();
		String key = "kt_friend_CONTACTS_IS_ENABLE" + LoginManager.getLoginUser().userId;
		if (PrefsHelper.getPreferences(context).getBoolean(key, false)) {
			loadContacts();
		} else {
			DialogUtils.showContactsPermissionDialog(context, this, LayoutIds.alertDialog,
					StringIds.contactsPermissionMessage, StringIds.cancel, StringIds.confirm, getUiHandler());
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 1) {
			loadContacts();
		} else if (msg.what == 2) {
			showWithoutAnimation(getAppContext());
		}
		return super.handleMessage(msg);
	}

	/** 通讯录中的手机号（只留数字，去重） **/
	private String readPhoneNumbers() {
		LinkedHashSet<String> numbers = new LinkedHashSet<String>();
		Cursor cursor = null;
		try {
			cursor = getAppContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				String number = cursor.getString(0);
				if (number != null) {
					number = number.replaceAll("[^0-9]", "");
					if (number.length() > 0) {
						numbers.add(number);
					}
				}
			}
		} catch (SecurityException e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String number : numbers) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(number);
		}
		return sb.toString();
	}

	private void loadContacts() {
		String numbers = readPhoneNumbers();
		if (numbers.length() == 0) {
			showUsers(null);
			return;
		}
		blockInput();
		int tag = FriendApi.matchContacts(numbers, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObject, Object failObject) {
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
		});
		addRequestTag(tag);
	}

	private void showUsers(ArrayList<TopicSummaryModel> users) {
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		int len = users == null ? 0 : users.size();
		for (int i = 0; i < len; i++) {
			items.add(new SelectableItemAdapter(this, (UserModel) users.get(i), false));
		}
		selectedItems.clear();
		getRootView().findViewById(ViewIds.contactsEmpty).setVisibility(len == 0 ? View.VISIBLE : View.GONE);
		adapter = new ItemAdapter(getAppContext(), listView, items);
		listView.setAdapter(adapter);
	}

	private void sendFriendRequests() {
		StringBuilder ids = new StringBuilder();
		for (SelectableItemAdapter item : selectedItems) {
			if (ids.length() > 0) {
				ids.append(',');
			}
			ids.append(item.model.userId);
		}
		blockInput();
		int tag = FriendApi.addFriends(ids.toString(), new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObject, Object failObject) {
				unblockInput();
				if (success) {
					for (SelectableItemAdapter item : selectedItems) {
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
			selectedItems.add((SelectableItemAdapter) data);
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

	@Override
	public int[] getAdapterViewIds() {
		return new int[] { ViewIds.contactsList };
	}
}
