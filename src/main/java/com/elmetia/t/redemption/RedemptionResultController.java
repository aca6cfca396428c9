/*
 * Shows the rewards for a checked code and claims them once the player is logged in. The
 * constructor reads the close listener, reward page and code from the params map and subscribes to
 * login notifications. When the view attaches, showActions finds the views, sets the action text
 * and icon by login state, and fills the list with one RewardItem per reward. A logged-in player's
 * claim is sent on attach; otherwise the action button opens the login page and "kt.login"
 * triggers the claim. Once the player is logged in, the action button closes the dialog through
 * message 0.
 */
package com.elmetia.t.redemption;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.elmetia.cell.RewardItem;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreSdk;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.core.ui.ToolbarFactory.ToolbarOptions;
import com.elmetia.model.Pagination;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.model.TopicSummaryModel;
import com.elmetia.open.KTError;
import com.elmetia.open.KTRewardItem;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.elmetia.t.redeem.RedemptionApi;
import com.elmetia.tools.StringFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 礼包展示页面
 */
public class RedemptionResultController extends PageController {

    private Pagination models;
    private String code;
    private ListView listView;
    private TextView titleView;
    private ImageView iconView;
    private RedemptionDialogManager.CloseListener closeListener;

    public RedemptionResultController(Context context, Intent data, HashMap<String, Object> params) {
        super(context, data);
        // Subscribes this page to both login notifications that handleNotification reacts to.
        NotificationCenter.addObserver(this, "kt.loginregister.finish");
        NotificationCenter.addObserver(this, "kt.login");

        // These keys must match those written by RedemptionDialogManager ("closedialog") and
        // RedemptionController ("models", "code").
        closeListener = (RedemptionDialogManager.CloseListener) params.get("closedialog");
        models = (Pagination) params.get("models");
        code = (String) params.get("code");
    }

    @Override
    protected void configure(PageOptions options) {
        super.configure(options);
        options.layoutRes = ResourceIds.LayoutIds.redemptionResultPage;
    }

    @Override
    protected void onViewAttached(Context context, View view) {
        super.onViewAttached(context, view);
        // showActions runs before showContainer, so the list and the login-dependent text are set
        // first.
        showActions();
        showContainer();

    }

    @Override
    protected View createTitlebar(Context context) {
        ToolbarOptions options = new ToolbarOptions();
        // Logged-out players get the login title plus a back button; the logged-in branch leaves
        // showBackButton at its default.
        if (LoginManager.isLoggedIn()) {
            options.titleText = getAppContext().getResources().getString(ResourceIds.StringIds.redemptionResultTitle);
        } else {
            options.titleText = getAppContext().getResources().getString(ResourceIds.StringIds.redemptionLoginTitle);
            options.showBackButton = true;
        }

        View titlebar = ToolbarFactory.inflateToolbar(context, this, options);
        return titlebar;
    }

    private void showActions() {
        updateGlobalClose();
        applyStatusBarMargin();
        flushPendingNotifications();
        // The raw List cast lets the reward page's items pass as TopicSummaryModel; toItems then
        // casts each one to KTRewardItem, which is the class RedemptionApi gives the Pagination.
        showItems(toItems((List) models.getItems()));
    }

    @Override
    public void onShow(Context context) {
        super.onShow(context);
    }

    @Override
    public void onDestroy(Context context) {
        listView = null;
        super.onDestroy(context);
    }

    /**
     * Must run before applyStatusBarMargin and showItems, because both use these fields.
     */
    public void updateGlobalClose() {
        listView = (ListView) getRootView().findViewById(ResourceIds.ViewIds.redemptionRewardList);
        titleView = (TextView) getRootView().findViewById(ResourceIds.ViewIds.redemptionResultAction);
        iconView = (ImageView) getRootView().findViewById(ResourceIds.ViewIds.redemptionResultIcon);
    }

    public void applyStatusBarMargin() {
        // A logged-in player's claim request is sent as soon as the page attaches, and the action
        // text switches to the done state.
        if (LoginManager.isLoggedIn()) {
            getManager();
            titleView.setText(ResourceIds.StringIds.redemptionDone);
            iconView.setVisibility(View.GONE);
        } else {
            titleView.setText(ResourceIds.StringIds.redemptionLoginPrompt);
            iconView.setVisibility(View.VISIBLE);
        }
    }

    public void flushPendingNotifications() {

    }

    private ArrayList<ListItem> toItems(List<TopicSummaryModel> models) {
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        // An empty reward page yields an empty list and an empty adapter.
        for (TopicSummaryModel model : models) {
            RewardItem item = new RewardItem((KTRewardItem) model);
            items.add(item);
        }
        return items;
    }

    private void showItems(ArrayList<ListItem> items) {
        ItemAdapter adapter = new ItemAdapter(getAppContext(), listView, items);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }

    @Override
    public int[] getClickableIds() {
        return new int[]{ResourceIds.ViewIds.redemptionResultAction};
    }

    @Override
    public void onClick2(View v) {
        Context context = getAppContext();
        int id = v.getId();
        if (id == ResourceIds.ViewIds.redemptionResultAction) {
            if (LoginManager.isLoggedIn()) {
                // Closing goes through the UI handler; message 0 in handleMessage calls the close
                // listener.
                getUiHandler().sendEmptyMessage(0);
            } else {
                LoginSettings settings = new LoginSettings();
                settings.loginMode = 0;
                PageUtils.openLoginPage(this, settings);
            }
        }
    }

    public void getManager() {
        blockInput();
        final String code = this.code;
        // The send time is passed with the request and checked against the reply, so rewards are
        // shown only for a reply that matches this request's timestamp.
        final long timestamp = System.currentTimeMillis();
        int tag = RedemptionApi.useRedeemCode(code, timestamp, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {

                unblockInput();
                if (success) {
                    Pagination result = (Pagination) successObj;
                    // A reply that fails this check shows neither rewards nor a toast.
                    if (result.matchesTimestamp(timestamp)) {
                        // 获取礼包成功
                        // 展示奖励弹出页
                        ArrayList<KTRewardItem> rewardItems = new ArrayList<KTRewardItem>();
                        // Copies the page items into a typed list; each item must be a
                        // KTRewardItem or the cast throws.
                        for (int i = 0; i < result.getItems().size(); i++) {
                            KTRewardItem model = (KTRewardItem) result.getItems().get(i);
                            rewardItems.add(model);
                        }

                        CoreSdk.getInstance().showRewards(rewardItems);
                    }
                } else {
                    // On failure, showWithAnimation is called with null arguments and then the
                    // error description is shown as a toast.
                    showWithAnimation(AppContext.getContext(), null, null);
                    KTError error = (KTError) failureObj;
                    StringFormatter.showToast(error.description);
                }
            }
        });
        addRequestTag(tag);
    }

    @Override
    protected void handleNotification(Notification notification) {
        super.handleNotification(notification);
        KTLog.v("KTRedemptionResultController", "Redemption.handleNotification:" + notification);
        // "kt.login" sends the claim request, while "kt.loginregister.finish" only switches the
        // text, icon and toolbar to the logged-in state.
        if ("kt.login".equals(notification.name)) {
            getManager();
        } else if ("kt.loginregister.finish".equals(notification.name)) {
            titleView.setText(ResourceIds.StringIds.redemptionDone);
            iconView.setVisibility(View.GONE);
            // createTitlebar picks its title from LoginManager.isLoggedIn(), so the toolbar is
            // refreshed after the login state changes.
            refreshTitlebar();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                //dismiss dialog
                closeListener.onClose();
                break;
            default:
                break;
        }
        return super.handleMessage(msg);
    }
}
