/*
 * Shows one list-style popup menu anchored to a view, and keeps a reference to it so that a new
 * menu or an explicit dismissal closes the previous one. Callers fill a MenuOptions and call
 * showMenu, or call showMenuForItem, which works out the anchor, offsets and gravity from a list
 * row and then delegates to showMenu. showMenu builds the dialog configuration, picks a width,
 * creates the popup, turns gravity and the bounds rectangle into drop-down offsets, and shows it.
 * The MenuOptions passed in is modified along the way (bounds, offsetX, offsetY), so a second call
 * with the same instance starts from the adjusted values.
 */
package com.elmetia.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.DensityUtil;
import com.elmetia.core.ListItem;
import com.elmetia.res.ResourceIds;
import com.elmetia.widget.menu.ActionDialog;
import com.elmetia.widget.menu.ActionMenu;
import com.elmetia.widget.menu.DialogConfig;

public class PopupMenuHelper {
    /**
     * Parameters the caller fills for one popup. menu wins over menuResId, and width wins over
     * useBoundsWidth, which wins over the measured text width.
     */
    public static class MenuOptions {
        public View anchorView;
        public int gravity;
        public int headerResId = -1;
        public ActionDialog.ActionListener listener;
        public int menuResId;
        public Menu menu;
        public Rect bounds;
        public int offsetX;
        public int offsetY;
        public int style = 0;
        public boolean useBoundsWidth;
        public boolean autoDismiss = true;
        public int width;
        /**
         * When set, this object is filled in and used in place of a new one, and its iconSize and
         * iconBinder also feed the automatic width.
         */
        public DialogConfig config;
    }

    /**
     * The popup currently shown, shared by all calls. showMenu dismisses the old one before
     * creating a new one, so at most one menu from this class is open at a time.
     */
    private static ActionDialog currentPopup;

