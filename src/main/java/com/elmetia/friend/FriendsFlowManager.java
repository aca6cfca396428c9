/*
 * Picks the first friends page to show when this flow starts, and pauses the flow when a
 * window-closed notification arrives. For a logged-in user it fetches the friend list, and the
 * result chooses between MyFriendsPage, which carries the pagination, and FriendSearchPage. A
 * failed fetch still opens MyFriendsPage, without data. A user who is not logged in gets a
 * LoginPromptController in style 0.
 */
package com.elmetia.friend;

import android.content.Context;
import android.content.Intent;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.core.AppContext;
import com.elmetia.core.BitFlags;
import com.elmetia.core.ui.LifeCycleController;
import com.elmetia.login.LoginManager;
import com.elmetia.model.Pagination;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.tools.Tools;
import com.elmetia.widget.ControllerManager;

import java.util.HashMap;

public class FriendsFlowManager extends LifeCycleController  {


    public FriendsFlowManager(ControllerManager mainControllerManager, ControllerManager secondaryControllerManager) {
        super(mainControllerManager, secondaryControllerManager);

        // Registered once in the constructor, so onNotification receives window-closed events for
        // the life of this object.
        NotificationCenter.addObserver(this, "elmetia.window.closed");
    }


    @Override
    protected void onStart() {

        if (LoginManager.isLoggedIn()) {
            // The static pending flag of LoginState is cleared once a start with a logged-in user
            // is seen.
            LoginState.setPending(false);

            int tag = FriendApi.getFriendList(null, new KTNetRequestAdapter() {

                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObject,
                        Object failedObject) {

                    if (success) {
                        final Pagination p = (Pagination) successObject;
                        // Three tests in order decide on MyFriendsPage: a total count above 0,
                        // then a stored friend request count above 0, then bit 4 of BitFlags. For
                        // example, a total of 0 with a stored count of 2 still opens
                        // MyFriendsPage. Only when all three fail does FriendSearchPage open.
                        boolean requestsMore = (p.getTotalCount() > 0);
                        final Context context = AppContext.getContext();
                        if (!requestsMore) {
                            int count = Tools.getFriendRequestCount(context);
                            requestsMore = (count > 0);
                        }

                        if (!requestsMore) {
                            requestsMore = BitFlags.isSet(4);
                        }

                        if (requestsMore) {
                            HashMap<String, Object> paramObjects = new HashMap<String, Object>();
                            paramObjects.put("pagination", p);
                            MyFriendsPage controller = new MyFriendsPage(context, new Intent(), paramObjects);
                            FriendsFlowManager.this.show(controller, null, null, 0);
                        } else {
                            FriendSearchPage controller = new FriendSearchPage(context, new Intent());
                            FriendsFlowManager.this.show(controller, null, null, 0);
                        }
                    } else {
                        // On failure MyFriendsPage opens with a null parameter map, so it receives
                        // no pagination.
                        MyFriendsPage controller = new MyFriendsPage(AppContext.getContext(), new Intent(), null);
                        FriendsFlowManager.this.show(controller, null, null, 0);
                    }
                }
            });

            // The fetch tag is kept with addCancelTag on this controller.
            addCancelTag(tag);
        } else {
            Intent intent = new Intent();
            // Style 0 selects the friends wording in LoginPromptController.
            intent.putExtra("style", 0);
            LoginPromptController controller = new LoginPromptController(AppContext.getContext(), intent);
            show(controller, null, null, 0);
        }
        
    }


    @Override
    protected void onNotification(Notification notification) {
        if (notification.matches("elmetia.window.closed")) {
            pause();
        }
    }

}
