/*
 * Shows the friend-search layout under a toolbar titled from ResourceIds.EXT.FRIEND_SEARCH with a
 * back button. The back button replaces this page with a UserListController when a user is logged
 * in, and otherwise calls showWithoutAnimation. The find-friends button pushes a FriendListPage,
 * but only after PageUtils.checkLogin passes. The page also subscribes to
 * "kt.newmsgstatus.changed" and restarts the LoginState of its controller manager when that
 * notification carries code 4 and a positive value.
 */
package com.elmetia.friend;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elmetia.login.LoginManager;
import com.lanvotec.notification.Notification;
import com.elmetia.page.PageController;
import com.elmetia.core.AppContext;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.res.ResourceIds;
import com.elmetia.widget.ControllerManager;

public class FriendSearchPage extends PageController {

    public FriendSearchPage(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected void configure(PageOptions opts) {
        super.configure(opts);
        opts.layoutRes = ResourceIds.LayoutIds.friend_search_page;
    }

    @Override
    protected String[] getNotificationNames() {
        // This is the only notification name subscribed here, so handleNotification only needs to
        // test the code and value fields and not the name.
        return new String[]{"kt.newmsgstatus.changed"};
    }

    @Override
    protected void handleNotification(Notification notification) {
        super.handleNotification(notification);
        if (notification.code == 4 && notification.value > 0) {
            // friend requests came (e.g. a login's, answered after this page was chosen): the friends page shows them
            LoginState.of(getControllerManager()).restart();
        }
    }

    @Override
    protected View createTitlebar(Context context) {
        ToolbarFactory.ToolbarOptions opts = new ToolbarFactory.ToolbarOptions();
        opts.titleText = context.getString(ResourceIds.EXT.FRIEND_SEARCH);
        opts.showBackButton = true;
        return ToolbarFactory.inflateToolbar(context, this, opts);
    }

    @Override
    protected void onViewAttached(Context context, View view) {
        super.onViewAttached(context, view);
        View mTitleiconView = view.findViewById(ResourceIds.ViewIds.title_bar_back);
        mTitleiconView.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onSingleClick(View v) {
                if (LoginManager.isLoggedIn()) {
                    Context ctx = AppContext.getContext();
                    Intent intent = new Intent();

                    UserListController userListController = new UserListController(ctx, intent);
                    ControllerManager cm = getControllerManager();
                    // The user list is pushed first and this page is removed afterwards. The page
                    // is therefore swapped for the list in place instead of returning to whatever
                    // entry lies beneath it.
                    cm.push(getAppContext(), userListController, null, null);
                    cm.remove(getAppContext(), FriendSearchPage.this);
                } else {
                    showWithoutAnimation(getAppContext());
                }
            }
        });

        // The container is shown only after the back-button listener is attached.
        showContainer();
    }

    @Override
    public int[] getClickableIds() {
        // onClick2 tests for this same id, so the two lists must stay in step when buttons are
        // added.
        return new int[]{ResourceIds.ViewIds.find_friends_button};
    }

    @Override
    public void onClick2(View v) {
        int id = v.getId();
        if (id == ResourceIds.ViewIds.find_friends_button) {
            // When checkLogin returns false, nothing is pushed and the click has no further effect
            // here.
            if (PageUtils.checkLogin(this)) {
                Context ctx = AppContext.getContext();
                FriendListPage controller = new FriendListPage(ctx, new Intent());
                pushController(ctx, controller);
            }
        }
    }
}
