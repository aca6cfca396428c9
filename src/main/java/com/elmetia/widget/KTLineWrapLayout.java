/*
 * Builds one clickable TextView per string and places the children in rows. onMeasure and onLayout
 * run the same greedy pass: children go left to right, and a new row starts when the next child
 * would pass the inner width. selectedIndex outlives setItems, so the selection is reapplied to
 * the new children. Clicks report both the item view and its text.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/** Lays its items out in rows, left to right, starting a new row when one is full (a tag cloud). */
public class KTLineWrapLayout extends ViewGroup {

	public interface OnItemClickListener {
		void onItemClick(View item, String text);
	}

	private OnItemClickListener itemClickListener;
	private int selectedIndex = -1;

	public KTLineWrapLayout(Context context) {
		super(context);
	}

	public KTLineWrapLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.itemClickListener = listener;
	}

	/** One view per text, inflated from itemLayout (a TextView). */
	public void setItems(ArrayList<String> items, int itemLayout) {
		removeAllViews();
		if (items == null) {
			return;
		}
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (final String text : items) {
			final TextView item = (TextView) inflater.inflate(itemLayout, this, false);
			item.setText(text);
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						itemClickListener.onItemClick(item, text);
					}
				}
			});
			addView(item);
		}
		// Reapplies the index chosen earlier, so selectItem may be called before or after
		// setItems; with an index outside the children, no item is selected.
		selectItem(selectedIndex);
	}

	/** Marks the item at index as selected (View.setSelected), the others not. */
	public void selectItem(int index) {
		selectedIndex = index;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == index);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width left for children inside the padding; rows are filled against this, with x counted
		// from 0.
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		// With an UNSPECIFIED width there is no limit, so every child stays on one row and the
		// width becomes that row plus padding.
		boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
		int x = 0;
		int rowHeight = 0;
		int height = 0;
		int widest = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int w = child.getMeasuredWidth();
			// The x > 0 test keeps a child wider than the row on a row of its own instead of
			// leaving an empty row before it. Example: maxWidth 300 and widths 120, 120, 100: the
			// first two reach x = 240, and 240 + 100 > 300 opens a second row.
			if (bounded && x > 0 && x + w > maxWidth) {
				height += rowHeight;
				x = 0;
				rowHeight = 0;
			}
			x += w;
			widest = Math.max(widest, x);
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		// The last row is added only after the loop, because a row's height is known only once it
		// is closed.
		height += rowHeight + getPaddingTop() + getPaddingBottom();
		int width = bounded ? MeasureSpec.getSize(widthMeasureSpec) : widest + getPaddingLeft() + getPaddingRight();
		// resolveSize lets an EXACTLY or AT_MOST height from the parent override or cap the summed
		// rows.
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// Same wrap rule as onMeasure, with x counted from paddingLeft, so a row holds the
			// same children in both passes when the width was bounded.
			if (x > getPaddingLeft() && x + w > maxRight) {
				x = getPaddingLeft();
				y += rowHeight;
				rowHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w;
			rowHeight = Math.max(rowHeight, h);
		}
	}
}
