package com.elmetia.core.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.DensityUtil;

/**
 * Dialog that hosts a DialogFrame. The constructor attaches the frame, the back key goes to the
 * frame instead of the default handling, and onDialogClosed hides the keyboard, releases the frame
 * and posts a window-closed notification.
 */
public class FrameDialog extends BaseDialog {
	private DialogFrame frame;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This replaces the empty listener installed by BaseDialog.onCreate with another empty
		// one.
		setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {

			}
		});
	}
	public FrameDialog(Context context, DialogFrame frame) {
		super(context);
		this.frame = frame;
		this.frame.attach(this);
	}
	@Override
	public void onBackPressed() {
		frame.onBack(getContext());
	}
	@Override
	public void onDialogClosed(Context context) {
		// 释放键盘
		DensityUtil.hideKeyboard(this);
		frame = null;
		NotificationCenter.post("elmetia.window.closed");
	}
}
