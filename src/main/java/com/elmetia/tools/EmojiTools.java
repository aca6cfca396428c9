package com.elmetia.tools;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;

import java.util.Arrays;
import java.util.List;

/**
 * The emoji of the SDK's emoji panel (Unicode emoji) and the text to insert for one.
 */
public class EmojiTools {
	public static final List<String> keys = Arrays.asList(
			"\ud83d\ude00", "\ud83d\ude01", "\ud83d\ude02", "\ud83d\ude03", "\ud83d\ude04", "\ud83d\ude05",
			"\ud83d\ude06", "\ud83d\ude09", "\ud83d\ude0a", "\ud83d\ude0b", "\ud83d\ude0d", "\ud83d\ude0e",
			"\ud83d\ude0f", "\ud83d\ude12", "\ud83d\ude13", "\ud83d\ude14", "\ud83d\ude16", "\ud83d\ude18",
			"\ud83d\ude1a", "\ud83d\ude1c", "\ud83d\ude1d", "\ud83d\ude1e", "\ud83d\ude20", "\ud83d\ude21",
			"\ud83d\ude22", "\ud83d\ude23", "\ud83d\ude24", "\ud83d\ude25", "\ud83d\ude28", "\ud83d\ude29",
			"\ud83d\ude2a", "\ud83d\ude2b", "\ud83d\ude2d", "\ud83d\ude30", "\ud83d\ude31", "\ud83d\ude32",
			"\ud83d\ude33", "\ud83d\ude35", "\ud83d\ude37", "\ud83d\udc4d", "\ud83d\udc4e", "\ud83d\udc4f",
			"\ud83d\ude4f", "\ud83d\udcaa", "\u2764", "\ud83c\udf89");

	/** The emoji as text to insert, drawn a little larger than the text around it. */
	public static CharSequence getEmoji(Context context, CharSequence key) {
		SpannableString s = new SpannableString(key);
		s.setSpan(new RelativeSizeSpan(1.2f), 0, s.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}
}
