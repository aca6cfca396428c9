/*
 * Shows one past search keyword as a TextView and reports a tap on it to the item's action
 * listener.
 */
package com.elmetia.cell;

import android.view.View;
import android.widget.TextView;

import com.elmetia.core.BaseModel;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.res.ResourceIds;

/** A keyword searched before, in the search page's history list. Tap: action 2 with the keyword. */
public class HistoryListItem extends ListItem {

	private final String keyword;

	public HistoryListItem(ItemActionListener listener, String keyword) {
		setActionListener(listener);
		this.keyword = keyword;
	}

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.historyItem;
	}

	@Override
	protected Object createViewHolder(View view) {
		return view.findViewById(ResourceIds.ViewIds.historyText);
	}

	@Override
	protected boolean isValidHolder(Object holder) {
		return holder instanceof TextView;
	}

	@Override
	protected void bindView(Object holder, boolean isScrolling) {
		((TextView) holder).setText(keyword);
	}

	@Override
	protected void bindListeners(Object holder) {
		((TextView) holder).setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				notifyAction(2, keyword);
			}
		});
	}

	@Override
	public String getKey() {
		// The keyword itself is the key, so two items with the same keyword share a key.
		return keyword;
	}

	@Override
	public BaseModel getModel() {
		// No model, since the item holds only a string.
		return null;
	}
}
