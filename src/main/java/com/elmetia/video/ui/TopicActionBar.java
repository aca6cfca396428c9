/*
 * Builds an overlay bar for a video player with close, favorite, like and reply buttons for one
 * topic, and keeps those buttons in step with the topic's state. attach must run first: it stores
 * the player, creates the buttons from the current model, subscribes to topic notifications and
 * wires the click handlers. Favorite and like clicks pass a login check and then call
 * TopicActions, which report back through NotificationCenter. update then takes the topic carried
 * by the notification and refreshes the matching button. When a login finishes, a summary request
 * reloads the topic's state and rebuilds the buttons.
 */
package com.elmetia.video.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.core.AppContext;
import com.elmetia.core.ui.ControllerManager;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.community.Draft;
import com.elmetia.community.DraftFactory;
import com.elmetia.open.KTError;
import com.elmetia.model.Pagination;
import com.elmetia.model.TopicModel;
import com.elmetia.model.TopicSummaryModel;
import com.elmetia.model.VideoModel;
import com.elmetia.page.PageController;
import com.elmetia.reply.DraftController;
import com.elmetia.reply.TopicActions;
import com.elmetia.tools.StringFormatter;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.res.ResourceIds;
import com.elmetia.widget.ActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * @Description 帖子的收藏、点赞和回复工具条
 */
public class TopicActionBar implements KTVideoPlayer.VideoLayer, Observer {
    /**
     * Player this bar is attached to. It is null until attach, and update ignores notifications
     * while it is null or destroyed.
     */
    private KTVideoPlayer controller;
    private View rootView;
    private ActionButton    favoriteButton;
    private ActionButton    likeButton;
    private ActionButton    replyButton;
    /**
     * Topic whose state the buttons show. update replaces it when a notification carries a
     * TopicModel, and a fetched summary changes it in place.
     */
    protected TopicModel    model;

    /**
     * The layout is inflated without a parent, but the buttons are only created in attach.
     */
    public TopicActionBar(TopicModel topicModel) {
        model = topicModel;
        rootView = View.inflate(AppContext.getContext(), ResourceIds.LayoutIds.topic_action_bar, null);
    }

    @Override
    public void attach(PageController controller, VideoModel videoModel) {
        // The cast means attach only accepts a KTVideoPlayer; any other PageController throws
        // ClassCastException.
        this.controller = (KTVideoPlayer) controller;
        initButtons();
        bindListeners(rootView);
    }

    @Override
    public View getView() {
        return rootView;
    }

    /**
     * Each button's checked state is set with false as the last argument, whereas updateCounts
     * passes true. The reply button gets only a count, with no checked state.
     */
    private void initButtons() {
        favoriteButton = new ActionButton(AppContext.getContext(), rootView.findViewById(ResourceIds.ViewIds.favorite_button));
        favoriteButton.getView().setBackgroundResource(ResourceIds.DrawableIds.action_button_background);
        favoriteButton.setIcon(ResourceIds.DrawableIds.favorite_icon);
        favoriteButton.setChecked(AppContext.getContext(), model.favorited, false);
        favoriteButton.setCount(model.favoriteCount);

        likeButton = new ActionButton(AppContext.getContext(), rootView.findViewById(ResourceIds.ViewIds.like_button));
        likeButton.getView().setBackgroundResource(ResourceIds.DrawableIds.action_button_background);
        likeButton.setIcon(ResourceIds.DrawableIds.like_icon);
        likeButton.setChecked(AppContext.getContext(), model.liked, false);
        likeButton.setCount(model.likeCount);

        replyButton = new ActionButton(AppContext.getContext(), rootView.findViewById(ResourceIds.ViewIds.reply_button));
        replyButton.getView().setBackgroundResource(ResourceIds.DrawableIds.action_button_background);
        replyButton.setIcon(ResourceIds.DrawableIds.reply_icon);
        replyButton.setCount(model.replyCount);

        // Because the observers are registered here, update receives nothing before attach.
        NotificationCenter.addObserver(this, "kt.unfavoritedtopic");
        NotificationCenter.addObserver(this, "kt.favoritedtopic");
        NotificationCenter.addObserver(this, "kt.likedtopic");
        NotificationCenter.addObserver(this, "kt.unlikedtopic");
        NotificationCenter.addObserver(this, "kt.loginregister.finish");
    }

