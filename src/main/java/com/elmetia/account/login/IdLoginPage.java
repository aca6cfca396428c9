/*
 * Lets a user who cannot sign in ask for a password-reset mail for the account typed in the field.
 * An account passed in the page params prefills the field, and a ViewEnabler keeps the submit
 * button enabled only while the field is not empty. A tap sends the trimmed text through
 * LoginManager.resetPassword, with input blocked until the result arrives.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.elmetia.core.ElmeTiaAPIInternal;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTError;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.validation.NotEmptyRule;
import com.elmetia.validation.TextViewValidator;
import com.elmetia.validation.ViewEnabler;

import java.util.HashMap;

/**
 * 帐号登录遇到困难（忘记密码）：向帐号的邮箱发送重设密码邮件
 */
public class IdLoginPage extends PageController {
	private String account;
	private ViewEnabler submitEnabler;

	public IdLoginPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		// params may be null; the "data" entry, when present, must be a String and becomes the
		// prefill.
		if (params != null) {
			account = (String) params.get("data");
		}
	}

	@Override
	protected void configure(PageOptions options) {
		super.configure(options);
		options.layoutRes = ResourceIds.LayoutIds.idLoginPage;
	}

	@Override
	protected View createTitlebar(Context context) {
		ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
		options.showBackButton = true;
		options.titleText = context.getString(ResourceIds.StringIds.idLoginTitle);
		return ToolbarFactory.inflateToolbar(context, this, options);
	}

	@Override
	protected void onViewAttached(Context context, View view) {
		super.onViewAttached(context, view);
		EditText accountEdit = (EditText) view.findViewById(ResourceIds.ViewIds.idLoginAccount);
		// The text is set before the validator is built so that the first evaluate() already sees
		// the prefill and can enable the button.
		if (account != null) {
			accountEdit.setText(account);
		}
		submitEnabler = new ViewEnabler(view.findViewById(ResourceIds.ViewIds.idLoginSubmit));
		TextViewValidator accountValidator = new TextViewValidator(accountEdit);
		accountValidator.addRule(NotEmptyRule.getInstance());
		submitEnabler.addCondition(accountValidator);
		submitEnabler.evaluate();
		showContainer();
	}

	@Override
	public int[] getClickableIds() {
		return new int[] { ResourceIds.ViewIds.idLoginSubmit };
	}

	@Override
	public void onClick2(View v) {
		if (v.getId() != ResourceIds.ViewIds.idLoginSubmit) {
			return;
		}
		// The text is trimmed before sending, and the field is read again from the root view
		// rather than kept from onViewAttached.
		String email = ((EditText) getRootView().findViewById(ResourceIds.ViewIds.idLoginAccount)).getText().toString().trim();
		blockInput();
		LoginManager.resetPassword(email, new ElmeTiaAPIInternal.OnResetPasswordListener() {
			@Override
			public void onResetPasswordResult(boolean success, String email, KTError error) {
				// Input is unblocked first so both outcomes leave the page usable. On success the
				// toast is followed by showWithoutAnimation with the app context.
				unblockInput();
				if (success) {
					StringFormatter.showToast(ResourceIds.StringIds.resetMailSent);
					showWithoutAnimation(getAppContext());
				} else {
					PageUtils.showKTError(error);
				}
			}
		});
	}

	@Override
	public void onDestroy(Context context) {
		// submitEnabler is null when the view was never attached, and it is released before the
		// base teardown runs.
		if (submitEnabler != null) {
			submitEnabler.release();
		}
		super.onDestroy(context);
	}
}
