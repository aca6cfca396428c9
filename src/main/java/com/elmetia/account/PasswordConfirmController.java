/*
 * Asks for the account password to finish binding an email address. The password is checked
 * locally for a length of 6 to 18 and for letters and digits only, then sent with the address to
 * the bind API. On a reply whose result is 1, the logged-in user's email and password state are
 * updated and saved, and an EmailBindController is presented with the same params map. The confirm
 * button is enabled or disabled by a ViewEnabler that watches the password field.
 */
package com.elmetia.account;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserModel;
import com.elmetia.open.KTError;
import com.elmetia.page.PageController;
import com.elmetia.tools.StringFormatter;
import com.elmetia.tools.Tools;
import com.elmetia.res.ResourceIds;
import com.elmetia.validation.TextViewValidator;
import com.elmetia.validation.ViewEnabler;
import com.elmetia.widget.Controller;

import java.util.HashMap;

import org.json.JSONObject;

public class PasswordConfirmController extends PageController {
	private EditText passwordInput;
	private TextView sendButton;
	private TextView emailView;
	private String email;
	/**
	 * Kept whole so it can be passed on unchanged to the result page.
	 */
	private HashMap<String, Object> params;

	public PasswordConfirmController(Context context, Intent intent,
			HashMap<String, Object> params) {
		super(context, intent, params);
		email = (String) params.get("email");
		this.params = params;
	}

	@Override
	protected void configure(PageOptions options) {
		super.configure(options);
		options.layoutRes = ResourceIds.LayoutIds.emailPasswordPage;
	}

	@Override
	protected void onViewAttached(Context context, View view) {
		super.onViewAttached(context, view);
		findViews(view);
		showEmail();
		bindClickListeners();
		setupValidation();
		showContainer();
	}

	private void bindClickListeners() {
		sendButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				String password = passwordInput.getText().toString();
				// The request is sent only when validatePassword accepts the text; on a rejection
				// it has already shown a toast.
				if (validatePassword(password)) {
					int tag = AccountApi.bindEmail(email,
							password,
							new KTNetRequestAdapter() {
								@Override
								public void onNetRequestComplete(
										KTNetRequest request,
										boolean successed, Object result,
										Object error) {
									if (successed) {
										JSONObject jObject = (JSONObject) result;
										int result2 = jObject
												.optInt("result");
										if (result2 == 1) {
											// The email and passwordState 1 are set together, and
											// saveCurrentUser persists both before the result page
											// opens.
											UserModel userModel = LoginManager
													.getLoginUser();
											userModel.email = email;
											userModel.passwordState = 1;
											LoginManager.saveCurrentUser(getAppContext());
											// The result page gets this page's params. No "resend"
											// key is added here, so it sends no second bind
											// request unless the caller's map already held one.
											Controller emailSuccessController = new EmailBindController(
													getAppContext(), null,
													params);
											present(emailSuccessController);
										} else {
											PageUtils.showKTError(error);
										}
									} else {
										// A failed request shows an error only when the error
										// object is a KTError; other failures are silent.
										if (error instanceof KTError) {
											PageUtils.showKTError(error);
										}
									}
								}
							});
					addRequestTag(tag);
				}
			}
		});
	}

	/**
	 * Returns true only if the text passes every check; each rejection shows a toast and returns
	 * false. The length message is filled with 6 and 18, and length is measured by
	 * Tools.getLength.
	 */
	private boolean validatePassword(String password) {
		boolean passwordVali = false;
		Context mContext = getAppContext();
		// This branch runs only when the password field is missing or hidden and the text is
		// empty; it shows the same length message.
		if ((passwordInput == null || passwordInput.getVisibility() == View.GONE)
				&& (password == null || password.length() < 1)) {
			String content = mContext
					.getString(ResourceIds.StringIds.passwordLengthRange);
			StringFormatter.showToast(StringFormatter.format(content,
					new Object[] { 6, 18 }));
		} else {
			// 最短 (六) 最长 (十八) 个，只能包含数字、字母
			if (Tools.getLength(password) > 18
					|| Tools.getLength(password) < 6) {
				String content = mContext
						.getString(ResourceIds.StringIds.passwordLengthRange);
				StringFormatter.showToast(StringFormatter.format(
						content, new Object[] { 6, 18 }));
			} else if (!password
					.matches("^[a-zA-Z0-9]+$")) {
				StringFormatter
						.showToast(ResourceIds.StringIds.passwordInvalidCharacters);
			} else {
				passwordVali = true;
			}
		}
		return passwordVali;
	}

	private void showEmail() {
		emailView.setText(email);
	}

	private void findViews(View view) {
		passwordInput = (EditText) view.findViewById(ResourceIds.ViewIds.passwordInput);
		sendButton = (TextView) view.findViewById(ResourceIds.ViewIds.confirmButton);
		emailView = (TextView) view.findViewById(ResourceIds.ViewIds.emailText);
	}

	@Override
	protected View createTitlebar(Context context) {
		ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
		// This page keeps a back button, unlike the result page it presents.
		options.showBackButton = true;
		options.titleText = context.getString(ResourceIds.StringIds.emailPageTitle);
		return ToolbarFactory.inflateToolbar(context, this, options);
	}

	/**
	 * The send button follows the validator's condition on the password field. The validator is
	 * configured by PageUtils.applyAgeRestriction before it is added, and evaluate() applies the
	 * starting state before any typing.
	 */
	private void setupValidation() {
		ViewEnabler mConditionHandler = new ViewEnabler(sendButton);
		TextViewValidator mUsernameConditionValidator = new TextViewValidator(
				passwordInput);
		PageUtils.applyAgeRestriction(mUsernameConditionValidator);
		mConditionHandler.addCondition(mUsernameConditionValidator);
		mConditionHandler.evaluate();
	}

}
