/*
 * Shows the chat session page and decides on each show whether the user must log in first or
 * whether the session list can be requested. Results come back only as the notifications it
 * registers: a non-empty session list or any received or fetched messages replace this page with
 * ChatSessionController, while an empty list or a failed request leaves this page's own layout
 * visible. Both the toolbar button and the newChatButton view open SelectFriendController to start
 * a new chat.
 */
package com.elmetia.chat.controller;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lanvotec.notification.Notification;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.core.AppContext;
import com.elmetia.core.ui.ControllerManager;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.friend.LoginPromptController;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;

import java.util.List;

public class ChatSessionListController extends PageController {

    public ChatSessionListController(Context context, Intent intent) {
        super(context, intent);
        setManager(ControllerManager.getInstance());
    }

    @Override
    protected void configure(PageOptions options) {
        super.configure(options);
        options.layoutRes = ResourceIds.LayoutIds.chatSessionList;
    }

    @Override
    protected String[] getNotificationNames() {
        // Each name here has a matching branch in handleNotification, so adding a name without a
        // branch there has no effect.
        return new String[] { "kt.chat.sessionlist.get.success", "kt.chat.sessionlist.get.failed",
                "kt.chat.message.receive_success", "kt.chat.messages.get.success" };
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    protected View createTitlebar(Context context) {
        ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
        options.titleText = context.getString(ResourceIds.StringIds.chatSessionTitle);
        // Unlike onClick2, this toolbar path pushes the friend picker without calling
        // PageUtils.checkLogin first.
        options.addButton(ResourceIds.DrawableIds.newChatIcon, new ThrottledClickListener() {

            @Override
            public void onSingleClick(View view) {
                SelectFriendController friendListController = new SelectFriendController(AppContext.getContext(), new Intent());
                ChatSessionListController.this.pushController(AppContext.getContext(), friendListController);
            }
        });
        return ToolbarFactory.inflateToolbar(context, this, options);
    }

    @Override
    protected void onViewAttached(Context context, View container) {
        super.onViewAttached(context, container);

    }

    @Override
    public void onShow(Context context) {
        super.onShow(context);

        // Only a status of exactly 1 leads to the session request; any other value pushes the
        // login prompt. Because this runs on every show, coming back from the prompt checks the
        // status again.
        if (KTChat.loginStatus(context) != 1) {
        	LoginPromptController loginController = new LoginPromptController(context, new Intent());
            ControllerManager.getInstance().push(context, loginController, null, null);
        } else {
        	requestSessionList();
        }
    }

    private void requestSessionList(){
    	// Nothing is returned here; this page learns the outcome only through handleNotification.
    	KTChat.requestSessionList(getAppContext());
    }
    
    @Override
    public void handleNotification(Notification msg) {
        if (msg.matches("kt.chat.sessionlist.get.success")) {
            @SuppressWarnings("unchecked")
            List<KTChatTarget> users = (List<KTChatTarget>) msg.data;
            // A null or empty list keeps this page and shows its container; for example, a list of
            // three targets switches to ChatSessionController instead.
            if(users == null || users.isEmpty()){
                showContainer();
            }else{
                ChatSessionController sessionController = new ChatSessionController(AppContext.getContext(), null);
                switchController(sessionController);
            }
        }else if(msg.matches("kt.chat.sessionlist.get.failed")){
            // On failure the container is shown through showContainerNow rather than
            // showContainer, so the page does not stay hidden after an error.
            showContainerNow();
        }else if (msg.matches("kt.chat.message.receive_success") || msg.matches("kt.chat.messages.get.success")) {
        	ChatSessionController sessionController = new ChatSessionController(AppContext.getContext(), null);
        	switchController(sessionController);
        }
    }

    @Override
    public int[] getClickableIds() {
        // Registering this id is what routes the button's clicks to onClick2.
        return new int[] { ResourceIds.ViewIds.newChatButton };
    }

    @Override
    public void onClick2(View view) {
        int id = view.getId();
        if (id == ResourceIds.ViewIds.newChatButton) {
            if (PageUtils.checkLogin(this)) {
                SelectFriendController friendListController = new SelectFriendController(AppContext.getContext(), new Intent());
                pushController(AppContext.getContext(), friendListController);
            }
        } 
    }

}
