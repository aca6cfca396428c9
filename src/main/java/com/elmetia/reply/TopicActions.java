package com.elmetia.reply;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.ResponseCache;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.QueuedTask;
import com.lanvotec.util.TaskQueue;
import com.elmetia.community.Draft;
import com.elmetia.community.DraftFactory;
import com.elmetia.community.TopicPostTask;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.core.AppContext;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.FeatureSupport;
import com.elmetia.core.ui.ControllerManager;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.ui.DialogUtils;
import com.elmetia.open.KTError;
import com.elmetia.model.Collection;
import com.elmetia.model.HistoryModel;
import com.elmetia.model.KeywordTip;
import com.elmetia.model.ReplyModel;
import com.elmetia.model.TopicModel;
import com.elmetia.model.UserModel;
import com.elmetia.model.VideoModel;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.menu.ActionMenu;
import com.elmetia.widget.menu.MenuItemImpl;
import com.elmetia.widget.menu.ActionDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class TopicActions {

    private static TaskQueue    taskQueue;

    private static BitmapDrawable      recommendBadge;

    private static String              searchKeyword;

    static {

        Observer observer = new Observer() {

            @Override
            public void update(Observable observable, Object data) {
                if (!FeatureFlags.enabled)
                    return;
                if (data == null) {
                    return;
                }
                if (data instanceof Notification) {
                    Notification noti = (Notification) data;
                    if (noti.matches("kt.queuedtask.execute.complete")) {
                        if ("topic".equals(noti.data)) {
                            List<QueuedTask> list = (List<QueuedTask>) noti.userInfo;
                            int successCount = 0;
                            int failedCount = 0;
                            // state 2 means succeeded, 3 and 4 mean failed
                            for (QueuedTask status : list) {
                                if (status.state == 2) {
                                    successCount++;
                                }
                                if (status.state == 3 || status.state == 4) {
                                    failedCount++;
                                }
                            }
                            if (failedCount == 0) {
                                StringFormatter.showToast(ResourceIds.StringIds.topic_post_success);
                            } else {
                            	StringFormatter.showToast(StringFormatter.format(AppContext.getContext().getResources().getString(ResourceIds.StringIds.topic_post_failed_count), new Object[] {failedCount}));
                            }
                        }
                    } else if (noti.matches("kt.likedtopic") 
                            || noti.matches("kt.unlikedtopic") 
                            || noti.matches("kt.unfavoritedtopic") 
                            || noti.matches("kt.favoritedtopic") 
                            || noti.matches("kt.createdreply") 
                            || noti.matches("kt.deletedreply")) {

                        ResponseCache.invalidate(TopicApi.getTopicSummariesUrl());
                    }
                }
            }

        };

        NotificationCenter.addObserver(observer, "kt.queuedtask.execute.complete");
        NotificationCenter.addObserver(observer, "kt.likedtopic");
        NotificationCenter.addObserver(observer, "kt.unlikedtopic");
        NotificationCenter.addObserver(observer, "kt.unfavoritedtopic");
        NotificationCenter.addObserver(observer, "kt.favoritedtopic");
        NotificationCenter.addObserver(observer, "kt.createdreply");
        NotificationCenter.addObserver(observer, "kt.deletedreply");
    }

    public static void shareScreenshot(String title, String imageDesc) {
        if (!FeatureFlags.enabled)
            return;
        if (FeatureSupport.isSupported(2048L)) {
            String[] options = new String[] {title,imageDesc};
            Message msg = actionHandler.obtainMessage(1, options);
            msg.sendToTarget();
        }
    }

    public static void openTopic(final long topicId) {
        Message msg = actionHandler.obtainMessage(3, topicId);
        msg.sendToTarget();
    }

    public static void openCollection(final long collectionId) {
        Message msg = actionHandler.obtainMessage(5, collectionId);
        msg.sendToTarget();
    }

    public static void shareImage(final String imagePath, final String title, final String imageDesc) {
        if (!FeatureFlags.enabled)
            return;
        String[] options = new String[] {imagePath,title,imageDesc};
        Message msg = actionHandler.obtainMessage(2, options);
        msg.sendToTarget();
    }

    public static void shareVideo(final String videoPath,final String title, final String videoDesc) {
        if (FeatureFlags.enabled && FeatureFlags.videoFeature.isAvailable()) {
            String[] options = new String[] {videoPath,title, videoDesc};
            Message msg = actionHandler.obtainMessage(4, options);
            msg.sendToTarget();
        } else {
            StringFormatter.showToast(ResourceIds.StringIds.video_not_supported);
        }
        
    }

    // Opens the matching page on the main thread, keyed by message.what
    private static Handler actionHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    final Context context = AppContext.getContext();
                    Intent intent = new Intent();
                    String[] options = (String[])msg.obj;
                    intent.putExtra("standalone-mode", true);
                    intent.putExtra("screenshot", true);
                    Draft draft = DraftFactory.createDraft(context);
                    draft.title = options[0];
                    draft.content = options[1];
                    HashMap<String, Object> configs = new HashMap<String, Object>();
                    configs.put("draft", draft);
                    DraftController draftController = new DraftController(context, intent, configs);
                    ControllerManager.showController(draftController);
                }
                    break;
                case 2: {
                    Intent intent = new Intent();
                    String[] options = (String[])msg.obj;
                    Draft draft = DraftFactory.createDraft(AppContext.getContext());
                    draft.title = options[1];
                    draft.content = options[2];
                    draft.addImage(null, options[0], true);
                    intent.putExtra("standalone-mode", true);
                    HashMap<String, Object> configs = new HashMap<String, Object>();
                    configs.put("draft", draft);
                    DraftController draftController = new DraftController(AppContext.getContext(), intent, configs);
                    ControllerManager.showController(draftController);

                }
                    break;
                case 3: {
                    Intent intent = new Intent();
                    intent.putExtra("standalone-mode", true);
                    TopicModel topicModel = new TopicModel();
                    topicModel.id = (Long)msg.obj;
                    HashMap<String, Object> configs = new HashMap<String, Object>();
                    configs.put("model", topicModel);
                    TopicReplyController replyController = new TopicReplyController(AppContext.getContext(), intent, configs);
                    ControllerManager.showController(replyController);
                }
                    break;
                case 4: {
                    Intent intent = new Intent();
                    String[] options = (String[])msg.obj;
                    Draft draft = DraftFactory.createDraft(AppContext.getContext());
                    draft.title = options[1];
                    draft.content = options[2];
                    VideoModel videoModel = new VideoModel();
                    videoModel.path = options[0];
                    draft.video = videoModel;
                    intent.putExtra("standalone-mode", true);
                    HashMap<String, Object> configs = new HashMap<String, Object>();
                    configs.put("draft", draft);
                    DraftController draftController = new DraftController(AppContext.getContext(), intent, configs);
                    ControllerManager.showController(draftController);

                }
                    break;
                case 5: {
                    Intent intent = new Intent();
                    intent.putExtra("standalone-mode", true);
                    Collection collection = new Collection();
                    collection.id = (Long)msg.obj;
                    HashMap<String, Object> configs = new HashMap<String, Object>();
                    configs.put("model", collection);
                    configs.put("source", "notification");
                    CollectionDetailController collectionDetailController = new CollectionDetailController(AppContext.getContext(), intent, configs);
                    ControllerManager.showController(collectionDetailController);
                }
                default:
                    break;
            }
            return false;
        }
    });

    public static boolean isPendingShareImage() {
        Intent intent = ControllerManager.getCurrentIntent();
        String action = intent.getStringExtra("action");
        return "ui-action-share-image".equals(action)
                && !ControllerManager.consumeAction("ui-action-share-image");
    }

    public static void bindAuthorTag(Context context, View itemView, UserModel useModel) {
        if (itemView == null || useModel == null)
            return;
        View vipView = itemView
                .findViewById(ResourceIds.ViewIds.author_tag);
        if (vipView != null) {
            vipView.setVisibility(useModel.role == 0 ? View.GONE : View.VISIBLE);
        }
       
        TextView nicknameTextView = (TextView) itemView
                .findViewById(ResourceIds.ViewIds.nickname);
        Resources tempRes = context.getResources();
        nicknameTextView.setTextColor(useModel.role == 0 ? tempRes
                .getColor(ResourceIds.ColorRes.nickname_normal) : tempRes
                .getColor(ResourceIds.ColorRes.nickname_tagged));

    }

    public static void reportTopic(Context context, TopicModel mTopicModel, PageController controller) {
        if (PageUtils.checkLogin(controller)) {
            HashMap<String, Object> configs = new HashMap<String, Object>();
            configs.put("reportId", mTopicModel.id);
            configs.put("type", "reportTopic");
            ReportTopicController mReportTopicController = new ReportTopicController(context, null,
                    configs);
            controller.pushController(context, mReportTopicController);
        }
    }

    public static void deleteTopic(final Context context,final TopicModel topicModel,final PageController controller) {
        if (PageUtils.checkLogin(controller)) {
            String message = context.getString(ResourceIds.StringIds.delete_topic_confirm);
            DialogUtils.showConfirmDialog(context, null, message, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    controller.blockInput();
                    int asyncToken = TopicApi.deleteTopic(topicModel.id, new KTNetRequestAdapter() {

                        @Override
                        public void onNetRequestComplete(KTNetRequest request, boolean succeeded,
                                Object responseObject, Object userInfo) {
                            controller.unblockInput();
                            if (succeeded) {

                                Notification notification = new Notification("kt.deletedtopic");
                                NotificationCenter.post(notification);
                            } else {
                                PageUtils.showKTError(userInfo);
                            }
                        }

                    });
                    controller.addRequestTag(asyncToken);
                }
            }, true);

        }
    }

    public static void unfavoriteTopic(final Context context, final TopicModel topicModel, final PageController controller) {

        if (PageUtils.checkLogin(controller)) {
            controller.blockInput();
            int asyncToken = TopicApi.unfavoriteTopic(topicModel.id, new KTNetRequestAdapter() {

                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean succeeded,
                        Object responseObject, Object userInfo) {
                    controller.unblockInput();
                    if (succeeded) {
                        topicModel.favoriteCount--;
                        topicModel.favorited = false;

                        Notification notification = new Notification("kt.unfavoritedtopic");
                        notification.data = topicModel;
                        NotificationCenter.post(notification);
                    } else {
                        KTError error = (KTError) userInfo;
                        StringFormatter.showToast(error.description);
                    }
                }
            });
            controller.addRequestTag(asyncToken);
        }
    }

    public static void likeTopic(final Context context,final TopicModel topicModel,final PageController controller) {

        if (PageUtils.checkLogin(controller)) {
            controller.blockInput();
            int asyncToken = TopicApi.likeTopic(String.valueOf(topicModel.id), new KTNetRequestAdapter() {

                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean succeeded,
                        Object responseObject, Object userInfo) {
                    controller.unblockInput();
                    if (succeeded) {
                        topicModel.likeCount++;
                        topicModel.liked = true;
                        Notification notification = new Notification("kt.likedtopic");
                        notification.data = topicModel;
                        NotificationCenter.post(notification);
                        
                    } else {
                        KTError error = (KTError) userInfo;
                        StringFormatter.showToast(error.description);
                    }
                }
            });
            controller.addRequestTag(asyncToken);
        }
    }

    public static void unlikeTopic(final Context context, final TopicModel topicModel, final PageController controller) {

        if (PageUtils.checkLogin(controller)) {
            controller.blockInput();
            int asyncToken = TopicApi.unlikeTopic(String.valueOf(topicModel.id), new KTNetRequestAdapter() {

                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean succeeded,
                        Object responseObject, Object userInfo) {
                    controller.unblockInput();
                    if (succeeded) {
                        topicModel.likeCount--;
                        topicModel.liked = false;
                        Notification notification = new Notification("kt.unlikedtopic");
                        notification.data = topicModel;
                        NotificationCenter.post(notification);
                      
                    } else {
                        KTError error = (KTError) userInfo;
                        StringFormatter.showToast(error.description);
                    }
                }
            });
            controller.addRequestTag(asyncToken);
        }
    }

    public static void favoriteTopic(final Context context, final TopicModel topicModel, final PageController controller) {

        if (PageUtils.checkLogin(controller)) {
            controller.blockInput();

            int asyncToken = TopicApi.favoriteTopic(topicModel.id, new KTNetRequestAdapter() {

                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean succeeded,
                        Object responseObject, Object userInfo) {
                    controller.unblockInput();
                    if (succeeded) {

                        topicModel.favoriteCount++;
                        topicModel.favorited = true;
                        Notification notification = new Notification("kt.favoritedtopic");
                        notification.data = topicModel;
                        NotificationCenter.post(notification);
                    } else {
                        KTError error = (KTError) userInfo;
                        StringFormatter.showToast(error.description);
                    }
                }

            });
            controller.addRequestTag(asyncToken);
        }
    }

    public static void showKeywordSuggestions(final View anchor, final PageController controller, final String keyword,
            final ActionDialog.ActionListener listener) {
        searchKeyword = keyword;
        if (TextUtils.isEmpty(searchKeyword)) {
            PopupMenuHelper.dismissMenu();
            return;
        } else {
            searchKeyword = searchKeyword.trim();
            Configuration configuration = anchor.getResources().getConfiguration();
            if (configuration.orientation == 1) {
                if (searchKeyword.length() < 1) {
                    PopupMenuHelper.dismissMenu();
                    return;
                }
                final ArrayList<HistoryModel> history = loadSearchHistory(searchKeyword);
                int asyncToken = TopicApi.listKeywordTips(keyword, "5", new KTNetRequestAdapter() {

                    @Override
                    public void onNetRequestComplete(KTNetRequest pRequest, boolean pSucceeded,
                            Object data, Object userInfo) {
                        if (pSucceeded) {
                           
                            KeywordTip keywords = (KeywordTip) data;
                            ArrayList<HistoryModel> server = null;
                            if (keywords != null) {
                                    server = keywords.items;
                            }
                            if (!TextUtils.isEmpty(searchKeyword)) {
                                    showSuggestionMenu(anchor, history, server, listener);
                            } else {
                                PopupMenuHelper.dismissMenu();
                            }

                        }

                    }
                });
                controller.addRequestTag(asyncToken);
            }
        }

    }
    
    private static ArrayList<HistoryModel> loadSearchHistory(String keyword) {
        ArrayList<HistoryModel> localItems = SearchHistory.loadSearches(AppContext.getContext());
        ArrayList<HistoryModel> arr = null;
        if (localItems != null) {
            arr = new ArrayList<HistoryModel>();
            for (HistoryModel key : localItems) {
                if (!TextUtils.isEmpty(keyword) && key.keyword.contains(keyword)) {
                    arr.add(key);
                    if (arr.size() == 2) {
                        break;
                    }
                }
            }
        }
        return arr;
    }
    
    
    
    private static void showSuggestionMenu(final View anchor, final ArrayList<HistoryModel> history,
            final ArrayList<HistoryModel> serverItems,final ActionDialog.ActionListener listener) {

        Context context = AppContext.getContext();
        ActionMenu menu = new ActionMenu(context);
        if (history != null) {
            int historyItemSize = 0;
            for (int i = 0; i < history.size(); i++) {
                HistoryModel model = history.get(i);
                String value = model.keyword;
                if (!TextUtils.isEmpty(value)) {
                    MenuItemImpl item = new MenuItemImpl(context);
                    item.setTitle(value);
                    item.setIcon(ResourceIds.DrawableIds.search_history_icon);
                    menu.add(item);
                    historyItemSize++;
                    if (historyItemSize == 2) {
                        break;
                    }
                }
            }
        }
        if (serverItems != null) {
            int serverItemSize = 0;
            boolean hasKeywords = false;
            for (int i = 0; i < serverItems.size(); i++) {
                HistoryModel model = serverItems.get(i);
                String value = model.keyword;
                if (!TextUtils.isEmpty(value)) {
                    for (int j = 0; j < menu.size(); j++) {
                        if (menu.getItem(j).getTitle().equals(value)) {
                            hasKeywords = true;
                            break;
                        }
                    }
                    if (!hasKeywords) {
                        MenuItemImpl item = new MenuItemImpl(context);
                        item.setTitle(value);
                        item.setIcon(ResourceIds.DrawableIds.search_suggestion_icon);
                        menu.add(item);
                        serverItemSize++;
                    } 
                    hasKeywords = false;
                    if (serverItemSize == 5) {
                        break;
                    }
                }
            }
        }

        if (menu.size() == 0) {
            PopupMenuHelper.dismissMenu();
        } else {
           
            PopupMenuHelper.MenuOptions menuOptions = new PopupMenuHelper.MenuOptions();
            menuOptions.menu = menu;
            menuOptions.anchorView = anchor;
            menuOptions.listener = listener;
            menuOptions.autoDismiss = false;
            PageUtils.setMenuBounds(menuOptions);
            PopupMenuHelper.showMenu((Activity) context, menuOptions);
        }
    }

    public synchronized static TaskQueue getTaskQueue() {
        if (taskQueue == null) {
            taskQueue = new TaskQueue();
            taskQueue.setMaxConcurrentCount(5);
        }
        return taskQueue;
    }

    public static void postDraft(final Draft draft) {
        TopicPostTask task = new TopicPostTask();
        draft.status = 1;
        task.draft = draft;
        task.submit(getTaskQueue());
    }

    public static void likeReply(final Context context, final ReplyModel model,
            final PageController controller) {
        if (PageUtils.checkLogin(controller)) {
            int asyncToken = TopicApi.likeReply(model.id, model.topicId, new KTNetRequestAdapter() {

                @Override
                public void onNetRequestComplete(KTNetRequest pRequest, boolean pSucceeded,
                        Object data, Object userInfo) {
                    if (pSucceeded) {
                        model.likeCount++;
                        model.liked = 1;
                        Notification notification = new Notification("kt.likedreply");
                        notification.data = model;
                        NotificationCenter.post(notification);
                    } else {
                        KTError error = (KTError) userInfo;
                        StringFormatter.showToast(error.description);
                    }
                }

            });
            controller.addRequestTag(asyncToken);
        }
    }

    public static void unlikeReply(final Context context, final ReplyModel model, final PageController controller) {
        if (PageUtils.checkLogin(controller)) {
            int asyncToken = TopicApi.unlikeReply(model.id, model.topicId, new KTNetRequestAdapter() {

                @Override
                public void onNetRequestComplete(KTNetRequest pRequest, boolean pSucceeded,
                        Object data, Object userInfo) {
                    controller.unblockInput();
                    if (pSucceeded) {
                        model.likeCount--;
                        model.liked = 0;
                        Notification notification = new Notification("kt.unlikedreply");
                        notification.data = model;
                        NotificationCenter.post(notification);
                    } else {
                        KTError error = (KTError) userInfo;
                        StringFormatter.showToast(error.description);
                    }
                }
            });
            controller.addRequestTag(asyncToken);
        }
    }
    
    public static void setRecommendedContent(KTEmojiText conctentView, TopicModel topicModel, boolean needImageText) {
        if (recommendBadge == null) {
            recommendBadge = createRecommendBadge();
        }
        conctentView.addImageTag("recommended", recommendBadge);
        if (!TextUtils.isEmpty(topicModel.title)) {
           
            conctentView.setEmojiText("recommended " +  topicModel.title.trim());
        } else if (!TextUtils.isEmpty(topicModel.content)) {
        
            conctentView.setEmojiText("recommended " + topicModel.content.trim());
        } else if (needImageText) {
           
            conctentView.setEmojiText("recommended [" + AppContext.getContext().getString(ResourceIds.StringIds.image_placeholder) + "]");
        } else {
          
            conctentView.setEmojiText("recommended ");
        }
     
    }
    
   
    public static BitmapDrawable createRecommendBadge() {
        TextView tv = new TextView(AppContext.getContext());
        tv.setTextColor(Color.RED);
        tv.setText(AppContext.getContext().getResources().getString(ResourceIds.StringIds.recommended_badge));
        int paddingLR = AppContext.getContext().getResources().getDimensionPixelSize(ResourceIds.DimenIds.badge_padding_horizontal);
        int paddingTB = AppContext.getContext().getResources().getDimensionPixelSize(ResourceIds.DimenIds.badge_padding_vertical);
        tv.setTextSize(AppContext.getContext().getResources().getDimensionPixelSize(ResourceIds.DimenIds.badge_text_size));
        tv.setBackgroundDrawable(AppContext.getContext().getResources()
                .getDrawable(ResourceIds.DrawableIds.badge_background));
        tv.getPaint().setFakeBoldText(true);
        tv.setPadding(paddingLR, paddingTB, paddingLR, paddingTB);
        tv.setDrawingCacheEnabled(true);
        tv.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
        Bitmap bitmap = tv.getDrawingCache();

        BitmapDrawable bd = new BitmapDrawable(bitmap);
        Locale locale = AppContext.getContext().getResources().getConfiguration().locale;
      
        if (Locale.SIMPLIFIED_CHINESE.getLanguage().equalsIgnoreCase(locale.getLanguage())) {
            
            if (AppContext.getContext().getResources().getConfiguration().locale.getCountry().equals("CN")) {
                bd.setBounds(0,
                        0,
                        AppContext.getContext().getResources()
                                .getDimensionPixelSize(ResourceIds.DimenIds.badge_width_cn),
                        AppContext.getContext().getResources()
                                .getDimensionPixelSize(ResourceIds.DimenIds.badge_height));
            } else {
                bd.setBounds(0,
                        0,
                        AppContext.getContext().getResources()
                                .getDimensionPixelSize(ResourceIds.DimenIds.badge_width),
                        AppContext.getContext().getResources()
                                .getDimensionPixelSize(ResourceIds.DimenIds.badge_height));
            }

           
        } else {
           
            bd.setBounds(0,
                    0,
                    AppContext.getContext().getResources().getDimensionPixelSize(ResourceIds.DimenIds.badge_width),
                    AppContext.getContext().getResources().getDimensionPixelSize(ResourceIds.DimenIds.badge_height));
        }
        return bd;
    }

}
