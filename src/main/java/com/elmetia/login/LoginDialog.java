/*
 * A dialog that hosts the login pages. setContentRoot installs the page views through
 * setContentView2. close dismisses the dialog if it is showing, then posts "kt.login.dismiss" in
 * either case.
 */
package com.elmetia.login;

import android.content.Context;
import android.view.ViewGroup;

import com.lanvotec.notification.NotificationCenter;
import com.elmetia.core.ui.DismissableDialog;
import com.elmetia.widget.ControllerManager;

/**
 * 游戏调用 showLogin 时显示的登录对话框；关闭时通知 "kt.login.dismiss"
 */
public class LoginDialog extends DismissableDialog {

	public LoginDialog(Context context, ControllerManager manager) {
		super(context, manager);
	}

	public void setContentRoot(ViewGroup root) {
		setContentView2(root);
	}

	public void close(Context context) {
		if (isShowing()) {
			dismiss();
		}
		NotificationCenter.post("kt.login.dismiss");
	}
}
