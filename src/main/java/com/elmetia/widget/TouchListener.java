package com.elmetia.widget;

import android.view.MotionEvent;
import android.view.View;

/** Pressed feedback for plain views: dimmed while the finger is down. Never consumes the touch. */
public class TouchListener implements View.OnTouchListener {

	private static final float PRESSED_ALPHA = 0.6f;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			v.setAlpha(PRESSED_ALPHA);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			v.setAlpha(1f);
			break;
		default:
			break;
		}
		return false;
	}
}
