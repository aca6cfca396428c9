/*
 * Shows one view per adapter item in a horizontal, scrollable row and tracks which one is
 * selected. Setting an adapter rebuilds the row and wires each tab's tap into a shared dispatch.
 * That dispatch either changes the selection or, for a tab that is already selected, reports a
 * click. The selection is an index in selectedPosition, which refreshSelection pushes onto each
 * tab and its direct children. With auto-fit on, measuring splits the view's measured width evenly
 * across the tabs.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class KTTabView extends HorizontalScrollView {

	private LinearLayout tabContainer;
	private Adapter adapter;

	/**
	 * -1 means no tab is selected, so the first selection of any index 0 or higher counts as a
	 * change.
	 */
	private int selectedPosition = -1;
	private AdapterView.OnItemClickListener itemClickListener;
	private AdapterView.OnItemSelectedListener itemSelectedListener;
	/**
	 * Read only in onMeasure; setting it does not request a layout by itself.
	 */
	private boolean autoFit;
	
	public KTTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
	}

	/**
	 * selectedPosition is left unchanged, and the rebuild does not mark any of the new tabs as
	 * selected.
	 */
	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		rebuildTabs();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}
	
	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener itemSelectedListener) {
		this.itemSelectedListener = itemSelectedListener;
	}
		
	/**
	 * Fires the selected listener only on a change and never fires the click listener, even when
	 * the index is already selected.
	 */
	public void selectTab(int position) {
		dispatchSelect(position, false);
	}
	
	public void setAutoFit(boolean stretched) {
		this.autoFit = stretched;
	}
	
	/**
	 * A tap on a new index updates the state, restyles the tabs and notifies the selected
	 * listener; a tap on the same index only notifies the click listener. Listeners receive null
	 * as the AdapterView and the tab view's id as the row id. The position must be a valid child
	 * index when a listener is set.
	 */
	private void dispatchSelect(final int position, boolean dispatchClickEvent) {
		if (selectedPosition != position) {
			selectedPosition = position;
			refreshSelection();

			if (itemSelectedListener != null) {
				View v = tabContainer.getChildAt(position);
				itemSelectedListener.onItemSelected(null, v, position, v.getId());
			}
		} else if (dispatchClickEvent) {
			if (itemClickListener != null) {
				View v = tabContainer.getChildAt(position);
				itemClickListener.onItemClick(null, v, position, v.getId());
			}
		}
	}
	
	private void refreshSelection() {
		if (tabContainer != null) {
			int count = tabContainer.getChildCount();
			for (int i=0;i<count;i++) {
				View v = tabContainer.getChildAt(i);
				boolean selected = (i == selectedPosition);
				v.setSelected(selected);
				if (v instanceof ViewGroup) {
					ViewGroup vg = (ViewGroup)v;
					int count2 = vg.getChildCount();
					for (int j = 0; j < count2; j++) {
						View v2 = vg.getChildAt(j);
						v2.setSelected(selected);
					}
				}
			}
		}
	}
	
	private void rebuildTabs() {
		if (adapter != null) {
			// The container is created once, on first need, and reused across adapter changes.
			if (tabContainer == null) {
				tabContainer = new LinearLayout(getContext());
				tabContainer.setOrientation(LinearLayout.HORIZONTAL);
				addView(tabContainer);
			}
			tabContainer.removeAllViews();

			int count = adapter.getCount();
			for (int i=0;i<count;i++) {
				// No convertView is passed, so the adapter builds a fresh view for every item.
				View v = adapter.getView(i, null, tabContainer);

				// Each listener captures its own index, so the third tab always dispatches 2.
				final int idx = i;
				v.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dispatchSelect(idx, true);
					}
				});
				
				tabContainer.addView(v);
			}
		} else if (tabContainer != null) {
			tabContainer.removeAllViews();
		}
		
		requestLayout();
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Example: a measured width of 720 px with 3 tabs gives each tab 240 px; integer division
		// drops the remainder, so 730 px also gives 243 each with 1 px left over.
		if (tabContainer != null && autoFit) {
			int count = tabContainer.getChildCount();
			if (count > 0) {
				int itemWidth = getMeasuredWidth() / count;
				for (int i=0;i<count;i++) {
					View v = tabContainer.getChildAt(i);
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					lp.width = itemWidth;
				}
			}
		}
	}
	
}
