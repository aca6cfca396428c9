/*
 * Shows a paged list of suggested users that the logged-in user can tick and send friend requests
 * to, plus a toolbar search that replaces the suggestions with search results. It also shows
 * header rows that open SNS sharing, nearby and contacts pages. The constructor reads the
 * standalone flag, registers for three notifications and decides whether SNS entries appear; once
 * the view attaches, setup inflates the headers and loads suggestions. getManager routes each load
 * to the search request or the suggestion request according to the searching flag, and both
 * responses pass through buildItems and then showItems. Ticked rows live in selectedItems, which
 * selectItem and deselectItem keep in step with the add-friend button's enabled state, and
 * sendFriendRequests sends them.
 */
package com.elmetia.friend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.util.DensityUtil;
import com.elmetia.cell.SelectableItemAdapter;
import com.elmetia.core.AppContext;
import com.elmetia.core.EnvConfig;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.PaginatedPage;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.model.AppConfig;
import com.elmetia.model.Pagination;
import com.elmetia.model.TopicSummaryModel;
import com.elmetia.model.UserModel;
import com.elmetia.res.ResourceIds.DimenIds;
import com.elmetia.res.ResourceIds.LayoutIds;
import com.elmetia.res.ResourceIds.StringIds;
import com.elmetia.res.ResourceIds.ViewIds;
import com.elmetia.share.ShareOptions;
import com.elmetia.share.SnsShareUtils;
import com.elmetia.tools.StringFormatter;
import com.elmetia.tools.Tools;

import java.util.ArrayList;

/**
 * Receives row actions through onItemAction; buildItems passes this page to every row it creates.
 */
public class FriendListPage extends PaginatedPage implements ItemActionListener {
    private ViewGroup headerView;
    private View inviteHeaderView;
    /**
     * Trimmed text of the search box, rewritten by the toolbar watcher on every edit and sent as
     * the query by getManager while searching.
     */
    private String searchText;
    private final int pageSize = 20;
    /**
     * Holds only the rows built from the latest response, because showItems overwrites it on each
     * page; after an append it holds just the newest page, not the whole list.
     */
    ArrayList<ListItem> items;

    /**
     * Latest list of models handed to buildItems, replaced on every response.
     */
    private ArrayList<TopicSummaryModel> users = null;
    private ItemAdapter adapter = null;
    private boolean resumed = false;
    /**
     * Rows the user has ticked, in tick order, which becomes the order of ids in the add-friends
     * request. It is cleared on header setup, on each suggestion reload and after a successful
     * send; onDestroy clears it and drops the reference.
     */
    private ArrayList<SelectableItemAdapter> selectedItems = new ArrayList<SelectableItemAdapter>();
    /**
     * True when the launching intent carries standalone_mode; it shows the close button and turns
     * off back on the login prompt.
     */
    private boolean standaloneMode;
    /**
     * Chooses which request getManager issues; startSearch sets it and emptying the search box
     * clears it.
     */
    private boolean searching;
    private ListView listView;
    /**
     * True when EnvConfig reports region 0, which selects the "China" plugin set instead of
     * "International".
     */
    boolean chinaRegion;
    /**
     * False only when neither query finds a plugin; it hides the ktFriends header row and guards
     * its click handler.
     */
    private boolean snsEnabled;

    /**
     * Constructor
     *
     * @param context
     * @param intent
     */
    public FriendListPage(Context context, Intent intent) {
        super(context, intent);

        // A null intent, or one without the extra, gives false.
        this.standaloneMode = intent != null && intent.getBooleanExtra("standalone_mode", false);

        this.users = new ArrayList<TopicSummaryModel>();

        searching = false;

        // Registers for the three names that handleNotification branches on.
        NotificationCenter.addObserver(this, "kt.login");
        NotificationCenter.addObserver(this, "kt.friend.invi.sent");
        NotificationCenter.addObserver(this, "kt.friend.snsinv");

        chinaRegion = EnvConfig.getRegion() == 0;
        ArrayList<KTPlugin> plugins = KTSNS.pluginsWithActionSupported(getAppContext(), "postStatus", chinaRegion ? "China" : "International");
        ArrayList<KTPlugin> supportedFriends = KTSNS.pluginsWithActionSupported(getAppContext(), "requestFriends", chinaRegion ? "China" : "International");
        snsEnabled = true;
        // SNS stays on if either list has a plugin; for example, postStatus plugins with no
        // requestFriends plugins still leave it enabled.
        if ((plugins == null || plugins.isEmpty()) && (supportedFriends == null || supportedFriends.isEmpty())) {
            snsEnabled = false;
        }
    }

