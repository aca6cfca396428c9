package com.elmetia.widget;

import android.content.Context;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.res.ResourceIds;

/**
 * An icon + count button (like, favourite, reply) over a view holding ViewIds.actionButtonIcon and
 * ViewIds.actionButtonText (layout action_button_item). Checked = the icon shows its selected state.
 */
public class ActionButton {

	private final View root;
	private final ImageView icon;
	private final TextView text;

	public ActionButton(Context context, View root) {
		this.root = root;
		this.icon = (ImageView) root.findViewById(ResourceIds.ViewIds.actionButtonIcon);
		this.text = (TextView) root.findViewById(ResourceIds.ViewIds.actionButtonText);
	}

	public View getView() {
		return root;
	}

	public void setIcon(int resId) {
		if (icon != null) {
			icon.setImageResource(resId);
		}
	}

	public void setText(String value) {
		if (text != null) {
			text.setText(value);
		}
	}

	public void setCount(int count) {
		setText(count > 0 ? String.valueOf(count) : "");
	}

	/** Selected state of the button; animate plays a short pop on the icon (a new like). */
	public void setChecked(Context context, boolean checked, boolean animate) {
		root.setSelected(checked);
		if (icon != null) {
			icon.setSelected(checked);
			if (animate && checked) {
				ScaleAnimation pop = new ScaleAnimation(1f, 1.3f, 1f, 1.3f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
						ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
				pop.setDuration(150);
				pop.setRepeatCount(1);
				pop.setRepeatMode(ScaleAnimation.REVERSE);
				icon.startAnimation(pop);
			}
		}
	}
}
