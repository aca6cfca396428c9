package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/** GridView as tall as all its rows (for grids inside list rows or scroll views); it never scrolls itself. */
public class KTNoScrollGridView extends GridView {

	/** Asked for each touch event: true = the grid takes it from its cells. */
	public interface TouchInterceptor {
		boolean intercept(int action);
	}

	private TouchInterceptor touchInterceptor;

	public KTNoScrollGridView(Context context) {
		super(context);
	}

	public KTNoScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTouchInterceptor(TouchInterceptor interceptor) {
		this.touchInterceptor = interceptor;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (touchInterceptor != null) {
			return touchInterceptor.intercept(ev.getActionMasked());
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
