/*
 * Enables or disables a view, and its direct children, according to the aggregated validation
 * state.
 */
package com.elmetia.validation;

import android.view.View;
import android.view.ViewGroup;

/**
 * 监听验证结果，决定某界面相关视图的可用性
 * 
 */
public class ViewEnabler extends Observer2 {
	private View view;

	public ViewEnabler(View view) {
		this.view = view;
	}

	@Override
	protected void onStateChanged(boolean valid) {
		view.setEnabled(valid);
		view.setClickable(valid);

		// Only immediate children are toggled; deeper descendants keep their state.
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			int size = vg.getChildCount();
			for (int i = 0; i < size; i++) {
				View child = vg.getChildAt(i);
				child.setEnabled(valid);
			}
		}
	}

	@Override
	protected void onRelease() {
		// Drops the view reference on release; the base class then disposes the inputs.
		view = null;
		super.onRelease();
	}
	


}
