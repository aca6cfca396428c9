package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;

/** ImageView that shows its state: dimmed while pressed, faded while disabled. */
public class StateImageView extends LabeledImageView {

	public StateImageView(Context context) {
		super(context);
	}

	public StateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		setImageAlpha(!isEnabled() ? 100 : isPressed() ? 150 : 255);
	}
}
