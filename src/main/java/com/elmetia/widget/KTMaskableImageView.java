/*
 * Draws a translucent black layer over the image while the view is pressed. Redrawing on each
 * drawable state change makes the mask appear and clear as soon as the pressed state flips.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/** ImageView covered by a dark mask while it (or its row) is pressed. */
public class KTMaskableImageView extends ImageView {

	/**
	 * ARGB colour: black with partial alpha.
	 */
	private static final int PRESSED_MASK = 0x55000000;

	public KTMaskableImageView(Context context) {
		super(context);
	}

	public KTMaskableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isPressed()) {
			canvas.drawColor(PRESSED_MASK);
		}
	}
}
