/*
 * Shows which friends of an SNS account, passed in at construction, match users known to the
 * server, and lets the user add them, open their profiles or share an invite. When the view
 * attaches, initViews caches the list view, hides the share and invite buttons if the SNS cannot
 * post a status, and starts a lookup request with the friends' ids joined together while input is
 * blocked. Returned users are paired by id with the local SNS users to build rows, shown under a
 * header with an optional hint footer. No friends, a failed request or an empty reply shows the
 * empty view instead. Rows report actions back through onItemAction.
 */
package com.elmetia.friend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.util.DensityUtil;
import com.elmetia.cell.SnsUserItem;
import com.elmetia.core.AppContext;
import com.elmetia.core.EnvConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.model.AppConfig;
import com.elmetia.model.Pagination;
import com.elmetia.model.TopicSummaryModel;
import com.elmetia.model.UserModel;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds.LayoutIds;
import com.elmetia.res.ResourceIds.StringIds;
import com.elmetia.res.ResourceIds.ViewIds;
import com.elmetia.share.ShareOptions;
import com.elmetia.share.SnsShareUtils;
import com.elmetia.tools.StringFormatter;

import java.util.ArrayList;

/**
 * Lists the friends of an SNS account that were found on the server.
 */
public class SnsFriendListPage extends PageController implements ItemActionListener {
    private final int pageSize = 20;

    /**
     * Created in showItems and reused by the add-friend callback to redraw rows, so it stays null
     * until friends have been shown.
     */
    private ItemAdapter adapter = null;
    /**
     * Cached by updateGlobalClose; showFriends and showItems rely on it being set before the
     * lookup reply arrives.
     */
    private ListView listView;
    private String snsType;
    /**
     * Source of both the ids sent to the server and the SNS data paired with each returned user in
     * buildSnsItems.
     */
    private ArrayList<KTSNSUser> snsUsers;

    public SnsFriendListPage(Context context, Intent params, ArrayList<KTSNSUser> snsUsers) {
        super(context, params);
        // With null params both fields stay null, so loadSnsFriends goes straight to the empty
        // state.
        if (params != null) {
            snsType = params.getStringExtra("sns-type");
            this.snsUsers = snsUsers;
        }
    }

    @Override
    protected void configure(PageOptions options) {
        super.configure(options);
        // The layout must contain every view id looked up later: the list, share and invite
        // buttons, empty view, empty text, hint view and friends container.
        options.layoutRes = LayoutIds.snsFriendListLayout;
    }

    @Override
    protected void onViewAttached(Context context, View contentView) {
        super.onViewAttached(context, contentView);

        // Views are looked up here rather than in the constructor because getRootView is only
        // usable once the content view is attached.
        initViews();
    }

    private void initViews() {
        // Must run before the lookup starts, since it caches listView, which the reply handler
        // uses to add rows.
        updateGlobalClose();

        flushPendingNotifications();
        applyStatusBarMargin();
    }

    @Override
    protected View createTitlebar(Context context) {
        ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
        options.showBackButton = true;
        // For example, with space separation the title becomes the SNS name, a space, then the
        // friends title; otherwise the two strings are joined directly.
        String separator = "";
        if (EnvConfig.isSpaceSeparated()) {
            separator = " ";
        }
        options.titleText = KTSNS.localizedName(context, snsType, null) + separator
                + context.getResources().getString(StringIds.snsFriendsTitle);

        View toolbar = ToolbarFactory.inflateToolbar(context, this, options);
        return toolbar;
    }

    public void updateGlobalClose() {
        listView = (ListView) getRootView().findViewById(ViewIds.snsList);
        // Both buttons share through SnsShareUtils.postShare in onClick2, so both are hidden when
        // the SNS lacks the postStatus action.
        if (!KTSNS.isActionSupported(getAppContext(), snsType, "postStatus")) {
            View contentView = getRootView();
            contentView.findViewById(ViewIds.snsShareButton).setVisibility(View.GONE);
            contentView.findViewById(ViewIds.snsInviteButton).setVisibility(View.GONE);
        }
    }

    public void applyStatusBarMargin() {
        loadSnsFriends();
    }

    public void flushPendingNotifications() {

    }

