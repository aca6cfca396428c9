/*
 * Registers a new account with an email and password, then hands the result to the shared
 * login-finish flow. Validators keep the register button enabled only while the email is non-empty
 * and 2 to 30 characters long and the password passes the rules added by
 * PageUtils.applyAgeRestriction. A tap then checks the email against EMAIL_PATTERN and the
 * password with Tools.checkPassword, then calls LoginManager.registerWithEmail with input blocked.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.tools.Tools;
import com.elmetia.validation.LengthRule;
import com.elmetia.validation.NotEmptyRule;
import com.elmetia.validation.TextViewValidator;
import com.elmetia.validation.ViewEnabler;

import java.util.HashMap;

/**
 * 海外版注册：邮箱+密码
 */
public class InternationalRegisterPage extends PageController {
	private static final String EMAIL_PATTERN = "^([a-zA-Z0-9_.-])+@(([a-zA-Z0-9-])+\\.)+([a-zA-Z0-9]{2,4})+$";

	private LoginSettings loginSettings;
	private ViewEnabler registerEnabler;

	public InternationalRegisterPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		if (params != null) {
			loginSettings = (LoginSettings) params.get("login_settings");
		}
		// Without settings in the params a default LoginSettings is used, so loginSettings is
		// never null when passed to onLoginFinished.
		if (loginSettings == null) {
			loginSettings = new LoginSettings();
		}
	}

	@Override
	protected void configure(PageOptions options) {
		super.configure(options);
		options.layoutRes = ResourceIds.LayoutIds.internationalRegisterPage;
	}

	@Override
	protected String[] getNotificationNames() {
		// The page registers only for the kt.loginregister.finish notification.
		return new String[] { "kt.loginregister.finish" };
	}

	@Override
	protected View createTitlebar(Context context) {
		ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
		options.showBackButton = true;
		options.titleText = context.getString(ResourceIds.StringIds.intlRegisterTitle);
		return ToolbarFactory.inflateToolbar(context, this, options);
	}

	@Override
	protected void onViewAttached(Context context, View view) {
		super.onViewAttached(context, view);
		registerEnabler = new ViewEnabler(view.findViewById(ResourceIds.ViewIds.intlRegisterButton));
		TextViewValidator email = new TextViewValidator((EditText) view.findViewById(ResourceIds.ViewIds.intlRegisterEmail));
		email.addRule(NotEmptyRule.getInstance());
		email.addRule(new LengthRule(2, 30));
		TextViewValidator password = new TextViewValidator((EditText) view.findViewById(ResourceIds.ViewIds.intlRegisterPassword));
		// The password rules come from PageUtils.applyAgeRestriction instead of being added here.
		PageUtils.applyAgeRestriction(password);
		registerEnabler.addCondition(email);
		registerEnabler.addCondition(password);
		registerEnabler.evaluate();
		showContainer();
	}

	@Override
	public int[] getClickableIds() {
		return new int[] { ResourceIds.ViewIds.intlRegisterButton };
	}

	@Override
	public void onClick2(View v) {
		if (v.getId() != ResourceIds.ViewIds.intlRegisterButton) {
			return;
		}
		View root = getRootView();
		String email = ((EditText) root.findViewById(ResourceIds.ViewIds.intlRegisterEmail)).getText().toString().trim();
		// The password is not trimmed, so leading and trailing spaces count as part of it; the
		// email is trimmed.
		String password = ((EditText) root.findViewById(ResourceIds.ViewIds.intlRegisterPassword)).getText().toString();
		// The enabler only checks emptiness and length, so the format is checked here, and a
		// malformed email stops with a toast before any request is sent.
		if (!email.matches(EMAIL_PATTERN)) {
			StringFormatter.showToast(ResourceIds.StringIds.emailInvalid);
			return;
		}
		// When this returns false the click ends without a request.
		if (!Tools.checkPassword(getAppContext(), password)) {
			return;
		}
		blockInput();
		int tag = LoginManager.registerWithEmail(email, password, new KTAccountManager.KTLoginListener() {
			@Override
			public void onLoginResult(boolean success, KTUser user, KTError error) {
				unblockInput();
				if (success) {
					// On success a welcome toast shows the new user's nickname, then
					// onLoginFinished runs with this page's settings; on failure error.description
					// is shown as a toast.
					StringFormatter.showToast(StringFormatter.format(getAppContext().getString(ResourceIds.StringIds.loginWelcome), user.getNickname()));
					LoginManager.onLoginFinished(getAppContext(), loginSettings, InternationalRegisterPage.this);
				} else {
					StringFormatter.showToast(error.description);
				}
			}
		});
		addRequestTag(tag);
	}

	@Override
	public void onDestroy(Context context) {
		// Null when the view was never attached.
		if (registerEnabler != null) {
			registerEnabler.release();
		}
		super.onDestroy(context);
	}
}
