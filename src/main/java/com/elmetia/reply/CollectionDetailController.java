/*
 * Shows one collection's detail page: a list of topic rows, a header built from the collection, an
 * optional reward header that invites a share, and a fixed footer. Creating the view starts a
 * detail request by collection id. On success it rebuilds the headers, then requests topic
 * summaries for the collection's topics, merges them into the topic models and binds a new
 * adapter. Pull-to-refresh and getManager repeat that same request. Sharing opens an SNS menu; for
 * a rewarded collection a successful share is reported to the server and may open a reward list
 * page. Callbacks run after the request completes, so they check isDestroyed or a null
 * collectionModel, both of which onDestroy and a failed fetch can cause.
 */
package com.elmetia.reply;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BatchDownloadListener;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.analytics.Analytics;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.page.PageController.PageOptions;
import com.elmetia.core.AppContext;
import com.elmetia.core.EnvConfig;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.api.GameApi;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.PopupMenuHelper.MenuOptions;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PaginatedPage;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.core.ui.ToolbarFactory.ToolbarOptions;
import com.elmetia.error.NetRequestFactory.RequestOptions;
import com.elmetia.image.ImageLoader;
import com.elmetia.cell.TopicCell;
import com.elmetia.model.AppConfig;
import com.elmetia.model.Collection;
import com.elmetia.model.Pagination;
import com.elmetia.model.RewardModel;
import com.elmetia.model.TopicModel;
import com.elmetia.model.TopicSummaryModel;
import com.elmetia.open.KTError;
import com.elmetia.open.KTRewardItem;
import com.elmetia.promotion.PromotePosition;
import com.elmetia.promotion.PromotionManager;
import com.elmetia.res.ResourceIds;
import com.elmetia.share.ShareOptions;
import com.elmetia.share.SnsShareUtils;
import com.elmetia.tools.StringFormatter;
import com.elmetia.tools.Tools;
import com.elmetia.ui.HeaderView;
import com.elmetia.widget.KTCompoundText;
import com.elmetia.widget.PullRefreshView;
import com.elmetia.widget.TouchListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own ItemActionListener, so every TopicCell built in showTopicList reports profile
 * and topic taps back to onItemAction.
 */
public class CollectionDetailController extends PaginatedPage implements ItemActionListener {

    private ListView listView;
    /**
     * Shows footer_end when the fetched collection has topics and footer_empty when it has none.
     */
    private TextView footerText;

    /**
     * Starts as the "model" from params and is replaced by each successful fetch. It is set to
     * null by a failed fetch and by onDestroy, which is why the share handlers test it for null.
     */
    private Collection collectionModel;
    /**
     * Set by onRefresh and read only on a failed fetch, where it decides whether unblockInput is
     * called.
     */
    private boolean fromPullRefresh;
    /**
     * Holds the model that was current before the last successful fetch; like and unlike
     * notifications adjust its secondaryCount, not the count of collectionModel.
     */
    private Collection previousModel;
    /**
     * Copied once in the constructor, so refetches keep working after collectionModel has been set
     * to null.
     */
    private long collectionId;

    private String source;
    private HeaderView collectionHeader;
    private View rewardHeaderView;
    private boolean standaloneMode;
    /**
     * True only when at least one SNS plugin supports "postStatus"; it gates both the toolbar
     * share button and the reward header.
     */
    private boolean sharePluginAvailable;

    /**
     * Requires params to hold a Collection under "model" whose id is non-null, because
     * id.longValue() is read at once.
     */
    public CollectionDetailController(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
        collectionModel = (Collection) params.get("model");
        collectionId = collectionModel.id.longValue();
        source = (String) params.get("source");
        // A null intent, or one without the extra, leaves the page out of standalone mode.
        standaloneMode = intent == null ? false : intent.getBooleanExtra("standalone-mode", false);

        // Region 0 selects the China SNS plugins.
        boolean isChina = EnvConfig.getRegion() == 0;
        ArrayList<KTPlugin> plugins = KTSNS
                .pluginsWithActionSupported(context, "postStatus", isChina ? "China" : "International");
        // A null or empty plugin list both count as no share support.
        sharePluginAvailable = !(plugins == null || plugins.isEmpty());
    }

    @Override
    protected void configure(PageOptions options) {
        super.configure(options);
        options.layoutRes = ResourceIds.LayoutIds.collection_detail;
    }

