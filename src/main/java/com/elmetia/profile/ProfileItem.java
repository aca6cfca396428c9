/*
 * Renders one profile menu row for a MenuEntry: createViewHolder finds its icon, title and badge
 * views, and bindView fills them from the entry and from two values set by onEvent. A click on the
 * row reports action 0 with the entry to the action listener. onEvent only stores state, so its
 * changes show on the next bindView.
 */
package com.elmetia.profile;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.model.MenuEntry;
import com.elmetia.res.ResourceIds;

public class ProfileItem extends ListItem {
	static class ViewHolder {
		ImageView icon;
		TextView title;
		ImageView badge;
		View root;
	}

	private MenuEntry model;
	private boolean hasBadge;
	private int badgeCount;

	@Override
	protected Object createViewHolder(View rootView) {
		return createHolder(rootView);
	}

	public ProfileItem(ItemActionListener listener, MenuEntry item) {
		setActionListener(listener);
		this.model = item;
	}

	@Override
	public BaseModel getModel() {
		return model;
	}

	@Override
	public String getKey() {
		return model.getId();
	}

	protected ViewHolder createHolder(View rootView) {
		ViewHolder holder = new ViewHolder();
		holder.icon = (ImageView) rootView.findViewById(ResourceIds.ViewIds.menuIcon);
		holder.title = (TextView) rootView.findViewById(ResourceIds.ViewIds.menuTitle);
		holder.badge = (ImageView) rootView.findViewById(ResourceIds.ViewIds.menuBadge);
		holder.root = rootView;
		return holder;
	}

	@Override
	protected void bindView(Object holder, boolean isFling) {
		ViewHolder viewHolder = (ViewHolder) holder;
		viewHolder.icon.setImageResource(model.iconRes);

		CharSequence str = AppContext.getContext().getString(model.textRes);
		// A positive count is appended after a space, e.g. title "Inbox" with count 3 shows "Inbox
		// 3"; zero or a negative count leaves the title alone.
		if (badgeCount > 0) {
			StringBuilder sb = new StringBuilder(str.length() + 6);
			sb.append(str);
			sb.append(' ');
			sb.append(badgeCount);
			str = sb;
		}
		viewHolder.title.setText(str);

		viewHolder.badge.setVisibility(hasBadge ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void bindListeners(Object holder) {
		ViewHolder viewHolder = (ViewHolder) holder;
		viewHolder.root.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				notifyAction(0, model);
			}
		});
	}

	@Override
	public void recycle() {
		// The model is dropped before the base recycle runs.
		model = null;
		super.recycle();
	}

	@Override
	public void onEvent(int event, int arg0, Object arg1) {
		switch (event) {
		case 1:
			// Event 1 turns the badge on for any positive arg0, event 2 stores arg0 as the count
			// shown in the title, and other events are ignored.
			hasBadge = arg0 > 0;
			break;
		case 2:
			badgeCount = arg0;
			break;
		}
	}

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.profileMenuItem;
	}

}
