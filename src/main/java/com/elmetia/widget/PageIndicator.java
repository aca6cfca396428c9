/*
 * Holds one ImageView dot per page. Changing the count or the spacing rebuilds all dots, while
 * changing a drawable or the current page only reassigns images.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

/** A row of dots, one per page; the current page's dot uses the selected drawable. */
public class PageIndicator extends LinearLayout {

	private int normalDrawable;
	private int selectedDrawable;
	private int dotSpacing;
	private int pageCount;
	private int currentPage;

	public PageIndicator(Context context) {
		this(context, null);
	}

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	public void setNormalDrawable(int resId) {
		normalDrawable = resId;
		update();
	}

	public void setSelectedDrawable(int resId) {
		selectedDrawable = resId;
		update();
	}

	public void setDotSpacing(int px) {
		dotSpacing = px;
		build();
	}

	public void setPageCount(int count) {
		// A negative count is treated as 0, leaving no dots.
		pageCount = Math.max(0, count);
		build();
	}

	public void setCurrentPage(int page) {
		currentPage = page;
		update();
	}

	private void build() {
		removeAllViews();
		for (int i = 0; i < pageCount; i++) {
			ImageView dot = new ImageView(getContext());
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// No margin before the first dot, so the centred row is exactly the dots plus the gaps
			// between them.
			lp.leftMargin = i == 0 ? 0 : dotSpacing;
			addView(dot, lp);
		}
		update();
	}

	private void update() {
		for (int i = 0; i < getChildCount(); i++) {
			// A currentPage outside 0 to pageCount - 1 leaves every dot with the normal drawable.
			int res = i == currentPage ? selectedDrawable : normalDrawable;
			// A resource id of 0 means not yet set; the dot then keeps whatever image it had.
			if (res != 0) {
				((ImageView) getChildAt(i)).setImageResource(res);
			}
		}
	}
}
