/*
 * Abstract base for the dialogs here. The constructor gives the window no title, a fully
 * transparent background and pan mode for the soft keyboard, makes the dialog non-cancelable and
 * registers it with ControllerManager as the current DialogCallback. dismiss() clears that
 * registration before closing.
 */
package com.elmetia.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.elmetia.res.ResourceIds;

public abstract class BaseDialog extends Dialog implements DialogCallback {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This empty listener replaces any dismiss listener set before onCreate.
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				
			}
		});
	}

	public BaseDialog(Context context) {
		super(context);
		Window w = getWindow();
		// requestFeature must come before any content is set, which is why it sits in the
		// constructor.
		w.requestFeature(Window.FEATURE_NO_TITLE);
		w.setBackgroundDrawable(new ColorDrawable(0x00000000));
		w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// Back presses and outside taps therefore do not close the dialog by default.
		setCancelable(false);
		ControllerManager.setDialogCallback(this);
		w.setWindowAnimations(ResourceIds.StyleIds.DIALOG_WINDOW);
	}

	@Override
	public void setContentView2(View view) {
		setContentView(view);
	}

	@Override
	public void dismiss() {
		// The registration is cleared first, so ControllerManager no longer points at this dialog
		// once it closes.
		ControllerManager.setDialogCallback((DialogCallback)null);
		super.dismiss();
	}

}
