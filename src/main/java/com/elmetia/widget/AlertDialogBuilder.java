/*
 * Collects a title, a message, two buttons and a cancel flag; show() then builds a new Dialog from
 * the given layout and binds those values to whichever of the expected views the layout has. A
 * view the layout lacks is skipped. Each show() call makes a separate dialog from the values set
 * so far.
 */
package com.elmetia.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lanvotec.foundation.res.ResourceIds;

/**
 * Builds a dialog from a layout with the lanvotec_dialog_* views (title, message, positive / negative button).
 * A pressed button closes the dialog, then its listener is called with BUTTON_POSITIVE / BUTTON_NEGATIVE.
 */
public class AlertDialogBuilder {

	private final Context context;
	private final int layoutRes;
	private String title;
	private String message;
	private String positiveText;
	private String negativeText;
	private DialogInterface.OnClickListener positiveListener;
	private DialogInterface.OnClickListener negativeListener;
	private boolean cancelable = true;

	public AlertDialogBuilder(Context context, int layoutRes) {
		this.context = context;
		this.layoutRes = layoutRes;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
		this.positiveText = text;
		this.positiveListener = listener;
	}

	public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
		this.negativeText = text;
		this.negativeListener = listener;
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	public void show() {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View root = LayoutInflater.from(context).inflate(layoutRes, null);
		dialog.setContentView(root);
		if (dialog.getWindow() != null) {
			// A transparent window background lets the layout's own background show instead of the
			// default window frame.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		}
		dialog.setCancelable(cancelable);

		View titleBox = root.findViewById(ResourceIds.IdRes.dialogTitleContainer);
		TextView titleView = (TextView) root.findViewById(ResourceIds.IdRes.dialogTitle);
		if (titleView != null) {
			titleView.setText(title);
		}
		// A null title hides the whole title container when the layout has one, or just the title
		// view otherwise; an empty string still shows it.
		if (titleBox != null) {
			titleBox.setVisibility(title == null ? View.GONE : View.VISIBLE);
		} else if (titleView != null && title == null) {
			titleView.setVisibility(View.GONE);
		}
		TextView messageView = (TextView) root.findViewById(ResourceIds.IdRes.dialogMessage);
		if (messageView != null) {
			messageView.setText(message);
		}
		bindButton(dialog, root.findViewById(ResourceIds.IdRes.dialogPositiveButton), positiveText, positiveListener,
				DialogInterface.BUTTON_POSITIVE);
		bindButton(dialog, root.findViewById(ResourceIds.IdRes.dialogNegativeButton), negativeText, negativeListener,
				DialogInterface.BUTTON_NEGATIVE);
		dialog.show();
	}

	/**
	 * A null text hides the button, so a dialog given only a positive text shows one button; a
	 * button that is not a TextView keeps its own label.
	 */
	private static void bindButton(final Dialog dialog, View button, String text,
			final DialogInterface.OnClickListener listener, final int which) {
		if (button == null) {
			return;
		}
		if (text == null) {
			button.setVisibility(View.GONE);
			return;
		}
		if (button instanceof TextView) {
			((TextView) button).setText(text);
		}
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed first, then the listener gets it with BUTTON_POSITIVE or
				// BUTTON_NEGATIVE; a null listener just closes it.
				dialog.dismiss();
				if (listener != null) {
					listener.onClick(dialog, which);
				}
			}
		});
	}
}
