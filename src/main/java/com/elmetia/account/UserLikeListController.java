/*
 * A paged list of the users that AccountApi.queryUserLikes returns for the user passed in params,
 * loaded 15 per page. onViewAttached installs an empty adapter, blocks input and starts the first
 * load through getManager(). Each response unblocks input and ends the pull-to-refresh. The
 * response then either replaces the list, on the first page, or appends to it. On the user's own
 * profile, items are built against the time of the previous query stored in preferences, and the
 * new server timestamp is saved afterwards.
 */
package com.elmetia.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.PrefsHelper;
import com.elmetia.account.api.AccountApi;
import com.elmetia.cell.UserItem;
import com.elmetia.core.AppContext;
import com.elmetia.core.BitFlags;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PaginatedPage;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.model.Pagination;
import com.elmetia.model.TopicSummaryModel;
import com.elmetia.model.UserModel;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;

import java.util.ArrayList;
import java.util.HashMap;

public class UserLikeListController extends PaginatedPage implements ItemActionListener {

    private UserModel user;
    private ArrayList<ListItem> items;
    private ItemAdapter adapter;
    private boolean isMyProfile;
    /**
     * Static, so every instance shares it; each constructor resets it to "0", and it is sent with
     * every request.
     */
    public static String lastId;

    /**
     * params and intent must be non-null, and the model entry is cast to UserModel.
     */
    public UserLikeListController(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent);
        user = (UserModel) params.get("model");
        lastId = "0";
        isMyProfile = intent.getBooleanExtra("is_myprofile", false);
    }

    @Override
    protected void configure(PageController.PageOptions options) {
        super.configure(options);
        options.layoutRes = ResourceIds.LayoutIds.userLikeList;
    }

    @Override
    protected void onViewAttached(Context context, View view) {
        super.onViewAttached(context, view);
        final ListView listView = (ListView) view.findViewById(ResourceIds.ViewIds.userLikeList);
        setupPagination(listView);
        // This empty adapter fills the list until showItems replaces it with the first page's
        // adapter.
        ItemAdapter emptyAdapter = new ItemAdapter(getAppContext(), listView, null);
        listView.setAdapter(emptyAdapter);
        getManager();

        // Input stays blocked until loadLikes' callback calls unblockInput.
        blockInput();
    }

    @Override
    protected View createTitlebar(Context context) {
        ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
        options.showBackButton = true;
        if (isMyProfile) {
            options.titleText = AppContext.getContext().getString(ResourceIds.StringIds.userLikesTitle);
        } else {
            options.titleText = AppContext.getContext().getString(ResourceIds.StringIds.userLikesTitle);
        }
        return ToolbarFactory.inflateToolbar(context, this, options);
    }

    @Override
    public void onDestroy(Context context) {
        if (isMyProfile) {
            // On the user's own profile, flag 16 in BitFlags is cleared when the page closes; user
            // and items are released before the base teardown runs.
            BitFlags.setFlag(16, false);
        }
        user = null;
        items = null;
        super.onDestroy(context);
    }

    @Override
    protected void getManager() {
        loadLikes();
    }

    private void loadLikes() {
        getAppContext();
        // The page index is captured here so the callback shows results under the page that was
        // requested.
        final int curPage = getPageIndex();
        int requestTag = AccountApi.queryUserLikes(user.userId, lastId, curPage, 15, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object err) {
                // Responses that arrive after the page is destroyed are dropped, since onDestroy
                // has nulled user and items by then.
                if (!isDestroyed()) {
                    unblockInput();
                    getPullRefreshView().onRefreshComplete();
                    Pagination pagination = null;
                    if (success) {
                        pagination = (Pagination) data;
                        ArrayList<TopicSummaryModel> followers = pagination.getItems();
                        // toItems runs before the new timestamp is saved below, so items are
                        // compared against the previous query time.
                        showItems(toItems(followers), curPage);

                        if (isMyProfile) {
                            // remember the query time to mark newer likes later
                            SharedPreferences.Editor editor = PrefsHelper.getEditor(getAppContext());
                            // The key holds one value per user id; toItems reads the same key
                            // using the logged-in user's id.
                            String key = "kt_query_user_likes" + user.userId;
                            editor.putLong(key, pagination.getTimestamp());
                            PrefsHelper.commit(editor);
                        }
                        showContainer();
                    } else {
                        PageUtils.showKTError(err);
                        showContainerNow();
                    }
                    // On failure pagination is null and the second argument is true; 15 matches
                    // the page size requested above.
                    onPageLoaded(pagination, !success, 15);
                }
            }
        });
        addRequestTag(requestTag);
    }

    private ArrayList<ListItem> toItems(ArrayList<TopicSummaryModel> likes) {
        int len = likes == null ? 0 : likes.size();
        ArrayList<ListItem> items = new ArrayList<ListItem>();

        // Stays 0 when this is not the user's own profile or no time has been stored yet; each
        // UserItem receives this value.
        long lastQueryTime = 0;
        if (isMyProfile) {
            lastQueryTime = PrefsHelper.getPreferences(getAppContext()).getLong("kt_query_user_likes" + LoginManager.getLoginUser().userId, 0);
        }

        for (int i = 0; i < len; i++) {
            UserItem item = new UserItem((UserModel) likes.get(i), this, lastQueryTime, isMyProfile);
            items.add(item);
        }

        return items;
    }

    private void showItems(ArrayList<ListItem> addItems, int page) {
        ListView listView = (ListView) getRootView().findViewById(ResourceIds.ViewIds.userLikeList);
        // The first page rebuilds the adapter around the new list, and later pages append through
        // the existing adapter, so a first page must arrive before any later one.
        if (isFirstPage(page)) {
            items = addItems;
            adapter = new ItemAdapter(getAppContext(), listView, items);
            listView.setAdapter(adapter);
        } else {
            adapter.addItems(addItems);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public int[] getClickableIds() {
        return null;
    }

    @Override
    protected int[] updateGlobalClose() {
        // Returns the string ids likesEmptyTitle and likesEmptyMessage to the base page.
        return new int[]{ResourceIds.StringIds.likesEmptyTitle, ResourceIds.StringIds.likesEmptyMessage};
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh runs the base handling first and then calls refresh().
        super.onRefresh();
        refresh();
    }

    @Override
    public void onClick2(View v) {
    }

    @Override
    public void onItemAction(ListItem item, int action, Object obj) {
        switch (action) {
            // Action 1 opens the profile for obj; all other actions are ignored.
            case 1:
                PageUtils.openUserProfile(this, obj);
                break;
            default:
                break;
        }
    }

    @Override
    public int[] getAdapterViewIds() {
        return new int[]{ResourceIds.ViewIds.userLikeList};
    }

    @Override
    protected ListView getListView() {
        return (ListView) getRootView().findViewById(ResourceIds.ViewIds.userLikeList);
    }

}
