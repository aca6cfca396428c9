/*
 * Builds a popup window around an inflated layout that shows a title, a cancel button and a list
 * or grid of menu items taken from a DialogConfig. create inflates config.layoutRes and hands the
 * view to the constructor. The constructor fills in the texts, sizes the list from the item count,
 * attaches a DialogItemAdapter and handles the back, menu and search keys. Choosing an item or
 * cancelling goes through onItemChosen, which dismisses the popup and reports once to the
 * ActionListener. Any other dismissal reaches the listener through the dismiss listener instead.
 */
package com.elmetia.widget.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvotec.foundation.res.ResourceIds;
import com.elmetia.widget.TouchListener;

/**
* 弹出形式的列表
*/
public class ActionDialog extends PopupWindow {

	/**
	 * 当点击按钮时触发的事件的model对象
	 */
	public interface ActionListener {
		void onItemChosen(ActionDialog dialog, MenuItem item);
		void onDismiss(ActionDialog dialog);
	}

	private ActionListener listener;
	
	/**
	 * A zero view id in config falls back to the matching ResourceIds default. A title or cancel
	 * text is applied only when that text is non-null and the resolved id is nonzero.
	 */
	private ActionDialog(final Context context, View view, final DialogConfig config, int width, int height, ActionListener listener) {
		super(view, width, height, config.focusable);
		this.listener = listener;
		
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setOutsideTouchable(config.outsideTouchable);
		
		int titleId = config.titleViewId == 0 ? ResourceIds.IdRes.menuDialogTitle : config.titleViewId;
		if (config.title != null && titleId != 0) {
			TextView tv = (TextView)view.findViewById(titleId);
			tv.setText(config.title);
		}
		
		int cancelId = config.cancelViewId == 0 ? ResourceIds.IdRes.menuDialogCancel : config.cancelViewId;
		if (config.cancelText != null && cancelId != 0) {
			TextView tv = (TextView)view.findViewById(cancelId);
			tv.setText(config.cancelText);
			tv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Passes no item and cancel=true, so the listener gets onDismiss rather than
					// onItemChosen.
					onItemChosen(null, true);
				}
			});
			tv.setOnTouchListener(new TouchListener());
		}
		
		// Covers dismissals not made through onItemChosen, such as touches outside the popup or
		// the key handler below.
		setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				if (ActionDialog.this.listener != null) {
					ActionDialog.this.listener.onDismiss(ActionDialog.this);
				}
			}
		});
		
		DialogItemAdapter adapter = new DialogItemAdapter(context, config, this);
		int listId = config.listViewId == 0 ? ResourceIds.IdRes.menuDialogItemList : config.listViewId;
		AbsListView list = (AbsListView)view.findViewById(listId);
		// Height is the number of rows times the item height, plus one row when a title is set.
		// For example, 4 items with a title and 48 px rows give 240 px. With bounds, the height is
		// capped at the bounds' height minus one row, so bounds 200 px tall cap it at 152 px. An
		// empty menu keeps the layout's own height.
		if (config.menu.size() != 0) {
			ViewGroup.LayoutParams params = list.getLayoutParams();
			int itemHeightListview = config.itemStyle.itemHeight == 0 ? context.getResources().getDimensionPixelSize(ResourceIds.DimenRes.dialogListviewItemHeight) : config.itemStyle.itemHeight;
			int itemSizeListview = config.menu.size() + (config.title == null ? 0 : 1);
			
			int h = itemSizeListview * itemHeightListview;
			params.height = h;
			if (config.bounds != null) {
				params.height = Math.min(h, config.bounds.bottom-config.bounds.top-itemHeightListview);
			}
			list.setLayoutParams(params);
		}
		
		// Only a ListView or a GridView gets the adapter; any other AbsListView is left without
		// one.
		if (list instanceof ListView) {
			((ListView)list).setAdapter(adapter);
		} else if (list instanceof GridView) {
			((GridView)list).setAdapter(adapter);
		}
		
		list.setFocusable(true);
		if (list instanceof GridView) {
			((GridView)list).setNumColumns(config.columns);
		}
		list.setSelection(config.selectedIndex);
		
		// After dismissing, the handler returns false, so the key event still reaches other
		// handlers.
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
					case KeyEvent.KEYCODE_MENU:
					case KeyEvent.KEYCODE_SEARCH:
						dismiss();
						break;
					}
				}
				
				return false;
			}
		});
	}

	/**
	 * Returns null when config is null; width and height go straight to PopupWindow.
	 */
	public final static ActionDialog create(Context context, DialogConfig config, int width, int height, ActionListener listener) {
		ActionDialog dialog = null;
		if (config != null) {
			View view = LayoutInflater.from(context).inflate(config.layoutRes, null);
			dialog = new ActionDialog(context, view, config, width, height, listener);
		}
		
		return dialog;
	}
	
	/**
	 * Clearing the dismiss listener first stops dismiss() from also sending onDismiss. After that,
	 * exactly one callback follows: onDismiss for a cancel, or onItemChosen with the item.
	 */
	void onItemChosen(MenuItem item, boolean cancel) {
		// 手动调用不触发事件
		setOnDismissListener(null);
		dismiss();
		
		if (listener != null) {
			if (cancel) {
				listener.onDismiss(this);
			} else {
				listener.onItemChosen(this, item);
			}
		}
	}
}