    @Override
    protected void configure(PageOptions options) {
        super.configure(options);
        // Later code looks up friendList and addFriendButton by id on the root view, so this
        // layout must provide them.
        options.layoutRes = LayoutIds.friendListLayout;
    }

    @Override
    protected void onViewAttached(Context context, View contentView) {
        super.onViewAttached(context, contentView);

        // setup runs only after attachment because every step looks up views on the root view.
        setup();
    }

    private void setup() {
        // Must come before the first load, because it assigns listView, which showItems and
        // getListView read.
        applyStatusBarMargin();
        hideFooter();

        // Starts the first load by resetting paging and requesting suggestions.
        flushPendingNotifications();
    }

    @Override
    protected View createTitlebar(Context context) {
        ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
        options.showCloseButton = standaloneMode;
        options.showBackButton = true;

        // The title shows the search hint string.
        options.titleText = getAppContext().getResources().getString(StringIds.searchHint);

        options.addSearchButton();
        options.searchClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        };
        options.searchEditorListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    // Only the search action with non-blank text starts a search; returning false
                    // leaves the event unconsumed, so the editor's default handling still runs.
                    case EditorInfo.IME_ACTION_SEARCH: {
                        // This local shadows the field; startSearch queries the field, which the
                        // watcher below has already trimmed.
                        String searchText = v.getText().toString().trim();
                        if (!TextUtils.isEmpty(searchText)) {
                            DensityUtil.hideKeyboard(getRootView());
                            startSearch();
                        }
                        break;
                    }
                    default:
                        break;
                }

                return false;
            }
        };
        options.searchWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The untrimmed text is tested, so only a truly empty box leaves search mode; a
                // box holding only spaces has a length above zero and keeps searching set.
                searchText = s.toString();

                if (searchText.length() == 0) {
                    searching = false;
                    // Clearing the box reloads the suggestion list from its first page.
                    flushPendingNotifications();
                }

                // Stored trimmed, the form the search request sends.
                searchText = s.toString().trim();
            }
        };

        View toolbar = ToolbarFactory.inflateToolbar(context, this, options);
        return toolbar;
    }

    /**
     * Inflates the list headers and shows the entries that are available.
     */
    public void applyStatusBarMargin() {
        // Casts the app context to Activity, so the page must be created with an Activity context.
        LayoutInflater layoutInflater = ((Activity) getAppContext()).getLayoutInflater();
        listView = (ListView) getRootView().findViewById(ViewIds.friendList);
        PageUtils.clearFocusOnScroll(listView);
        // Both headers are inflated without a parent and attached to the list in addHeaderViews.
        headerView = (ViewGroup) layoutInflater.inflate(LayoutIds.friendHeaderLayout, null);
        inviteHeaderView = layoutInflater.inflate(LayoutIds.inviteHeaderLayout, null);

        View ktFriends = headerView.findViewById(ViewIds.ktFriends);
        if (snsEnabled) {
            ktFriends.setVisibility(View.VISIBLE);
        } else {
            ktFriends.setVisibility(View.GONE);
        }

        View nearbyFrineds = headerView.findViewById(ViewIds.nearbyFriends);
        // Nearby and contacts rows follow FeatureFlags only, independent of snsEnabled.
        nearbyFrineds.setVisibility(FeatureFlags.nearby ? View.VISIBLE : View.GONE);

        View contactsFriends = headerView.findViewById(ViewIds.contactsFriends);
        contactsFriends.setVisibility(FeatureFlags.contacts ? View.VISIBLE : View.GONE);

        // people has been selected
        selectedItems.clear();
        // setup header etc
        addHeaderViews();
    }

    /**
     * Adds the headers to the list, keeping their order.
     */
    private void addHeaderViews() {
        // ListView shows headers in the order added, so the friend header sits above the invite
        // header; click listeners are bound once both are in the list.
        listView.addHeaderView(headerView);
        listView.addHeaderView(inviteHeaderView);
        bindClickListeners(getRootView());
    }

    /**
     * Resets paging and reloads suggestions from scratch; it runs at setup and when the search box
     * is cleared.
     */
    public void flushPendingNotifications() {
        resetPaginator();

        loadSuggestions();
    }

    public void hideFooter() {
    }

    private void startSearch() {
        // Paging is reset before searching is set, so getManager asks for the first page of
        // results.
        resetPaginator();

        searching = true;
        DensityUtil.hideKeyboard(getRootView());
        getManager();
    }

    @Override
    protected void setupPagination(AdapterView adapterView) {
        super.setupPagination(adapterView);
    }

    @Override
    protected void getManager() {
        // Called by the paginating base class for each page and by the login notification; the
        // searching flag picks the request.
        if (searching) {
            // Captured before the request so the callback judges first-page handling against the
            // page that was actually asked for.
            final int curPage = getPageIndex();
            final long preRequestTime = getCacheTime();
            blockInput();
            // The page index, a page size of 200 and the cache time go out as strings;
            // onPageLoaded below is given the same 200.
            int tag = FriendApi.searchUsers(searchText, curPage + "", 200 + "", String.valueOf(preRequestTime),
                    new KTNetRequestAdapter() {
                        public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObject,
                                Object failObject) {
                            // Returns before any view access if the page was destroyed while the
                            // request ran.
                            if (isDestroyed()) {
                                return;
                            }

                            Pagination paginator = null;
                            unblockInput();
                            if (success) {
                                paginator = (Pagination) successObject;
                                if (paginator != null) {
                                    // Only an empty first page disables the add button and shows
                                    // the no-user toast; an empty later page just appends nothing.
                                    if (isFirstPage(curPage) && paginator.getItems().size() == 0) {
                                        getRootView().findViewById(ViewIds.addFriendButton).setEnabled(false);
                                        StringFormatter.showToast(StringIds.noUserFound);
                                    }
                                    ArrayList<TopicSummaryModel> items = paginator.getItems();
                                    // For the first page showItems swaps in a new adapter; later
                                    // pages are appended to the existing one.
                                    showItems(buildItems(items), curPage);
                                }
                            } else {
                                PageUtils.showKTError(failObject);
                            }
                            // Runs on both outcomes; on failure the paginator is null and the
                            // error flag is true.
                            onPageLoaded(paginator, !success, 200);
                        }
                    });
            addRequestTag(tag);
        } else {
            loadSuggestions();
        }
    }

    /**
     * load suggested friends
     */
    private void loadSuggestions() {
        // The login prompt uses mode 1 and allows back only outside standalone mode; nothing is
        // requested unless the check passes and the page is still alive.
        LoginSettings loginSettings = new LoginSettings();
        loginSettings.backEnabled = !standaloneMode;
        loginSettings.loginMode = 1;
        if (PageUtils.checkLoginWithSettings(this, loginSettings) && !isDestroyed()) {

            // Selections are dropped because the list is rebuilt from scratch, and the add button
            // is disabled to match.
            selectedItems.clear();
            getRootView().findViewById(ViewIds.addFriendButton).setEnabled(false);

            blockInput();
            // Asks for 20 suggestions; the result is shown as page 0, so it always replaces the
            // list rather than appending.
            int tag = FriendApi.getSuggestions("20", new KTNetRequestAdapter() {
                public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObject,
                        Object failObject) {
                    Pagination paginator = null;

                    if (isDestroyed()) {
                        return;
                    }

                    unblockInput();
                    if (success) {
                        paginator = (Pagination) successObject;
                        if (paginator != null) {
                            ArrayList<TopicSummaryModel> items = paginator.getItems();
                            showItems(buildItems(items), 0);
                        }
                        // Success reveals the container through showContainer, and failure uses
                        // showContainerNow after the error.
                        showContainer();
                    } else {
                        PageUtils.showKTError(failObject);
                        showContainerNow();
                    }
                    // Reports the load to the paginator with a page size of 15.
                    onPageLoaded(paginator, !success, 15);
                }
            });
            addRequestTag(tag);
        }
    }

    /**
     * change {@code List<UserModel>} into list item implemented {@code
     * SelectableItemAdapter}
     *
     * @param users
     * @return
     */
    private ArrayList<ListItem> buildItems(ArrayList<TopicSummaryModel> users) {
        // Also stores the list in users. A null list yields an empty item list, and each element
        // is cast to UserModel, so every response item must be one.
        this.users = users;

        int len = users == null ? 0 : users.size();
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (int i = 0; i < len; i++) {
            UserModel model = (UserModel) users.get(i);
            // Each row gets this page as its action listener, which is how selections reach
            // selectItem and deselectItem.
            SelectableItemAdapter item = new SelectableItemAdapter(this, model, false);
            items.add(item);
        }
        return items;
    }

    private void showItems(ArrayList<ListItem> items, int pageIndex) {
        this.items = items;
        // The same friendList view as listView, looked up again for the append path.
        ListView list = (ListView) getRootView().findViewById(ViewIds.friendList);
        if (isFirstPage(pageIndex)) {

            // A new adapter replaces any old one, so a new search or reload drops earlier rows.
            adapter = new ItemAdapter(getAppContext(), listView, items);
            listView.setAdapter(adapter);
        } else {
            // old items
            adapter = ItemAdapter.from(list);
            // update items
            adapter.addItems(items);

            // notify changes
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs only when logged in with at least one selection, and joins the selected user ids with
     * commas; for example, ids 12 and 34 give "12,34".
     */
    private void sendFriendRequests() {
        if (PageUtils.checkLogin(this) && !selectedItems.isEmpty()) {
            String ids = "";
            for (SelectableItemAdapter item : selectedItems) {
                ids += item.model.userId + ",";
            }

            if (ids.length() > 0) {
                // Drops the trailing comma left by the loop.
                ids = ids.substring(0, ids.length() - 1);
            }
            blockInput();
            int tag = FriendApi.addFriends(ids, new KTNetRequestAdapter() {
                public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObject,
                        Object failObject) {
                    unblockInput();
                    if (success) {
                        // After a successful send the button is disabled, each selected row
                        // receives event 1, the selection is emptied and the list redrawn.
                        getRootView().findViewById(ViewIds.addFriendButton).setEnabled(false);

                        for (SelectableItemAdapter selected : selectedItems) {
                            selected.onEvent(1, 0, null);
                        }
                        selectedItems.clear();
                        adapter.notifyDataSetChanged();
                    } else {
                        PageUtils.showKTError(failObject);
                    }
                }
            });
            addRequestTag(tag);
        }
    }

    @Override
    public void onDestroy(Context context) {
        // The null check covers a second destroy, since the first one drops the reference.
        if (selectedItems != null) {
            selectedItems.clear();
            selectedItems = null;
        }
        super.onDestroy(context);
    }

    @Override
    public void onHide(Context context) {
        // The keyboard is hidden before the base class hides the page.
        DensityUtil.hideKeyboard(getRootView());
        super.onHide(context);
        resumed = true;
    }

    @Override
    public void onShow(Context context) {
        super.onShow(context);
        resumed = false;
    }

    @Override
    public void handleNotification(Notification notification) {
        super.handleNotification(notification);

        if (notification.matches("kt.login")) {
            // A login reruns getManager so the list loads for the now logged-in user.
            getManager();
        } else if (notification.matches("kt.friend.invi.sent")) {
            // The data is the UserModel whose invitation was sent, and its userId locates the
            // matching row.
            UserModel user = (UserModel) notification.data;
            if (user != null) {
                if (listView != null) {
                    ItemAdapter adapter = ItemAdapter.from(listView);
                    if (adapter != null) {
                        ListItem listItem = adapter.findItem(user.userId);
                        if (listItem != null) {
                            // The matching row gets the same event 1 that rows get after a
                            // successful send, then leaves the selection.
                            listItem.onEvent(1, 0, null);

                            // delete from selectedItems
                            deselectItem((SelectableItemAdapter) listItem);

                            // notify changes
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        } else if (notification.matches("kt.friend.snsinv")) {
            blockInput();
            // The notification data is the SNS type string, used for the request, the page's
            // intent extra and the localized name in toasts.
            KTSNS.requestFriends(getAppContext(), (String) notification.data, new KTPluginExecutor.CallbackAdapter() {

                @Override
                public void onExecutionSuccess(Object result) {
                    unblockInput();

                    Intent intent = new Intent();
                    intent.putExtra("sns-type", (String) notification.data);
                    @SuppressWarnings("unchecked")
                    ArrayList<KTSNSUser> snsUser = (ArrayList<KTSNSUser>) result;
                    // Success opens SnsFriendListPage with the returned user list.
                    pushController(getAppContext(), new SnsFriendListPage(getAppContext(), intent, snsUser));
                }

                @Override
                public void onExecutionFailure(KTPluginError error) {
                    unblockInput();

                    // Codes 11001, 11008 and 11009 each show their own toast, 11005 shows nothing,
                    // and any other code still opens the SNS friend page.
                    switch (error.code) {
                        case 11001: {
                            String text = getAppContext().getString(StringIds.snsNotInstalled);
                            // The not-installed message is formatted with the localized name of
                            // the requested SNS type.
                            StringFormatter.showToast(StringFormatter.format(text,
                                    new Object[]{KTSNS.localizedName(getAppContext(), (String) notification.data, null)}));
                        }
                        break;
                        case 11005:
                            break;
                        case 11008: {
                            StringFormatter.showToast(StringIds.snsUnavailable);
                        }
                        break;
                        case 11009: {
                            StringFormatter.showToast(StringIds.snsRateLimited);
                        }
                        break;
                        default: {
                            Intent intent = new Intent();
                            intent.putExtra("sns-type", (String) notification.data);
                            // In this case the page is given a null user list.
                            pushController(getAppContext(), new SnsFriendListPage(getAppContext(), intent, null));
                        }
                        break;
                    }
                }
            });
        }
    }

    @Override
    public int[] getClickableIds() {
        // These views have their clicks routed to onClick2.
        return new int[]{ViewIds.addFriendButton, ViewIds.ktFriends, ViewIds.nearbyFriends, ViewIds.contactsFriends};
    }

    @Override
    public void onClick2(View v) {
        int id = v.getId();

        if (id == ViewIds.addFriendButton) {
            sendFriendRequests();
        } else if (id == ViewIds.ktFriends) {
            // A fast double tap is ignored.
            if (snsEnabled && !Tools.isFastDoubleClick()) {
                int btnWidth = getAppContext().getResources().getDimensionPixelSize(DimenIds.menuMargin);
                int margin = getAppContext().getResources().getDimensionPixelSize(DimenIds.menuOffset);
                int offsetWidth = btnWidth;
                int orientation = AppContext.getContext().getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    offsetWidth += margin * 2;
                }
                View contentView = getRootView();
                ShareOptions shareOptions = new ShareOptions();
                String str = AppContext.getContext().getString(StringIds.shareFriendText);
                // The share text is formatted with the app name and the logged-in user's nickname.
                shareOptions.text = StringFormatter.format(str, new Object[]{AppConfig.appName, LoginManager.getLoginUser().nickname});
                shareOptions.allowFriendInvite = true;
                PopupMenuHelper.MenuOptions options = new PopupMenuHelper.MenuOptions();
                options.anchorView = v;
                // Offsets are half the anchor's width and minus half its height; for example, a
                // 200 by 80 view gives 100 and -40.
                options.offsetX = v.getWidth() / 2;
                options.offsetY = -v.getHeight() / 2;
                fillVisibleRect(options);
                SnsShareUtils.showShareMenu(this,getAppContext(), shareOptions, options);
            }
        } else if (id == ViewIds.nearbyFriends) {
            // Nearby and contacts pages are pushed with a null intent.
            LocationPage pageController = new LocationPage(getAppContext(), null);
            pushController(getAppContext(), pageController);
        } else if (id == ViewIds.contactsFriends) {
            ContactsFriendsPage controller = new ContactsFriendsPage(getAppContext(), null);
            pushController(getAppContext(), controller);
        }

    }

    public void selectItem(SelectableItemAdapter item) {
        // Enables the button whenever at least one row is selected; the list does not filter
        // duplicates, so the same row added twice appears twice.
        selectedItems.add(item);
        getRootView().findViewById(ViewIds.addFriendButton).setEnabled(!selectedItems.isEmpty());
    }

    public void deselectItem(SelectableItemAdapter item) {
        // Removes one occurrence; an item not in the list leaves it unchanged, but the button
        // state is still recomputed.
        selectedItems.remove(item);
        getRootView().findViewById(ViewIds.addFriendButton).setEnabled(!selectedItems.isEmpty());
    }

    @Override
    public void onItemAction(ListItem item, int actionId, Object userData) {
        // Actions 0 and 1 carry the row itself as userData, while action 2 passes userData on to
        // openUserProfile.
        switch (actionId) {
            case 0: {
                selectItem((SelectableItemAdapter) userData);
            }
            break;
            case 1: {
                deselectItem((SelectableItemAdapter) userData);
            }
            break;
            case 2: {
                PageUtils.openUserProfile(this, userData);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public int[] getAdapterViewIds() {
        return new int[]{ViewIds.friendList};
    }

    @Override
    protected ListView getListView() {
        // Null until applyStatusBarMargin has run.
        return listView;
    }
}