    private void bindListeners(View layer) {

        final Context context = AppContext.getContext();
        layer.findViewById(ResourceIds.ViewIds.close_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A click that arrives after the player is destroyed does nothing, so a torn-down
                // page is never finished twice.
                if (controller.isDestroyed())
                    return;

                controller.onFinish(context);
            }
        });

        favoriteButton.getView().setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onSingleClick(View v) {
                // The flag is read before the login check and decides between unfavorite and
                // favorite. The button itself is not changed here; it changes when the matching
                // notification reaches update.
                final boolean isFavrited = model.favorited;

                if (PageUtils.checkLogin(controller)) {
                    if (isFavrited) {
                        TopicActions.unfavoriteTopic(context, model, controller);
                    } else {
                        TopicActions.favoriteTopic(context, model, controller);
                    }
                }
            }
        });

        likeButton.getView().setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onSingleClick(View v) {
                toggleLike();
            }
        });


        replyButton.getView().setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onSingleClick(View v) {
                // If the topic forbids replies, a toast is shown and no login check is made.
                if (!model.isReplyEnabled()) {
                    StringFormatter.showToast(ResourceIds.StringIds.reply_not_allowed);
                } else {
                    if (PageUtils.checkLogin(controller)) {
                        // The player is hidden before the draft page is pushed.
                        controller.onHide(AppContext.getContext());

                        final HashMap<String, Object> params = new HashMap<String, Object>();
                        // The reply draft reaches DraftController through the "draft" key of
                        // params; the Intent carries nothing.
                        final Draft draft = DraftFactory.createReplyDraft(context, model);

                        params.put("draft", draft);
                        Intent intent = new Intent();
                        DraftController draftController = new DraftController(context, intent, params);
                        ControllerManager.getInstance().push(AppContext.getContext(), draftController, null, null);
                    }
                }
            }
        });
    }

    /**
     * Works like the favorite handler: the model's liked flag at click time chooses unlike or
     * like, and a failed login check does nothing. It is protected, so subclasses can call it.
     */
    protected void toggleLike() {
        if (PageUtils.checkLogin(controller)) {
            if (model.liked) {
                TopicActions.unlikeTopic(AppContext.getContext(), model, controller);
            } else {
                TopicActions.likeTopic(AppContext.getContext(), model, controller);
            }
        }
    }

    /**
     * Only VISIBLE and GONE are handled, and any other value does nothing. On show, the root
     * becomes visible at once while the top bar animates in. On hide, the root stays visible until
     * the hide animation ends, so the animation can be seen.
     */
    @Override
    public void setControlsVisibility(final int visibility) {
        final View topView = rootView.findViewById(ResourceIds.ViewIds.top_bar);
        switch (visibility) {
        case View.VISIBLE: {
            Animation animationShow = AnimationUtils.loadAnimation(AppContext.getContext(), ResourceIds.AnimRes.action_bar_show);
            topView.startAnimation(animationShow);
            rootView.setVisibility(View.VISIBLE);
            break;
        }
        case View.GONE: {
            Animation animationClose = AnimationUtils.loadAnimation(AppContext.getContext(), ResourceIds.AnimRes.action_bar_hide);
            animationClose.setAnimationListener(new Animation.AnimationListener() {


                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    rootView.setVisibility(View.GONE);
                }
            });
            topView.startAnimation(animationClose);
            break;
        }
        default:
            break;
        }

    }

    @Override
    public void update(Observable observable, Object data) {
        // Calls arrive from every registered name, and only Notification payloads are acted on.
        if (controller != null && !controller.isDestroyed() && data != null && data instanceof Notification) {
            Notification notification = (Notification) data;
            // The model is swapped before updateCounts so the button reads the new values. For
            // example, a liked notification carrying a topic with liked true and likeCount 5
            // leaves the like button checked and showing 5.
            if (notification.data instanceof TopicModel) {
                model = (TopicModel) notification.data;
            }

            // The reason codes are 0 liked, 1 unliked, 2 favorited and 3 unfavorited; updateCounts
            // groups them by button.
            if (notification.matches("kt.unfavoritedtopic")) {
                updateCounts(3);
            } else if (notification.matches("kt.favoritedtopic")) {
                updateCounts(2);
            } else if (notification.matches("kt.likedtopic")) {
                updateCounts(0);
            } else if (notification.matches("kt.unlikedtopic")) {
                updateCounts(1);
            } else if (notification.matches("kt.loginregister.finish")) {
                if (null != controller) {
                    // Flags loaded before login may not reflect the user, so they are fetched
                    // again.
                    requestTopicSummary();
                }
            }
        }
    }

    /**
     * Requests summaries for this topic's id as a string. The request id is handed to the player
     * through addRequestTag.
     */
    private void requestTopicSummary() {
        int reqId = TopicApi.getTopicSummaries("" + model.id, null, new KTNetRequestAdapter() {

            @Override
            public void onNetRequestComplete(KTNetRequest netRequest, boolean success, Object successObject, Object errorObject) {
                // The response may come after the player has closed; returning then leaves the
                // released views untouched.
                if (controller.isDestroyed())
                    return;

                if (success) {
                    Pagination snapshot = (Pagination) successObject;
                    if (snapshot != null) {
                        ArrayList<TopicSummaryModel> topicSummariesModels = snapshot.getItems();
                        // Only the first summary is applied. An empty list changes nothing.
                        if (topicSummariesModels.size() > 0) {
                            TopicModel.TopicSummary tsModel = (TopicModel.TopicSummary) topicSummariesModels.get(0);
                            tsModel.applyTo(model);
                            // Calling attach with a null video model recreates the buttons from
                            // the updated model and binds their listeners again. The player's like
                            // display is then refreshed, with false where updateCounts passes
                            // true.
                            attach(controller, null);
                            controller.refreshLike(false);
                        }
                    }
                } else {
                    // On failure, the error's description is shown as a toast.
                    KTError error = (KTError) errorObject;
                    StringFormatter.showToast(error.description);

                }
            }
        });
        controller.addRequestTag(reqId);
    }

    /**
     * Codes 0 and 1 refresh the like button and the player's like display; codes 2 and 3 refresh
     * only the favorite button; any other code is ignored. The two codes in each pair act the same
     * because the shown state comes from model, not from the code.
     */
    private void updateCounts(int reason) {
        Context ctx = AppContext.getContext();
        switch (reason) {
        case 0:
        case 1:
            likeButton.setChecked(ctx, model.liked, true);
            likeButton.setCount(model.likeCount);
            controller.refreshLike(true);
            break;
        case 2:
        case 3:
            favoriteButton.setChecked(ctx, model.favorited, true);
            favoriteButton.setCount(model.favoriteCount);
            break;
        default:
            break;
        }
    }
}
