/*
 * Turns the items of the menu in a DialogConfig into list rows for an ActionDialog. getView
 * inflates the normal item layout or, for the last row when a cancel layout is set, the cancel
 * layout. It then fills in the title, detail text, icon and check mark from each MenuItem and the
 * config. Each row's button sets config.selectedIndex and reports the item to the dialog, and the
 * list's own item-click listener is cleared. That shared selectedIndex drives the selected state,
 * background and check mark of every row.
 */
package com.elmetia.widget.menu;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.foundation.res.ResourceIds;

public class DialogItemAdapter extends BaseAdapter {
	
	private Context context;
	private DialogConfig config;
	private ActionDialog dialog;

	public DialogItemAdapter(Context context, DialogConfig config, ActionDialog dialog) {
		this.context = context;
		this.config = config;
		this.dialog = dialog;
	}

	@Override
	public int getCount() {
		return config.menu.size();
	}

	@Override
	public Object getItem(int position) {
		return config.menu.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 goes only to the final row and only when cancelLayoutRes is nonzero, so recycled
		// views never mix the two layouts. For example, with four items, position 3 is type 1 and
		// positions 0 to 2 are type 0.
		return (position == getCount()-1 && config.itemStyle.cancelLayoutRes != 0) ? 1 : 0;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int layout = config.itemStyle.layoutRes;
		final boolean isCancelItem = getItemViewType(position) == 1;
		if (isCancelItem) {
			layout = config.itemStyle.cancelLayoutRes;
		}
		
		View view;
		// With a background configured, a new view is inflated every time instead of reusing
		// convertView. The background is set on the selected row and never cleared, so a reused
		// view could carry it onto another row.
		if (config.itemStyle.background != null) {
			view = LayoutInflater.from(context).inflate(layout, null);
		} else if (convertView == null) {
			view = LayoutInflater.from(context).inflate(layout, null);
		} else {
			view = convertView;
		}
		
		if (config.itemStyle.background != null && position == config.selectedIndex) {
			view.setBackgroundDrawable(config.itemStyle.background);
		}
		view.setSelected(position == config.selectedIndex);

		final MenuItem menuItem = config.menu.getItem(position);
		CharSequence title = menuItem.getTitle();
		Drawable icon = menuItem.getIcon();
		
		// When the layout has no view with the button id, the whole row becomes the click and
		// touch target.
		View btn = view.findViewById(ResourceIds.IdRes.menuDialogItemButton);
		if (btn == null) {
			btn = view;
		}
		
		/*
		 * 点击由各项的按钮处理，不走列表的点击事件
		 */
		AbsListView listView = (AbsListView)parent;
		if (listView != null) {
			listView.setOnItemClickListener(null);
		}
		
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The position is stored before the dialog is notified, so the choice is already
				// recorded in the shared config when the dialog handles it.
				config.selectedIndex = position;
				dialog.onItemChosen(menuItem, isCancelItem);
				dialog = null;
			}
		});
		
		btn.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Drawable d = v.getBackground();
				if (d != null) {
					int action = event.getAction();
					// A new ColorMatrix is built for every touch event. The filter is applied on
					// ACTION_DOWN and removed on up, cancel or outside. Returning false leaves the
					// event unconsumed, so the click listener still fires.
					ColorMatrix cm = new ColorMatrix();
	                switch (action) {
		                case MotionEvent.ACTION_DOWN:
		                	d.setColorFilter(new ColorMatrixColorFilter(cm));
		                	v.invalidate();
		                	break;
		                case MotionEvent.ACTION_MOVE:
		                	break;
		                case MotionEvent.ACTION_CANCEL:
		                case MotionEvent.ACTION_UP:
		                case MotionEvent.ACTION_OUTSIDE:
		                	d.setColorFilter(null);
		                	v.invalidate();
		                    break;
	                }					
				}

				return false;
			}
		});

		if (title != null) {
			// A titleViewId of 0 falls back to the default id, and the instanceof branch runs only
			// if that id is also 0.
			int titleId = config.itemStyle.titleViewId == 0 ? ResourceIds.IdRes.menuDialogItemText : config.itemStyle.titleViewId;
			if (titleId != 0) {
				TextView titleView = (TextView)view.findViewById(titleId);
				titleView.setSelected(position == config.selectedIndex);
				titleView.setText(title);							
			} else if (view instanceof TextView) {
				TextView titleView = (TextView)view;
				titleView.setSelected(position == config.selectedIndex);
				titleView.setText(title);
			}	
		}
		
		if (config.itemStyle.detailViewId != 0) {
			TextView detailView = (TextView) view.findViewById(config.itemStyle.detailViewId);
			CharSequence detail = menuItem.getTitleCondensed();
			if (detailView != null) {
				// The condensed title serves as detail text only when it is non-null and differs
				// from the title. Otherwise the view is set to GONE and takes no space.
				boolean show = detail != null && !detail.equals(title);
				detailView.setVisibility(show ? View.VISIBLE : View.GONE);
				detailView.setText(show ? detail : null);
			}
		}
		if (config.itemStyle.paddingLeft > 0) {
			// Only the left padding is replaced; the layout's top, right and bottom padding are
			// kept.
			view.setPadding(config.itemStyle.paddingLeft, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
		}

		// This is true when either an icon binder is configured or the item has its own icon.
		boolean hasIcon = !(config.iconBinder == null && icon == null);
		if (hasIcon) {
			ImageView iconView = null;
			int iconId = (config.itemStyle.iconViewId == 0 ? ResourceIds.IdRes.menuDialogItemIcon : config.itemStyle.iconViewId);
			if (iconId != 0) {
				iconView = (ImageView)view.findViewById(iconId);
			} else if (view instanceof ImageView) {
				iconView = (ImageView)view;
			}
			
			// The same iconSize sets both width and height, and new layout params are created if
			// the view has none.
			if (config.iconSize > 0) {
				ViewGroup.LayoutParams lp = iconView.getLayoutParams();
				if (lp == null) {
					lp = new ViewGroup.LayoutParams(config.iconSize, config.iconSize);
				} else {
					lp.width = config.iconSize;
					lp.height = config.iconSize;
				}
				iconView.setLayoutParams(lp);
			}
			
			iconView.setVisibility(View.VISIBLE);
			// Disabled items draw their icon at half opacity, 128 of 255.
			iconView.setAlpha(menuItem.isEnabled() ? 255 : 128);

			// A configured binder takes precedence over the item's own drawable.
			if (config.iconBinder != null) {
				config.iconBinder.bindIcon(iconView, menuItem);
			} else if (icon != null) {
				iconView.setImageDrawable(icon);
			}
		}
		
		// The check column appears only when a selection exists and a check icon is set. Other
		// rows stay visible but empty, which keeps the columns aligned.
		if (config.selectedIndex != -1 && config.checkIcon != null) {
			ImageView checkView = (ImageView)view.findViewById(config.itemStyle.checkViewId);
			checkView.setVisibility(View.VISIBLE);
			if (config.selectedIndex == position) {
				checkView.setImageDrawable(config.checkIcon);
			} else {
				checkView.setImageDrawable(null);
			}
		}
		
		return view;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Disabled menu items are reported to the list as disabled rows.
		return config.menu.getItem(position).isEnabled();
	}
}
