package com.elmetia.widget.menu;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

/**
 * Holds mutable settings that ActionDialog reads while it builds: the layout and view ids, texts,
 * the menu, the preset selection, touch behaviour and per-item styling. A view id left at 0 makes
 * the dialog use its default resource id.
 */
public class DialogConfig {
	
	public int layoutRes;
	public int columns = 1;
	public int titleViewId;
	public int iconSize;
	public Drawable checkIcon;
	public int listViewId;
	public int cancelViewId;
	
	public String title;
	public String cancelText;
	public Menu menu;
	public IconBinder iconBinder;
	
	public int selectedIndex = -1;
	public boolean outsideTouchable = true;
	public boolean focusable = true;
	/**
	 * When set, caps the list height at this rectangle's height minus one item row.
	 */
	public Rect bounds;
	
	public ItemStyle itemStyle = new ItemStyle();

	/**
	 * Non-static, so each ItemStyle belongs to an outer DialogConfig instance.
	 */
	public class ItemStyle {
		public int layoutRes;
		public int cancelLayoutRes;
		public Drawable background;
		public int titleViewId;
		/** TextView showing the item's condensed title as a second line (0 = none) */
		public int detailViewId;
		public int iconViewId;
		/** left padding of each item, px (0 = the layout's) */
		public int paddingLeft;
		public int itemHeight;
		public int checkViewId;
	}
	
	public interface IconBinder {
		public void bindIcon(ImageView iconView, MenuItem item);
	}
}
