/*
 * Welcomes a user who has just registered and completes the login flow when they move on. The
 * welcome text uses the logged-in user's nickname. Both the continue button and onFinish call
 * LoginManager.onLoginFinished with the same settings, so leaving the page by either route
 * finishes the flow.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;

import java.util.HashMap;

/**
 * 手机注册成功：欢迎新用户，“继续”完成登录流程
 */
public class RegisterSuccessPage extends PageController {
	private LoginSettings loginSettings;

	public RegisterSuccessPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		if (params != null) {
			loginSettings = (LoginSettings) params.get("login_settings");
		}
		// A missing params map or entry falls back to a default LoginSettings.
		if (loginSettings == null) {
			loginSettings = new LoginSettings();
		}
	}

	@Override
	protected void configure(PageOptions options) {
		super.configure(options);
		options.layoutRes = ResourceIds.LayoutIds.registerSuccessPage;
	}

	@Override
	protected View createTitlebar(Context context) {
		ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
		options.titleText = context.getString(ResourceIds.StringIds.registerSuccessTitle);
		return ToolbarFactory.inflateToolbar(context, this, options);
	}

	@Override
	protected void onViewAttached(Context context, View view) {
		super.onViewAttached(context, view);
		TextView text = (TextView) view.findViewById(ResourceIds.ViewIds.registerSuccessText);
		// getLoginUser is read only when isLoggedIn is true; otherwise the welcome text is
		// formatted with an empty nickname.
		String nickname = LoginManager.isLoggedIn() ? LoginManager.getLoginUser().nickname : "";
		text.setText(StringFormatter.format(context.getString(ResourceIds.StringIds.loginWelcome), nickname));
		showContainer();
	}

	@Override
	public int[] getClickableIds() {
		return new int[] { ResourceIds.ViewIds.registerSuccessContinue };
	}

	@Override
	public void onClick2(View v) {
		if (v.getId() == ResourceIds.ViewIds.registerSuccessContinue) {
			LoginManager.onLoginFinished(getAppContext(), loginSettings, this);
		}
	}

	@Override
	public void onFinish(Context context) {
		// Ending the page any other way also finishes the login flow, using the given context
		// rather than getAppContext().
		LoginManager.onLoginFinished(context, loginSettings, this);
	}
}
