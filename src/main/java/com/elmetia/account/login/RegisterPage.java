/*
 * Drives the phone registration form. It reads the phone number, verify code and password fields,
 * checks the password with Tools.checkPassword, then calls LoginManager.loginWithPhoneAndCode with
 * the inherited countryInfo. On success it pushes RegisterSuccessPage carrying the same
 * LoginSettings, and on failure it toasts the error description. Input is blocked from the request
 * until its callback. The base AccountFormPage gets this layout's view ids through the
 * int-returning overrides, and a "kt.loginregister.finish" notification makes the page call
 * showWithoutAnimation.
 */
package com.elmetia.account.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.lanvotec.util.DensityUtil;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.tools.Tools;
import com.elmetia.validation.ViewEnabler;
import com.elmetia.widget.KTLinkableTextView;

import java.util.HashMap;

public class RegisterPage extends AccountFormPage {

	/**
	 * Taken from params under "login_settings". onViewAttached reads its loginMode, so the page
	 * needs this entry before its view attaches.
	 */
	private LoginSettings loginSettings;

	public RegisterPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		if (params != null) {
			this.loginSettings = (LoginSettings) params.get("login_settings");
		}
	}

	@Override
	protected void configure(PageOptions pageOptions) {
		super.configure(pageOptions);
		pageOptions.layoutRes = ResourceIds.LayoutIds.register;
	}

	@Override
	protected String[] getNotificationNames() {
		return new String[]{"kt.loginregister.finish"};
	}

	@Override
	public void onClick2(View v) {
		int id = v.getId();
		// The phone text is copied into the inherited phoneNumber before super.onClick2 runs, so
		// the superclass handling of this click sees what is typed now rather than an older value.
		if (id == ResourceIds.ViewIds.registerGetVerifyCode) {
			phoneNumber = ((TextView) getRootView().findViewById(applyStatusBarMargin())).getText().toString();
		}
		super.onClick2(v);
		if (id == ResourceIds.ViewIds.registerButton){
			refreshRootView();
			String cellPhone = ((TextView) getRootView().findViewById(applyStatusBarMargin())).getText().toString();
			String verifyCode = ((TextView) getRootView().findViewById(getVerifyCodeFieldId())).getText().toString();
			String password = ((TextView) getRootView().findViewById(flushPendingNotifications())).getText().toString();

			if (Tools.checkPassword(getAppContext(), password)){
				blockInput();
				// blockInput runs before the call, and unblockInput is the first step of the
				// callback on both outcomes, so the form takes no further input while the request
				// is pending.
				int param = LoginManager.loginWithPhoneAndCode(countryInfo, cellPhone, password, verifyCode, new KTAccountManager.KTLoginListener() {

					@Override
					public void onLoginResult(boolean isSuccess, KTUser user, KTError errorInfo) {
						unblockInput();
						if (isSuccess){
							HashMap<String, Object> params = new HashMap<String, Object>();
							// The same LoginSettings object is handed on, under the same key this
							// page read it from.
							params.put("login_settings", loginSettings);
							RegisterSuccessPage page = new RegisterSuccessPage(getAppContext(), null, params);
							pushController(getAppContext(), page);
						}else {
							StringFormatter.showToast(errorInfo.description);
						}
					}
				});
				// The int returned by the login call is registered with addRequestTag, tying the
				// pending request to this page.
				addRequestTag(param);
			}
		}
	}

	/**
	 * These are the ids of the three views this page treats as clickable. onClick2 branches on two
	 * of them and leaves the country code view to the superclass.
	 */
	@Override
	protected int[] getClickableIds() {
		return new int[]{ResourceIds.ViewIds.registerButton, ResourceIds.ViewIds.registerCountryCode, ResourceIds.ViewIds.registerGetVerifyCode};
	}

	@Override
	protected View createTitlebar(Context context) {
		ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
		options.showBackButton = true;
		options.titleText = context.getString(ResourceIds.StringIds.registerTitle);
		return ToolbarFactory.inflateToolbar(context, this, options);
	}

	@Override
	protected void onViewAttached(Context context, final View parentView) {
		super.onViewAttached(context, parentView);
		Activity activity = (Activity) context;
		if (loginSettings.loginMode == 1){
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, DensityUtil.dip2px(getAppContext(), 8.0F), 0, 0);
			params.gravity = Gravity.CENTER_HORIZONTAL;
		}
		// The ViewEnabler from showActions is evaluated once here, so its conditions are applied
		// to the fields as they stand when the view attaches.
		ViewEnabler actionConditionHandler = showActions();
		actionConditionHandler.evaluate();
		final KTLinkableTextView policyView = (KTLinkableTextView) parentView.findViewById(ResourceIds.ViewIds.registerPolicy);
		final String content = activity.getString(ResourceIds.StringIds.policyText);
		final String clause = activity.getString(ResourceIds.StringIds.policyClause);
		policyView.addLinkText(clause);
		policyView.setOnLinkClickListener(new KTLinkableTextView.OnLinkClickListener() {
			@Override
			public void onLinkClick(View view, String s) {
				// Only a click on the clause text acts; any other link text passed to the listener
				// is ignored.
				if (clause.equals(s)){
					DensityUtil.hideKeyboard(parentView);
					PageUtils.loadAccountPage(getAppContext(), RegisterPage.this);
					policyView.invalidate();
				}
			}
		});
		policyView.setFullText(content);
		showContainer();
	}

	private void refreshRootView(){
		getRootView();
	}

	@Override
	protected int getVerifyCodeViewId() {
		return ResourceIds.ViewIds.registerGetVerifyCode;
	}

	@Override
	protected int getVerifyCodeFieldId() {
		return ResourceIds.ViewIds.registerVerifyCode;
	}

	@Override
	protected int getCountryCodeViewId() {
		return ResourceIds.ViewIds.registerCountryCode;
	}

	@Override
	protected int updateGlobalClose() {
		return ResourceIds.ViewIds.registerButton;
	}

	@Override
	protected int applyStatusBarMargin() {
		return ResourceIds.ViewIds.registerPhoneNumber;
	}

	@Override
	protected int getManager() {
		return 0;
	}

	@Override
	protected int flushPendingNotifications() {
		return ResourceIds.ViewIds.registerPassword;
	}

	@Override
	protected void handleNotification(Notification notification) {
		super.handleNotification(notification);
		// Other notifications are left to super.handleNotification. Only this name makes the page
		// call showWithoutAnimation.
		if (notification.matches("kt.loginregister.finish")){
			showWithoutAnimation(getAppContext());
		}
	}
}
