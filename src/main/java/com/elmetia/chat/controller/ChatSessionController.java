/*
 * Shows the chat session list. On attach it asks KTChat for the sessions. Each success
 * notification rebuilds the list from its targets, and a content-change notification requests the
 * list again. The toolbar button pushes the friend picker to start a new chat. A row action opens
 * ChatController2 for that user or group.
 */
package com.elmetia.chat.controller;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.notification.Notification;
import com.elmetia.cell.ChatTargetItem;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.chat.KTChatUser;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ControllerManager;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The list of chats (newest first), one ChatTargetItem per user or group; a row opens its chat.
 */
public class ChatSessionController extends PageController implements ItemActionListener {

	private ListView sessionList;

	public ChatSessionController(Context context, Intent intent) {
		super(context, intent);
		setManager(ControllerManager.getInstance());
	}

	@Override
	protected void configure(PageOptions options) {
		super.configure(options);
		options.layoutRes = ResourceIds.LayoutIds.chatSessions;
	}

	@Override
	protected String[] getNotificationNames() {
		return new String[] { "kt.chat.sessionlist.get.success", "kt.chat.sessionlist.get.failed",
				"kt.chat.session.content.changed" };
	}

	@Override
	protected View createTitlebar(Context context) {
		ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
		options.titleText = context.getString(ResourceIds.StringIds.chatSessionTitle);
		options.showBackButton = true;
		options.addButton(ResourceIds.DrawableIds.newChatIcon, new ThrottledClickListener() {

			@Override
			public void onSingleClick(View view) {
				pushController(getAppContext(), new SelectFriendController(getAppContext(), new Intent()));
			}
		});
		return ToolbarFactory.inflateToolbar(context, this, options);
	}

	@Override
	protected void onViewAttached(Context context, View view) {
		super.onViewAttached(context, view);
		// sessionList is set before the request goes out, because handleNotification writes into
		// it when the result comes back.
		sessionList = (ListView) view.findViewById(ResourceIds.ViewIds.sessionList);
		KTChat.requestSessionList(getAppContext());
	}

	@Override
	protected void handleNotification(Notification msg) {
		if (msg.matches("kt.chat.sessionlist.get.success")) {
			@SuppressWarnings("unchecked")
			List<KTChatTarget> targets = (List<KTChatTarget>) msg.data;
			ArrayList<ListItem> items = new ArrayList<ListItem>();
			for (KTChatTarget target : targets) {
				items.add(new ChatTargetItem(this, target));
			}
			// Each result gets a new adapter that replaces the old one, so a reload shows the
			// fresh list instead of adding rows to it.
			sessionList.setAdapter(new ItemAdapter(getAppContext(), sessionList, items));
			showContainer();
		} else if (msg.matches("kt.chat.sessionlist.get.failed")) {
			PageUtils.showKTError(msg.data);
			// On failure the error is shown and the container still appears, keeping the previous
			// adapter if there was one.
			showContainerNow();
		} else if (msg.matches("kt.chat.session.content.changed")) {
			// Any change to a session's content fetches the whole list again instead of updating a
			// single row.
			KTChat.requestSessionList(getAppContext());
		}
	}

	@Override
	public void onItemAction(ListItem item, int action, Object data) {
		// Actions 1 and 2 both open the chat. data must be the row's KTChatTarget, as the cast
		// below assumes.
		if (action == 1 || action == 2) {
			KTChatTarget target = (KTChatTarget) data;
			HashMap<String, Object> params = new HashMap<String, Object>();
			// chatType is 1 for a KTChatUser and 2 for every other target, such as a group.
			params.put("chatType", target instanceof KTChatUser ? 1 : 2);
			params.put("target", target);
			present(new ChatController2(getAppContext(), null, params));
		}
	}
}
