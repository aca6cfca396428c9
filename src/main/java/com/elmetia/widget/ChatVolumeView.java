/*
 * Paints a translucent rounded panel, then one of three pictures chosen by state: a seven-bar
 * level meter with an optional number below it, a red cross, or a yellow exclamation mark. Each
 * setter only stores its value and calls invalidate, so onDraw always paints from the latest
 * values and the setters can be called in any order.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The voice recording overlay: a microphone level meter and the seconds left while recording (state 0), a
 * "release to cancel" mark (state 1) or a "too short" mark (state 2).
 */
public class ChatVolumeView extends View {

	private static final int STATE_RECORDING = 0;
	private static final int STATE_CANCEL = 1;
	private static final int STATE_TOO_SHORT = 2;
	private static final int BARS = 7;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private int state;
	private int power;
	/**
	 * -1 means no number is drawn; any value of 0 or more is drawn as given.
	 */
	private int seconds = -1;

	public ChatVolumeView(Context context) {
		this(context, null);
	}

	public ChatVolumeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setState(int state) {
		this.state = state;
		invalidate();
	}

	/** Microphone level, 0..100. */
	public void setPower(int power) {
		// Out-of-range input is clamped, e.g. 150 becomes 100 and -5 becomes 0.
		this.power = Math.max(0, Math.min(100, power));
		invalidate();
	}

	public void setSeconds(int seconds) {
		this.seconds = seconds;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		paint.setColor(0xB0000000);
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, w / 10f, w / 10f, paint);
		paint.setTextSize(h / 8f);
		if (state == STATE_RECORDING) {
			// Integer division decides how many bars are lit, e.g. power 50 gives 50 * 7 / 100 =
			// 3, so bars 0 to 2 are white; power 100 lights all 7, and anything below 15 lights
			// none.
			int lit = power * BARS / 100;
			float barH = h * 0.5f / BARS;
			for (int i = 0; i < BARS; i++) {
				paint.setColor(i < lit ? Color.WHITE : 0x40FFFFFF);
				// Bars stack upward from 70% of the height. Each one fills 70% of its slot, which
				// leaves a gap. Its half-width grows by 3% of the width per step, so higher bars
				// are wider.
				float bottom = h * 0.7f - i * barH;
				float half = w * (0.1f + 0.03f * i);
				rect.set(w / 2f - half, bottom - barH * 0.7f, w / 2f + half, bottom);
				canvas.drawRect(rect, paint);
			}
			if (seconds >= 0) {
				paint.setColor(Color.WHITE);
				canvas.drawText(String.valueOf(seconds), w / 2f, h * 0.9f, paint);
			}
		} else {
			// Any state other than 0 or 1, not only 2, takes the yellow exclamation branch.
			paint.setColor(state == STATE_CANCEL ? Color.RED : Color.YELLOW);
			paint.setStrokeWidth(w / 20f);
			float c = w / 2f;
			// Each cross arm reaches r from the centre, e.g. a 200 x 300 view gives r = 40.
			float r = Math.min(w, h) / 5f;
			if (state == STATE_CANCEL) {
				canvas.drawLine(c - r, h / 2f - r, c + r, h / 2f + r, paint);
				canvas.drawLine(c + r, h / 2f - r, c - r, h / 2f + r, paint);
			} else {
				canvas.drawText("!", c, h / 2f, paint);
			}
		}
	}
}
