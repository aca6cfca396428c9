/*
 * Renders one chat target as a list row: the constructor keeps the listener and target, the holder
 * caches the name label, action label and root view, bindView writes the target's display name,
 * and bindListeners turns taps into numbered actions. Rows are keyed by the target's id, and
 * recycle drops the target before the base class cleanup.
 */
package com.elmetia.cell;

import android.view.View;
import android.widget.TextView;

import com.elmetia.chat.KTChatTarget;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.res.ResourceIds;

public class ChatTargetItem extends ListItem {

	protected KTChatTarget target;

	@Override
	protected Object createViewHolder(View view) {

		return createHolder(view);
	}

	public ChatTargetItem(ItemActionListener listener, KTChatTarget target) {

		setActionListener(listener);
		this.target = target;
	}

	@Override
	public BaseModel getModel() {

		return null;
	}

	@Override
	public String getKey() {

		// The key is read from the target, so getKey needs a target that recycle has not yet
		// cleared.
		return target.getId();
	}

	protected ViewHolder createHolder(View view) {
		ViewHolder holder = new ViewHolder();
		holder.nameText = (TextView) view
				.findViewById(ResourceIds.ViewIds.chat_target_name);
		holder.actionText = (TextView) view
				.findViewById(ResourceIds.ViewIds.chat_target_action);
		holder.root = view;
		return holder;
	}

	static class ViewHolder {
		TextView nameText;
		TextView actionText;
		View root;
	}

	@Override
	protected void bindView(Object viewHolder, boolean isScrolling) {
		ViewHolder holder = (ViewHolder) viewHolder;
		if (target != null && holder != null) {
			holder.nameText.setText(target.displayName());
		}
	}

	@Override
	protected void bindListeners(Object viewHolder) {
		ViewHolder holder = (ViewHolder) viewHolder;
		// A tap on the action label reports action 1 with the target, while a tap anywhere else on
		// the row reports action 2, so a listener tells them apart by code.
		holder.actionText.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				notifyAction(1, target);
			}
		});
		holder.root.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				notifyAction(2, target);
			}
		});
	}

	@Override
	public void recycle() {

		target = null;
		super.recycle();
	}

	@Override
	protected int getLayoutId() {

		return ResourceIds.LayoutIds.chat_target_item;
	}
}
