/*
 * Shows the signed-in user's pending friend requests in a paged list and lets the user accept,
 * reject or clear them. Loading starts when the view is attached. getManager checks the login, and
 * hideFooter fetches a page, wraps each entry in a UserItemAdapter row, and either installs a new
 * ItemAdapter or appends to the existing one. Row actions come back through onItemAction and lead
 * to accept, reject, a profile page or a popup menu. Accept and reject decrement the stored
 * request count and drop the row. Each network call blocks input until its callback runs and
 * passes its tag to addRequestTag.
 */
package com.elmetia.friend;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.account.UserProfilePage;
import com.elmetia.analytics.Analytics;
import com.elmetia.cell.UserItemAdapter;
import com.elmetia.core.AppContext;
import com.elmetia.core.BitFlags;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.SessionManager;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PaginatedPage;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.model.ChatRequest;
import com.elmetia.model.FriendEntry;
import com.elmetia.model.Pagination;
import com.elmetia.model.TopicSummaryModel;
import com.elmetia.open.KTError;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.tools.StringFormatter;
import com.elmetia.tools.Tools;
import com.elmetia.ui.DialogUtils;
import com.elmetia.widget.menu.ActionDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendRequestsController extends PaginatedPage implements ItemActionListener {

    /**
     * Passed to each page fetch of the request list in hideFooter.
     */
    private long sinceId = 0;

    /**
     * Set in initViews and nulled in onDestroy. removeRequest checks it for null, so accept or
     * reject callbacks that arrive after destruction leave the list alone.
     */
    private ListView listView;

    public FriendRequestsController(Context context, Intent intent) {
        super(context, intent);

        // Clears bit 4 of the shared BitFlags. FriendsFlowManager reads this bit as its last test
        // before choosing MyFriendsPage over FriendSearchPage.
        BitFlags.setFlag(4, false);
    }


    @Override
    protected void configure(PageController.PageOptions options) {
        super.configure(options);

        options.layoutRes = ResourceIds.LayoutIds.friendRequests;
    }


    @Override
    protected void onViewAttached(Context context, View parentView) {
        super.onViewAttached(context, parentView);

        // The list view must be looked up before initData starts the fetch, because the fetch
        // callback writes into listView.
        initViews();

        initData();
    }


    private void initViews() {

        listView = (ListView) getRootView().findViewById(ResourceIds.ViewIds.friendRequestsList);
    }


    private void initData() {

        getManager();
    }


    @Override
    protected View createTitlebar(Context context) {

        ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
        options.showBackButton = true;
        options.titleText = AppContext.getContext().getResources().getString(ResourceIds.StringIds.friendRequestsTitle);
        // Clear-all button: it asks for confirmation and then, if the user is logged in, asks the
        // server to clear every request.
        options.addButton(ResourceIds.DrawableIds.clearRequestsIcon, new ThrottledClickListener() {

            @Override
            public void onSingleClick(View arg0) {

                Context context = getAppContext();

                DialogUtils.showConfirmDialogByIds(context, null, context.getString(ResourceIds.StringIds.clearRequestsMessage),
                        ResourceIds.StringIds.confirm, ResourceIds.StringIds.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {

                                if (PageUtils.checkLogin(FriendRequestsController.this)) {

                                    blockInput();

                                    int tag = FriendApi.clearFriendRequests(new KTNetRequestAdapter() {

                                        @Override
                                        public void onNetRequestComplete(KTNetRequest request, boolean success,
                                                Object successObject, Object failedObject) {

                                            // Input is released before the result is checked, so a
                                            // failed call does not leave the page blocked.
                                            unblockInput();
                                            if (success) {
                                                Context context = AppContext.getContext();

                                                // The stored request count is reset to 0 here. The
                                                // rows already shown are not removed by this
                                                // callback.
                                                Tools.setFriendRequestCount(context, 0);

                                                showWithAnimation(context,null,null);

                                            } else {
                                                KTError error = (KTError)failedObject;
                                                // failedObject is cast to KTError for its
                                                // description, whereas the accept and reject paths
                                                // pass it to PageUtils.showKTError.
                                                StringFormatter.showToast(error.description);
                                            }

                                        }
                                    });

                                    // As with every request this page sends, the tag returned by
                                    // the API is kept with addRequestTag.
                                    addRequestTag(tag);
                                }

                            }
                        }, true);

            }
        });

        return ToolbarFactory.inflateToolbar(context, this, options);
    }


    @Override
    public void onDestroy(Context context) {
        // A missing adapter and an adapter with no rows both count as empty.
        ItemAdapter adapter = ItemAdapter.from(listView);
        boolean isEmpty = (adapter == null || adapter.getCount() == 0);

        // Observers learn whether the page closed with no requests left. The value is read from
        // the adapter before listView is nulled below.
        Notification n = new Notification("kt.friend.requests.clear");
        n.value = isEmpty ? 1 : 0; // 1 empty 0 not empty
        NotificationCenter.post(n);

        // With the list nulled, removeRequest returns early if an accept or reject reply arrives
        // after destruction.
        listView = null;
        SessionManager.getInstance().setHasNewRequests(false);

        super.onDestroy(context);
    }


    @Override
    protected void getManager() {

        // Without a login no request is sent and the list stays as it is.
        if (!PageUtils.checkLogin(this)) {
            return;
        }

        hideFooter();

    }


    private void hideFooter() {
        // The page index is captured before the request, so the callback replaces or appends for
        // the page that was asked for.
        final int curPage = getPageIndex();
        // Sent as the page size and passed again to onPageLoaded as the expected count.
        final int count = 200; //get max requests

        blockInput();
        int tag = FriendApi.getFriendRequests(curPage, count, sinceId, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObject,
                                             Object failedObject) {

                unblockInput();

                // Input is unblocked before this check, so a destroyed page still releases it, but
                // nothing else is touched.
                if (isDestroyed()) {
                    return;
                }

                // Stays null on failure, so onPageLoaded gets no pagination together with a true
                // failure flag.
                Pagination p = null;


                if (success) {
                    p = (Pagination) successObject;

                    ArrayList<TopicSummaryModel> list = p.getItems();

                    // successObject must be a Pagination whose items toItems can cast to
                    // FriendEntry.
                    showItems(toItems(list), curPage);

                    showContainer();
                }
                else {
                    KTError error = (KTError) failedObject;
                    StringFormatter.showToast(error.description);
                    showContainerNow();
                }

                // Runs on both branches, so the paging state is updated after a failed load as
                // well.
                onPageLoaded(p, !success, count);

                return;

            }
        });

        addRequestTag(tag);

    }


    private ArrayList<ListItem> toItems(ArrayList<TopicSummaryModel> list) {

        // A null list is treated as empty and yields an empty result.
        final int len = (list == null ? 0 : list.size());
        ArrayList<ListItem> result = new ArrayList<ListItem>();
        for (int i = 0; i < len; i++) {
            // Each element must be a FriendEntry, as the cast requires. This page is passed as
            // each row's listener, so row actions return to onItemAction.
            FriendEntry tm = (FriendEntry) list.get(i);
            UserItemAdapter item = new UserItemAdapter(tm, this);
            result.add(item);
        }

        return result;
    }


    private void showItems(ArrayList<ListItem> items, int curPage) {

        // The first page replaces the adapter outright. Later pages append to the adapter
        // installed earlier, so a later page relies on the first page having been shown.
        if (isFirstPage(curPage)) {
            ItemAdapter adapter = new ItemAdapter(getAppContext(), listView, items);
            listView.setAdapter(adapter);
        } else {
            ItemAdapter adapter = (ItemAdapter) listView.getAdapter();
            adapter.addItems(items);
            adapter.notifyDataSetChanged();
        }
    }


    public void removeRequest(FriendEntry model) {

        // Returns early once onDestroy has nulled listView, or when the entry has no id to find
        // its row by.
        if (listView == null || model.getId() == null) {
            return;
        }

        ItemAdapter adpter = ItemAdapter.from(listView);
        // The row is found by the entry's id, then removed, and the list is redrawn.
        adpter.removeItem(adpter.findItem(model.getId()));
        adpter.notifyDataSetChanged();

        // Once the last row is gone, the page switches through showWithoutAnimation. For example,
        // rejecting the only remaining request leaves a count of 0 and takes this branch.
        if (adpter.getCount() <= 0) {
            showWithoutAnimation(getAppContext());
        }
    }


    @Override
    public void onRefresh() {
        super.onRefresh();

        // The pull-refresh view is marked complete as soon as super.onRefresh returns. No request
        // is sent from here.
        getPullRefreshView().onRefreshComplete();
    }


    @Override
    public int[] getClickableIds() {
        // No clickable view ids are registered, and onClick2 below is empty, so this page handles
        // no view clicks there.
        return null;
    }


    @Override
    public void onClick2(View v) {
    }


    /**
     * Rejects one request after a login check. Input stays blocked until the server replies.
     */
    private void rejectRequest(final FriendEntry model) {

        if (!PageUtils.checkLogin(this)) {
            return;
        }

        blockInput();

        int tag = FriendApi.rejectFriendRequest(model.id, new KTNetRequestAdapter() {

                    @Override
                    public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObject,
                            Object failedObject) {

                        unblockInput();

                        if (success) {
                            Context context = AppContext.getContext();

                            // Lowers the stored request count by one, so 3 becomes 2. The row is
                            // then removed, which may switch the page to its empty state.
                            Tools.setFriendRequestCount(context, Tools.getFriendRequestCount(context) - 1);

                            removeRequest(model);

                        } else {
                            PageUtils.showKTError(failedObject);
                        }

                    }
                });

        addRequestTag(tag);
    }

    /**
     * Accepts one request. On success it lowers the count and removes the row as rejectRequest
     * does, then posts kt.friend.accepted.
     */
    private void acceptRequest(final FriendEntry model) {

        if (!PageUtils.checkLogin(this)) {
            return;
        }

        blockInput();

        int tag = FriendApi.acceptFriendRequest(model.id, new KTNetRequestAdapter() {

                    @Override
                    public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObject,
                            Object failedObject) {

                        unblockInput();

                        if (success) {

                            Context context = getAppContext();

                            Tools.setFriendRequestCount(context, Tools.getFriendRequestCount(context) - 1);

                            removeRequest(model);

                            Notification n = new Notification("kt.friend.accepted");
                            // The success result is a ChatRequest. It is given the accepted
                            // entry's user profile before posting, so observers receive both.
                            ChatRequest cr = (ChatRequest) successObject;
                            cr.profile = model.user;
                            n.data = cr;
                            NotificationCenter.post(n);

                        } else {
                            PageUtils.showKTError(failedObject);
                        }

                    }
                });

        addRequestTag(tag);
    }


    @Override
    public void onItemAction(ListItem li, int type, final Object model) {

        // Type codes: 1 accepts, 3 opens the user's profile, and 4 shows a popup menu whose only
        // handled item rejects. Any other type does nothing.
        switch (type) {

        case 1:
            acceptRequest((FriendEntry) model);
            break;

        case 3:
            HashMap<String, Object> paramObjects = new HashMap<String, Object>();
            Analytics.logEvent(AppContext.getContext(), "elmetia_cross_active_users_main", null);
            // The entry is handed to the profile page under the key model.
            paramObjects.put("model", model);

            UserProfilePage controller = new UserProfilePage(AppContext.getContext(), null, paramObjects);

            pushController(AppContext.getContext(), controller);

            break;

        case 4:

            com.elmetia.core.ui.PopupMenuHelper.MenuOptions options = new com.elmetia.core.ui.PopupMenuHelper.MenuOptions();
            options.menuResId = ResourceIds.MenuIds.friendRequestMenu;
            options.listener = new ActionDialog.ActionListener() {

                @Override
                public void onItemChosen(ActionDialog dialog, android.view.MenuItem menuItem) {

                    int id = menuItem.getItemId();

                    // Any other menu item is ignored.
                    if (id == ResourceIds.ViewIds.rejectRequestItem) {
                        rejectRequest((FriendEntry) model);
                        return;
                    }
                }

                @Override
                public void onDismiss(ActionDialog dialog) {
                }
            };

            fillVisibleRect(options);

            com.elmetia.core.ui.PopupMenuHelper.showMenuForItem(getAppContext(), listView, li, options);

            break;
        }

    }


    @Override
    public int[] getAdapterViewIds() {
        // The same list view id that initViews looks up.
        return new int[] { ResourceIds.ViewIds.friendRequestsList };
    }


    @Override
    protected ListView getListView() {
        return listView;
    }

}
