/*
 * Keeps the full text and a list of link strings, and rebuilds every span from scratch whenever
 * either changes, so links may be added before or after the text. Each occurrence of each link
 * becomes an underlined ClickableSpan that reports the view and the link string to the listener.
 */
package com.elmetia.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/** TextView whose given parts (e.g. "Terms of service" in a policy sentence) are links reported to a listener. */
public class KTLinkableTextView extends TextView {

	public interface OnLinkClickListener {
		void onLinkClick(View view, String text);
	}

	private final ArrayList<String> links = new ArrayList<String>();
	private String fullText;
	private OnLinkClickListener linkListener;

	public KTLinkableTextView(Context context) {
		super(context);
	}

	public KTLinkableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnLinkClickListener(OnLinkClickListener listener) {
		this.linkListener = listener;
	}

	public void addLinkText(String link) {
		if (link != null && link.length() > 0) {
			links.add(link);
			render();
		}
	}

	public void setFullText(String text) {
		this.fullText = text;
		render();
	}

	private void render() {
		// Until setFullText is called, added links are only stored.
		if (fullText == null) {
			return;
		}
		SpannableString ss = new SpannableString(fullText);
		for (final String link : links) {
			int from = fullText.indexOf(link);
			while (from >= 0) {
				ss.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						if (linkListener != null) {
							// The listener is read at click time, so it may be set after
							// rendering.
							linkListener.onLinkClick(widget, link);
						}
					}

					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setUnderlineText(true);
					}
				}, from, from + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The search resumes after the match, so overlapping occurrences are skipped: "aa"
				// in "aaa" gets a single span, at 0.
				from = fullText.indexOf(link, from + link.length());
			}
		}
		setText(ss);
		// Without LinkMovementMethod, taps would not reach the ClickableSpans.
		setMovementMethod(LinkMovementMethod.getInstance());
	}
}
