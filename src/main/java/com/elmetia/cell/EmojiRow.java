/*
 * Shows one emoji page as a GridView bound to the page's ItemAdapter with a fixed column count.
 */
package com.elmetia.cell;

import android.view.View;
import android.widget.GridView;

import com.elmetia.core.BaseModel;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.res.ResourceIds;

/** One page of the emoji panel: a grid with cols columns over the page's EmojiItems. */
public class EmojiRow extends ListItem {

	private final ItemAdapter adapter;
	private final int cols;

	public EmojiRow(ItemAdapter adapter, int cols) {
		this.adapter = adapter;
		this.cols = cols;
	}

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.emojiRow;
	}

	@Override
	protected Object createViewHolder(View view) {
		return view.findViewById(ResourceIds.ViewIds.emojiGrid);
	}

	@Override
	protected boolean isValidHolder(Object holder) {
		return holder instanceof GridView;
	}

	@Override
	protected void bindView(Object holder, boolean isScrolling) {
		GridView grid = (GridView) holder;
		// Columns are set on every bind because the grid view may be reused from another row.
		grid.setNumColumns(cols);
		// The adapter is compared by identity and set only when it differs, so binding the same
		// page again does not reset the grid.
		if (grid.getAdapter() != adapter) {
			grid.setAdapter(adapter);
		}
	}

	@Override
	public String getKey() {
		return null;
	}

	@Override
	public BaseModel getModel() {
		return null;
	}
}