    /**
     * Requires options.anchorView and options.listener to be non-null: the anchor is always read
     * for clamping and showing, and the listener is called on dismiss.
     */
    public static void showMenu(final Activity activity, final MenuOptions options) {
        final Resources res = activity.getResources();
        float dialogWidth = res.getDimensionPixelSize(ResourceIds.DimenIds.popupMenuWidth);
        DialogConfig cfg = options.config;
        if (cfg == null) {
            cfg = new DialogConfig();
        }
        int style;
        // Style 1 selects the alternate layout; every other value falls back to the default popup
        // layout.
        if (options.style == 1) {
            style = ResourceIds.LayoutIds.popupMenuAlternate;
        } else {
            style = ResourceIds.LayoutIds.popupMenu;
        }
        cfg.layoutRes = style;
        cfg.listViewId = ResourceIds.ViewIds.popupMenuList;
        cfg.itemStyle.layoutRes = ResourceIds.LayoutIds.popupMenuItem;
        cfg.itemStyle.titleViewId = ResourceIds.ViewIds.menuItemName;
        cfg.itemStyle.detailViewId = ResourceIds.ViewIds.menuItemDetail;
        cfg.itemStyle.iconViewId = ResourceIds.ViewIds.menuItemIcon;
        cfg.itemStyle.checkViewId = ResourceIds.ViewIds.menuItemCheck;
        cfg.itemStyle.paddingLeft = activity.getResources().getDimensionPixelSize(ResourceIds.DimenIds.popupMenuItemPadding);
        // -1 marks no row as selected unless headerResId overrides it below.
        cfg.selectedIndex = -1;
        cfg.titleViewId = ResourceIds.ViewIds.popupMenuTitle;
        cfg.focusable = options.autoDismiss;

        Menu menu = options.menu;
        // Without a ready Menu, one is inflated from menuResId, so at least one of the two must be
        // valid.
        if (menu == null) {
            menu = new ActionMenu(activity);
            activity.getMenuInflater().inflate(options.menuResId, menu);
        }
        cfg.menu = menu;
        // headerResId is used as the index of the checked row, and setting it also adds the check
        // icon and reserves extra width during auto-sizing.
        if (options.headerResId != -1) {
            cfg.selectedIndex = options.headerResId;
            cfg.checkIcon = activity.getResources().getDrawable(ResourceIds.DrawableIds.menuItemChecked);
        }
        // if option rect is not set , then use the global rect.
        if (options.bounds == null) {
            options.bounds = new Rect();
            options.bounds.set(ScreenInfo.screenRect);
        }
        // skip the auto size logic.
        if (options.width > 0) {
            dialogWidth = options.width;
        } else if (options.useBoundsWidth) {
            dialogWidth = options.bounds.width();
        } else {
            // Auto width is the longest title measured with a 16dp paint, plus iconSize for items
            // with an icon or when an iconBinder is set, plus fixed padding. Example: a 120 px
            // title, a 56 px icon and 108 px padding need 284 px. With a 240 px default, the large
            // width is tried next, and if that is still short the max width is taken even when it
            // is under 284.
            final int nSize = menu.size();

            // compute the item width;
            // iterate to find max len
            float maxLen = 0.0F;
            Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
            pt.setStyle(Paint.Style.FILL);
            pt.setTextSize(DensityUtil.dip2px(activity, 16.0F));

            int iconSize = DensityUtil.dip2px(activity, 28.0F);
            if (options.config != null) {
                iconSize = Math.max(iconSize, options.config.iconSize);
            }
            Rect r = new Rect();
            for (int i = 0; i < nSize; i++) {
                MenuItem item = menu.getItem(i);
                // The cast requires plain String titles; a styled CharSequence title throws
                // ClassCastException.
                String title = (String) item.getTitle();
                pt.getTextBounds(title, 0, title.length(), r);

                float len = r.width();
                if (item.getIcon() != null || (options.config != null && options.config.iconBinder != null)) {
                    len += iconSize;
                }
                if (maxLen < len) {
                    maxLen = len;
                }
            }

            maxLen += DensityUtil.dip2px(activity, 54.0F);

            if (options.headerResId != -1) {
                // header + padding;
                maxLen += DensityUtil.dip2px(activity, 32.0F);
            }

            // widen the dialog step by step until the longest item fits
            if (dialogWidth < maxLen) {
                dialogWidth = res.getDimensionPixelSize(ResourceIds.DimenIds.popupMenuWidthLarge);
            }

            if (dialogWidth < maxLen) {
                dialogWidth = res.getDimensionPixelSize(ResourceIds.DimenIds.popupMenuWidthMax);
            }
        }
        KTLog.d("", "final maxLen=" + (int) dialogWidth);
        cfg.bounds = options.bounds;

        // Closing the old popup first means currentPopup never loses track of a menu that is still
        // open.
        PopupMenuHelper.dismissMenu();

        currentPopup = ActionDialog.create(activity,
                cfg,
                (int) dialogWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                options.listener);
        // The popup is captured before dismissMenu clears currentPopup, so the listener receives
        // the instance that actually closed.
        currentPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ActionDialog dismissed = currentPopup;
                PopupMenuHelper.dismissMenu();
                options.listener.onDismiss(dismissed);
            }
        });

        // compute the offsets
        View contentView = currentPopup.getContentView();
        // 获得弹出窗口（即菜单布局）的外层容器的高度和宽度
        contentView.measure(0, 0);
        // measure(0, 0) uses UNSPECIFIED specs, so the measured height below is the content's
        // natural height. The padding shifts line up the visible content, not the padded frame,
        // with the anchor point.
        options.offsetX += contentView.getPaddingLeft();
        options.offsetY -= contentView.getPaddingBottom();

        // RIGHT moves the popup left by its full width so its right edge sits at the anchor point;
        // CENTER_HORIZONTAL moves it by half, e.g. -150 for a 300 px width.
        if ((options.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
            options.offsetX -= dialogWidth;
        }
        if ((options.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
            options.offsetX -= dialogWidth / 2.0F;
        }

        int drawerHeight = contentView.getMeasuredHeight();
        // Same idea vertically, using the measured height instead of the width.
        if ((options.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            options.offsetY -= drawerHeight;
        }
        if ((options.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
            options.offsetY -= drawerHeight / 2;
        }


        // force it visible in the bounds
        if (options.bounds != null) {
            Rect outRect = new Rect();
            // The popup's position is predicted as the anchor's global left plus offsetX and
            // global bottom plus offsetY, and the offsets are then shifted to fit bounds. Example:
            // anchor bottom 900, offsetY 0 and height 300 give bottom 1200; with bounds bottom
            // 1000, offsetY becomes -200. Bottom is checked before top and right before left, so
            // if the popup is larger than bounds, its top and left edges stay inside.
            options.anchorView.getGlobalVisibleRect(outRect);
            {
                float left = outRect.left + options.offsetX;
                float right = (outRect.left + options.offsetX + dialogWidth);


                float top = outRect.bottom + options.offsetY;
                float bottom = (outRect.bottom + options.offsetY + drawerHeight);


                if (bottom > options.bounds.bottom) {
                    options.offsetY -= (bottom - options.bounds.bottom);
                }

                if (top < options.bounds.top) {
                    options.offsetY += (options.bounds.top - top);
                }

                if (right > options.bounds.right) {
                    options.offsetX -= (right - options.bounds.right);
                }

                if (left < options.bounds.left) {
                    options.offsetX += (options.bounds.left - left);
                }
            }
        }
        // This lets the window extend past the screen edges, leaving placement entirely to the
        // clamp above.
        currentPopup.setClippingEnabled(false);
        currentPopup.showAsDropDown(options.anchorView, options.offsetX, options.offsetY);
    }

    /**
     * context must be an Activity. Offsets are relative to the list, which is the anchor. A zero
     * offset counts as unset, so an explicit 0 is replaced by the default.
     */
    public static void showMenuForItem(Context context, ListView listView, ListItem item, MenuOptions options) {
        View v = PageUtils.findViewForItem(listView, item);

        options.anchorView = listView;

        if (options.offsetX == 0) {
            options.offsetX = v.getWidth();
        }

        Rect rectList = new Rect();
        v.getGlobalVisibleRect(rectList);
        if (options.offsetY == 0) {
            // This lifts the popup from the list's bottom to the row's bottom, then up half the
            // row's visible height. Example: row bottom 300, list bottom 800 and visible height
            // 100 give -550.
            options.offsetY = v.getBottom() - listView.getBottom() - rectList.height() / 2;
        }

        // it is right inside default
        options.gravity = Gravity.RIGHT;

        // The RIGHT gravity set above overrides any gravity the caller gave. Together with offsetX
        // equal to the row width, it puts the popup's right edge at the row's right edge.
        PopupMenuHelper.showMenu((Activity) context, options);
    }

    /**
     * The listener is detached before dismissing, so a dismissal started here never reaches
     * options.listener.onDismiss. Does nothing when no popup is held.
     */
    public static void dismissMenu() {
        if (currentPopup != null) {
            currentPopup.setOnDismissListener(null);
            if (currentPopup.isShowing()) {
                currentPopup.dismiss();
            }
            currentPopup = null;
        }
    }
}
