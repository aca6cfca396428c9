/*
 * Runs a chat input bar as a page: a length-limited text field, a send button, a target label, a
 * touch-swallowing overlay and a ViewFlipper container that holds an emoji panel. On attach it
 * binds the views, starts a layout listener that measures the soft keyboard, and wraps the
 * container in a ControllerManager. The container is sized from the keyboard height kept in the
 * static AppConfig field and in SharedPreferences. Send passes trimmed, non-blank text to the
 * OnSendListener, and the layout listener is removed in onDestroy.
 */
package com.elmetia.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanvotec.util.PrefsHelper;
import com.elmetia.model.AppConfig;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.elmetia.widget.ControllerManager;

import java.util.HashMap;

public class ChatInputPanel extends PageController {
    private EditText inputField;
    private ImageView toggleButton;
    private TextView targetLabel;
    private ViewGroup panelContainer;
    private View overlay;
    private ControllerManager panelManager;
    private boolean panelOpened;
    private OnSendListener listener;
    private int maxLength;

    /**
     * A "maxLength" entry in params must hold an Integer, because the cast and unboxing throw on
     * any other type or on null. If the entry is absent or not above zero, bindViews adds no
     * length filter.
     */
    public ChatInputPanel(Context context, HashMap<String, Object> params, OnSendListener listener) {
        super(context, null, null);
        this.listener = listener;

        if (params != null && params.containsKey("maxLength")) {
            maxLength = (Integer) params.get("maxLength");
        }
    }

    @Override
    protected void configure(PageOptions options) {
        super.configure(options);
        options.layoutRes = ResourceIds.LayoutIds.chatInputPanel;
    }

    @Override
    protected void onViewAttached(Context context, View parentView) {
        super.onViewAttached(context, parentView);
        this.bindViews(parentView);
        this.flushPendingNotifications();
        android.view.View decor = ((Activity) this.getAppContext()).getWindow().findViewById(android.R.id.content);
        // The listener stays on the activity's content view until onDestroy removes it, so every
        // layout pass in the window runs it while this page lives.
        decor.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);

        // The cast requires the chatPanelContainer view in the layout to be a ViewFlipper.
        panelManager = new ControllerManager(context, (ViewFlipper) panelContainer);

        if (AppConfig.keyboardHeight > 0) {
            if (this.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // In portrait the container is made as tall as the stored keyboard height less
                // twice the content rect's top (the shift doubles it). For example, 900 less 2×60
                // gives 780.
                panelContainer.getLayoutParams().height = AppConfig.keyboardHeight - (ScreenInfo.contentRect.top << 1);
            }

            // An EmojiPanel is pushed only if none is already held, so it is not stacked twice;
            // onClick2 keeps the same guard.
            if (!panelManager.containsController(this.getAppContext(), EmojiPanel.class, null, null)) {
                EmojiPanel c = new EmojiPanel(this.getAppContext(), inputField, 2, 8);
                panelManager.push(this.getAppContext(), c, null, null);
            }
        }

