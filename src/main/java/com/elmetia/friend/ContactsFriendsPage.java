/*
 * Reads the phone numbers in the device contacts, asks the server which of them belong to
 * registered users, and lists those users in FriendPickPage's multi-select list. When the view is
 * attached, it loads at once if a per-user preference allows contacts. Otherwise it shows a
 * permission dialog that holds the page's UI handler, and handleMessage reacts to the codes that
 * arrive.
 */
package com.elmetia.friend;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.util.PrefsHelper;
import com.elmetia.cell.SelectableItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.model.TopicSummaryModel;
import com.elmetia.model.UserModel;
import com.elmetia.res.ResourceIds.LayoutIds;
import com.elmetia.res.ResourceIds.StringIds;
import com.elmetia.res.ResourceIds.ViewIds;
import com.elmetia.ui.DialogUtils;

import java.util.LinkedHashSet;

/**
 * 通讯录好友：把通讯录里的手机号交给服务器，列出已注册的用户，可多选加好友
 */
public class ContactsFriendsPage extends FriendPickPage {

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
		emptyView = view.findViewById(ViewIds.contactsEmpty);
		view.findViewById(ViewIds.addFriendButton).setEnabled(false);
		showContainer();
		// The flag is kept per account by appending the logged-in userId; when absent it reads as
		// false, so the permission dialog is shown.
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
		// Code 1 starts the contact lookup and code 2 calls showWithoutAnimation; every message,
		// handled or not, still goes on to the superclass.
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
			// Without contacts permission the query throws SecurityException, which is caught, so
			// the method then returns an empty string.
			cursor = getAppContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				String number = cursor.getString(0);
				if (number != null) {
					// Keeps only digits, e.g. "(010) 555-12" becomes "01055512"; the LinkedHashSet
					// then drops repeats while keeping the provider's order.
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
			// Joins with commas, e.g. {"123","456"} gives "123,456", the format matchContacts
			// expects.
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(number);
		}
		return sb.toString();
	}

	private void loadContacts() {
		String numbers = readPhoneNumbers();
		// With no numbers no request is sent; showUsers(null) just shows the empty view.
		if (numbers.length() == 0) {
			showUsers(null);
			return;
		}
		blockInput();
		int tag = FriendApi.matchContacts(numbers, usersListener());
		addRequestTag(tag);
	}

	@Override
	protected ListItem toItem(TopicSummaryModel user) {
		// The cast holds because matchContacts parses the reply's users as UserModel.
		return new SelectableItemAdapter(this, (UserModel) user, false);
	}

	@Override
	public int[] getAdapterViewIds() {
		return new int[] { ViewIds.contactsList };
	}
}
