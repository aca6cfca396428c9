package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** ListView as tall as all its rows, for lists inside a ScrollView. */
public class KTListViewInScrollView extends ListView {

	public KTListViewInScrollView(Context context) {
		super(context);
	}

	public KTListViewInScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
