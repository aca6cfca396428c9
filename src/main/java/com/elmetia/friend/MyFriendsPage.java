/*
 * Shows the logged-in user's friends with a banner for pending friend requests, and gives routes
 * to the request and friend-list pages. Attaching the view binds the widgets, starts the
 * friend-list load and wires the request entry and banner to open FriendRequestsController. The
 * friend list comes from a Pagination passed in the extras, or else from FriendApi, and in both
 * cases it reaches handleMessage as MSG_DO_FRIENDLIST_COMPLETE on the UI handler. That handler
 * stores the list in groupedModels under "friendlist" and renders it, and when SNS is off it then
 * fetches requests, whose reply updates the banner. Notifications remove a deleted friend locally
 * or hide and show the request entry.
 */
package com.elmetia.friend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.PrefsHelper;
import com.elmetia.login.LoginManager;
import com.elmetia.page.PageController;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.friend.LoginState;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.cell.FriendListItem;
import com.elmetia.cell.ImageListItem;
import com.elmetia.model.FriendEntry;
import com.elmetia.model.Pagination;
import com.elmetia.model.TopicSummaryModel;
import com.elmetia.model.UserModel;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.Tools;
import com.elmetia.widget.ControllerManager;
import com.elmetia.widget.HorizontalListView;
import com.elmetia.widget.TouchListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MyFriendsPage extends PageController implements TextWatcher, ItemActionListener {
    private static final String TAG = "YpMyFirendsPage";
    /**
     * The what-codes of UI-handler messages; handleMessage dispatches on them, and the network
     * callbacks and loadFriendList post them.
     */
    private static final int MSG_DO_FRIENDLIST_COMPLETE = 0;
    private static final int MSG_DO_FRIENDREQUESTFRIENDS_COMPLETE = 2;
    private static final int MSG_UNBLOCK_INPUT = 4;
    /**
     * Keys of groupedModels. Only listKey is filled by the loads here, and searchKey is read only
     * when buildListItems runs in search mode.
     */
    private final String listKey = "friendlist";
    private final String searchKey = "search";
    private ListView friendListView;
    private LinearLayout emptyContainer;
    private RelativeLayout requestBanner;
    private TextView requestCountView;
    /**
     * Total pending requests from the last fetch. onShow re-checks the stored count only while
     * this is non-zero, and openAddFriend saves it as the seen count.
     */
    private int requestCount;


    /**
     * Recreated by each loadFriendList call and read by every render path. removeFriendLocally
     * requires that loadFriendList has already run, or this is still null.
     */
    private HashMap<String, ArrayList<TopicSummaryModel>> groupedModels;
    private ArrayList<TopicSummaryModel> requestModels;

    /**
     * A preloaded friend list taken from the extras only when SNS is disabled. loadFriendList uses
     * it once and then clears it, so later reloads go to the network.
     */
    private Pagination pagination;
    private ItemAdapter galleryAdapter;

    public MyFriendsPage(Context context, Intent intent, HashMap<String, Object> extrasMap) {
        super(context, intent);
        boolean isPortrait = AppContext.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        if (!LoginState.isSnsEnabled() && extrasMap != null) {
            pagination = (Pagination) extrasMap.get("pagination");
        }

        // Both branches give 5, so the request gallery is capped at five heads whatever the
        // orientation.
        galleryMax = isPortrait ? 5 : 5;
        setManager(com.elmetia.core.ui.ControllerManager.getInstance());

    }

    @Override
    protected void configure(PageOptions opts) {
        super.configure(opts);
        opts.layoutRes = ResourceIds.LayoutIds.my_friends_page;
    }

    @Override
    protected String[] getNotificationNames() {
        return new String[]{"kt.friend.delete",
                "kt.friend.requests.clear",
                "kt.newmsgstatus.changed"};
    }

    @Override
    protected View createTitlebar(Context context) {
        Activity activity = (Activity) context;
        ToolbarFactory.ToolbarOptions opts = new ToolbarFactory.ToolbarOptions();
        opts.titleText = context.getString(ResourceIds.EXT.FRIEND_CLOSED);
        opts.showBackButton = true;
        // The extra toolbar button pushes a FriendListPage built with a null intent.
        opts.addButton(ResourceIds.DrawableIds.friend_list_icon, new ThrottledClickListener() {

            @Override
            public void onSingleClick(View v) {
                Context ctx = getAppContext();
                FriendListPage controller = new FriendListPage(ctx, null);
                pushController(ctx, controller);
            }
        });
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
                    cm.push(getAppContext(), userListController, null, null);
                    cm.remove(getAppContext(), MyFriendsPage.this);
                } else {
                    showWithoutAnimation(getAppContext());
                }
            }
        });

        setupViews();

    }

    /**
     * When SNS is enabled, this resets LoginState and presents a FriendListPage. It returns true
     * so that onShow skips its own refresh. Otherwise it returns false and has no effect.
     */
    private boolean showActions() {
        boolean ret = false;

        if (LoginState.isSnsEnabled()) {
            LoginState.reset();

            Context ctx = AppContext.getContext();
            Intent intent = new Intent();
            FriendListPage friendListPage = new FriendListPage(ctx, intent);
            present(friendListPage);
            ret = true;
        }

        return ret;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // A message that arrives after destroy, such as a delayed unblock, is dropped here without
        // reaching the superclass.
        if (isDestroyed()) {
            return false;
        }
        switch (msg.what) {
            case MSG_DO_FRIENDLIST_COMPLETE: {
                updateFriendList((Pagination) msg.obj);
                showItems(groupedModels, false);
                // The request fetch is chained after the list has rendered, and only when SNS is
                // off, so the banner never updates before the list is shown.
                if (!LoginState.isSnsEnabled()) {
                    loadFriendRequests();
                }
            }
            break;

            case MSG_DO_FRIENDREQUESTFRIENDS_COMPLETE: {
                updateFriendRequests((Pagination) msg.obj);
            }
            break;

            case MSG_UNBLOCK_INPUT:
                unblockInput();
                break;

            default:
                break;
        }

        // Handled messages are also passed on to the superclass.
        return super.handleMessage(msg);
    }

    /* * Layout **** */

    private void setupViews() {
        // Order matters: updateGlobalClose binds requestBanner and friendListView.
        // flushPendingNotifications dereferences requestBanner, and the later render uses
        // friendListView.
        updateGlobalClose();

        applyStatusBarMargin();

        flushPendingNotifications();
    }

    @Override
    public void onShow(Context fromContext) {
        super.onShow(fromContext);
        if (showActions()) {
            return;
        }
        // Example: if the last fetch counted 4 requests and the stored count is now 6,
        // requestCount becomes 6 and the friend list reloads, which fetches requests again. A
        // count of 0 skips this check entirely.
        if (requestCount != 0) {
            int tmpCount = Tools.getFriendRequestCount(fromContext);
            if (requestCount != tmpCount) {
                requestCount = tmpCount;
                applyStatusBarMargin();
            }

        }
    }

    /**
     * The view and data references are released here. Network callbacks check isDestroyed before
     * they touch them.
     */
    @Override
    public void onDestroy(Context context) {
        pagination = null;
        galleryAdapter = null;
        requestModels = null;
        groupedModels = null;
        friendListView = null;
        emptyContainer = null;
        requestBanner = null;
        requestCountView = null;
        LoginState.reset();
        super.onDestroy(context);
    }

    public void updateGlobalClose() {
        friendListView = (ListView) getRootView().findViewById(ResourceIds.ViewIds.friend_list);
        PageUtils.clearFocusOnScroll(friendListView);
        emptyContainer = (LinearLayout) getRootView().findViewById(ResourceIds.ViewIds.empty_container);
        requestBanner = (RelativeLayout) getRootView().findViewById(ResourceIds.ViewIds.request_banner);
        requestCountView = (TextView) getRootView().findViewById(ResourceIds.ViewIds.request_count);
        // setSearchMode has an empty body, so this call changes nothing. Rendering always passes
        // searchMode false.
        setSearchMode(true);
    }

    /**
     * The only action here is a reload of the friend list, which in turn triggers the request
     * fetch when SNS is off.
     */
    public void applyStatusBarMargin() {
        loadFriendList();

    }

    private void openAddFriend() {
        // The current total is saved as seen before the request page opens. If the next fetch
        // returns the same total, updateFriendRequests hides the banner and shows only the plain
        // entry.
        Tools.setFriendRequestCount(getAppContext(), requestCount);
        pushController(AppContext.getContext(), new FriendRequestsController(AppContext.getContext(), new Intent()));
    }

    public void flushPendingNotifications() {
        Activity activity = (Activity) getAppContext();

        View.OnClickListener ocl = new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                openAddFriend();
            }
        };

        // The same listener serves both the request entry and the red banner, so both routes save
        // the count before they open the request page.
        getRootView().findViewById(ResourceIds.ViewIds.request_entry).setOnClickListener(ocl);
        // 设置红色条的点击后直接进入好友请求页面
        requestBanner.setOnClickListener(ocl);
        requestBanner.setOnTouchListener(new TouchListener());
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    private void setSearchMode(boolean search) {
    }

    /**
     * The list is copied first and the copy is filtered, so every entry whose userId matches is
     * removed, duplicates included. The copy then replaces the stored list and the page
     * re-renders. Each item must be a UserModel, because of the cast.
     */
    private void removeFriendLocally(String message) {
        ArrayList<TopicSummaryModel> newList = new ArrayList<TopicSummaryModel>();
        if (groupedModels.get(listKey) != null) {
            for (TopicSummaryModel friend : groupedModels.get(listKey)) {
                newList.add(friend);
            }
        }
        Iterator<TopicSummaryModel> it = newList.iterator();
        while (it.hasNext()) {
            UserModel temp = (UserModel) it.next();
            if (message.equals(temp.userId)) {
                it.remove();
            }
        }
        groupedModels.put(listKey, newList);
        showItems(groupedModels, false);
    }

    // 设置好友列表
    private void updateFriendList(Pagination data) {
        KTLog.v(TAG, "updateView4FriendList");
        // This only stores the list; handleMessage renders it right after.
        groupedModels.put(listKey, data.getItems());
    }

    // 设置请求加好友列表
    private void updateFriendRequests(Pagination pagination) {
        KTLog.v(TAG, "updateView4FriendRequests");
        showItems(groupedModels, false);
        int requestsCount = pagination.getTotalCount();
        int tmpRequestsCount = 0;
        this.requestCount = requestsCount;
        if (requestsCount > 0) {
            int savedRequestsCount = Tools.getFriendRequestCount(getAppContext());
            if (requestsCount != savedRequestsCount) {
                // The difference is assigned inside the condition. A negative difference means the
                // saved count is stale, so the full total is shown instead.
                if ((tmpRequestsCount = requestsCount - savedRequestsCount) < 0) {
                    tmpRequestsCount = requestsCount;
                }

                int _requestsCount = pagination.getTotalCount();
                String _requestCountStr = String.valueOf(tmpRequestsCount);
                // The threshold tests the total, not the difference. A total of 150 with 140 saved
                // shows "N", not 10.
                if (_requestsCount >= 100) {
                    _requestCountStr = "N";
                }
                requestCountView.setText(_requestCountStr);
                requestBanner.setVisibility(View.VISIBLE);

                // 显示好友请求的headicon集合
                int cnt = 0;
                ArrayList<TopicSummaryModel> originalItems = pagination.getItems();
                ArrayList<UserModel> originalItemsWithUserModel = new ArrayList<UserModel>();
                // The difference is at least 1 here, so the loop, which adds an item before it
                // checks the count, collects min(difference, 5, item count) heads. Each item must
                // be a FriendEntry.
                int len = Math.min(tmpRequestsCount, 5);
                for (TopicSummaryModel topicSummaryModel : originalItems) {
                    UserModel u = new UserModel();
                    u.headUrl = ((FriendEntry) topicSummaryModel).user.headUrl;
                    originalItemsWithUserModel.add(u);
                    cnt++;
                    if (cnt >= len) {
                        break;
                    }
                }
                showRequestGallery(originalItemsWithUserModel);
            } else {
                requestBanner.setVisibility(View.GONE);

                if (getRootView() != null) {
                    View v = getRootView().findViewById(ResourceIds.ViewIds.request_entry);
                    v.setVisibility(View.VISIBLE);
                    // This listener replaces the shared one from flushPendingNotifications. Unlike
                    // openAddFriend, it opens the request page without first saving requestCount.
                    v.setOnClickListener(new ThrottledClickListener() {

                        @Override
                        public void onSingleClick(View v) {
                            FriendRequestsController controller = new FriendRequestsController(AppContext.getContext(), new Intent());
                            pushController(AppContext.getContext(), controller);
                        }
                    });
                    v.setOnTouchListener(new TouchListener());
                }
            }

        } else {
            requestBanner.setVisibility(View.GONE);
            if (getRootView() != null) {
                View v = getRootView().findViewById(ResourceIds.ViewIds.request_entry);
                v.setVisibility(View.GONE);
            }
        }
    }

    protected void loadFriendList() {
        // A fresh map on every load discards any locally removed or cached entries.
        groupedModels = new HashMap<String, ArrayList<TopicSummaryModel>>();
        // if the loading is done, just render them directly
        Handler handler = null;
        // The preloaded list goes through the same message path as a network result, and is then
        // cleared so that it is used only once.
        if (pagination != null) {
            handler = getUiHandler();
            Message message = handler.obtainMessage(MSG_DO_FRIENDLIST_COMPLETE, pagination);
            message.sendToTarget();
            pagination = null;
        } else if (PageUtils.checkLogin(this)) {
            KTLog.v(TAG, "getListData");
            // Input stays blocked until the callback. The unblock happens only when the page is
            // not destroyed.
            blockInput();
            int postId = FriendApi.getFriendList(null, new KTNetRequestAdapter() {
                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean result, Object object, Object error) {
                    if (!isDestroyed()) {
                        unblockInput();
                        Handler handler = getUiHandler();
                        if (result) {
                            Pagination data = (Pagination) object;
                            Message message = handler.obtainMessage(MSG_DO_FRIENDLIST_COMPLETE, data);
                            handler.sendMessage(message);
                        } else {
                            PageUtils.showKTError(error);
                        }
                    }
                }
            });
            addRequestTag(postId);
        }

    }

    private void loadFriendRequests() {
        int postId = FriendApi.getFriendRequests(0, 20, 0L, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean result, Object object, Object error) {

                // The unblock is posted 2 ms later, even after destroy. handleMessage drops it in
                // that case.
                Handler handler = getUiHandler();
                handler.sendEmptyMessageDelayed(MSG_UNBLOCK_INPUT, 2);

                KTLog.v(TAG, "get friendrequest complete");
                if (!isDestroyed()) {
                    if (result) {
                        KTLog.v(TAG, "get friendrequest success");
                        Pagination data = (Pagination) object;
                        Message message = handler.obtainMessage(MSG_DO_FRIENDREQUESTFRIENDS_COMPLETE, data);
                        // The request result is posted 10 ms later. On success the container is
                        // shown by showContainer, and on failure by showContainerNow after the
                        // error.
                        handler.sendMessageDelayed(message, 10);
                        showContainer();
                    } else {
                        PageUtils.showKTError(error);
                        showContainerNow();
                    }
                }
            }
        });
        addRequestTag(postId);
    }

    /**
     * Returns null when the root view is gone. Every model is cast to UserModel for its
     * FriendListItem.
     */
    private ArrayList<ListItem> buildListItems(HashMap<String, ArrayList<TopicSummaryModel>> groupedModels, boolean searchMode) {
        if (getRootView() == null) {
            return null;
        }
        ArrayList<ListItem> resItems = new ArrayList<ListItem>();

        if (searchMode) {
            ArrayList<TopicSummaryModel> searchList = groupedModels.get(searchKey);

            if (searchList != null && searchList.size() != 0) {
                for (TopicSummaryModel friend : searchList) {
                    FriendListItem item = new FriendListItem(this, (UserModel) friend);
                    resItems.add(item);
                }
            }
        } else {
            ArrayList<TopicSummaryModel> friendList = groupedModels.get(listKey);

            if (friendList != null && friendList.size() != 0) {
                if (friendList != null && friendList.size() != 0) {
                    for (TopicSummaryModel friend : friendList) {
                        FriendListItem item = new FriendListItem(this, (UserModel) friend);
                        resItems.add(item);
                    }
                }
            } else {
                // reset the cached friend request count of the current user
                PrefsHelper.putString(getAppContext(), "rms_community_datacache_type",
                        "rms_community_datacache_name_friendship_request_count" + LoginManager.getLoginUser().userId, "0");
            }
        }
        return resItems;
    }

    /**
     * A new adapter is built and set on every call, so each render replaces the whole list.
     */
    private void showItems(HashMap<String, ArrayList<TopicSummaryModel>> groupedModels, boolean searchMode) {
        Context ctx = getAppContext();
        ItemAdapter itemAdapter = new ItemAdapter(ctx, friendListView, buildListItems(groupedModels, searchMode));
        friendListView.setAdapter(itemAdapter);
    }



    // 设置好友请求图片List
    private void showRequestGallery(ArrayList<UserModel> userModelList) {
        if (getRootView() != null) {
            ArrayList<ListItem> friendRequestItemList = new ArrayList<ListItem>();
            // A null list gives zero items, and a longer list is cut to galleryMax entries.
            int len = userModelList == null ? 0 : userModelList.size();
            if (len > galleryMax) {
                len = galleryMax;
            }
            for (int i = 0; i < len; i++) {
                ImageListItem tempItem = new ImageListItem(userModelList.get(i));
                friendRequestItemList.add(tempItem);
            }
            HorizontalListView friendRequestGallery = (HorizontalListView) getRootView().findViewById(ResourceIds.ViewIds.request_gallery);
            galleryAdapter = new ItemAdapter(getAppContext(), friendRequestGallery, friendRequestItemList);
            friendRequestGallery.setAdapter(galleryAdapter);
            friendRequestGallery.setSelection(0);
            galleryAdapter.notifyDataSetChanged();
            galleryAdapter.notifyDataSetChanged();

            KTLog.d(TAG, "setFriendRequestGallery size=" + userModelList.size());

        }
    }

    private int galleryMax;

    // 设置上方好友请求栏
    private void updateRequestBanner(boolean mIsHide4DM) {
        requestBanner.setVisibility(View.GONE);
        View v = getRootView().findViewById(ResourceIds.ViewIds.request_entry);
        v.setVisibility(mIsHide4DM ? View.GONE : View.VISIBLE);
    }

    @Override
    public int[] getClickableIds() {
        // onClick2 checks for this id, so the two must stay in step.
        return new int[]{ResourceIds.ViewIds.friend_requests_button};
    }

    @Override
    public void onClick2(View view) {
        int vid = view.getId();
        if (ResourceIds.ViewIds.friend_requests_button == vid) {
            openAddFriend();
        }
    }

    @Override
    protected void handleNotification(Notification notification) {
        super.handleNotification(notification);
        if (notification.matches("kt.friend.requests.clear")) {
            // A positive value hides the request entry, and zero or less shows it.
            updateRequestBanner(notification.value > 0);
        } else if (notification.matches("kt.friend.delete")) {
            // The notification data must be a UserModel; its userId selects the friends to drop.
            UserModel message = (UserModel) notification.data;
            removeFriendLocally(message.userId);
        } else if (notification.matches("kt.newmsgstatus.changed")) {
            if (notification.code == 4) {
                if (notification.value > 0) {
                }
            }
        }

    }

    @Override
    public int[] getAdapterViewIds() {
        // The id of the friend ListView, whose items report actions to onItemAction.
        return new int[]{ResourceIds.ViewIds.friend_list};
    }

    @Override
    public void onItemAction(ListItem item, int act, Object obj) {
        switch (act) {
            // Action 1 opens the profile described by obj, and other action codes are ignored.
            case 1:
                PageUtils.openUserProfile(this, obj);
                break;
        }
    }

}
