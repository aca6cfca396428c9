/*
 * Builds a moderation screen for one topic (type 1) or one reply (any other type) and ties each
 * action row to a confirm dialog and a TopicApi request. The constructor picks the model from the
 * params. onViewAttached binds views and attaches listeners, then requests manage permissions;
 * when that request ends, updateVisibility shows or hides rows from the model's flags and
 * RolePermissions before the container is shown. Every request callback first calls unblockInput.
 * On failure it toasts the KTError description passed in its tag. On success most callbacks change
 * a topicModel flag, rerun updateVisibility and post a NotificationCenter notification whose data
 * is the model.
 */
package com.elmetia.reply;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.core.AppContext;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.model.AppConfig;
import com.elmetia.model.AppConfig.CategoryItem;
import com.elmetia.model.ReplyModel;
import com.elmetia.model.RolePermissions;
import com.elmetia.model.TopicModel;
import com.elmetia.open.KTError;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.ui.DialogUtils;
import com.elmetia.widget.KTLineWrapLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 管理操作
 */
public class ModeratePage extends PageController {

    // View references
    private LinearLayout reportLayout, lockLayout, categoryLayout, topLayout, highlightLayout, insertLayout;
    /**
     * Label views whose text updateVisibility switches between paired strings; moderateTip is
     * shown only for topics where at least one top, highlight or insert permission is granted.
     */
    private TextView lockText, topText, highlightText, moderateTip;
    /**
     * Filled in setupClickListeners only for topics: one item per AppConfig category, and one item
     * per home-page insert kind the topic's content and permissions allow.
     */
    private KTLineWrapLayout categoryWrap, insertWrap;

    /**
     * 话题模型
     */
    private TopicModel topicModel = null;

    /**
     * 回复模型
     */
    private ReplyModel replyModel = null;

    /**
     * 传进来的 type 1-话题 其它-回复
     */
    private int type;

    /**
     * params must hold an Integer under "type", because a missing entry fails when it is unboxed.
     * "model" is cast to TopicModel for type 1 and to ReplyModel otherwise, so the other model
     * field stays null.
     */
    public ModeratePage(Context context, Intent in, HashMap<String, Object> params) {
        super(context, in, params);
        type = (Integer) params.get("type");
        if (type == 1) {
            topicModel = (TopicModel) params.get("model");
        } else {
            replyModel = (ReplyModel) params.get("model");
        }
    }

    /**
     * bindViews later looks up its view ids inside this moderate_page layout.
     */
    @Override
    protected void configure(PageOptions opts) {
        super.configure(opts);
        opts.layoutRes = ResourceIds.LayoutIds.moderate_page;
    }

