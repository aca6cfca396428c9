/*
 * Login page that signs in with a phone number and a password, built on AccountFormPage. It
 * supplies ids for the login button, number, password and country-code views, and zero for the
 * verification-code views, so no code button or timer is wired here. On attach it restores the
 * last login's region and phone number. Login runs through LoginManager.loginWithPhone, and
 * repeated 150202 failures for the same number open a reset-password dialog. Other clickable views
 * open SetPasswordPage or EmailLoginPage.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.elmetia.core.AppContext;
import com.elmetia.core.CountryHelper;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.widget.AlertDialogBuilder;

import java.util.HashMap;

public class PhoneLoginPage extends AccountFormPage {
	/**
	 * Number from the most recent 150202 failure; compared with the next failing number to decide
	 * whether it is a repeat.
	 */
	private String lastPhoneNumber;
	private EditText phoneNumberInput;
	/**
	 * Counts 150202 failures across numbers and is reset only when the dialog is shown. Trace: A
	 * fails (1, last=A), A fails (2, same number, dialog, back to 0). Another trace: A (1), B (2,
	 * last=B), B (3, dialog).
	 */
	private int failedLoginCount = 0;

	final boolean supportsNewApi = Build.VERSION.SDK_INT >= 12;
	private LoginSettings loginSettings;

	public PhoneLoginPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		// createTitlebar reads loginMode from these settings whenever sync sign-on is on, and they
		// are passed on to the pages this one opens.
		loginSettings = (LoginSettings) params.get("login_settings");
	}

	@Override
	protected void configure(PageOptions pageOptions) {
		super.configure(pageOptions);
		pageOptions.layoutRes = ResourceIds.LayoutIds.phoneLogin;
	}

	@Override
	protected String[] getNotificationNames() {
		return new String[]{"kt.snslogin.request"};
	}

	@Override
	protected View createTitlebar(Context context) {
		// In sync sign-on with a loginMode other than 1, no toolbar is built and null is returned;
		// in every other case a toolbar with a back button and title is built.
		boolean isGameLogin = LoginManager.isSyncSignOn() && loginSettings.loginMode != 1;
		if (!isGameLogin){
			ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
			options.showBackButton = true;
			options.titleText = context.getString(ResourceIds.StringIds.phoneLoginTitle);
			return ToolbarFactory.inflateToolbar(context, this, options);
		}
		return null;
	}

	@Override
	protected void onViewAttached(Context context, View parentView) {
		// Super runs first and sets countryInfo from the locale. The saved region then replaces
		// it, and because updateCountryCode clears the fields, the saved number must be restored
		// after it.
		super.onViewAttached(context, parentView);
		String regionCode = LoginManager.getLastLoginRegionCode();
		if (!TextUtils.isEmpty(regionCode)) {
			countryInfo = CountryHelper.getCountryInfo(context, regionCode);
			updateCountryCode();
		}
		String lastPhoneNumber = LoginManager.getLastLoginPhoneNumber();
		phoneNumberInput = (EditText) parentView.findViewById(ResourceIds.ViewIds.phoneLoginNumber);
		if(lastPhoneNumber != null) {
			phoneNumberInput.setText(lastPhoneNumber);
			if (supportsNewApi) {
			}
		}
		showContainer();
	}

	@Override
	public void onDestroy(Context context) {
		lastPhoneNumber = null;
		super.onDestroy(context);
	}

	@Override
	public void onClick2(View v) {
		// Super handles the country-code picker. Its verification-code branch matches only views
		// whose id equals getVerifyCodeViewId, which is zero here.
		super.onClick2(v);

		int id = v.getId();
		if (id == ResourceIds.ViewIds.phoneLoginButton) {
			if (countryInfo == null) {
				return;
			}
			recycleRootView();
			final View rootView = getRootView();
			final EditText phoneNumberEdit = (EditText) rootView.findViewById(ResourceIds.ViewIds.phoneLoginNumber);
			final String phoneNumber = phoneNumberEdit.getEditableText().toString();
			final EditText passEdit = (EditText) rootView.findViewById(ResourceIds.ViewIds.phoneLoginPassword);
			final String password = passEdit.getEditableText().toString();
			// Input stays blocked until the callback runs, where it is unblocked first in both
			// success and failure.
			blockInput();
			LoginManager.loginWithPhone(countryInfo, phoneNumber, password, new KTAccountManager.KTLoginListener() {
				@Override
				public void onLoginResult(boolean isSuccess, KTUser user, KTError errorInfo) {
					unblockInput();
					if (isSuccess) {
						StringFormatter.showToast(StringFormatter.format(AppContext.getContext().getString(ResourceIds.StringIds.loginWelcome), user.getNickname()));
						LoginManager.onLoginFinished(getAppContext(), loginSettings, PhoneLoginPage.this);
					}else {
						// Only error 150202 feeds the repeat counter; every other error just shows
						// its description.
						if (errorInfo.code == 150202){
							failedLoginCount++;
							if (phoneNumber.equals(lastPhoneNumber)){
								if (failedLoginCount >= 2){
									failedLoginCount = 0;
									showPhoneConfirmDialog();
								}else {
									StringFormatter.showToast(errorInfo.description);
								}
							}else {
								lastPhoneNumber = phoneNumber;
								StringFormatter.showToast(errorInfo.description);
							}
						}else {
							StringFormatter.showToast(errorInfo.description);
						}
					}
				}
			});
		}else if (id == ResourceIds.ViewIds.phoneLoginForgotPassword){
			if (countryInfo == null) {
				return;
			}
			// A non-empty number is forwarded so the reset page can prefill it; an empty one is
			// left out of the params.
			String cellPhoneNumber = this.phoneNumberInput.getText().toString();

			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("login_settings", loginSettings);
			params.put("countryCode", countryInfo.regionCode);
			if (!TextUtils.isEmpty(cellPhoneNumber))
				params.put("cellPhoneNumber", cellPhoneNumber);
			SetPasswordPage page = new SetPasswordPage(getAppContext(), null, params);
			pushController(getAppContext(), page);
		}else if (id == ResourceIds.ViewIds.phoneLoginEmail){
			//email login
			HashMap<String, Object> params = new HashMap<String, Object>();
			// EmailLoginPage receives the settings under the key "settings", and this page is then
			// hidden without animation.
			params.put("settings", loginSettings);
			EmailLoginPage page = new EmailLoginPage(getAppContext(), null, params);
			pushController(getAppContext(), page);
			hideWithoutAnimation(getAppContext());
		}
	}

	/**
	 * The number is captured when the dialog is built. Cancel does nothing in its handler, and the
	 * reset button opens SetPasswordPage with the same params as the forgot-password link.
	 */
	private void showPhoneConfirmDialog(){
		Context context = getAppContext();
		AlertDialogBuilder builder = new AlertDialogBuilder(context, ResourceIds.LayoutIds.alertDialog);

		builder.setTitle(context.getString(ResourceIds.StringIds.loginFailedPrompt));
		builder.setNegativeButton(context.getString(ResourceIds.StringIds.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		final String phoneNumber = this.phoneNumberInput.getText().toString();
		builder.setPositiveButton(context.getString(ResourceIds.StringIds.resetPassword), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("login_settings", loginSettings);
				params.put("countryCode", countryInfo.regionCode);
				if (!TextUtils.isEmpty(phoneNumber))
					params.put("cellPhoneNumber", phoneNumber);
				SetPasswordPage page = new SetPasswordPage(getAppContext(), null, params);
				pushController(getAppContext(), page);
			}
		});
		builder.show();
	}

	@Override
	protected int[] getClickableIds() {
		// The country-code view is made clickable here so that the base class's picker branch
		// receives its clicks.
		return new int[]{ResourceIds.ViewIds.phoneLoginButton, ResourceIds.ViewIds.phoneLoginForgotPassword, ResourceIds.ViewIds.phoneLoginEmail, ResourceIds.ViewIds.phoneLoginCountryCode};
	}

	@Override
	protected int getVerifyCodeViewId() {
		// Zero means the base class never creates verifyCodeButton or sendCodeCondition and never
		// registers as the timer listener.
		return 0;
	}

	@Override
	protected int getVerifyCodeFieldId() {
		return 0;
	}

	@Override
	protected int getCountryCodeViewId() {
		return ResourceIds.ViewIds.phoneLoginCountryCode;
	}

	@Override
	protected int updateGlobalClose() {
		return ResourceIds.ViewIds.phoneLoginButton;
	}

	@Override
	protected int applyStatusBarMargin() {
		return ResourceIds.ViewIds.phoneLoginNumber;
	}

	@Override
	protected int flushPendingNotifications() {
		return ResourceIds.ViewIds.phoneLoginPassword;
	}

	@Override
	protected int getManager() {
		// Passed only to AccountApi.requestVerifyCode, which this page never reaches because its
		// verification-code view id is zero.
		return 0;
	}
}
