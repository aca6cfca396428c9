package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** StateImageView inside a clickable row: it does not take the row's pressed state, only its own. */
public class NoClickStateImageView extends StateImageView {

	public NoClickStateImageView(Context context) {
		super(context);
	}

	public NoClickStateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setPressed(boolean pressed) {
		if (pressed && getParent() instanceof View && ((View) getParent()).isPressed()) {
			return;
		}
		super.setPressed(pressed);
	}
}