        setManager(panelManager);
        showContainer();
    }

    public void updateGlobalClose() {
        inputField.requestFocus();
        this.recycleView(inputField);
        overlay.setVisibility(View.VISIBLE);
    }

    @Override
    public void recycleRootView() {
        // The overlay stays null until bindViews runs, so a call before attach does nothing, not
        // even the superclass work.
        if (overlay != null) {
            super.recycleRootView();
            overlay.setVisibility(View.GONE);
        }
    }

    public void showHint(String targetDesc) {
        targetLabel.setVisibility(View.VISIBLE);
        targetLabel.setText(targetDesc);
    }

    public void applyStatusBarMargin() {
        targetLabel.setVisibility(View.GONE);
    }

    private void bindViews(View parentView) {
        toggleButton = (ImageView) parentView.findViewById(ResourceIds.ViewIds.chatPanelToggle);
        toggleButton.setSelected(true);
        overlay = parentView.findViewById(ResourceIds.ViewIds.chatOverlay);
        targetLabel = (TextView) parentView.findViewById(ResourceIds.ViewIds.chatTargetLabel);
        inputField = (EditText) parentView.findViewById(ResourceIds.ViewIds.chatInputField);
        panelContainer = (ViewGroup) parentView.findViewById(ResourceIds.ViewIds.chatPanelContainer);

        if (maxLength > 0) {
            inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
    }

    @Override
    protected int[] getClickableIds() {
        return new int[]{ResourceIds.ViewIds.chatPanelToggle, ResourceIds.ViewIds.chatSendButton, ResourceIds.ViewIds.chatTargetLabel};
    }

    @Override
    public void onClick2(View v) {
        int id = v.getId();

        if (id == ResourceIds.ViewIds.chatPanelToggle) {
            if (!panelManager.containsController(this.getAppContext(), EmojiPanel.class, null, null)) {
                EmojiPanel c = new EmojiPanel(this.getAppContext(), inputField, 2, 8);
                panelManager.push(this.getAppContext(), c, null, null);
            }

            panelOpened = true;
            // This calls the superclass method directly, bypassing the override, so the overlay
            // keeps its visibility while the emoji panel opens.
            super.recycleRootView();
        } else if (id == ResourceIds.ViewIds.chatSendButton) {
            String content = inputField.getText().toString();

            // Whitespace-only text is ignored and leaves the field untouched; text such as "  hi "
            // is sent as "hi".
            if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(content.trim())) {
                listener.onSend(content.trim());
                inputField.setText("");
                // After a send, the overridden method also hides the overlay.
                recycleRootView();
            }
        } else if (id == ResourceIds.ViewIds.chatTargetLabel) {
            updateGlobalClose();
        }
    }

    // The overlay swallows every touch so nothing beneath it reacts.
    private void flushPendingNotifications() {
        overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Zero means no keyboard has been measured since it last closed. The listener sets it on the
     * first positive reading and clears it when the frame again reaches the screen bottom.
     */
    int keyboardHeight;
    // Measures the soft keyboard from the visible frame and stores its height for later layouts.
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            DisplayMetrics dm = getAppContext().getResources().getDisplayMetrics();
            int screenH = dm.heightPixels;
            Rect rect = new Rect();
            android.view.View decor = ((Activity) getAppContext()).getWindow().findViewById(android.R.id.content);
            decor.getWindowVisibleDisplayFrame(rect);
            // This is the part of the screen below the visible frame. For example, 1920 less a
            // frame bottom of 1020 gives 900; with a content top of 60, the sub height is 900 −
            // 120 = 780.
            int rootInvisibleHeight = screenH - rect.bottom;
            int subInvisibleHeight = rootInvisibleHeight - (ScreenInfo.contentRect.top << 1);

            if (keyboardHeight == 0) {
                if (subInvisibleHeight > 0) {
                    keyboardHeight = subInvisibleHeight;

                    // The shared value and the preference are written only when the raw height
                    // changes, so repeated openings at the same height do no storage work and no
                    // relayout.
                    if (AppConfig.keyboardHeight != rootInvisibleHeight) {
                        AppConfig.keyboardHeight = rootInvisibleHeight;
                        SharedPreferences.Editor editor = PrefsHelper.getPreferences(getAppContext()).edit();
                        editor.putInt("keyboardHight", rootInvisibleHeight);
                        PrefsHelper.commit(editor);

                        if (getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            // Both this and the later assignment yield the same number, since
                            // AppConfig.keyboardHeight equals rootInvisibleHeight here.
                            panelContainer.getLayoutParams().height = AppConfig.keyboardHeight - (ScreenInfo.contentRect.top << 1);
                            overlay.setVisibility(View.VISIBLE);
                            panelContainer.setVisibility(View.VISIBLE);
                            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) panelContainer.getLayoutParams();
                            layoutParams.height = subInvisibleHeight;
                        }

                        // This runs in either orientation once a new height is stored; in
                        // landscape the container's height is left as it was.
                        panelContainer.requestLayout();
                    }
                }
            } else if (rect.bottom == screenH && keyboardHeight != 0) {
                // Clearing the field lets the next keyboard opening be measured again.
                keyboardHeight = 0;
            }
        }
    };

    @Override
    public void onDestroy(Context context) {
        android.view.View decor = ((Activity) getAppContext()).getWindow().findViewById(android.R.id.content);
        // This removes the listener added in onViewAttached so it no longer runs after this page
        // is destroyed.
        decor.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        this.recycleRootView();
        super.onDestroy(context);
    }

    @Override
    public void onHide(Context context) {
        super.onHide(context);
        // Hiding the page also hides the overlay.
        this.recycleRootView();
    }

    public interface OnSendListener {

        /**
         * This receives the trimmed text, which is never blank; the field is cleared right after
         * the call.
         */
        void onSend(String content);
    }
}
