/*
 * Shows one hot search keyword with its rank in a row and reports taps to the item's action
 * listener. A HotWordHolder caches the row and its two text views, so each bind only sets text and
 * colour.
 */
package com.elmetia.cell;

import android.view.View;
import android.widget.TextView;

import com.elmetia.core.BaseModel;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.res.ResourceIds;

/** A hot search keyword in the search page's grid: its rank (the first three marked) and the word. Tap: action 1. */
public class HotWordListItem extends ListItem {

	private static final int TOP_COLOR = 0xFFFF6F00;
	private static final int RANK_COLOR = 0xFF9E9E9E;

	private final String keyword;
	private final int index;

	/**
	 * Built once per view in createViewHolder; root is kept so the click listener covers the whole
	 * row.
	 */
	static class HotWordHolder {
		View root;
		TextView rank;
		TextView text;
	}

	public HotWordListItem(ItemActionListener listener, String keyword, int index) {
		setActionListener(listener);
		this.keyword = keyword;
		this.index = index;
	}

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.hotWordItem;
	}

	@Override
	protected Object createViewHolder(View view) {
		HotWordHolder holder = new HotWordHolder();
		holder.root = view;
		holder.rank = (TextView) view.findViewById(ResourceIds.ViewIds.hotWordRank);
		holder.text = (TextView) view.findViewById(ResourceIds.ViewIds.hotWordText);
		return holder;
	}

	@Override
	protected void bindView(Object holder, boolean isScrolling) {
		HotWordHolder h = (HotWordHolder) holder;
		// index is zero-based: index 0 shows "1", and indexes 0 to 2 (ranks 1 to 3) take
		// TOP_COLOR, while index 3, shown as "4", takes RANK_COLOR.
		h.rank.setText(String.valueOf(index + 1));
		h.rank.setTextColor(index < 3 ? TOP_COLOR : RANK_COLOR);
		h.text.setText(keyword);
	}

	@Override
	protected void bindListeners(Object holder) {
		((HotWordHolder) holder).root.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				notifyAction(1, keyword);
			}
		});
	}

	@Override
	public String getKey() {
		// Keyed by the keyword, not by the rank.
		return keyword;
	}

	@Override
	public BaseModel getModel() {
		return null;
	}
}