    @Override
    protected String[] getNotificationNames() {
        // Only these three names reach handleNotification; a deleted topic is subscribed to but
        // changes nothing there.
        return new String[] {
                "kt.deletedtopic", "kt.likedtopic",
                "kt.unlikedtopic"
        };
    }

    final PromotePosition adConfig = PromotionManager.getPosition("ad_collection_detail");

    @Override
    protected View createView(Context context) {
        View v = super.createView(context);

        listView = (ListView) v.findViewById(ResourceIds.ViewIds.collection_list);
        // The footer is inflated through the Activity held by AppContext rather than the context
        // argument; its own click listener is cleared.
        View footerView = ((Activity) AppContext.getContext()).getLayoutInflater()
                .inflate(ResourceIds.LayoutIds.list_footer, null);
        footerView.setVisibility(View.VISIBLE);
        footerView.setOnClickListener(null);
        footerText = (TextView) footerView.findViewById(ResourceIds.ViewIds.footer_text);
        footerText.setVisibility(View.VISIBLE);
        footerText.setText(ResourceIds.StringIds.footer_end);
        // The footer is added here, before any adapter exists, and it stays in place when
        // showTopicList or hideFooter later swap adapters.
        listView.addFooterView(footerView);

        // Despite its name, this call starts the collection detail request, so loading begins as
        // soon as the view exists.
        flushPendingNotifications();
        return v;
    }

    @Override
    protected void onViewAttached(Context context, View view) {
        super.onViewAttached(context, view);
        HashMap<String, Object> map = new HashMap<String, Object>();
        // source is whatever the caller put in params and may be null.
        map.put("source_page", source);
        map.put("collection_id", collectionModel.id);
        Analytics.logEventWithParams(AppContext.getContext(), "collection_view", map);
    }

    @Override
    public void onShow(Context context) {
        super.onShow(context);
    }

    @Override
    public void onHide(Context context) {
        super.onHide(context);
    }

    @Override
    public void onDestroy(Context context) {
        // Clearing these references makes late callbacks depend on the isDestroyed checks and the
        // null checks in the click handlers.
        collectionModel = null;
        collectionHeader = null;
        super.onDestroy(context);
    }

    /**
     * Creates the collection header once and reuses it on later fetches. With a reward and share
     * support, it first downloads every reward icon at ImageConfig.iconSize, builds the reward
     * header, and only then re-adds the collection header. Otherwise it drops any reward header
     * left from an earlier fetch.
     */
    private void showHeader(View parentView) {
        Activity activity = (Activity) getAppContext();
        if (collectionHeader == null) {
            collectionHeader = new HeaderView(collectionModel, this);
            collectionHeader.loadCover();
        }

        if (collectionModel.reward != null && sharePluginAvailable) {
            int size = collectionModel.reward.items.size();
            String[] urls = new String[size];
            for (int i = 0; i < size; i++) {
                KTRewardItem reward = collectionModel.reward.items.get(i);
                String icon = reward.getIcon();
                urls[i] = StringFormatter.buildImageUrl(icon, ImageConfig.iconSize, ImageConfig.iconSize);
            }

            // The download completes asynchronously; onDownloadFailed does nothing, so in that
            // case the headers are left as they were.
            BitmapUtil.batchDownload(urls, com.elmetia.bitmap.BitmapManager.getBitmapConfig(), new BatchDownloadListener() {
                @Override
                public void onDownloadComplete(String[] urls, Bitmap[] bitmaps) {
                    // The page may already be gone when the icons arrive, and collectionHeader
                    // would then be null.
                    if (!isDestroyed()) {
                        buildRewardHeader(urls, bitmaps);
                        // Removing and then re-adding puts the collection header after the reward
                        // header that buildRewardHeader just added. The first reward fetch
                        // therefore shows the reward header above the collection header. Passing
                        // false makes the header row not selectable.
                        listView.removeHeaderView(collectionHeader.getHeaderView());
                        listView.addHeaderView(collectionHeader.getHeaderView(), null, false);
                        showContainer();
                    }
                }

                @Override
                public void onDownloadFailed(String[] urls) {
                }
            });
        } else {
            // removeHeaderView only reports false when the view is absent, so the repeated removal
            // below does no harm. The header is then present exactly once after re-adding.
            listView.removeHeaderView(collectionHeader.getHeaderView());
            if (rewardHeaderView != null) {
                listView.removeHeaderView(rewardHeaderView);
            }

            listView.removeHeaderView(collectionHeader.getHeaderView());
            listView.addHeaderView(collectionHeader.getHeaderView(), null, false);
            showContainer();
        }

    }

