/*
 * Clips the image's drawing to a rounded rectangle the size of the view when a positive radius is
 * set. The path and rectangle fields are reused on every draw, so no objects are allocated per
 * frame.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/** ImageView drawn with rounded corners (game icons). */
public class KTRoundRectImageView extends ImageView {

	private final Path clip = new Path();
	private final RectF bounds = new RectF();
	private float cornerRadius;

	public KTRoundRectImageView(Context context) {
		super(context);
	}

	public KTRoundRectImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCornerRadius(float radius) {
		this.cornerRadius = radius;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A radius of 0 or less draws the image unclipped.
		if (cornerRadius <= 0) {
			super.onDraw(canvas);
			return;
		}
		bounds.set(0, 0, getWidth(), getHeight());
		clip.reset();
		clip.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
		// save and restore keep the clip from affecting anything drawn on the canvas after the
		// image.
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
