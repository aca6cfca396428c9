/*
 * Renders a user profile: avatar, nickname, gender icon, signature line, a menu of community
 * sections with counts and badges, a horizontal games strip and, for other users, a friend button.
 * Attaching the view blocks input, finds the views, builds the menu from feature flags and sends
 * the user info request. That request's callback unblocks input, fills in counts and friend state,
 * then chains the games request. The is_myprofile extra decides whether getUser reads the live
 * login user or the model passed in. Notifications patch the shown data in place, and menu taps
 * push other pages for the same user.
 */
package com.elmetia.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.CacheableNetRequest;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.error.NetRequestFactory;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.bitmap.BitmapCallback;
import com.elmetia.account.api.AccountApi;
import com.elmetia.analytics.Analytics;
import com.elmetia.cell.RoundImageItem;
import com.elmetia.core.AppContext;
import com.elmetia.core.BitFlags;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PaginatedPage;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.friend.TopicListController;
import com.elmetia.image.ImageLoader;
import com.elmetia.login.LoginManager;
import com.elmetia.model.AppConfig;
import com.elmetia.model.FriendStateModel;
import com.elmetia.model.GameBrief;
import com.elmetia.model.ImageModel;
import com.elmetia.model.MenuEntry;
import com.elmetia.model.Pagination;
import com.elmetia.model.TopicSummaryModel;
import com.elmetia.model.UserModel;
import com.elmetia.page.PageController;
import com.elmetia.profile.ProfileItem;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.community.Draft;
import com.elmetia.community.DraftFactory;
import com.elmetia.reply.FeedbackPage;
import com.elmetia.reply.ReplyListFragment;
import com.elmetia.ui.DialogUtils;
import com.elmetia.widget.HorizontalListView;
import com.elmetia.widget.PullRefreshView;
import com.elmetia.widget.TouchListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;

/**
 * Acts as the ItemActionListener for every ProfileItem it creates, so menu taps come back to
 * onItemAction. It also registers itself with NotificationCenter in the constructor, on top of the
 * names returned by getNotificationNames.
 */
public class UserProfilePage extends PaginatedPage implements ItemActionListener, Observer {
    /**
     * Static flag shared by every instance; this class only ever clears it, when the own profile
     * opens the menu row of type 5.
     */
    public static boolean isProfileDirty;
    /**
     * Model passed in under "model". getUser reads it only for other users. Each successful user
     * info reply replaces it.
     */
    private UserModel user;
    private ListView menuList;
    private HorizontalListView gameListView;
    /**
     * Created once by bindGameClickListener; the null check there keeps later pages from building
     * a second listener.
     */
    private AdapterView.OnItemClickListener gameClickListener;
    private ImageView avatarView;
    private ImageView genderView;
    private TextView nameView;
    private TextView titleView;
    private TextView actionButton;
    private View statusContainer;
    private View gameContainer;
    private View signatureContainer;
    private TextView signatureView;
    /**
     * Set once in the constructor from the intent. It fixes the notification names, title bar,
     * menu rows and which user getUser returns.
     */
    private boolean isSelf;
    /**
     * One-shot flag: onRefresh sets it, and loadUserInfo consumes it for the own profile, then
     * clears it straight away.
     */
    private boolean needsRefresh;
    /**
     * 0 shows the add button, 1 the delete button and 2 the pending label; any other value, such
     * as the 3 used for one's own account, hides the button. onClick2 reads it to pick the action.
     */
    private int friendState;

    /**
     * paramObjects is read before any check, so it must not be null. A null intent simply means
     * another user's profile.
     */
    public UserProfilePage(Context context, Intent intent, HashMap<String, Object> paramObjects) {
        super(context, intent);
        this.user = (UserModel) paramObjects.get("model");
        this.isSelf = intent != null && intent.getBooleanExtra("is_myprofile", false);
        // The login change is observed for every profile, unlike the names from
        // getNotificationNames, which are non-empty only for the own profile.
        NotificationCenter.addObserver(this, "kt.loginstatus.changed");
        if (!this.isSelf) {
            HashMap<String, String> event = new HashMap<String, String>();
            event.put("from", "others");
            // Only views of other users' profiles log this event.
            Analytics.logEvent(this.getAppContext(), "elmetia_community_view_userprofile", event);
        }
    }

    /**
     * Selects the profile layout; every view id that initViews and later steps look up comes from
     * it.
     */
    @Override
    protected void configure(PageController.PageOptions options) {
        super.configure(options);
        options.layoutRes = ResourceIds.LayoutIds.userProfile;
    }

