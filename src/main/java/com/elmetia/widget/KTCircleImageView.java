/*
 * Clips the image to the largest circle centred in the view, then optionally strokes a white ring
 * over the circle's edge. The ring is 2 dp wide after conversion through the display density.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/** ImageView drawn inside a circle (avatars), with an optional white border. */
public class KTCircleImageView extends ImageView {

	private final Path clip = new Path();
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean borderEnabled;

	public KTCircleImageView(Context context) {
		this(context, null);
	}

	public KTCircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(0xFFFFFFFF);
		borderPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
	}

	public void setBorderEnabled(boolean enabled) {
		this.borderEnabled = enabled;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Half the shorter side, e.g. a 100 x 80 view gives a radius of 40.
		float r = Math.min(getWidth(), getHeight()) / 2f;
		clip.reset();
		clip.addCircle(getWidth() / 2f, getHeight() / 2f, r, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
		if (borderEnabled) {
			// The ring is drawn after restore, so it is not clipped. It sits half a stroke inside
			// the radius so the whole stroke stays within the circle, e.g. a 4 px stroke at radius
			// 40 is centred at 38.
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r - borderPaint.getStrokeWidth() / 2f, borderPaint);
		}
	}
}
