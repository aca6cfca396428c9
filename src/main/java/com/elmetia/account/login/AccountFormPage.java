/*
 * Base page for phone-number account forms. Subclasses return view ids from abstract methods, and
 * zero means the view is absent. onViewAttached turns the text fields into validated conditions
 * that gate an action button and an optional verification-code button. The code button is also
 * gated on the shared StringFormatter countdown timer, whose callbacks on this page refresh that
 * gate and the button label. The country starts from the device locale and can be changed through
 * a picker. Each change reapplies a region-specific length rule and clears the entered fields.
 * onDestroy detaches the timer listener and releases both enablers.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.CountdownTimer;
import com.lanvotec.util.DensityUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.CountryHelper;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.model.CountryInfo;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.validation.DataTypeRule;
import com.elmetia.validation.LengthRule;
import com.elmetia.validation.NotEmptyRule;
import com.elmetia.validation.TextViewValidator;
import com.elmetia.validation.Validatable;
import com.elmetia.validation.ViewEnabler;
import com.elmetia.widget.menu.ActionDialog;
import com.elmetia.widget.menu.MenuItemImpl;

import java.util.HashMap;
import java.util.Locale;

public abstract  class AccountFormPage extends PageController implements CountdownTimer.TimerListener {
	private ViewEnabler actionButton;
	private ViewEnabler verifyCodeButton;
	/**
	 * True only while the shared countdown is idle; the timer callbacks call notifyObservers on it
	 * so the code button re-evaluates when a countdown starts or ends.
	 */
	private Validatable sendCodeCondition;

	private TextViewValidator phoneField;
	private TextViewValidator verifyCodeField;
	private TextViewValidator passwordField;
	/**
	 * Created lazily and then kept, so the same instance that was added for CN can later be passed
	 * to removeRule when another region is chosen.
	 */
	private Validatable.ValidationRule phoneFormatter;

	protected String phoneNumber;
	protected CountryInfo countryInfo;

	public AccountFormPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
	}


	@Override
	protected void onViewAttached(Context context, View parentView) {
		super.onViewAttached(context, parentView);
		// The id from updateGlobalClose is the main action button. Later steps add conditions to
		// actionButton without a null check, so subclasses are expected to return a nonzero id
		// here.
		int actionBtn = updateGlobalClose();
		if (actionBtn != 0){
			actionButton = new ViewEnabler(parentView.findViewById(actionBtn));
		}

		int verifyCodeBtn = getVerifyCodeViewId();
		if (verifyCodeBtn != 0){
			verifyCodeButton = new ViewEnabler(parentView.findViewById(verifyCodeBtn));
			// The timer comes from StringFormatter rather than from this page, and this page
			// registers as its listener to receive start, tick and finish callbacks.
			final CountdownTimer timer = StringFormatter.getTimer();
			timer.setListener(this);
			sendCodeCondition = new Validatable() {
				@Override
				public boolean isValid() {
					return !timer.isRunning();
				}
			};
			verifyCodeButton.addCondition(sendCodeCondition);
		}

		//phone text field
		int phone = applyStatusBarMargin();
		if (phone != 0){
			TextView phoneView = (TextView) parentView.findViewById(phone);
			phoneField = new TextViewValidator(phoneView);
			phoneField.addRule(NotEmptyRule.getInstance());
			phoneField.addRule(new DataTypeRule(2));
			actionButton.addCondition(phoneField);
			if (verifyCodeButton != null)
				verifyCodeButton.addCondition(phoneField);
		}
		//password field
		int password = flushPendingNotifications();
		if (password != 0){
			TextView passwordView = (TextView) parentView.findViewById(password);
			passwordView.setVisibility(View.VISIBLE);
			passwordField = new TextViewValidator(passwordView);
			PageUtils.applyAgeRestriction(passwordField);
			actionButton.addCondition(passwordField);
		}

		//verify code field
		int verifyCode = getVerifyCodeFieldId();
		if (verifyCode != 0){
			TextView verifyCodeView = (TextView) parentView.findViewById(verifyCode);
			verifyCodeField = new TextViewValidator(verifyCodeView);
			verifyCodeField.addRule(NotEmptyRule.getInstance());
			verifyCodeField.addRule(new DataTypeRule(2));
			actionButton.addCondition(verifyCodeField);
		}

		//country code
		int countryCodeView = getCountryCodeViewId();
		Configuration config = context.getResources().getConfiguration();
		Locale locale = config.locale;
		String country = locale.getCountry();

		if (country != null){
			countryInfo = CountryHelper.getCountryInfo(context, country);
		}

		// countryInfo is resolved before this call because updateCountryCode does nothing while it
		// is null.
		if (countryCodeView != 0){
			updateCountryCode();
		}
		// Evaluated only after every condition is attached, so the initial enabled state reflects
		// all fields at once.
		if (verifyCodeButton != null)
			verifyCodeButton.evaluate();
		actionButton.evaluate();
	}

	/**
	 * Shows the region and dial code joined by a plus, e.g. regionCode "CN" and dialCode "86" give
	 * "CN+86". It then swaps the length rule and empties every present field.
	 */
	protected void updateCountryCode(){
		if (countryInfo != null){
			TextView countryView = ((TextView)getRootView().findViewById(getCountryCodeViewId()));
			countryView.setText(countryInfo.regionCode + "+" + countryInfo.dialCode);

			// A LengthRule of 11 applies only to region CN. notifyObservers re-runs validation, so
			// a number that was valid under the old country is rechecked at once.
			if ("CN".equalsIgnoreCase(countryInfo.regionCode)){
				if (phoneFormatter == null){
					phoneFormatter = new LengthRule(11);
				}
				phoneField.addRule(phoneFormatter);
				phoneField.notifyObservers();
			}else {
				phoneField.removeRule(phoneFormatter);
				phoneField.notifyObservers();
			}

			// Clearing the phone, password and code fields keeps input typed for the previous
			// country from being submitted under the new one.
			int id = applyStatusBarMargin();
			if (id != 0){
				((EditText)getRootView().findViewById(id)).setText("");
			}

			id = flushPendingNotifications();
			if (id != 0){
				((EditText)getRootView().findViewById(id)).setText("");
			}

			id = getVerifyCodeFieldId();
			if (id != 0){
				((EditText)getRootView().findViewById(id)).setText("");
			}
		}
	}

	protected abstract int getVerifyCodeViewId();
	protected abstract int getVerifyCodeFieldId();
	protected abstract int getCountryCodeViewId();
	protected abstract int updateGlobalClose();
	protected abstract int applyStatusBarMargin();
	protected abstract int flushPendingNotifications();
	protected abstract int getManager();

	@Override
	public void onClick2(final View v) {
		int id = v.getId();
		if (id == getVerifyCodeViewId()) {
			if (countryInfo == null) {
				return;
			}
			final String phoneAreaCode = countryInfo.regionCode;
			CountdownTimer timer = StringFormatter.getTimer();
			// If the countdown is already running the click is ignored. Otherwise the button is
			// disabled at once so a second tap cannot send a duplicate request.
			if (!timer.isRunning()) {
				v.setEnabled(false);
				int param = AccountApi.requestVerifyCode(phoneAreaCode, phoneNumber, getManager(), new KTNetRequestAdapter() {
					@Override
					public void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object content, Object extra) {
						if (isSuccess) {
							CountdownTimer timer = StringFormatter.getTimer();
							// Rechecked inside the callback because the countdown may have started
							// while the request was in flight. On success the running timer keeps
							// the button disabled through sendCodeCondition.
							if (!timer.isRunning()) {
								timer.start();
							}
							StringFormatter.showToast(ResourceIds.StringIds.verifyCodeSent);
						} else {
							// Only a failure re-enables the button so the user can retry.
							v.setEnabled(true);
							PageUtils.showKTError(extra);
						}
					}
				});
				addRequestTag(param);
			}
		}else if (id == getCountryCodeViewId()){
			Context context = getAppContext();
			DensityUtil.hideKeyboard(getRootView());

			CountryInfo current = null;
			// The current entry is looked up again by region code before being passed to the
			// picker as the current selection.
			if (countryInfo != null) {
				current = CountryHelper.getCountryInfo(getAppContext(), countryInfo.regionCode);
			}
			PopupMenuHelper.MenuOptions menuOptions = new PopupMenuHelper.MenuOptions();
			menuOptions.anchorView = v;
			menuOptions.listener = new ActionDialog.ActionListener() {
				@Override
				public void onDismiss(ActionDialog actionDialog) {
				}

				@Override
				public void onItemChosen(ActionDialog actionDialog, MenuItem menuItem) {
					MenuItemImpl item = (MenuItemImpl) menuItem;
					CountryInfo clickedItem = (CountryInfo) item.getTag();
					// Picking the country that is already selected is ignored, so the fields are
					// not wiped for no change.
					if (countryInfo == null || !countryInfo.id.equals(clickedItem.id)) {
						countryInfo = clickedItem;
						updateCountryCode();
					}
				}
			};
			fillVisibleRect(menuOptions);
			PageUtils.showCountryCodePicker(context, current, menuOptions);
		}
	}

	@Override
	public void onDestroy(Context context) {
		// The timer outlives this page, so the listener is cleared first; otherwise later ticks
		// would call back into a destroyed page.
		StringFormatter.getTimer().setListener(null);
		actionButton.release();
		if (verifyCodeButton != null){
			verifyCodeButton.release();
		}
		super.onDestroy(context);
	}

	protected ViewEnabler showActions(){
		return actionButton;
	}

	@Override
	public void onTimerStart(CountdownTimer timer) {
		sendCodeCondition.notifyObservers();
	}

	@Override
	public void onTick(CountdownTimer timer, int remaining) {
		// Rewrites the code button label every tick, using the countdown format string filled with
		// the remaining value.
		TextView verifyCodeView = ((TextView) getRootView().findViewById(getVerifyCodeViewId()));
		String fmt = getAppContext().getString(ResourceIds.StringIds.verifyCodeCountdown);
		String countingDown = StringFormatter.format(fmt, remaining);
		verifyCodeView.setText(countingDown);
	}

	@Override
	public void onTimerFinish(CountdownTimer timer) {
		// Re-enables sending through the condition and restores the button's default label.
		sendCodeCondition.notifyObservers();
		((TextView) getRootView().findViewById(getVerifyCodeViewId())).setText(getAppContext().getString(ResourceIds.StringIds.getVerifyCode));
	}
}