    /**
     * Returns an empty array for other users. For the own profile, each bind name is added only
     * while that contact field is still empty, so a profile with both email and phone set gets
     * neither. The four topic and reply names depend on the community flag.
     */
    @Override
    protected String[] getNotificationNames() {
        List<String> list = new ArrayList<String>();
        if (this.isSelf) {
            if (TextUtils.isEmpty(this.getUser().email)) {
                list.add("kt.email.bind.success");
            }
            if (TextUtils.isEmpty(this.getUser().phoneNumber)) {
                list.add("kt.phone.bind.success");
            }
            list.add("kt.newmsgstatus.changed");
            list.add("kt.nickname.changed");
            list.add("kt.username.changed");
            list.add("kt.gender.changed");
            list.add("kt.avatar.changed");
            if (FeatureFlags.communityEnabled) {
                list.add("kt.deletedtopic");
                list.add("kt.deletedreply");
                list.add("kt.favoritedtopic");
                list.add("kt.unfavoritedtopic");
            }
        }
        String[] array = new String[list.size()];
        list.toArray(array);
        return array;
    }

    /**
     * Runs the whole set-up each time a non-null view is attached, and handleMessage runs it again
     * after a login change. Input stays blocked until the user info callback calls unblockInput,
     * which it does on success and failure alike.
     */
    @Override
    protected void onViewAttached(Context context, View view) {
        super.onViewAttached(context, view);
        if (view != null) {
            this.blockInput();
            this.flushPendingNotifications();
        }
    }

