/*
 * Shows the clear drawable as the right compound drawable only while the field is focused and
 * holds text, re-checking after each text or focus change. Touches on the strip holding the icon
 * are consumed and never reach the EditText. On release they empty the text and notify the
 * listener.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.lanvotec.foundation.res.ResourceIds;

/** EditText with a clear icon at its right while it holds text; tapping the icon empties it. */
public class KTClearableEditText extends EditText {

	public interface OnClearListener {
		void onClear(KTClearableEditText view);
	}

	private OnClearListener clearListener;
	private Drawable clearIcon;

	public KTClearableEditText(Context context) {
		this(context, null);
	}

	public KTClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With a resource id of 0 there is no icon, and the field acts as a plain EditText.
		if (ResourceIds.DrawableRes.clearInputButton != 0) {
			clearIcon = context.getResources().getDrawable(ResourceIds.DrawableRes.clearInputButton);
			// setCompoundDrawables uses the bounds as set, so they must be given here.
			clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
		}
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateIcon();
			}
		});
		updateIcon();
	}

	public void setOnClearListener(OnClearListener listener) {
		this.clearListener = listener;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		updateIcon();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The hit zone is the icon width plus the right padding, measured from the right edge,
		// e.g. width 300, padding 10 and icon 40 give x of 250 or more.
		if (clearIcon != null && getCompoundDrawables()[2] != null
				&& event.getX() >= getWidth() - getPaddingRight() - clearIcon.getBounds().width()) {
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				// Emptying the text triggers afterTextChanged, which hides the icon again.
				setText("");
				if (clearListener != null) {
					clearListener.onClear(this);
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void updateIcon() {
		Drawable[] d = getCompoundDrawables();
		boolean show = clearIcon != null && length() > 0 && isFocused();
		// Left, top and bottom drawables are kept as they are.
		setCompoundDrawables(d[0], d[1], show ? clearIcon : null, d[3]);
	}
}