    /**
     * Listeners are attached before permissions are known, and row visibility is set only when the
     * permission request completes. The callback ignores its success flag and data, so
     * updateVisibility and showContainer run even when that request fails.
     */
    @Override
    protected void onViewAttached(Context applicationContext, View rootView) {
        super.onViewAttached(applicationContext, rootView);
        bindViews(rootView);
        setupClickListeners();

        TopicApi.getManagePermission(String.valueOf(AppConfig.appId), new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object tag) {
                updateVisibility();
                showContainer();
            }
        });
    }

    /**
     * Every field is cast straight from findViewById, so an id missing from moderate_page leaves a
     * null field that fails at the first listener or visibility call.
     */
    private void bindViews(View rootView) {
        reportLayout = (LinearLayout) rootView.findViewById(ResourceIds.ViewIds.moderate_report);
        lockLayout = (LinearLayout) rootView.findViewById(ResourceIds.ViewIds.moderate_lock);
        lockText = (TextView) rootView.findViewById(ResourceIds.ViewIds.moderate_lock_text);
        categoryLayout = (LinearLayout) rootView.findViewById(ResourceIds.ViewIds.moderate_category);
        topLayout = (LinearLayout) rootView.findViewById(ResourceIds.ViewIds.moderate_top);
        topText = (TextView) rootView.findViewById(ResourceIds.ViewIds.moderate_top_text);
        highlightLayout = (LinearLayout) rootView.findViewById(ResourceIds.ViewIds.moderate_highlight);
        highlightText = (TextView) rootView.findViewById(ResourceIds.ViewIds.moderate_highlight_text);
        insertLayout = (LinearLayout) rootView.findViewById(ResourceIds.ViewIds.moderate_insert);
        categoryWrap = (KTLineWrapLayout) rootView.findViewById(ResourceIds.ViewIds.moderate_category_wrap);
        insertWrap = (KTLineWrapLayout) rootView.findViewById(ResourceIds.ViewIds.moderate_insert_wrap);
        moderateTip = (TextView) rootView.findViewById(ResourceIds.ViewIds.moderate_tip);
    }

    /**
     * 举报话题/回复
     */
    private void reportModel() {
        // The server gets the topic's or reply's id together with the same type value, which tells
        // the two kinds of id apart.
        String id;
        if (type == 1) {
            id = String.valueOf(topicModel.id);
        } else {
            id = String.valueOf(replyModel.id);
        }
        int tag = TopicApi.reportManagedTopic(String.valueOf(AppConfig.appId), id, type, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object data, Object tag) {
                unblockInput();
                if (isSuccess) {
                    StringFormatter.showToast(ResourceIds.StringIds.operation_success);

                    // The notification name tells listeners whether a topic or a reply was
                    // reported; its data is that model.
                    Notification notif;
                    if (type == 1) {
                        notif = new Notification("kt.reportedtopic");
                        notif.data = topicModel;
                    } else {
                        notif = new Notification("kt.reportedreply");
                        notif.data = replyModel;
                    }
                    NotificationCenter.post(notif);
                    // The page is shown again without animation only while it is not paused.
                    if( !isPaused() ) {
                        showWithoutAnimation(getAppContext());
                    }
                } else {
                    // On failure the last callback argument is read as a KTError rather than a
                    // request tag, and its description is toasted.
                    KTError error = (KTError) tag;
                    StringFormatter.showToast(error.description);
                }
            }
        });
        // The tag returned by the API call is registered with the page controller, as every action
        // method here does.
        addRequestTag(tag);
    }

    /**
     * 锁定话题
     */
    private void lockTopic() {
        // Reachable only for topics, so topicModel must be set. locked changes only after the
        // server reports success; updateVisibility then relabels the row to unlock, or hides it
        // without topic_unlock.
        int tag = TopicApi.lockTopic(String.valueOf(AppConfig.appId), String.valueOf(topicModel.id), new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object tag) {
                unblockInput();
                if (success) {
                    StringFormatter.showToast(ResourceIds.StringIds.operation_success);
                    topicModel.locked = true;
                    updateVisibility();
                    Notification notification = new Notification("kt.locktopicchange");
                    notification.data = topicModel;
                    NotificationCenter.post(notification);
                } else {
                    KTError error = (KTError) tag;
                    StringFormatter.showToast(error.description);
                }
            }
        });
        addRequestTag(tag);
    }

    /**
     * 解锁话题
     */
    private void unlockTopic() {
        // Mirrors lockTopic. Success clears locked and posts the same kt.locktopicchange name, so
        // listeners must read the new state from the model's data.
        int tag = TopicApi.unlockTopic(String.valueOf(AppConfig.appId), String.valueOf(topicModel.id), new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object data, Object tag) {
                unblockInput();
                if (isSuccess) {
                    StringFormatter.showToast(ResourceIds.StringIds.operation_success);
                    topicModel.locked = false;
                    updateVisibility();
                    Notification notification = new Notification("kt.locktopicchange");
                    notification.data = topicModel;
                    NotificationCenter.post(notification);
                } else {
                    KTError error = (KTError) tag;
                    StringFormatter.showToast(error.description);
                }
            }
        });
        addRequestTag(tag);
    }

    /**
     * 移动分区
     */
    private void changeCategory(final int category) {
        // category is final so the callback can store it. topicModel.category changes only on
        // success; on failure the old id stays and nothing here resets the category wrap's
        // selection.
        int tag = TopicApi.setTopicCategory(String.valueOf(AppConfig.appId), String.valueOf(topicModel.id), category, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object data, Object tag) {
                unblockInput();
                if (isSuccess) {
                    topicModel.category = category;
                    StringFormatter.showToast(ResourceIds.StringIds.operation_success);
                    updateVisibility();
                    Notification notification = new Notification("kt.categorytopicchange");
                    notification.data = topicModel;
                    NotificationCenter.post(notification);
                } else {
                    KTError error = (KTError) tag;
                    StringFormatter.showToast(error.description);
                }
            }
        });
        addRequestTag(tag);
    }

    /**
     * 置顶话题
     */
    private void topTopic() {
        // Setting top also hides this topic's report row on the next updateVisibility, because
        // reporting is hidden for top or highlighted topics.
        int tag = TopicApi.topTopic(String.valueOf(AppConfig.appId), String.valueOf(topicModel.id), new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object data, Object tag) {
                unblockInput();
                if (isSuccess) {
                    StringFormatter.showToast(ResourceIds.StringIds.operation_success);
                    topicModel.top = true;
                    updateVisibility();
                    Notification notification = new Notification("kt.toptopicchange");
                    notification.data = topicModel;
                    NotificationCenter.post(notification);
                } else {
                    KTError error = (KTError) tag;
                    StringFormatter.showToast(error.description);
                }
            }
        });
        addRequestTag(tag);
    }

    /**
     * 取消置顶
     */
    private void untopTopic() {
        // Clearing top can bring the report row back, but only when highlighted is also false and
        // topic_report is granted.
        int tag = TopicApi.untopTopic(String.valueOf(AppConfig.appId), String.valueOf(topicModel.id), new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object data, Object tag) {
                unblockInput();
                if (isSuccess) {
                    StringFormatter.showToast(ResourceIds.StringIds.operation_success);
                    topicModel.top = false;
                    updateVisibility();
                    Notification notification = new Notification("kt.toptopicchange");
                    notification.data = topicModel;
                    NotificationCenter.post(notification);
                } else {
                    KTError error = (KTError) tag;
                    StringFormatter.showToast(error.description);
                }
            }
        });
        addRequestTag(tag);
    }

    /**
     * 设置加亮话题
     */
    private void setHighlightFlag() {
        // Like topTopic, success hides the report row because highlighted topics cannot be
        // reported from this page.
        int tag = TopicApi.highlightTopic(String.valueOf(AppConfig.appId), String.valueOf(topicModel.id), new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object data, Object tag) {
                unblockInput();
                if (isSuccess) {
                    StringFormatter.showToast(ResourceIds.StringIds.operation_success);
                    topicModel.highlighted = true;
                    updateVisibility();
                    Notification notification = new Notification("kt.highlighttopicchange");
                    notification.data = topicModel;
                    NotificationCenter.post(notification);
                } else {
                    KTError error = (KTError) tag;
                    StringFormatter.showToast(error.description);
                }
            }
        });
        addRequestTag(tag);
    }

    /**
     * 取消加亮
     */
    private void unsetHighlight() {
        // Success posts kt.unhighlighttopicchange, a different name from the
        // kt.highlighttopicchange posted when the flag is set.
        int tag = TopicApi.unhighlightTopic(String.valueOf(AppConfig.appId), String.valueOf(topicModel.id), new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object data, Object tag) {
                unblockInput();
                if (isSuccess) {
                    StringFormatter.showToast(ResourceIds.StringIds.operation_success);
                    topicModel.highlighted = false;
                    updateVisibility();
                    Notification notification = new Notification("kt.unhighlighttopicchange");
                    notification.data = topicModel;
                    NotificationCenter.post(notification);
                } else {
                    KTError error = (KTError) tag;
                    StringFormatter.showToast(error.description);
                }
            }
        });
        addRequestTag(tag);
    }

    /**
     * 将话题插入首页
     */
    private void insertToMainPage(final int type) {
        // The parameter type shadows the field. Here it is the insert kind id from the insert wrap
        // (0 topic, 1 image, 3 video), not the topic-or-reply flag. Success changes no model field
        // and posts no notification; it only toasts and refreshes the rows.
        int tag = TopicApi.insertHotTopic(String.valueOf(AppConfig.appId), String.valueOf(topicModel.id), type, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object data, Object tag) {
                unblockInput();
                if (isSuccess) {
                    StringFormatter.showToast(ResourceIds.StringIds.operation_success);
                    updateVisibility();
                } else {
                    KTError error = (KTError) tag;
                    StringFormatter.showToast(error.description);
                }
            }
        });
        addRequestTag(tag);
    }

    /**
     * Each action runs only from the positive listener of a DialogUtils.showConfirmDialog. The
     * lock, top and highlight listeners are attached for replies too, but updateVisibility keeps
     * those rows hidden when type is not 1. That matters because their handlers read topicModel,
     * which is null for replies.
     */
    private void setupClickListeners() {
        reportLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The report dialog uses the same wording for topics and replies; reportModel
                // picks the id by type.
                DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reportModel();
                    }
                };
                String title = AppContext.getContext().getString(ResourceIds.StringIds.report_title);
                String info = AppContext.getContext().getString(ResourceIds.StringIds.report_content);
                DialogUtils.showConfirmDialog(AppContext.getContext(), title, info, cl, true);
            }
        });

        lockLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // locked is read twice: once when the dialog opens, to choose its wording, and
                // again on confirm, to choose unlock or lock. Each read uses the value current at
                // that moment.
                DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (topicModel.locked) {
                            unlockTopic();
                        } else {
                            lockTopic();
                        }
                    }
                };
                String title; String info;
                if (topicModel.locked) {
                    title = AppContext.getContext().getString(ResourceIds.StringIds.unlock_title);
                    info = AppContext.getContext().getString(ResourceIds.StringIds.unlock_content);
                } else {
                    title = AppContext.getContext().getString(ResourceIds.StringIds.lock_title);
                    info = AppContext.getContext().getString(ResourceIds.StringIds.lock_content);
                }
                DialogUtils.showConfirmDialog(AppContext.getContext(), title, info, cl, true);
            }
        });

        topLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Same toggle pattern as the lock row, keyed on topicModel.top with the top/untop
                // strings.
                DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (topicModel.top) {
                            untopTopic();
                        } else {
                            topTopic();
                        }
                    }
                };
                String title; String info;
                if (topicModel.top) {
                    title = AppContext.getContext().getString(ResourceIds.StringIds.untop_title);
                    info = AppContext.getContext().getString(ResourceIds.StringIds.untop_content);
                } else {
                    title = AppContext.getContext().getString(ResourceIds.StringIds.top_title);
                    info = AppContext.getContext().getString(ResourceIds.StringIds.top_content);
                }
                DialogUtils.showConfirmDialog(AppContext.getContext(), title, info, cl, true);
            }
        });

        // The category and insert wraps are filled only for topics; for replies they stay empty
        // and their rows are hidden.
        if (type == 1) {
            final ArrayList<CategoryItem> categoryItemsArray = AppConfig.categoryItems;
            ArrayList<String> categoryItemsName = new ArrayList<String>();
            // Names are added in list order, so wrap item i matches categoryItemsArray index i,
            // and the current category is preselected by that index. With an empty list, or no
            // matching id, nothing is preselected.
            if (categoryItemsArray.size() > 0) {
                int i = 0;
                for (AppConfig.CategoryItem info : categoryItemsArray) {
                    categoryItemsName.add(info.name);
                    if (info.id == topicModel.category) {
                        categoryWrap.selectItem(i);
                    }
                    i++;
                }
            }
            categoryWrap.setItems(categoryItemsName, ResourceIds.LayoutIds.wrap_item);
            categoryWrap.setOnItemClickListener(new KTLineWrapLayout.OnItemClickListener() {
                @Override
                public void onItemClick(View item, String data) {
                    // The clicked item is matched back by its text rather than its position.
                    // Clicking the current category only reselects it; any other category asks for
                    // confirmation before changeCategory runs.
                    String textStr = ((TextView) item).getText().toString();
                    int matchIndex = longestSuffixIndex(textStr, categoryItemsArray);
                    // If no name matches, matchIndex is -1 and the loop does nothing.
                    for (int i = 0; i < categoryItemsArray.size(); i++) {
                        if (i == matchIndex) {
                            categoryWrap.selectItem(i);
                            if (categoryItemsArray.get(i).id != topicModel.category) {
                                final int selectCategoryId = categoryItemsArray.get(i).id;
                                DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        changeCategory(selectCategoryId);
                                    }
                                };
                                String title = AppContext.getContext().getString(ResourceIds.StringIds.category_title);
                                String info = AppContext.getContext().getString(ResourceIds.StringIds.category_content);
                                DialogUtils.showConfirmDialog(AppContext.getContext(),title, info, cl, true);
                            }
                            break;
                        }
                    }
                }
            });

            // Built in the order topic, video, image, each only when its permission holds. Video
            // also needs a non-null video and the video feature flag; image needs an imageUrl or a
            // non-empty images list. Names are added in step, so wrap index i matches this list's
            // index i.
            final ArrayList<CategoryItem> mainPageInsertItemsArray = new ArrayList<CategoryItem>();

            // These ids are what insertToMainPage sends: topic 0, image 1, video 3.
            CategoryItem mainPageTypeTopic = new CategoryItem();
            mainPageTypeTopic.name = AppContext.getContext().getString(ResourceIds.StringIds.insert_type_topic);
            mainPageTypeTopic.id = 0;

            CategoryItem mainPageTypeImage = new CategoryItem();
            mainPageTypeImage.name = AppContext.getContext().getString(ResourceIds.StringIds.insert_type_image);
            mainPageTypeImage.id = 1;

            CategoryItem mainPageTypeVideo = new CategoryItem();
            mainPageTypeVideo.name = AppContext.getContext().getString(ResourceIds.StringIds.insert_type_video);
            mainPageTypeVideo.id = 3;

            ArrayList<String> mainPageInsertItemsName = new ArrayList<String>();

            if (RolePermissions.hasPermission("topic_insert_topic")) {
                mainPageInsertItemsName.add(AppContext.getContext().getString(ResourceIds.StringIds.insert_type_topic));
                mainPageInsertItemsArray.add(mainPageTypeTopic);
            }

            if (topicModel.video != null && FeatureFlags.videoFeature.isEnabled()) {
                if (RolePermissions.hasPermission("topic_insert_video")) {
                    mainPageInsertItemsName.add(AppContext.getContext().getString(ResourceIds.StringIds.insert_type_video));
                    mainPageInsertItemsArray.add(mainPageTypeVideo);
                }
            }

            if (!TextUtils.isEmpty(topicModel.imageUrl) || (topicModel.images != null && topicModel.images.size() > 0)) {
                if (RolePermissions.hasPermission("topic_insert_image")) {
                    mainPageInsertItemsName.add(AppContext.getContext().getString(ResourceIds.StringIds.insert_type_image));
                    mainPageInsertItemsArray.add(mainPageTypeImage);
                }
            }

            // No insert kind starts selected; an item is selected only when clicked.
            insertWrap.selectItem(-1);
            insertWrap.setItems(mainPageInsertItemsName, ResourceIds.LayoutIds.wrap_item);
            insertWrap.setOnItemClickListener(new KTLineWrapLayout.OnItemClickListener() {
                @Override
                public void onItemClick(View item, final String data) {
                    // Unlike the category wrap, this takes the first entry whose name ends the
                    // text, not the longest. It asks for confirmation on every click, even for a
                    // kind already inserted. Example: the list holds topic and video, and the
                    // clicked text ends with the video name only; index 1 is selected and 3 is
                    // sent.
                    String textStr = ((TextView) item).getText().toString();
                    for (int i = 0; i < mainPageInsertItemsArray.size(); i++) {
                        if (textStr.endsWith(mainPageInsertItemsArray.get(i).name)) {
                            insertWrap.selectItem(i);
                            final int selectId = mainPageInsertItemsArray.get(i).id;
                            DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    insertToMainPage(selectId);
                                }
                            };
                            String title = AppContext.getContext().getString(ResourceIds.StringIds.insert_title);
                            String info = AppContext.getContext().getString(ResourceIds.StringIds.insert_content);
                            DialogUtils.showConfirmDialog(AppContext.getContext(), title, info, cl, true);
                            break;
                        }
                    }
                }
            });
        }

        highlightLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Same toggle pattern as the lock row, keyed on topicModel.highlighted; set and
                // clear post different notification names.
                DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (topicModel.highlighted) {
                            unsetHighlight();
                        } else {
                            setHighlightFlag();
                        }
                    }
                };
                String title; String info;
                if (topicModel.highlighted) {
                    title = AppContext.getContext().getString(ResourceIds.StringIds.unhighlight_title);
                    info = AppContext.getContext().getString(ResourceIds.StringIds.unhighlight_content);
                } else {
                    title = AppContext.getContext().getString(ResourceIds.StringIds.highlight_title);
                    info = AppContext.getContext().getString(ResourceIds.StringIds.highlight_content);
                }
                DialogUtils.showConfirmDialog(AppContext.getContext(),title, info, cl, true);
            }
        });
    }

    /**
     * Returns the index of the item whose name is the longest suffix of text, or -1 if none
     * matches. Only a strictly longer name replaces best, so on a tie the earlier item wins.
     * Example: names "News" at 0 and "Tech News" at 1, with text "Tech News": index 0 is taken
     * first (length 4), then index 1 replaces it (length 9).
     */
    private static int longestSuffixIndex(String text, ArrayList<CategoryItem> items) {
        int best = -1;
        for (int i = 0; i < items.size(); i++) {
            String name = items.get(i).name;
            if (text.endsWith(name) && (best < 0 || name.length() > items.get(best).name.length())) {
                best = i;
            }
        }
        return best;
    }

    /**
     * Recomputes every row from type, the model's flags and RolePermissions, and reruns after each
     * successful topic action, so rows flip between paired labels. For replies the report row is
     * the only one that can be visible.
     */
    private void updateVisibility() {

        // The tip shows for a topic when the permission matching its current top or highlight
        // state, or any insert permission, is granted; topic_lock, topic_unlock and topic_category
        // are not part of this check.
        if (type == 1) {
            if ((topicModel.top && RolePermissions.hasPermission("topic_untop"))
                    || (!topicModel.top && RolePermissions.hasPermission("topic_top"))
                    || (topicModel.highlighted && RolePermissions.hasPermission("topic_unhighlight"))
                    || (!topicModel.highlighted && RolePermissions.hasPermission("topic_highlight"))
                    || RolePermissions.hasPermission("topic_insert_video")
                    || RolePermissions.hasPermission("topic_insert_image")
                    || RolePermissions.hasPermission("topic_insert_topic")) {
                moderateTip.setVisibility(View.VISIBLE);
            } else {
                moderateTip.setVisibility(View.GONE);
            }
        } else {
            moderateTip.setVisibility(View.GONE);
        }

        // A top or highlighted topic never shows the report row, whatever the permissions; for
        // replies only topic_report decides.
        if (type == 1) {
            if (topicModel.highlighted || topicModel.top) {
                reportLayout.setVisibility(View.GONE);
            } else if (RolePermissions.hasPermission("topic_report")) {
                reportLayout.setVisibility(View.VISIBLE);
            } else {
                reportLayout.setVisibility(View.GONE);
            }
        } else {
            if (RolePermissions.hasPermission("topic_report")) {
                reportLayout.setVisibility(View.VISIBLE);
            } else {
                reportLayout.setVisibility(View.GONE);
            }
        }

        // The permission checked follows the current state: a locked topic needs topic_unlock, an
        // unlocked one topic_lock. The label is set only when the row is shown.
        if (type == 1) {
            if (topicModel.locked) {
                if (RolePermissions.hasPermission("topic_unlock")) {
                    lockText.setText(ResourceIds.StringIds.unlock);
                    lockLayout.setVisibility(View.VISIBLE);
                } else {
                    lockLayout.setVisibility(View.GONE);
                }
            } else {
                if (RolePermissions.hasPermission("topic_lock")) {
                    lockText.setText(ResourceIds.StringIds.lock);
                    lockLayout.setVisibility(View.VISIBLE);
                } else {
                    lockLayout.setVisibility(View.GONE);
                }
            }
        } else {
            lockLayout.setVisibility(View.GONE);
        }

        // The category row needs both a topic and topic_category; its wrap was filled once in
        // setupClickListeners.
        if (type == 1 && RolePermissions.hasPermission("topic_category")) {
            categoryLayout.setVisibility(View.VISIBLE);
        } else {
            categoryLayout.setVisibility(View.GONE);
        }

        // Same state-dependent check as the lock row: top topics need topic_untop, others
        // topic_top.
        if (type == 1) {
            if (topicModel.top) {
                if (RolePermissions.hasPermission("topic_untop")) {
                    topText.setText(ResourceIds.StringIds.untop);
                    topLayout.setVisibility(View.VISIBLE);
                } else {
                    topLayout.setVisibility(View.GONE);
                }
            } else {
                if(RolePermissions.hasPermission("topic_top")) {
                    topText.setText(ResourceIds.StringIds.top);
                    topLayout.setVisibility(View.VISIBLE);
                } else {
                    topLayout.setVisibility(View.GONE);
                }
            }
        } else {
            topLayout.setVisibility(View.GONE);
        }

        // Highlighted topics need topic_unhighlight, others topic_highlight.
        if (type == 1) {
            if (topicModel.highlighted) {
                if (RolePermissions.hasPermission("topic_unhighlight")) {
                    highlightText.setText(ResourceIds.StringIds.unhighlight);
                    highlightLayout.setVisibility(View.VISIBLE);
                } else {
                    highlightLayout.setVisibility(View.GONE);
                }
            } else {
                if (RolePermissions.hasPermission("topic_highlight")) {
                    highlightText.setText(ResourceIds.StringIds.highlight);
                    highlightLayout.setVisibility(View.VISIBLE);
                } else {
                    highlightLayout.setVisibility(View.GONE);
                }
            }
        } else {
            highlightLayout.setVisibility(View.GONE);
        }

        // The row shows when any insert permission is granted, even if the content checks in
        // setupClickListeners left the wrap empty, as with only topic_insert_image on a topic
        // without images.
        if (type == 1) {
            if(RolePermissions.hasPermission("topic_insert_topic") ||
                    RolePermissions.hasPermission("topic_insert_image") ||
                    RolePermissions.hasPermission("topic_insert_video")) {
                insertLayout.setVisibility(View.VISIBLE);
            } else {
                insertLayout.setVisibility(View.GONE);
            }
        } else {
            insertLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the base controller's view unchanged; the layout comes from configure.
     */
    @Override
    protected View createView(Context context) {
        View v = super.createView(context);
        return v;
    }

    /**
     * The title string is read from the context passed in, while the toolbar is inflated with
     * getAppContext() and this page as its owner.
     */
    @Override
    protected View createTitlebar(Context context) {
        ToolbarFactory.ToolbarOptions opts = new ToolbarFactory.ToolbarOptions();
        opts.showBackButton = true;
        opts.titleText = context.getResources().getString(ResourceIds.StringIds.moderate_title);
        return ToolbarFactory.inflateToolbar(getAppContext(), this, opts);
    }

    /**
     * onShow, handleNotification and onDestroy only delegate to the base controller and add no
     * handling of their own.
     */
    @Override
    public void onShow(Context context) {
        super.onShow(context);
    }

    @Override
    public void handleNotification(Notification notification) {
        super.handleNotification(notification);
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
    }
}