    /**
     * Despite its name, this removes the reward header from the list and clears the field, so the
     * share prompt disappears after a rewarded share. The next buildRewardHeader inflates a fresh
     * one.
     */
    private void applyStatusBarMargin() {

        if (rewardHeaderView != null) {
            ListView lv = (ListView) getRootView().findViewById(ResourceIds.ViewIds.collection_list);
            lv.removeHeaderView(rewardHeaderView);
            rewardHeaderView = null;

        }
    }

    /**
     * Reuses the existing reward header when there is one (update stays true), refreshing only its
     * texts and icons. Listeners are attached and the view is added to the list only on the first
     * inflate.
     */
    private void buildRewardHeader(String[] urls, Bitmap[] bitmaps) {

        Activity activity = (Activity) getAppContext();
        boolean update = true;
        if (rewardHeaderView == null) {
            rewardHeaderView = activity.getLayoutInflater().inflate(ResourceIds.LayoutIds.reward_header, null);
            update = false;
        }

        TextView title = (TextView) rewardHeaderView.findViewById(ResourceIds.ViewIds.reward_title);
        title.setText(ResourceIds.StringIds.share_reward_title);

        int size = collectionModel.reward.items.size();

        // Uses the first non-null downloaded bitmap as the large icon: for bitmaps [null, b1, b2]
        // it picks b1. If every download is null, the icon view keeps its previous image.
        Bitmap iconLarge = null;
        int i = 0;
        for (i = 0; i < size; i++) {
            iconLarge = bitmaps[i];
            if (iconLarge != null) {
                break;
            }
        }
        if (iconLarge != null) {
            ImageView iv = (ImageView) rewardHeaderView.findViewById(ResourceIds.ViewIds.reward_icon);
            iv.setImageBitmap(iconLarge);
        }

        // Builds text in which each downloaded icon is marked by a unique numeric key mapped to
        // its bitmap, so KTCompoundText can place the images. Example: with the clock at T, item 0
        // named A (value 5) with an icon, and item 1 named B (value 2) without one, the text is
        // prefix + (T+0) + "Ax5, Bx2".
        StringBuilder builder = new StringBuilder();
        builder.append(activity.getString(ResourceIds.StringIds.share_reward_prefix));
        HashMap<String, Bitmap> map = new HashMap<String, Bitmap>();
        for (i = 0; i < size; i++) {
            if (bitmaps[i] != null) {
                // The addition is numeric (i plus the millisecond clock), so the keys for one
                // build differ by their index.
                String key = String.valueOf(i + System.currentTimeMillis());
                builder.append(key);
                Bitmap img = bitmaps[i];
                map.put(key, img);
            }

            KTRewardItem reward = collectionModel.reward.items.get(i);
            builder.append(reward.getName());
            builder.append('x');
            builder.append(reward.getValue());

            if (i < size - 1) {
                builder.append(", ");
            }
        }

        KTCompoundText tv = (KTCompoundText) rewardHeaderView.findViewById(ResourceIds.ViewIds.reward_items);
        tv.setBitmaps(map);
        tv.setCompoundText(builder.toString());

        TextView timeView = (TextView) rewardHeaderView.findViewById(ResourceIds.ViewIds.reward_time);
        String tag = getAppContext().getResources().getString(ResourceIds.StringIds.share_reward_deadline) + " ";
        long time = collectionModel.reward.endTime;
        String timeTag = Tools.formatTime(time);
        // The deadline shows only for a non-negative endTime that Tools.formatTime can format.
        // INVISIBLE, not GONE, keeps the row's space.
        if (time >= 0L && timeTag != null) {
            timeView.setVisibility(View.VISIBLE);
            timeView.setText(tag + timeTag);
        } else {
            timeView.setVisibility(View.INVISIBLE);
        }

        if (!update) {
            rewardHeaderView.setOnTouchListener(new TouchListener());
            rewardHeaderView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // A failed refetch can null the model after the header was built, so tapping
                    // shows a toast instead of sharing.
                    if (collectionModel == null) {
                        StringFormatter.showToast(ResourceIds.StringIds.collection_not_loaded);
                    } else {
                        share();
                    }
                }
            });
            View parentView = getRootView();
            ListView lv = (ListView) parentView.findViewById(ResourceIds.ViewIds.collection_list);
            lv.addHeaderView(rewardHeaderView);
        }

    }

    /**
     * Message 1 is posted 300 ms after each detail response, success or failure. It shakes the
     * share button when a reward header exists, and every message is then passed to super.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {

            case 1:
                if (rewardHeaderView != null) {
                    Animation animation = AnimationUtils.loadAnimation(rewardHeaderView.getContext(),
                            ResourceIds.AnimRes.share_button_shake);
                    TextView sharedButton = (TextView) rewardHeaderView
                            .findViewById(ResourceIds.ViewIds.reward_share_button);
                    sharedButton.startAnimation(animation);
                }
                break;
        }
        return super.handleMessage(msg);
    }

    private void flushPendingNotifications() {

        // Fetches the collection by collectionId. The request tag is registered with
        // addRequestTag, like every other request on this page.
        int tag = TopicApi.getCollectionDetail(collectionId, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object succeededContent,
                                             Object failedContent) {
                if (isDestroyed())
                    return;

                // Both outcomes end the pull-refresh indicator; the failure branch also ends it on
                // the view found by id.
                getPullRefreshView().onRefreshComplete();
                if (success) {
                    // The old model is kept before replacement; like and unlike notifications
                    // count against previousModel.
                    previousModel = collectionModel;
                    collectionModel = (Collection) succeededContent;
                    // showHeader builds the header from the new model only on first creation, so
                    // setModel is needed to update an existing header.
                    showHeader(getRootView());

                    collectionHeader.setModel(collectionModel);

                    if (collectionModel.topics == null || collectionModel.topics.size() == 0) {
                        footerText.setText(ResourceIds.StringIds.footer_empty);
                    } else {
                        footerText.setText(ResourceIds.StringIds.footer_end);
                    }
                    loadTopicSummaries(collectionModel.topics);
                } else {
                    PullRefreshView refreshView = (PullRefreshView) getRootView()
                            .findViewById(ResourceIds.ViewIds.FRAMEWORK_PULLREFRESH_VIEW);
                    refreshView.onRefreshComplete();

                    // A pull refresh only clears its flag here; any other failed load calls
                    // unblockInput.
                    if (fromPullRefresh) {
                        fromPullRefresh = false;
                    } else {
                        unblockInput();
                    }
                    showContainerNow();

                    // Nulling the model makes both share entry points show the
                    // collection_not_loaded toast.
                    collectionModel = null;
                    KTError error = (KTError) failedContent;
                    // For this error code hideFooter removes both headers and installs an empty
                    // adapter before the error is shown.
                    if (error.code == 150103) {
                        hideFooter();
                    }
                    PageUtils.showKTError(failedContent);
                }

                // The delay gives the headers added above time to appear before the shake
                // animation runs.
                final Handler handler = getUiHandler();
                Message msg = handler.obtainMessage(1, 0, 0);
                handler.sendMessageDelayed(msg, 300);
            }
        });
        addRequestTag(tag);
    }

    /**
     * Joins the topic ids with commas and strips the trailing comma, so ids 7, 12, 30 become
     * "7,12,30". A null or empty list yields an empty string and skips the request, showing the
     * (possibly empty) list directly.
     */
    private void loadTopicSummaries(final ArrayList<TopicModel> topicModels) {
        int len = topicModels == null ? 0 : topicModels.size();
        String topicIds = "";
        for (int i = 0; i < len; i++) {
            TopicModel model = topicModels.get(i);
            topicIds += model.id + ",";
        }
        if (topicIds.length() > 0) {
            topicIds = topicIds.substring(0, topicIds.length() - 1);
        }

        if (TextUtils.isEmpty(topicIds)) {
            showTopicList(topicModels);
            showContainer();
        } else {
            RequestOptions cacheOptions = RequestOptions.obtain();
            cacheOptions.forceRefresh = true;

            final int topicCount = len;
            int tag = TopicApi.getTopicSummaries(topicIds, cacheOptions, new KTNetRequestAdapter() {
                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success, Object succeededContent,
                                                 Object failedContent) {

                    // Input is unblocked on both outcomes of the summaries request.
                    unblockInput();
                    if (success) {
                        Pagination pagination = (Pagination) succeededContent;
                        // A null pagination leaves the list unbound, but showContainer is still
                        // called below.
                        if (null != pagination) {
                            ArrayList<TopicSummaryModel> topicSummariesModels =
                                    pagination.getItems();
                            // combine TopicSummaries for each topic of collection and TopicSummaryModel
                            for (int i = 0; i < topicCount; i++) {
                                // match the topic to its summary by topic id
                                TopicModel model = topicModels.get(i);

                                // For each topic the inner scan applies the first summary whose
                                // topicId equals the topic id and then stops. Topics with no
                                // matching summary keep their fetched values. The elements are
                                // cast to TopicModel.TopicSummary to do this.
                                int listCount = topicSummariesModels == null ? 0 : topicSummariesModels.size();
                                for (int j = 0; j < listCount; j++) {
                                    if (model.id
                                            == ((TopicModel.TopicSummary) topicSummariesModels.get(j)).topicId) {
                                        ((TopicModel.TopicSummary) topicSummariesModels.get(j)).applyTo(model);
                                        break;
                                    }
                                }
                            }
                            showTopicList(topicModels);
                        }
                        showContainer();
                    } else {
                        // On failure the error code is logged and its description toasted, and the
                        // topics are still shown without merged summaries.
                        KTError error = (KTError) failedContent;
                        KTLog.d("KTCollectionsDetailsController",
                                "topicSummaries failed, errorCode = " + error.code);
                        StringFormatter.showToast(error.description);
                        showTopicList(topicModels);
                        showContainerNow();
                    }
                }
            });
            addRequestTag(tag);
        }
    }

    /**
     * Removes both headers and nulls them, so the next showHeader creates a new collection header.
     * It then binds an adapter with null items and updates the footer status with 0.
     */
    private void hideFooter() {
        ListView lv = (ListView) getRootView().findViewById(ResourceIds.ViewIds.collection_list);
        if (collectionHeader != null && collectionHeader.getHeaderView() != null) {
            lv.removeHeaderView(collectionHeader.getHeaderView());
            collectionHeader = null;
        }

        if (rewardHeaderView != null) {
            lv.removeHeaderView(rewardHeaderView);
            rewardHeaderView = null;
        }

        ItemAdapter mAdapter = new ItemAdapter(getAppContext(), lv, null);
        lv.setAdapter(mAdapter);
        updateFooterStatus(0);
    }

    @Override
    protected void getManager() {
        // The page's reload hook reruns the same detail request.
        flushPendingNotifications();
    }

    /**
     * Builds a fresh adapter of one TopicCell per topic on each call; a null list gives an empty
     * adapter.
     */
    private void showTopicList(ArrayList<TopicModel> models) {
        int len = models == null ? 0 : models.size();

        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (int i = 0; i < len; i++) {
            TopicModel tm = models.get(i);

            TopicCell item = new TopicCell(this, tm);
            items.add(item);
        }
        ItemAdapter adapter = new ItemAdapter(getAppContext(), listView, items);
        listView.setAdapter(adapter);
    }

    @Override
    protected View createTitlebar(Context context) {
        Activity activity = (Activity) context;
        ToolbarOptions options = new ToolbarOptions();
        options.titleText = context.getString(ResourceIds.StringIds.collection_title);
        options.showBackButton = true;
        options.showCloseButton = standaloneMode;
        options.showCloseButton = true;

        // The share button exists only with share support. The click needs a loaded model and is
        // dropped when Tools.isFastDoubleClick reports a rapid repeat.
        if (sharePluginAvailable) {
            options.addButton(ResourceIds.DrawableIds.share_icon, new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (collectionModel == null) {
                        StringFormatter.showToast(ResourceIds.StringIds.collection_not_loaded);
                    } else {
                        if (!Tools.isFastDoubleClick()) {
                            share();
                        }
                    }
                }
            });
        }
        return ToolbarFactory.inflateToolbar(context, this, options);
    }

    /**
     * Callers must check that collectionModel is non-null. Copy link and repost are offered only
     * when the collection has no reward, and the menu is anchored to the titlebar at its full
     * width.
     */
    private void share() {
        // create share content
        ShareOptions options = new ShareOptions();
        String content = getAppContext().getString(ResourceIds.StringIds.share_collection_content);
        content = StringFormatter.format(content, new Object[] {
                AppConfig.appName
        });

        options.title = collectionModel.title;
        options.text = content;
        options.imageUrl = collectionModel.coverUrl;
        options.successNotification = "elmetia_sns_share_success";
        options.url = collectionModel.shareUrl;
        options.thumbnailUrl = collectionModel.coverUrl;
        options.showCopyLink = collectionModel.reward == null;
        options.showRepost = collectionModel.reward == null;
        options.showSaveImage = false;
        options.type = 1;
        options.contentId = String.valueOf(collectionModel.id);
        options.description = collectionModel.description;

        MenuOptions menuOptions = new MenuOptions();
        menuOptions.anchorView = getTitlebar();
        menuOptions.width = menuOptions.anchorView.getWidth();
        menuOptions.gravity = Gravity.TOP | Gravity.RIGHT;
        menuOptions.style = 1;

        // Only rewarded collections get a callback. A successful plugin share is reported through
        // GameApi.shareContent with type 1 and the collection id.
        if (collectionModel.reward != null) {
            options.callback = new KTPluginExecutor.CallbackAdapter() {

                @Override
                public void onExecutionSuccess(Object obj) {
                    int tag = GameApi.shareContent(1,
                            String.valueOf(collectionModel.id), null, new KTNetRequestAdapter() {

                                @Override
                                public void onNetRequestComplete(KTNetRequest request, boolean isSucceed,
                                                                 Object succeededContent, Object failedContent) {
                                    if (isSucceed) {
                                        RewardModel rewardModel = (RewardModel) succeededContent;
                                        // With a reward, the page removes its reward header,
                                        // pushes RewardListPage with the returned RewardModel, and
                                        // marks that reward's message as read. Without one, it
                                        // shows a toast and still removes the reward header.
                                        if (rewardModel.hasReward) {
                                            applyStatusBarMargin();

                                            HashMap<String, Object> params = new HashMap<String, Object>();
                                            params.put("model", rewardModel);
                                            RewardListPage controller = new RewardListPage(getAppContext(), null,
                                                    params);
                                            pushController(getAppContext(), controller);

                                            GameApi.readMessages(rewardModel.msgId, null);
                                        } else {
                                            StringFormatter.showToast(ResourceIds.StringIds.share_no_reward);
                                            applyStatusBarMargin();
                                        }
                                    } else {
                                        PageUtils.showKTError(failedContent);
                                    }
                                }
                            });
                    addRequestTag(tag);
                }

                @Override
                public void onExecutionFailure(KTPluginError obj) {

                }
            };
        }
        // The visible rect is filled into the menu options before the share menu is shown.
        fillVisibleRect(menuOptions);
        SnsShareUtils.showShareMenu(this, AppContext.getContext(), options, menuOptions);
    }

    @Override
    public int[] getClickableIds() {

        return new int[] {
                ResourceIds.ViewIds.action_button
        };
    }

    @Override
    public void onClick2(View v) {
        int id = v.getId();
        if (id == ResourceIds.ViewIds.action_button) {

        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // The flag is set before the request starts, so a failed response knows it came from a
        // pull refresh.
        fromPullRefresh = true;
        flushPendingNotifications();
    }

    @Override
    public void onItemAction(ListItem item, int action, Object data) {
        // Action 0 passes data on to open a user profile. Action 1 expects a TopicModel, opens its
        // reply page and logs the collection and topic ids. Other action codes are ignored.
        switch (action) {
            case 0:
                PageUtils.openUserProfile(this, data);
                break;
            case 1: {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("model", data);
                TopicReplyController control = new TopicReplyController(getAppContext(), null, params);
                pushController(getAppContext(), control);
                HashMap<String, Object> anaParams = new HashMap<String, Object>();
                anaParams.put("collection_id", collectionId);
                anaParams.put("topic_id", ((TopicModel) data).id);
                Analytics.logEventWithParams(getAppContext(), "collection_topic_view", anaParams);
                break;
            }
        }
    }

    @Override
    protected void handleNotification(Notification notification) {

        super.handleNotification(notification);
        if (notification.matches("kt.deletedtopic")) {
            // Nothing to update for a deleted topic.
        } else if (notification.matches("kt.likedtopic")) {
            // The count changes on the pre-refresh model, and event 1 asks the existing header to
            // update; a destroyed page or a missing header skips that call.
            if (previousModel != null) {
                previousModel.secondaryCount++;
            }

            if (!isDestroyed() && collectionHeader != null) {
                collectionHeader.onEvent(1, 0, null);
            }
        } else if (notification.matches("kt.unlikedtopic")) {
            if (previousModel != null) {
                previousModel.secondaryCount--;
            }
            if (!isDestroyed() && collectionHeader != null) {
                collectionHeader.onEvent(1, 0, null);
            }
        }
    }

    @Override
    public int[] getAdapterViewIds() {
        return new int[] {
                ResourceIds.ViewIds.collection_list
        };
    }

    @Override
    protected ListView getListView() {
        // Looks the list up by id on each call rather than returning the listView field; both
        // refer to collection_list.
        return (ListView) getRootView().findViewById(ResourceIds.ViewIds.collection_list);
    }
}
