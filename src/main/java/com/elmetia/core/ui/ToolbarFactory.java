/*
 * Builds a toolbar view for an Activity from a ToolbarOptions value and wires its left button,
 * title, search field and icon buttons. The caller fills ToolbarOptions first, adding buttons
 * through addButton or addSearchButton, and then calls inflateToolbar once to get an unattached
 * view. A search button with id 516 shares the search field with toggleSearch, which swaps the
 * title and that button for the field and back. The search field is inflated from its stub on
 * first use and found by id after that.
 */
package com.elmetia.core.ui;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.util.DensityUtil;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.elmetia.widget.KTClearableEditText;
import com.elmetia.widget.TouchListener;

import java.util.ArrayList;

public class ToolbarFactory {
    /**
     * Returns null if any argument is null. The context must be an Activity, or the cast throws
     * ClassCastException.
     */
    public static View inflateToolbar(final Context context,  final PageController controller, final ToolbarOptions options) {
        if (context == null || controller == null || options == null) {
            return null;
        }

        // The throwaway LinearLayout serves only as the parent that supplies layout params.
        // Passing false means the toolbar is returned unattached, for the caller to place.
        View toolbar = ((Activity) context).getLayoutInflater().inflate(ResourceIds.LayoutIds.toolbar, new LinearLayout(context), false);

        // Close takes precedence over back: if both flags are set, only the close button is
        // inflated into the shared left stub.
        if (options.showCloseButton) {
            ViewStub stub = (ViewStub) toolbar.findViewById(ResourceIds.ViewIds.toolbarLeftButton);
            stub.setLayoutResource(ResourceIds.LayoutIds.toolbarCloseButton);
            View view = stub.inflate();
            // Inflating a stub gives the new view the inflated id, so the stub's id is put back to
            // keep later lookups by that id working.
            view.setId(ResourceIds.ViewIds.toolbarLeftButton);
            view.setOnTouchListener(new TouchListener());
            view.setOnClickListener(new ThrottledClickListener() {

                @Override
                public void onSingleClick(View view) {
                    ControllerManager.close(1000);
                }
            });
        } else if (options.showBackButton) {
            ViewStub stub = (ViewStub) toolbar.findViewById(ResourceIds.ViewIds.toolbarLeftButton);
            stub.setLayoutResource(ResourceIds.LayoutIds.toolbarBackButton);
            View view = stub.inflate();
            view.setId(ResourceIds.ViewIds.toolbarLeftButton);
            view.setOnTouchListener(new TouchListener());
            view.setOnClickListener(new ThrottledClickListener() {

                @Override
                public void onSingleClick(View view) {
                    controller.onFinish(context);
                }
            });
        }

        // The title view stays in its layout's default visibility unless a non-empty title is
        // given.
        if (!TextUtils.isEmpty(options.titleText)) {
            TextView titleTextView = (TextView) toolbar.findViewById(ResourceIds.ViewIds.toolbarTitle);
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(options.titleText);
        }

        // Setting a listener makes the whole title layout clickable and reveals the indicator next
        // to it.
        if (options.titleClickListener != null) {
            View rightLayout = toolbar.findViewById(ResourceIds.ViewIds.toolbarTitleLayout);
            rightLayout.setOnClickListener(options.titleClickListener);
            toolbar.findViewById(ResourceIds.ViewIds.toolbarTitleIndicator).setVisibility(View.VISIBLE);
        }

        // Any one of the three search hooks is enough to show the search field.
        // addTextChangedListener is called only here, so each toolbar registers the watcher once.
        if (options.searchEditorListener != null || options.searchWatcher != null
                || options.searchClickListener != null) {
            KTClearableEditText editor = (KTClearableEditText) inflateSearchEditor(toolbar);
            // Caps typed input at 128 characters.
            editor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
            editor.setText(options.searchText);
            editor.addTextChangedListener(options.searchWatcher);
            editor.setOnEditorActionListener(options.searchEditorListener);
            editor.setOnClickListener(options.searchClickListener);
        }

        // buttons is only created by addButton, so it is null exactly when no button was added. In
        // that case the bar's visibility is left as the layout defines it.
        if (options.buttons != null) {
            LinearLayout buttonLayout = (LinearLayout) toolbar.findViewById(ResourceIds.ViewIds.toolbarButtonBar);
            buttonLayout.setVisibility(options.hideButtonBar ? View.GONE : View.VISIBLE);

            if (!options.buttons.isEmpty()) {
                for (ToolbarOptions.ToolbarButton button : options.buttons) {
                    // Each button is inflated against buttonLayout for its layout params and then
                    // added by hand.
                    View buttonView = ((Activity) context).getLayoutInflater().inflate(ResourceIds.LayoutIds.toolbarButton, buttonLayout, false);
                    int iconResource = button.iconRes;
                    ImageView image = (ImageView) buttonView.findViewById(ResourceIds.ViewIds.toolbarButtonIcon);
                    image.setImageResource(iconResource);
                    // The icon's enabled state mirrors the button's selected flag.
                    image.setEnabled(button.selected);
                    buttonLayout.addView(buttonView);

                    if (button.clickListener != null) {
                        buttonView.setOnClickListener(button.clickListener);
                    }

                    // The search button swaps the title for the search field.
                    if (button.buttonId == 516) {
                        final View toolbarView = toolbar;
                        buttonView.setOnClickListener(new ThrottledClickListener() {

                            @Override
                            public void onSingleClick(View view) {
                                toggleSearch(toolbarView, true);
                            }

                        });

                        KTClearableEditText editor = (KTClearableEditText) inflateSearchEditor(toolbar);
                        editor.setVisibility(View.GONE);
                        editor.setOnClearListener(new KTClearableEditText.OnClearListener() {

                            @Override
                            public void onClear(KTClearableEditText view) {
                                // Clearing the field closes search first and then forwards the
                                // event to options.searchCallback, if one is set.
                                toggleSearch(toolbarView, false);

                                if (options.searchCallback != null) {
                                    options.searchCallback.onClear(view);
                                }
                            }
                        });
                    }

                    // The id is set before any click can happen, so toggleSearch can find the
                    // search button by 516.
                    buttonView.setId(button.buttonId);
                    buttonView.setSelected(button.selected);
                }
            }
        }

        return toolbar;
    }

