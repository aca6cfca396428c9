package com.elmetia.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elmetia.tools.EmojiTools;

import java.util.LinkedHashMap;
import java.util.Map;

/** TextView that draws emoji keys as emoji images, and registered words (e.g. "recommended") as badges. */
public class KTEmojiText extends TextView {

	private final LinkedHashMap<String, Drawable> imageTags = new LinkedHashMap<String, Drawable>();

	public KTEmojiText(Context context) {
		super(context);
	}

	public KTEmojiText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** From now on, the word is drawn as this image wherever it appears in the texts set. */
	public void addImageTag(String word, Drawable drawable) {
		if (drawable.getBounds().isEmpty()) {
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		}
		imageTags.put(word, drawable);
	}

	public void setEmojiText(CharSequence text) {
		if (text == null) {
			setText(null);
			return;
		}
		CharSequence parsed = EmojiTools.getEmoji(getContext(), text);
		SpannableStringBuilder sb = new SpannableStringBuilder(parsed != null ? parsed : text);
		for (Map.Entry<String, Drawable> tag : imageTags.entrySet()) {
			String word = tag.getKey();
			int from = sb.toString().indexOf(word);
			while (from >= 0) {
				sb.setSpan(new ImageSpan(tag.getValue(), ImageSpan.ALIGN_BASELINE), from, from + word.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				from = sb.toString().indexOf(word, from + word.length());
			}
		}
		setText(sb);
	}
}