    /**
     * The own profile gets a settings button that pushes AccountSettingsPage, plus the "me" title.
     * Other profiles get a back button instead. handleMessage calls this again after login.
     */
    @Override
    protected View createTitlebar(final Context context) {
        ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
        if (this.isSelf) {
            options.addButton(ResourceIds.DrawableIds.settingsButton, new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    AccountSettingsPage controller = new AccountSettingsPage(context, null);
                    UserProfilePage.this.pushController(context, controller);
                }
            });
            options.titleText = context.getString(ResourceIds.StringIds.me);
        } else {
            options.showBackButton = true;
            options.titleText = context.getString(ResourceIds.StringIds.userProfileTitle);
        }
        return ToolbarFactory.inflateToolbar(this.getAppContext(), this, options);
    }

    /**
     * Fills the games title from userGamesFormat with the "me" or the "other" string, starts the
     * user info request, then sets the gender icon. Gender 1 and 2 each pick an icon; any other
     * value leaves the background as it was. titleView and genderView must already have been found
     * by initViews.
     */
    private void applyStatusBarMargin() {
        Activity activity = (Activity) this.getAppContext();
        if (this.isSelf) {
            String name = activity.getString(ResourceIds.StringIds.userGamesFormat);
            this.titleView.setText(StringFormatter.format(name,
                    new Object[] { activity.getString(ResourceIds.StringIds.me) }));
            loadUserInfo(false);

        } else {
            String name = activity.getString(ResourceIds.StringIds.userGamesFormat);
            this.titleView.setText(StringFormatter.format(name,
                    new Object[] { activity.getString(ResourceIds.StringIds.other) }));
            loadUserInfo(false);

        }
        if (this.getUser().gender == 1) {
            this.genderView.setBackgroundResource(ResourceIds.DrawableIds.genderMale);
        } else if (this.getUser().gender == 2) {
            this.genderView.setBackgroundResource(ResourceIds.DrawableIds.genderFemale);
        }
    }

    /**
     * Order matters: initViews finds the views and installs the menu adapter that the next two
     * calls read, so neither of them can run first.
     */
    private void flushPendingNotifications() {
        this.initViews();
        this.applyStatusBarMargin();
        this.updateMessageBadges();
    }

    /**
     * Each time the own profile shows, draft syncing is switched on. With community on, the drafts
     * row (type 9) gets the number of drafts whose status is 0; for example, statuses 0, 1, 0 give
     * 2. This replaces the all-status total set by initViews.
     */
    @Override
    public void onShow(final Context context) {
        super.onShow(context);
        if (this.isSelf) {
            DraftFactory.setSyncEnabled(true);
            if (FeatureFlags.communityEnabled) {
                int nDrafts = 0;
                List<Draft> drafts = DraftFactory.getAll();
                for (Draft draft : drafts) {
                    if (draft.status == 0) {
                        ++nDrafts;
                    }
                }
                ItemAdapter adapter = ItemAdapter.from(this.menuList);
                if (adapter != null) {
                    // findItem takes the decimal string of the menu type; onItemAction parses the
                    // same key back into an int.
                    adapter.findItem(String.valueOf(9)).onEvent(2, nDrafts, null);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs the same view set-up as onViewAttached, but without blocking input first.
     */
    @Override
    protected void getManager() {
        flushPendingNotifications();
    }

    /**
     * Makes the next user info fetch of the own profile forced. The pull-to-refresh spinner is
     * stopped later, in that request's callback.
     */
    @Override
    public void onRefresh() {
        super.onRefresh();
        this.needsRefresh = true;
        loadUserInfo(false);
    }

    /**
     * Builds the menu entries in display order from the feature flags and isSelf. With community,
     * friends and video all on, the own profile gets types 1, 2, 3, 6, 4, 5, 8, 9, which is eight
     * rows. Another user's profile with community on gets only 2, 3, 6, 4. With community off,
     * other users get no rows and the own profile at most the type 5 row.
     */
    private List<MenuEntry> hideFooter() {
        ArrayList<MenuEntry> items = new ArrayList<MenuEntry>();
        if (FeatureFlags.communityEnabled && this.isSelf) {
            MenuEntry entry = new MenuEntry();
            entry.type = 1;
            entry.iconRes = ResourceIds.DrawableIds.menuProfileIcon;
            entry.textRes = ResourceIds.StringIds.menuProfile;
            items.add(entry);
        }
        if (FeatureFlags.communityEnabled) {
            MenuEntry entry = new MenuEntry();
            entry.type = 2;
            entry.iconRes = ResourceIds.DrawableIds.menuMineIcon;
            entry.textRes = ResourceIds.StringIds.menuMine;
            items.add(entry);
        }
        if (FeatureFlags.communityEnabled) {
            MenuEntry entry = new MenuEntry();
            entry.type = 3;
            entry.iconRes = ResourceIds.DrawableIds.menuReplyIcon;
            entry.textRes = ResourceIds.StringIds.menuReply;
            items.add(entry);
        }
        if (FeatureFlags.communityEnabled) {
            MenuEntry entry = new MenuEntry();
            entry.type = 6;
            entry.iconRes = ResourceIds.DrawableIds.menuFavoriteIcon;
            entry.textRes = ResourceIds.StringIds.menuFavorite;
            items.add(entry);
        }
        if (FeatureFlags.communityEnabled) {
            new MenuEntry();
            MenuEntry entry = new MenuEntry();
            entry.type = 4;
            entry.iconRes = ResourceIds.DrawableIds.menuLikesIcon;
            entry.textRes = ResourceIds.StringIds.menuLikes;
            items.add(entry);
        }
        if (FeatureFlags.friendsEnabled && this.isSelf) {
            MenuEntry entry = new MenuEntry();
            entry.type = 5;
            entry.iconRes = ResourceIds.DrawableIds.menuFriendsIcon;
            entry.textRes = ResourceIds.StringIds.menuFriends;
            items.add(entry);
        }
        if (FeatureFlags.communityEnabled && FeatureFlags.videoFeature.isEnabled() && this.isSelf) {
            MenuEntry entry = new MenuEntry();
            entry.type = 8;
            entry.iconRes = ResourceIds.DrawableIds.menuVideoIcon;
            entry.textRes = ResourceIds.StringIds.menuVideo;
            items.add(entry);
        }
        if (FeatureFlags.communityEnabled && this.isSelf) {
            MenuEntry entry = new MenuEntry();
            entry.type = 9;
            entry.iconRes = ResourceIds.DrawableIds.menuDraftsIcon;
            entry.textRes = ResourceIds.StringIds.menuDrafts;
            items.add(entry);
        }
        return items;
    }

    /**
     * Looks up every view the later steps use and installs a fresh menu adapter, so a second call
     * after login replaces the whole menu. statusContainer and actionButton are set only for other
     * users with friends on; setFriendState changes the views only under those same conditions.
     */
    private void initViews() {
        View parentView = this.getRootView();
        this.menuList = (ListView) parentView.findViewById(ResourceIds.ViewIds.menuList);
        this.menuList.setFocusable(false);
        this.avatarView = (ImageView) parentView.findViewById(ResourceIds.ViewIds.avatar);
        this.nameView = (TextView) parentView.findViewById(ResourceIds.ViewIds.nickname);
        if (!this.isSelf) {
            if (FeatureFlags.friendsEnabled) {
                this.statusContainer = parentView.findViewById(ResourceIds.ViewIds.friendActionContainer);
                this.statusContainer.setVisibility(View.VISIBLE);
                this.actionButton = (TextView) parentView.findViewById(ResourceIds.ViewIds.friendActionButton);
            } else {
                parentView.findViewById(ResourceIds.ViewIds.friendActionButton).setVisibility(View.GONE);
            }
        }
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        List<MenuEntry> models = hideFooter();
        for (MenuEntry entry : models) {
            ProfileItem item = new ProfileItem(this, entry);
            items.add(item);
            // Only the drafts row gets a starting count here: the total number of drafts of any
            // status. onShow later narrows it to status 0.
            switch (entry.type) {
                case 9: {
                    item.onEvent(2, DraftFactory.getAll().size(), null);
                    break;
                }
            }
        }
        ItemAdapter adapter = new ItemAdapter(getAppContext(), menuList, items);
        menuList.setAdapter(adapter);
        // Must follow setAdapter, because adjustListHeight reads the row count from the adapter.
        adjustListHeight();
        gameListView = (HorizontalListView) parentView.findViewById(ResourceIds.ViewIds.gameList);
        titleView = (TextView) parentView.findViewById(ResourceIds.ViewIds.gameTitle);
        genderView = (ImageView) parentView.findViewById(ResourceIds.ViewIds.gender);
        signatureContainer = parentView.findViewById(ResourceIds.ViewIds.signatureContainer);
        gameContainer = parentView.findViewById(ResourceIds.ViewIds.gameContainer);
        signatureView = (TextView) parentView.findViewById(ResourceIds.ViewIds.signature);
    }

    /**
     * Gives the menu list room to show every row at once, as row count times item height; 8 rows
     * at 48 px give 384 px. Does nothing when the list has no ItemAdapter. It runs again when the
     * friend topics row is added.
     */
    private void adjustListHeight() {
        ItemAdapter adapter = ItemAdapter.from(menuList);
        if (adapter != null) {
            int count = adapter.getCount();
            Resources res = this.getAppContext().getResources();
            int itemH = count * res.getDimensionPixelSize(ResourceIds.DimenIds.menuItemHeight);
            menuList.getLayoutParams().height = itemH;
        }
    }

    /**
     * Puts the avatar, nickname and per-section counts from getUser onto the menu, then works out
     * the friend state for other users. Rows 2, 3, 4 and 6 are used without a null check, and
     * hideFooter adds all four whenever community is on. Row 7 exists only after loadFriendState
     * has seen state 1, hence its check.
     */
    private void refreshMenuCounts(boolean isUpData) {
        updateAvatar();
        nameView.setText(this.getUser().nickname);
        ItemAdapter adapter = ItemAdapter.from(this.menuList);
        if (FeatureFlags.communityEnabled) {
            ListItem item = adapter.findItem(String.valueOf(2));
            item.onEvent(2, this.getUser().topicCount, null);
            item = adapter.findItem(String.valueOf(3));
            item.onEvent(2, this.getUser().replyCount, null);
            item = adapter.findItem(String.valueOf(4));
            item.onEvent(2, this.getUser().beLikedCount, null);
            item = adapter.findItem(String.valueOf(6));
            item.onEvent(2, this.getUser().favoriteCount, null);
            if (FeatureFlags.videoFeature.isEnabled() && this.isSelf) {
                item = adapter.findItem(String.valueOf(8));
                item.onEvent(2, this.getUser().videoCount, null);
            }
        }
        if (FeatureFlags.friendsEnabled && !this.isSelf) {
            ListItem item = adapter.findItem(String.valueOf(7));
            if (item != null) {
                item.onEvent(2, this.getUser().friendTopicCount, null);
            }
        }
        adapter.notifyDataSetChanged();

        // Logged out gives state 0, the add button. Viewing one's own account gives 3, which hides
        // it. Otherwise the state is fetched from the server.
        if (FeatureFlags.friendsEnabled && !this.isSelf) {
            if (!LoginManager.isLoggedIn()) {
                this.setFriendState(0);
            } else if (this.getUser().isCurrentUser()) {
                this.setFriendState(3);
            } else {
                this.loadFriendState();
            }
        }
    }

    /**
     * Asks the server for the relation between the login user and the shown user. It reads the
     * login user's id, so it is only called after isLoggedIn returned true. State 1 also inserts
     * the friend topics row (type 7) once and resizes the list to fit. Every non-null reply then
     * goes through setFriendState.
     */
    private void loadFriendState() {
        int tag = FriendApi.getFriendState(LoginManager.getLoginUser().userId, this.getUser().userId,
                new KTNetRequestAdapter() {
                    @Override
                    public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj,
                            Object failureObj) {
                        if (success) {
                            FriendStateModel pg = (FriendStateModel) successObj;
                            if (pg != null) {
                                friendState = pg.state;
                                if (friendState == 1) {
                                    ItemAdapter adapter = ItemAdapter.from(menuList);
                                    ProfileItem item = (ProfileItem) adapter
                                            .findItem(String.valueOf(7));
                                    if (item == null) {
                                        MenuEntry entry = new MenuEntry();
                                        entry.iconRes = ResourceIds.DrawableIds.menuFriendTopicsIcon;
                                        entry.textRes = ResourceIds.StringIds.menuFriendTopics;
                                        entry.type = 7;
                                        ProfileItem item1 = new ProfileItem(UserProfilePage.this, entry);
                                        adapter.addItem(item1);
                                        adjustListHeight();
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                                setFriendState(friendState);
                            } else {
                                // A successful request with no body shows the failure object as an
                                // error; a request that did not succeed shows nothing here.
                                PageUtils.showKTError(failureObj);
                            }
                        }
                    }
                });
        this.addRequestTag(tag);
    }

    /**
     * Does nothing while friends is off. Each known state sets the container back to visible,
     * because the default branch hides both the container and the button. Only state 1 installs a
     * TouchListener on the button.
     */
    private void setFriendState(int state) {
        if (FeatureFlags.friendsEnabled) {
            friendState = state;
            actionButton.setVisibility(View.VISIBLE);
            switch (friendState) {
                case 0: {
                    statusContainer.setVisibility(View.VISIBLE);
                    actionButton.setBackgroundResource(ResourceIds.DrawableIds.addFriendButton);
                    actionButton.setText(ResourceIds.StringIds.addFriend);
                    break;
                }
                case 1: {
                    statusContainer.setVisibility(View.VISIBLE);
                    actionButton.setBackgroundResource(ResourceIds.DrawableIds.deleteFriendButton);
                    actionButton.setText(ResourceIds.StringIds.deleteFriend);
                    actionButton.setOnTouchListener(new TouchListener());
                    break;
                }
                case 2: {
                    statusContainer.setVisibility(View.VISIBLE);
                    actionButton.setBackgroundResource(ResourceIds.DrawableIds.pendingFriendButton);
                    actionButton.setText(ResourceIds.StringIds.friendRequestPending);
                    break;
                }
                default: {
                    statusContainer.setVisibility(View.GONE);
                    actionButton.setVisibility(View.GONE);
                    break;
                }
            }
        }
    }

    /**
     * Fills the games strip from one page of results, casting each element to GameBrief. A
     * non-empty list shows the title and container; an empty one hides only the title. The strip
     * is looked up again from the root view on every call.
     */
    private void showGames(ArrayList<TopicSummaryModel> games, final int page) {
        Activity mActivity = (Activity) getAppContext();
        ArrayList<ListItem> gameItemList = new ArrayList<ListItem>();
        gameListView = (HorizontalListView) this.getRootView().findViewById(ResourceIds.ViewIds.gameList);
        gameItemList.clear();
        final int len = games == null ? 0 : games.size();
        if (len > 0) {
            titleView.setVisibility(View.VISIBLE);
            gameContainer.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        for (int i = 0; i < len; i++) {
            RoundImageItem tempItem = new RoundImageItem((GameBrief) games.get(i));
            gameItemList.add(tempItem);
        }
        // The page number is the one captured when loadGames sent the request.
        if (!isFirstPage(page)) {
            // Assumes an earlier first-page call already gave the strip its ItemAdapter. Clearing
            // before adding means only the latest page's items are shown.
            ItemAdapter adapter = (ItemAdapter) gameListView.getAdapter();
            adapter.clear();
            adapter.addItems(gameItemList);
        } else {
            ItemAdapter adapter = new ItemAdapter(mActivity, gameListView, gameItemList);
            gameListView.setAdapter(adapter);
        }
        this.bindGameClickListener();
    }

    /**
     * Installs the tap listener only once per page instance. Tapping an item whose model has a
     * non-null url logs an analytics event marked self or others, then opens the url. Items
     * without a model or url do nothing.
     */
    private void bindGameClickListener() {
        if (this.gameClickListener == null) {
            this.gameClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                    RoundImageItem adapterItem = (RoundImageItem) gameListView.getAdapter().getItem(arg2);
                    GameBrief gameModel = null;
                    if (adapterItem != null) {
                        gameModel = (GameBrief) adapterItem.getModel();
                        if (gameModel != null) {
                            String url = gameModel.url;
                            if (url != null) {
                                HashMap<String, String> event = new HashMap<String, String>();
                                if (UserProfilePage.this.isSelf) {
                                    event.put("from", "self");
                                } else {
                                    event.put("from", "others");
                                }
                                Analytics.logEvent(AppContext.getContext(), "elmetia_cross_promotion_profile", event);
                                StringFormatter.openUrl(url);
                            }
                        }
                    }
                }
            };
            this.gameListView.setOnItemClickListener(this.gameClickListener);
        }
    }

    /**
     * Fetches games only while AppConfig feature 2 is on. The page index is captured before the
     * request, so the reply is applied against the page that asked for it. forceUpdate is passed
     * on as the request's forceRefresh option.
     */
    private void loadGames(boolean forceUpdate) {
        if (AppConfig.isFeatureOn(2)) {
            final int curPage = getPageIndex();
            NetRequestFactory.RequestOptions cacheOptions = NetRequestFactory.RequestOptions.obtain();
            cacheOptions.forceRefresh = forceUpdate;
            int tag = FriendApi.getGames(cacheOptions, this.getUser().userId, new KTNetRequestAdapter() {
                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj,
                        Object failureObj) {
                    // The page may be destroyed before the reply arrives. onDestroy nulls its
                    // views, so the callback stops here.
                    if (isDestroyed()) {
                        return;
                    }
                    if (success) {
                        Pagination pagination = (Pagination) successObj;
                        if (pagination != null) {
                            ArrayList<TopicSummaryModel> gameList = pagination.getItems();
                            showGames(gameList, curPage);
                        } else {
                            PageUtils.showKTError(failureObj);
                        }
                    }
                }
            });
            this.addRequestTag(tag);
        }
    }

    /**
     * Does nothing while getUser is null. Only the own profile passes cache options, with
     * forceRefresh taken from needsRefresh; the flag is cleared at once, so one pull forces one
     * fetch. Other profiles pass null options.
     */
    protected void loadUserInfo(final boolean upData) {
        if (this.getUser() != null) {
            NetRequestFactory.RequestOptions cacheOptions = null;
            if (this.isSelf) {
                cacheOptions = NetRequestFactory.RequestOptions.obtain();
                cacheOptions.forceRefresh = this.needsRefresh;
                this.needsRefresh = false;
            }
            int tag = AccountApi.getUserInfo(cacheOptions, this.getUser().userId, new KTNetRequestAdapter() {
                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj,
                        Object failureObj) {
                    if (isDestroyed()) {
                        return;
                    }
                    // Runs on success and failure alike, so the input blocked in onViewAttached is
                    // always released and the pull-to-refresh spinner stops.
                    unblockInput();
                    PullRefreshView refreshView = (PullRefreshView) getRootView()
                            .findViewById(ResourceIds.ViewIds.FRAMEWORK_PULLREFRESH_VIEW);
                    refreshView.onRefreshComplete();
                    if (success) {
                        UserModel user = (UserModel) successObj;
                        if (user != null) {
                            // For the own profile, the fetched model takes the current login
                            // user's userToken before it replaces the login user, so that token is
                            // carried over to the new model.
                            if (isSelf) user.userToken = getUser().userToken;
                            UserProfilePage.this.user = user;
                            if (isSelf) {
                                LoginManager.setLoginUser(user);
                            }
                            refreshMenuCounts(upData);
                            updateGender();
                            // The signature row is shown only here, with a leading space before
                            // the username. An empty username leaves the row as it was.
                            if (!TextUtils.isEmpty(UserProfilePage.this.getUser().username)) {
                                signatureContainer.setVisibility(View.VISIBLE);
                                signatureView.setText(" " + UserProfilePage.this.getUser().username);
                            }
                        }
                        // On success, the own profile reuses the user request's forceRefresh for
                        // the games request, so a pulled refresh forces both; the cast assumes a
                        // CacheableNetRequest. Other profiles always force the games request. A
                        // failed user request shows the error and sends no games request.
                        showContainer();
                        loadGames(isSelf ? ((CacheableNetRequest) request).isForceRefresh() : true);
                    } else {
                        PageUtils.showKTError(failureObj);
                        showContainerNow();
                    }
                }
            });
            this.addRequestTag(tag);
        }
    }

    /**
     * Drops the references to views, the model and the game listener before the base teardown. The
     * user info, games and avatar callbacks check isDestroyed before touching these fields.
     */
    @Override
    public void onDestroy(Context context) {
        this.gameListView = null;
        this.user = null;
        this.avatarView = null;
        this.nameView = null;
        this.titleView = null;
        this.gameClickListener = null;
        super.onDestroy(context);
    }

    @Override
    protected List<Integer> getIgnoredTouchIds() {
        return null;
    }

    /**
     * Lists only the friend button, which is the one id onClick2 handles.
     */
    @Override
    public int[] getClickableIds() {
        return new int[] { ResourceIds.ViewIds.friendActionButton, };
    }

    /**
     * Runs only if checkLogin passes. Input stays blocked until the reply. On success, a
     * kt.friend.invi.sent notification carrying the user is posted and the button moves to state
     * 2.
     */
    private void addFriendAction() {
        if (PageUtils.checkLogin(this)) {
            this.blockInput();
            int tag = FriendApi.addFriends(this.getUser().userId, new KTNetRequestAdapter() {
                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj,
                        Object failureObj) {
                    unblockInput();
                    if (success) {
                        Notification notification = new Notification("kt.friend.invi.sent");
                        notification.data = getUser();
                        NotificationCenter.post(notification);
                        setFriendState(2);
                    } else {
                        PageUtils.showKTError(failureObj);
                    }
                }
            });
            this.addRequestTag(tag);
        }
    }

    /**
     * Shows a confirmation with the nickname in the message; the login check runs only after the
     * user confirms. On success the button goes back to state 0 before kt.friend.delete is posted
     * with the user.
     */
    private void deleteFriendAction() {
        if (FeatureFlags.friendsEnabled) {
            Activity activity = (Activity) this.getAppContext();
            String message = StringFormatter.format(activity.getString(ResourceIds.StringIds.deleteFriendConfirmFormat),
                    new Object[] { this.getUser().nickname });
            DialogUtils.showConfirmDialog(activity, null, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (PageUtils.checkLogin(UserProfilePage.this)) {
                        UserProfilePage.this.blockInput();
                        int tag = FriendApi.deleteFriend(UserProfilePage.this.getUser().userId,
                                new KTNetRequestAdapter() {
                                    @Override
                                    public void onNetRequestComplete(KTNetRequest request, boolean success,
                                            Object successObj, Object failureObj) {
                                        unblockInput();
                                        if (success) {
                                            setFriendState(0);
                                            Notification notification = new Notification("kt.friend.delete");
                                            notification.data = getUser();
                                            NotificationCenter.post(notification);
                                        } else {
                                            PageUtils.showKTError(failureObj);
                                        }
                                    }
                                });
                        UserProfilePage.this.addRequestTag(tag);
                    }
                }
            }, true);
        }

    }

    /**
     * Routes the friend button by friendState: 0 adds a friend, 1 deletes after confirmation, and
     * 2 (pending) or any other state does nothing.
     */
    @Override
    public void onClick2(View v) {
        int id = v.getId();
        if (id == ResourceIds.ViewIds.friendActionButton) {
            if (this.friendState == 0) {
                this.addFriendAction();
            } else if (this.friendState == 1) {
                this.deleteFriendAction();
            } else if (this.friendState == 2) {
                // do nothing.
            }
        }
    }

    /**
     * Same gender mapping as applyStatusBarMargin, but it returns without effect while genderView
     * or the user is null, for example before initViews has run.
     */
    private void updateGender() {
        if (genderView != null && this.getUser() != null) {
            if (this.getUser().gender == 1) {
                genderView.setBackgroundResource(ResourceIds.DrawableIds.genderMale);
            } else if (this.getUser().gender == 2) {
                genderView.setBackgroundResource(ResourceIds.DrawableIds.genderFemale);
            }
        }
    }

    /**
     * For the own profile, reads LoginManager's current user every time rather than the field. For
     * other users, returns the model from the constructor or from the latest reply.
     */
    private UserModel getUser() {
        return this.isSelf ? LoginManager.getLoginUser() : this.user;
    }

    /**
     * For the own profile, returns early when nobody is logged in. With a head URL, a tap opens a
     * single-image preview of that URL. The own profile shows the login user's avatar bitmap
     * directly; others load a bitmap scaled to avatarSize on both sides, ignoring failures and
     * replies that arrive after destroy. Without a URL, the default image is shown and any earlier
     * tap handler is removed.
     */
    private void updateAvatar() {
        if (this.isSelf) {
            if (this.getUser() == null) {
                return;
            }
        }
        if (!TextUtils.isEmpty(this.getUser().headUrl)) {
            avatarView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    ImageModel image = new ImageModel();
                    image.url = UserProfilePage.this.getUser().headUrl;
                    Intent intent = new Intent();
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    intent.putExtra("image_isPreview", true);
                    params.put("image_single_url", image);
                    PageUtils.showImagePreview(intent, params, UserProfilePage.this);
                }
            });
            if (this.isSelf) {
                UserModel user = LoginManager.getLoginUser();
                avatarView.setImageBitmap(user.getAvatar());
            } else {
                com.elmetia.bitmap.BitmapManager.getBitmapConfig().load(
                        StringFormatter.buildImageUrl(this.getUser().headUrl, ImageConfig.avatarSize,
                                ImageConfig.avatarSize), new BitmapCallback() {
                            @Override
                            public void onLoadFailed(String destination) {
                            }

                            @Override
                            public void onLoadComplete(String destination, Bitmap bitmap) {
                                if (bitmap != null && !isDestroyed()) {
                                    avatarView.setImageBitmap(bitmap);
                                }
                            }
                        });
            }
        } else {
            avatarView.setImageResource(ResourceIds.DrawableIds.defaultAvatar);
            avatarView.setOnClickListener(null);
        }
    }

    /**
     * On a login change, the own profile posts message 1 to the UI handler so handleMessage
     * rebuilds the page. Other profiles recompute the friend state the same way refreshMenuCounts
     * does.
     */
    @Override
    public void handleNotification(Notification notification) {
        super.handleNotification(notification);
        if ("kt.loginstatus.changed".equals(notification.name)) {
            if (this.isSelf) {
                this.getUiHandler().sendEmptyMessage(1);
            } else {
                if (LoginManager.isLoggedIn()) {
                    if (user.isCurrentUser()) {
                        this.setFriendState(3);
                    } else {
                        this.loadFriendState();
                    }
                } else {
                    this.setFriendState(0);
                }
            }
        } else if ("kt.email.bind.success".equals(notification.name)
                || "kt.phone.bind.success".equals(notification.name)) {
            this.refreshTitlebar();
        } else if (notification.matches("kt.newmsgstatus.changed")) {
            this.updateMessageBadges();
        }
        else if (notification.matches("kt.nickname.changed")) {
            if (this.isSelf && LoginManager.getLoginUser() != null) {
                // Cancels the request under AccountApi's user request tag before applying the
                // change locally. A user info reply arriving later would otherwise replace the
                // login user and redraw from it.
                NetRequestFactory.cancelRequest(AccountApi.getUserRequestTag());
                this.nameView.setText(LoginManager.getLoginUser().nickname);
            }
        } else if (notification.matches("kt.username.changed")){
            if (this.isSelf && LoginManager.getLoginUser() != null) {
                NetRequestFactory.cancelRequest(AccountApi.getUserRequestTag());
                // Here the user info is requested again right after the cancel. The signature text
                // is also set at once, with the same leading space used in loadUserInfo.
                this.loadUserInfo(false);
                this.signatureView.setText(" " + LoginManager.getLoginUser().username);
            }
        } else if (notification.matches("kt.gender.changed")) {
            if (this.isSelf) {
                NetRequestFactory.cancelRequest(AccountApi.getUserRequestTag());
                this.updateGender();
            }
        }
        else if (notification.matches("kt.avatar.changed")) {
            if (this.isSelf) {
                NetRequestFactory.cancelRequest(AccountApi.getUserRequestTag());
                this.updateAvatar();
            }
        } else if (notification.matches("kt.deletedtopic") || notification.matches("kt.deletedreply")) {
            // Deleting a topic or reply refetches the user so the counts update. The two favorite
            // cases below change favoriteCount by one without a request instead; for example, 5
            // becomes 6 after a favorite.
            this.loadUserInfo(false);
        } else if (notification.matches("kt.favoritedtopic")) {
            this.user.favoriteCount += 1;
            this.refreshMenuCounts(true);
        } else if (notification.matches("kt.unfavoritedtopic")) {
            this.user.favoriteCount -= 1;
            this.refreshMenuCounts(true);
        }
    }

    /**
     * Only for the own profile with community on. Rows 1, 4 and 9, plus row 8 when video is on,
     * each get event 1 with a value of 1 or 0 set by one BitFlags bit. Each row is redrawn in
     * place through refresh rather than by notifying the whole adapter.
     */
    private void updateMessageBadges() {
        if (!this.isSelf || !FeatureFlags.communityEnabled) {
            return;
        }
        if (FeatureFlags.communityEnabled) {
            ItemAdapter adapter = ItemAdapter.from(this.menuList);
            ListItem item = adapter.findItem(String.valueOf(1));
            item.onEvent(1, BitFlags.isSet(8) ? 1 : 0, null);
            item.refresh(this.menuList);
            item = adapter.findItem(String.valueOf(4));
            item.onEvent(1, BitFlags.isSet(16) ? 1 : 0, null);
            item.refresh(this.menuList);
            item = adapter.findItem(String.valueOf(9));
            item.onEvent(1, BitFlags.isSet(512) ? 1 : 0, null);
            item.refresh(this.menuList);
            if (FeatureFlags.videoFeature.isEnabled()) {
                item = adapter.findItem(String.valueOf(8));
                item.onEvent(1, BitFlags.isSet(1024) ? 1 : 0, null);
                item.refresh(this.menuList);
            }
        }
    }

    /**
     * Message 1 comes from the login case of handleNotification. For the own profile it rebuilds
     * the title bar when logged in, then reruns onViewAttached, which blocks input, rebuilds the
     * menu and refetches the user. The message is still passed on to the base handler.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                if (this.isSelf) {
                    if (LoginManager.isLoggedIn()) {
                        this.createTitlebar(AppContext.getContext());
                    }
                    this.onViewAttached(AppContext.getContext(), this.getRootView());
                }
                break;
            }
        }
        return super.handleMessage(msg);
    }

    /**
     * Only the own profile runs full screen.
     */
    @Override
    protected boolean isFullScreen() {
        return this.isSelf;
    }

    @Override
    protected ListView getListView() {
        return null;
    }

    /**
     * Opens ReplyListFragment for the shown user with a section type; onItemAction maps rows 1, 2,
     * 3 and 8 to types 3, 1, 2 and 4.
     */
    private void openSection(int type) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("user", this.getUser());
        params.put("type", type);
        ReplyListFragment controller = new ReplyListFragment(this.getAppContext(), null, params);
        this.pushController(this.getAppContext(), controller);
    }

    /**
     * Only action 0 is handled. Each item key must be a decimal integer, or Integer.parseInt
     * throws NumberFormatException; keys without a case are ignored. Row 7 opens a topic list with
     * no user argument, while rows 4, 5 and 6 pass the shown user or its id.
     */
    @Override
    public void onItemAction(ListItem item, int action, Object model) {
        switch (action) {
            case 0: {
                switch (Integer.parseInt(item.getKey())) {
                    case 1:
                        openSection(3);
                        break;
                    case 2:
                        openSection(1);
                        break;
                    case 3:
                        openSection(2);
                        break;
                    case 4: {
                        Intent intent = new Intent();
                        HashMap<String, Object> paramObjects = new HashMap<String, Object>();
                        intent.putExtra("is_myprofile", this.isSelf);
                        paramObjects.put("model", this.getUser());
                        UserLikeListController controller = new UserLikeListController(AppContext.getContext(), intent,
                                paramObjects);
                        this.pushController(AppContext.getContext(), controller);
                        break;
                    }
                    case 7: {
                        TopicListController topicFragment = new TopicListController(AppContext.getContext(), null, null);
                        this.pushController(AppContext.getContext(), topicFragment);
                        break;
                    }
                    case 6: {
                        UserTopicListController friendsListController = new UserTopicListController(
                                AppContext.getContext(), null, this.getUser().userId);
                        this.pushController(AppContext.getContext(), friendsListController);
                        break;
                    }
                    case 5: {
                        Intent intent = new Intent();
                        intent.putExtra("is_myprofile", this.isSelf);
                        HashMap<String, Object> paramObjects = new HashMap<String, Object>();
                        paramObjects.put("model", this.getUser());
                        ProfileTopicListController profileTopicListController = new ProfileTopicListController(
                                AppContext.getContext(), intent, paramObjects);
                        this.pushController(AppContext.getContext(), profileTopicListController);
                        // Opening this row from the own profile clears the static isProfileDirty
                        // flag.
                        if (this.isSelf) {
                            isProfileDirty = false;
                        }
                        break;
                    }
                    case 8:
                        openSection(4);
                        break;
                    case 9: {
                        FeedbackPage controller = new FeedbackPage(this.getAppContext(), null, null);
                        this.pushController(this.getAppContext(), controller);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }

    }
}
