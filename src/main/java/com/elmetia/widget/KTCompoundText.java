/*
 * Builds a spannable copy of the text. For each map entry with a non-null bitmap, every occurrence
 * of its key is covered by an ImageSpan of that bitmap scaled to the text size. setBitmaps has to
 * come before setCompoundText, because text already set is not rebuilt when the map changes.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * TextView for texts mixing words and small pictures: each key of the bitmap map, where it appears in the text, is
 * drawn as its bitmap (scaled to the text height).
 */
public class KTCompoundText extends TextView {

	private HashMap<String, Bitmap> bitmaps;

	public KTCompoundText(Context context) {
		super(context);
	}

	public KTCompoundText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBitmaps(HashMap<String, Bitmap> bitmaps) {
		this.bitmaps = bitmaps;
	}

	public void setCompoundText(String text) {
		if (text == null) {
			setText(null);
			return;
		}
		SpannableStringBuilder sb = new SpannableStringBuilder(text);
		if (bitmaps != null) {
			int size = (int) getTextSize();
			for (Map.Entry<String, Bitmap> e : bitmaps.entrySet()) {
				Bitmap bmp = e.getValue();
				int at = text.indexOf(e.getKey());
				if (bmp == null || at < 0) {
					continue;
				}
				// One drawable instance is shared by all spans of this key.
				BitmapDrawable d = new BitmapDrawable(getResources(), bmp);
				// Keeps the aspect ratio at the text height, e.g. text size 40 and a 60 x 30
				// bitmap give width 80.
				int w = bmp.getHeight() > 0 ? size * bmp.getWidth() / bmp.getHeight() : size;
				d.setBounds(0, 0, w, size);
				while (at >= 0) {
					sb.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), at, at + e.getKey().length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					// The search resumes after the match, so occurrences never overlap. An empty
					// key stops after the first span instead of matching the same index forever.
					at = e.getKey().length() > 0 ? text.indexOf(e.getKey(), at + e.getKey().length()) : -1;
				}
			}
		}
		setText(sb);
	}
}
