package com.elmetia.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An icon-only button that shows its word under its icon: the string named as its drawable + "_label"
 * (toolbar_back -> toolbar_back_label), in the view's android:textColor. No such string, no word.
 */
public class LabeledImageView extends ImageView {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int basePaddingBottom;
	private String label = "";

	public LabeledImageView(Context context) {
		this(context, null);
	}

	public LabeledImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.textColor});
		paint.setColor(a.getColor(0, 0xFF333333));
		a.recycle();
		paint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
		paint.setTextAlign(Paint.Align.CENTER);
		basePaddingBottom = getPaddingBottom();
		setLabel(attrs == null ? 0 : attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0));
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		setLabel(resId);
	}

	private void setLabel(int drawable) {
		Resources res = getResources();
		int id = drawable == 0 ? 0 : res.getIdentifier(res.getResourceEntryName(drawable) + "_label", "string",
				getContext().getPackageName());
		label = id == 0 ? "" : res.getString(id);
		setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
				basePaddingBottom + (id == 0 ? 0 : (int) Math.ceil(paint.getFontSpacing())));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = resolveSize(Math.max(getMeasuredWidth(), (int) Math.ceil(paint.measureText(label))), widthMeasureSpec);
		setMeasuredDimension(width, getMeasuredHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (label.length() > 0) {
			canvas.drawText(label, getWidth() / 2f, getHeight() - basePaddingBottom - paint.descent(), paint);
		}
	}
}
