/*
 * Drives a password reset by phone. The phone field is prefilled from the params. Once
 * Tools.checkPassword accepts the password, the button sends the phone, new password and verify
 * code with countryInfo.regionCode through AccountApi.resetPasswordByPhone. On success the page
 * calls showWithoutAnimation and toasts passwordSetSuccess, and on failure PageUtils.showKTError
 * gets the extra value. The view ids go to AccountFormPage through the int-returning overrides,
 * and a country code from the params replaces the inherited countryInfo when the view attaches.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.CountryHelper;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.login.LoginSettings;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.tools.Tools;

import java.util.HashMap;

public class SetPasswordPage extends AccountFormPage {

	private LoginSettings loginSettings;
	/**
	 * Phone number from params under "cellPhoneNumber", used only to prefill the phone field. The
	 * reset request reads the field itself, so an edited number is what gets sent.
	 */
	private String phoneNumber2;
	/**
	 * Country code from params under "countryCode". A null or empty value leaves countryInfo as
	 * the superclass set it.
	 */
	protected String countryCode;

	public SetPasswordPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);

		if (params != null){
			this.loginSettings = (LoginSettings) params.get("login_settings");
			this.phoneNumber2 = (String) params.get("cellPhoneNumber");
			this.countryCode = (String) params.get("countryCode");
		}
	}

	@Override
	protected void configure(PageOptions pageOptions) {
		super.configure(pageOptions);
		pageOptions.layoutRes = ResourceIds.LayoutIds.setPassword;
	}


	@Override
	public void onClick2(View v) {
		int id = v.getId();
		// The typed phone is stored in the inherited phoneNumber before super.onClick2, so the
		// superclass sees the current text for this click.
		if (id == ResourceIds.ViewIds.setPasswordGetVerifyCode) {
			phoneNumber = ((TextView) getRootView().findViewById(applyStatusBarMargin())).getText().toString();
		}
		super.onClick2(v);
		if (id == ResourceIds.ViewIds.setPasswordButton){
			String phoneNumber1 = ((TextView) getRootView().findViewById(applyStatusBarMargin())).getText().toString();
			String password = ((TextView) getRootView().findViewById(flushPendingNotifications())).getText().toString();
			String verifyCodeStr = ((TextView) getRootView().findViewById(getVerifyCodeFieldId())).getText().toString();
			String verifyCode = verifyCodeStr;
			// If the password check fails, no reset request is sent from this click.
			if (Tools.checkPassword(getAppContext(), password)){
				int param = AccountApi.resetPasswordByPhone(countryInfo.regionCode, phoneNumber1, password, verifyCode, new KTNetRequestAdapter() {
					@Override
					public void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object content, Object extra) {
						if (isSuccess){
							showWithoutAnimation(getAppContext());
							StringFormatter.showToast(getAppContext().getResources().getString(ResourceIds.StringIds.passwordSetSuccess));
						}else {
							PageUtils.showKTError(extra);
						}
					}
				});

				// The request id returned by resetPasswordByPhone is registered with
				// addRequestTag, tying the pending request to this page.
				addRequestTag(param);
			}
		}
	}

	@Override
	protected int[] getClickableIds() {
		return new int[] {ResourceIds.ViewIds.setPasswordButton, ResourceIds.ViewIds.setPasswordCountryCode, ResourceIds.ViewIds.setPasswordGetVerifyCode};
	}

	@Override
	protected void onViewAttached(Context context, View parentView) {
		super.onViewAttached(context, parentView);
		// The lookup and updateCountryCode run only for a non-empty code. When one is given,
		// countryInfo.regionCode in the reset request comes from this code.
		if (!TextUtils.isEmpty(countryCode)){
			this.countryInfo = CountryHelper.getCountryInfo(context, countryCode);
			updateCountryCode();
		}
		TextView phoneNumbers = (TextView) parentView.findViewById(ResourceIds.ViewIds.setPasswordPhoneNumber);
		// Fills the phone field from phoneNumber2 after the country is settled, before the
		// container is shown.
		phoneNumbers.setText(phoneNumber2);
		showContainer();
	}

	@Override
	protected View createTitlebar(Context context) {
		ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
		options.showBackButton = true;
		options.titleText = context.getString(ResourceIds.StringIds.setPasswordTitle);
		return ToolbarFactory.inflateToolbar(context, this, options);
	}

	@Override
	protected int getVerifyCodeViewId() {
		return ResourceIds.ViewIds.setPasswordGetVerifyCode;
	}

	@Override
	protected int getVerifyCodeFieldId() {
		return ResourceIds.ViewIds.setPasswordVerifyCode;
	}

	@Override
	protected int getCountryCodeViewId() {
		return ResourceIds.ViewIds.setPasswordCountryCode;
	}

	@Override
	protected int updateGlobalClose() {
		return ResourceIds.ViewIds.setPasswordButton;
	}

	@Override
	protected int applyStatusBarMargin() {
		return ResourceIds.ViewIds.setPasswordPhoneNumber;
	}

	@Override
	protected int flushPendingNotifications() {
		return ResourceIds.ViewIds.setPasswordNewPassword;
	}

	@Override
	protected int getManager() {
		return 2;
	}

}