    /**
     * Looks up which of the SNS friends are known users.
     */
    private void loadSnsFriends() {
        // Joins the ids with commas and no trailing comma: for users with ids a, b and c, the last
        // one matches i == len - 1, giving "a,b,c".
        if (snsUsers != null && !snsUsers.isEmpty()) {
            StringBuffer sb = new StringBuffer();
            int i = 0;
            int len = snsUsers.size();
            for (KTSNSUser user : snsUsers) {
                sb.append(user.getUserId());
                if (i == len - 1) {
                    // nothing
                } else {
                    sb.append(",");
                }

                i++;
            }

            // Input stays blocked until the callback, which unblocks it on both the success and
            // failure paths.
            blockInput();
            int tag = FriendApi.lookupSnsFriends(snsType, sb.toString(), new KTNetRequestAdapter() {

                public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObject,
                        Object failObject) {
                    unblockInput();
                    showContainer();
                    if (success) {
                        // The success object is expected to be a Pagination whose items are later
                        // cast to UserModel in buildSnsItems.
                        Pagination paginator = (Pagination) successObject;
                        showFriends(paginator.getItems());
                    } else {
                        showEmptyState();
                    }
                }

            });
            addRequestTag(tag);
        } else {
            // With no friends to look up, no request is made and the empty state is shown at once.
            showContainer();
            showEmptyState();
        }
    }

    private void showEmptyState() {
        Context context = getAppContext();
        String text = context.getString(StringIds.snsNoFriends);
        // The template takes one argument, the localized SNS name.
        text = StringFormatter.format(text, new Object[]{KTSNS.localizedName(context, snsType, null)});
        View contentView = getRootView();

        // The hint is shown only when this property is exactly "visible"; null, empty or any other
        // value hides it.
        String visibility = (String) KTSNS.getProperty(context, snsType, "friends_hint_visibility");

        if (!TextUtils.isEmpty(visibility) && visibility.equals("visible")) {
            contentView.findViewById(ViewIds.friendsHintView).setVisibility(View.VISIBLE);
        } else {
            contentView.findViewById(ViewIds.friendsHintView).setVisibility(View.GONE);
        }
        contentView.findViewById(ViewIds.emptyView).setVisibility(View.VISIBLE);
        // The empty view and friends container are shown mutually exclusively; showFriends sets
        // the opposite pair.
        contentView.findViewById(ViewIds.friendsContainer).setVisibility(View.GONE);

        TextView emptyText = (TextView) contentView.findViewById(ViewIds.emptyText);
        emptyText.setText(text);
    }

    private void showFriends(ArrayList<TopicSummaryModel> topicSummaryModels) {
        if (topicSummaryModels != null && !topicSummaryModels.isEmpty()) {
            Context context = getAppContext();
            View contentView = getRootView();

            String visibility = (String) KTSNS.getProperty(context, snsType, "friends_hint_visibility");

            // The same SNS property that controls the empty-state hint also decides whether the
            // list gets a hint footer.
            if (!TextUtils.isEmpty(visibility) && visibility.equals("visible")) {
                // Requires getAppContext() to be an Activity, otherwise the cast throws.
                LayoutInflater layoutInflater = ((Activity) getAppContext()).getLayoutInflater();
                View footerView = layoutInflater.inflate(LayoutIds.hintFooterLayout, null);
                TextView textTV = (TextView) footerView.findViewById(ViewIds.hintText);
                textTV.setText(context.getString(StringIds.snsFriendHint));
                listView.addFooterView(footerView);
            }

            contentView.findViewById(ViewIds.emptyView).setVisibility(View.GONE);
            contentView.findViewById(ViewIds.friendsContainer).setVisibility(View.VISIBLE);

            String title = context.getString(StringIds.snsFriendsHeader);
            // The header text is formatted with the application's label as its single argument.
            title = StringFormatter.format(title, new Object[]{inflateContent(context)});
            View titleView = PageUtils.createTitleView(context, title, null);
            // Footer and header are added before showItems sets the adapter, the order older
            // ListView versions require.
            listView.addHeaderView(titleView);

            ArrayList<ListItem> items = buildSnsItems(topicSummaryModels);

            showItems(items, 0);
        } else {
            showEmptyState();
        }
    }

    private String inflateContent(Context context) {
        // Reads the label of the running application from the package manager.
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
        return applicationName;
    }

    /**
     * change {@code List<UserModel>} into list items implemented by
     * {@code SnsUserItem}, keeping only users with a matching SNS friend
     *
     * @param topicModels
     * @return
     */
    private ArrayList<ListItem> buildSnsItems(ArrayList<TopicSummaryModel> topicModels) {

        // A null list is treated as empty, producing no items.
        int len = topicModels == null ? 0 : topicModels.size();
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (int i = 0; i < len; i++) {
            // Each returned model must be a UserModel, or the cast throws.
            UserModel model = (UserModel) topicModels.get(i);
            KTSNSUser snsUser = null;
            String lookupId = model.getSnsUserId(snsType);
            // Users without an id for this SNS are skipped; the rest are matched by a linear scan
            // of snsUsers, taking the first friend with an equal id.
            if (lookupId != null) {
                for (KTSNSUser ktsnsUser : snsUsers) {
                    if (lookupId.equals(ktsnsUser.getUserId())) {
                        snsUser = ktsnsUser;
                        break;
                    }
                }
                
                // Server users with no matching local friend produce no row.
                if (snsUser != null) {
                    SnsUserItem item = new SnsUserItem(this, model, snsUser);
                    items.add(item);
                }
            }
        }
        return items;
    }

    private void showItems(ArrayList<ListItem> items, int pageIndex) {
        ListView list = (ListView) getRootView().findViewById(ViewIds.snsList);
        // The adapter is bound to the cached listView and kept so the add-friend callback can
        // refresh it.
        adapter = new ItemAdapter(getAppContext(), listView, items);
        listView.setAdapter(adapter);
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
    }

    @Override
    public int[] getAdapterViewIds() {
        return new int[]{ViewIds.snsList};
    }

    @Override
    public void onHide(Context context) {
        // The keyboard is hidden before the page is hidden so it does not stay open over the next
        // page.
        DensityUtil.hideKeyboard(getRootView());
        super.onHide(context);
    }

    @Override
    public void onShow(Context context) {
        super.onShow(context);
    }

    @Override
    public void handleNotification(Notification notification) {
        super.handleNotification(notification);
    }

    @Override
    public int[] getClickableIds() {
        // Clicks on these ids are routed to onClick2.
        return new int[]{ViewIds.snsShareButton, ViewIds.snsInviteButton};
    }

    @Override
    public void onClick2(View v) {
        int id = v.getId();

        if (id == ViewIds.snsShareButton || id == ViewIds.snsInviteButton) {
            ShareOptions shareOptions = new ShareOptions();
            String str = AppContext.getContext().getString(StringIds.shareFriendText);
            // The share text is filled with the app name and the logged-in user's nickname, so a
            // logged-in user is required here.
            shareOptions.text = StringFormatter.format(str, new Object[]{AppConfig.appName, LoginManager.getLoginUser().nickname});
            SnsShareUtils.postShare(this, snsType, snsType, null, shareOptions);
        }
    }

    @Override
    public void onItemAction(final ListItem itemController, int actionId, Object userData) {
        switch (actionId) {
            // Action 1 adds the row's user as a friend; userData must be a UserModel.
            case 1: {
                // add friend
                UserModel model = (UserModel) userData;
                blockInput();
                int tag = FriendApi.addFriends(model.getId(), new KTNetRequestAdapter() {

                    public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObject,
                                                     Object failObject) {
                        unblockInput();

                        if (success) {
                            StringFormatter.showToast(StringIds.friendAdded);
                            // Event 1 lets the row update its own state, and notifyDataSetChanged
                            // then redraws the list to show it.
                            itemController.onEvent(1, 0, null);
                            adapter.notifyDataSetChanged();
                        } else {
                            // On failure the error is shown and the row is left unchanged; input
                            // was already unblocked above for both outcomes.
                            PageUtils.showKTError(failObject);
                        }
                    }

                });
                addRequestTag(tag);
            }
            break;
            case 2: {
                // Action 2 opens the profile for userData; any other action id is ignored.
                PageUtils.openUserProfile(this, userData);
            }
            break;
            default:
                break;
        }
    }
}