    /** The toolbar's search field, inflated from its stub the first time. */
    private static View inflateSearchEditor(View toolbar) {
        View searchView = toolbar.findViewById(ResourceIds.ViewIds.toolbarSearch);
        // After the first inflation the id points to the real view rather than the stub, so
        // repeated calls return that view.
        if (searchView instanceof ViewStub) {
            ViewStub stub = (ViewStub) searchView;
            stub.setLayoutResource(ResourceIds.LayoutIds.toolbarSearchEditor);
            searchView = stub.inflate();
            searchView.setId(ResourceIds.ViewIds.toolbarSearch);
        }
        return searchView;
    }

    /**
     * Does nothing if the search field was never inflated. Otherwise show=true displays the field,
     * hides the search button and title, then focuses the field and opens the keyboard; show=false
     * reverses all of this and hides the keyboard.
     */
    private static void toggleSearch(View root, boolean show) {
        View editor = root.findViewById(ResourceIds.ViewIds.toolbarSearch);
        View searchButton = root.findViewById(516);
        View titleLayout = root.findViewById(ResourceIds.ViewIds.toolbarTitleLayout);

        if (editor != null) {
            editor.setVisibility(show ? View.VISIBLE : View.GONE);

            if (searchButton != null) {
                searchButton.setVisibility(show ? View.GONE : View.VISIBLE);
            }

            if (titleLayout != null) {
                titleLayout.setVisibility(show ? View.GONE : View.VISIBLE);
            }

            if (show) {
                editor.requestFocus();
                DensityUtil.showKeyboard(editor);
            } else {
                DensityUtil.hideKeyboard(editor);
            }
        }
    }

    /**
     * A plain holder whose public fields are read once by inflateToolbar, so later changes do not
     * affect a toolbar already built.
     */
    public static class ToolbarOptions {
        public String titleText;
        public View.OnClickListener titleClickListener;
        public TextWatcher searchWatcher;
        public TextView.OnEditorActionListener searchEditorListener;
        public View.OnClickListener searchClickListener;
        public KTClearableEditText.OnClearListener searchCallback;
        public String searchText;
        public boolean showBackButton;
        public boolean showCloseButton;
        public boolean hideButtonBar;

        private ArrayList<ToolbarButton> buttons;

        /**
         * Buttons are kept in call order, which is the order they appear in the bar.
         */
        public void addButton(int iconResource, View.OnClickListener clickListener, int id, boolean selected) {
            if (buttons == null) {
                buttons = new ArrayList<ToolbarButton>();
            }

            ToolbarButton button = new ToolbarButton();
            button.iconRes = iconResource;
            button.clickListener = clickListener;
            button.buttonId = id;
            button.selected = selected;
            buttons.add(button);
        }

        /**
         * Gives the button id 0 and leaves it unselected.
         */
        public void addButton(int iconResource, View.OnClickListener clickListener) {
            this.addButton(iconResource, clickListener, 0, false);
        }

        /**
         * Adds no listener of its own, since inflateToolbar installs the search toggle for id 516.
         */
        public void addSearchButton() {
            this.addButton(ResourceIds.DrawableIds.searchIcon, null, 516, false);
        }

        static class ToolbarButton {
            int iconRes;
            View.OnClickListener clickListener;
            int buttonId;
            boolean selected;

        }
    }
}
