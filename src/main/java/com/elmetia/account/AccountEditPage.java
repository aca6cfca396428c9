/*
 * Shows one of five account-editing forms in a single page, chosen by the intent's "type" extra:
 * change password (0), edit nickname (1), bind email (2), set password (3) and edit username (4).
 * The constructor reads the type, the logged-in user and optional extra data. onViewAttached then
 * binds and hides every view, and setupForm calls the matching show method, which reveals that
 * form's inputs and wires a throttled submit handler, before attaching validators that gate the
 * submit button. Each handler validates locally and calls AccountApi; on success most copy the
 * server's value into both this page's user and LoginManager's user, save, post a notification and
 * leave through showWithAnimation. The email flow instead hands off to a follow-up controller and
 * sets bindSucceeded, which onDestroy checks.
 */
package com.elmetia.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.DensityUtil;
import com.lanvotec.util.PrefsHelper;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.AppContext;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserModel;
import com.elmetia.open.KTError;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.tools.Tools;
import com.elmetia.validation.LengthRule;
import com.elmetia.validation.NotEmptyRule;
import com.elmetia.validation.TextViewValidator;
import com.elmetia.validation.ViewEnabler;
import com.elmetia.widget.Controller;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 账号编辑界面，通过type来区分类型
 */
public class AccountEditPage extends PageController {
	@Override
	protected void configure(PageOptions options) {
		super.configure(options);
		options.layoutRes = ResourceIds.LayoutIds.accountEditPage;
	}

	/**
	 * The caller's data map is kept by reference as extraParams, so the email flow's later put of
	 * "email" lands in that same map before it is passed to the next controller.
	 */
	public AccountEditPage(Context context, Intent intent, HashMap<String, Object> data) {
		super(context, intent);

		// A missing extra gives 0, so the page falls back to the change-password form.
		this.type = intent.getIntExtra("type", 0);
		this.user = LoginManager.getLoginUser();

		if(data != null) {
			this.extraParams = data;
			// bindingType stays 0 when the key is absent, and showEmailBinding treats 0 as the
			// default icon and label.
			if(data.containsKey("bindingType")) {
				bindingType = (Integer)data.get("bindingType");
			}
		}
	}

	@Override
	protected void onViewAttached(Context context, View view) {
		// Order matters: bindViews must fill the view fields before setupForm's show methods use
		// them, and showContainer runs only after the form is set up.
		super.onViewAttached(context, view);
		bindViews(view);
		setupForm();
		showContainer();
	}

	public void bindViews(View view) {
		primaryInput = (EditText) view.findViewById(ResourceIds.ViewIds.primaryInput);
		secondaryInput = (EditText) view.findViewById(ResourceIds.ViewIds.secondaryInput);
		submitButton = (TextView) view.findViewById(ResourceIds.ViewIds.submitButton);
		iconView = (ImageView) view.findViewById(ResourceIds.ViewIds.bindingIcon);
		hintLabel = (TextView) view.findViewById(ResourceIds.ViewIds.hintLabel);
		errorView = (TextView) view.findViewById(ResourceIds.ViewIds.errorView);
		// Every widget starts hidden, so each show method only has to reveal the ones its form
		// uses.
		submitButton.setVisibility(View.GONE);
		hintLabel.setVisibility(View.GONE);
		primaryInput.setVisibility(View.GONE);
		secondaryInput.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
	}

	/**
	 * 编辑昵称
	 */
	public void showNicknameEditor() {
		Context context = getAppContext();
		primaryInput.setVisibility(View.VISIBLE);
		hintLabel.setVisibility(View.VISIBLE);
		hintLabel.setText(ResourceIds.StringIds.nicknameLabel);

		setTitle(context.getString(ResourceIds.StringIds.editNicknameTitle));
		String nickHintTemp = context.getString(ResourceIds.StringIds.nicknameHint);
		// The hint is formatted with the limits 1 and 128, the same numbers isValidNickname shows
		// when the input is blank.
		String nickHint = StringFormatter.format(nickHintTemp, new Object[] { 1, 128 });
		primaryInput.setHint(nickHint);
		primaryInput.setText(user.nickname);
		submitButton.setVisibility(View.VISIBLE);
		submitButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				DensityUtil.hideKeyboard(primaryInput);

				// Only a blank nickname is stopped here; length limits come from the LengthRule
				// added in setupValidators.
				if (!isValidNickname(primaryInput.getText().toString())) {
					return;
				}

				// The edit goes into a copy, so the page's user keeps its old nickname until the
				// server confirms.
				final UserModel user2 = user.copy();
				user2.nickname = primaryInput.getText().toString();

				// Input stays blocked until the callback's unblockInput, which runs first on both
				// success and failure.
				blockInput();
				int reqId = AccountApi.modifyProfile(user2, null, new KTNetRequestAdapter() {
					@Override
					public void onNetRequestComplete(KTNetRequest req, boolean success, Object successResult, Object failureResult) {
						unblockInput();

						if(success) {
							// The nickname echoed by the server, not the typed text, is written to
							// this page's user and to LoginManager's user; that user is then saved
							// before "kt.nickname.changed" is posted.
							UserModel user = (UserModel)successResult;
							AccountEditPage.this.user.nickname = user.nickname;
							UserModel userModel = LoginManager.getLoginUser();
							if(userModel != null) {
								userModel.nickname = user.nickname;
								LoginManager.saveCurrentUser(getAppContext());
								NotificationCenter.post("kt.nickname.changed");
							}
							// showWithAnimation is overridden below to hide the keyboard before
							// the base class shows the page.
							showWithAnimation(AppContext.getContext(), null, null);
						} else {
							PageUtils.showKTError(failureResult);
						}
					}
				});
				addRequestTag(reqId);
			}
		});
	}

	/**
	 * 编辑帐号
	 */
	public void showUsernameEditor() {
		Context context = getAppContext();
		setTitle(context.getString(ResourceIds.StringIds.editUsernameTitle));
		primaryInput.setVisibility(View.VISIBLE);
		hintLabel.setVisibility(View.VISIBLE);
		hintLabel.setText(ResourceIds.StringIds.usernameLabel);

		String nickHintTemp = context.getString(ResourceIds.StringIds.usernameHint);
		// The hint uses 1 and 128, while the LengthRule built for type 4 in setupValidators allows
		// 1 to 30 characters.
		String nickHint = StringFormatter.format(nickHintTemp, new Object[] { 1, 128 });
		primaryInput.setHint(nickHint);
		primaryInput.setText(user.newUsername);
		submitButton.setVisibility(View.VISIBLE);
		submitButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				DensityUtil.hideKeyboard(primaryInput);

				// The nickname check is reused, so only blank input is stopped here and its toast
				// is the nickname hint.
				if (!isValidNickname(primaryInput.getText().toString())) {
					return;
				}

				final UserModel user2 = user.copy();
				user2.newUsername = primaryInput.getText().toString();

				blockInput();
				int reqId = AccountApi.updateUsername(user2, new KTNetRequestAdapter() {
					@Override
					public void onNetRequestComplete(KTNetRequest req, boolean success, Object successResult, Object failureResult) {
						unblockInput();

						if(success) {
							//最后一次登陆帐号的保存
							SharedPreferences.Editor e = PrefsHelper.getEditor(AppContext.getContext());
							UserModel user = (UserModel)successResult;
							AccountEditPage.this.user.newUsername = user.newUsername;
							if(!TextUtils.isEmpty(user.newUsername)) {
								e.putString("kt_last_login_username", user.newUsername);
							}
							PrefsHelper.commit(e);

							UserModel userModel = LoginManager.getLoginUser();
							if(userModel != null) {
								userModel.newUsername = user.newUsername;
								LoginManager.saveCurrentUser(getAppContext());
								NotificationCenter.post("kt.username.changed");
							}
							showWithAnimation(AppContext.getContext(), null, null);
						} else {
							// Failures that are not a KTError show nothing; codes 150001 and
							// 150211 get their own toasts, and every other code goes through
							// showKTError.
							if(failureResult instanceof KTError) {
								KTError ktError = (KTError) failureResult;
								if(ktError.code == 150001) {
									StringFormatter.showToast(ResourceIds.StringIds.usernameInvalid);
								} else if(ktError.code == 150211) {
									StringFormatter.showToast(ResourceIds.StringIds.usernameLengthIllegal);
								} else {
									PageUtils.showKTError(failureResult);
								}
							}
						}
					}
				});
				addRequestTag(reqId);
			}
		});
	}

	/**
	 * 修改密码
	 */
	public void showPasswordChange() {
		final Activity context = (Activity) getAppContext();
		setTitle(context.getString(ResourceIds.StringIds.passwordTitle));
		primaryInput.setVisibility(View.VISIBLE);
		secondaryInput.setVisibility(View.VISIBLE);
		// In this form only primaryInput, the old password, gets password masking and an
		// 18-character filter.
		primaryInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		primaryInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18)});

		primaryInput.setHint(context.getString(ResourceIds.StringIds.oldPasswordHint));
		secondaryInput.setHint(context.getString(ResourceIds.StringIds.newPasswordHint));
		submitButton.setVisibility(View.VISIBLE);
		submitButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				// The keyboard is hidden through the root view because either of the two inputs
				// may hold focus.
				DensityUtil.hideKeyboard(getRootView());

				String oldPwd = primaryInput.getText().toString();
				String newPwd = secondaryInput.getText().toString();

				// Old and new passwords are each checked for 6 to 18 letters or digits before they
				// are compared; for example old "abc123" and new "abc123" both pass, then stop at
				// the equality check with the passwordUnchanged toast and no request.
				if (!isValidPassword(oldPwd))
					return;

				if (!isValidPassword(newPwd))
					return;
				if (newPwd.equals(oldPwd)) {
					StringFormatter.showToast(ResourceIds.StringIds.passwordUnchanged);
					return;
				}

				int reqId = AccountApi.changePassword(oldPwd, newPwd, new KTNetRequestAdapter() {
					@Override
					public void onNetRequestComplete(KTNetRequest req, boolean success,
							Object successResult, Object failureResult) {
						// No user field is updated on success; the page only toasts and leaves.
						if (success) {
							StringFormatter.showToast(ResourceIds.StringIds.passwordSaved);
							showWithAnimation(AppContext.getContext(), null, null);
						} else {
							PageUtils.showKTError(failureResult);
						}
					}
				});
				addRequestTag(reqId);
			}
		});
	}

	/**
	 * 绑定邮箱
	 */
	public void showEmailBinding() {
		int imgResId, strResId;
		// bindingType comes from the constructor's data map; 2 and 3 have their own icon and
		// label, and any other value, including the default 0, uses the default pair.
		if (bindingType == 2) {
			imgResId = ResourceIds.DrawableIds.bindingIconType2;
			strResId = ResourceIds.StringIds.bindingType2Label;
		} else if (bindingType == 3) {
			imgResId = ResourceIds.DrawableIds.bindingIconType3;
			strResId = ResourceIds.StringIds.bindingType3Label;
		} else {
			imgResId = ResourceIds.DrawableIds.bindingIconDefault;
			strResId = ResourceIds.StringIds.bindingDefaultLabel;
		}
		iconView.setBackgroundResource(imgResId);
		hintLabel.setVisibility(View.VISIBLE);
		hintLabel.setText(strResId);
		final Activity context = (Activity) getAppContext();
		setTitle(context.getString(ResourceIds.StringIds.bindEmailTitle));
		primaryInput.setVisibility(View.VISIBLE);
		primaryInput.setHint(context.getString(ResourceIds.StringIds.emailHint));
		submitButton.setVisibility(View.VISIBLE);
		submitButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				// The keyboard is hidden only when some view in the activity holds focus.
				if (context.getCurrentFocus() != null) {
					DensityUtil.hideKeyboard(primaryInput);
				}
				final String email = primaryInput.getText().toString();
				if (!isValidEmail(email)) {
					return;
				}

				// The status lookup decides the path: a negative result rejects the address, 2
				// hands off to password confirmation, 1 binds the email directly, and any other
				// value only hides errorView.
				AccountApi.checkEmailStatus(email, new KTNetRequestAdapter() {
					@Override
					public void onNetRequestComplete(KTNetRequest req, boolean success, Object successResult, Object failureResult) {
						if (success) {
							JSONObject response = (JSONObject) successResult;
							int result = response.optInt("result");

							errorView.setVisibility(View.GONE);

							// The rejected address is echoed in errorView and the input is
							// cleared, so the user has to type a new one.
							if (result < 0) {
								errorView.setVisibility(View.VISIBLE);
								errorView.setText(email);
								primaryInput.setText(null);
								hintLabel.setText(ResourceIds.StringIds.emailRejected);

							}
							else if (result == 2) {
								// extraParams is created here when the constructor got no data,
								// then carries "email" into the next controller.
								if(extraParams == null) {
									extraParams = new HashMap<String, Object>();
								}
								extraParams.put("email",email);
								// Set before present, so onDestroy does not post the bind-failure
								// notice for this handoff.
								bindSucceeded = true;
								PasswordConfirmController controller = new PasswordConfirmController(getAppContext(),null,extraParams);
								present(controller);
								
							}
							else if (result == 1) {
								AccountApi.bindEmail(email, null, new KTNetRequestAdapter() {
									@Override
									public void onNetRequestComplete(KTNetRequest req, boolean success, Object successResult, Object failureResult) {
										if (success) {
											JSONObject response = (JSONObject) successResult;
											int result = response.optInt("result");
											// A result of 1 in the bind response sets the login
											// user's email, sets passwordState to 1 and saves
											// before presenting EmailBindController; any other
											// value goes to showKTError.
											if (result == 1) {
												UserModel user = LoginManager.getLoginUser();
												user.email = email;
												user.passwordState = 1;
												LoginManager.saveCurrentUser(getAppContext());
												bindSucceeded = true;
												if(extraParams == null) {
													extraParams = new HashMap<String, Object>();
												}
												extraParams.put("email",email);
												Controller controller = new EmailBindController(getAppContext(),null,extraParams);
												present(controller);
												
												
											} else {
												PageUtils.showKTError(failureResult);
											}
										} else {
											PageUtils.showKTError(failureResult);
										}
									}
								});
							}
						} else {
							PageUtils.showKTError(failureResult);
						}
					}
				});
			}
		});
	}

	/**
	 * 设置密码
	 */
	public void showPasswordSetting() {
		final Activity context = (Activity) getAppContext();
		setTitle(context.getString(ResourceIds.StringIds.passwordTitle));
		primaryInput.setVisibility(View.VISIBLE);
		primaryInput.setHint(context.getString(ResourceIds.StringIds.newPasswordHint));
		primaryInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		primaryInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18)});
		submitButton.setVisibility(View.VISIBLE);
		submitButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				if (context.getCurrentFocus() != null) {
					DensityUtil.hideKeyboard(primaryInput);
				}
				String pwd1 = primaryInput.getText().toString();
				if (!isValidPassword(pwd1))
					return;

				final UserModel user2 = user.copy();

				int reqId = AccountApi.setPassword(pwd1, new KTNetRequestAdapter() {
					@Override
					public void onNetRequestComplete(KTNetRequest req, boolean success,
							Object successResult, Object failureResult) {
						if (success) {
							// Only passwordState is taken from the server's user and copied into
							// both this page's user and LoginManager's user; "kt.password.set" is
							// posted only when a login user exists.
							UserModel user = (UserModel)successResult;
							AccountEditPage.this.user.passwordState = user.passwordState;
							UserModel userModel = LoginManager.getLoginUser();
							if(userModel != null) {
								userModel.passwordState = user.passwordState;
								LoginManager.saveCurrentUser(getAppContext());
								NotificationCenter.post("kt.password.set");
							}
							StringFormatter.showToast(ResourceIds.StringIds.passwordSaved);
							showWithAnimation(AppContext.getContext(), null, null);
						} else {
							PageUtils.showKTError(failureResult);
						}
					}
				});
				addRequestTag(reqId);
			}
		});
	}

	private void setupForm() {
		// Types outside 0 to 4 reveal no input and no submit button, but setupValidators still
		// runs.
		if (type == 0){// 重新设置密码
			showPasswordChange();
		} else if (type == 1){// 编辑昵称
			showNicknameEditor();
		} else if (type == 2) {// 绑定邮箱
			showEmailBinding();
		} else if (type == 3) {// 设置密码
			showPasswordSetting();
		} else if (type == 4) {// 编辑帐号
			showUsernameEditor();
		}

		setupValidators(type);
	}

	private void setupValidators(int mode) {
		// The enabler wraps submitButton; each validator passed to addCondition becomes one of its
		// conditions, and evaluate runs once after all of them are added.
		ViewEnabler viewEnabler = new ViewEnabler(submitButton);

		// Length Rules
		LengthRule lengthRule = new LengthRule(1, mode == 4 ? 30 : 128);
		TextViewValidator primaryValidator = new TextViewValidator(primaryInput);
		TextViewValidator secondaryValidator = null;
		// secondaryInput is made visible only by showPasswordChange, which runs before this, so
		// for type 0 the validator exists when case 0 uses it.
		if(secondaryInput.getVisibility() == View.VISIBLE) {
			secondaryValidator = new TextViewValidator(secondaryInput);
		}
		switch (mode) {
		case 0:
			PageUtils.applyAgeRestriction(primaryValidator);
			PageUtils.applyAgeRestriction(secondaryValidator);
			viewEnabler.addCondition(secondaryValidator);
			break;
		case 1:
			primaryValidator.addRule(lengthRule);
			break;
		case 2:
			primaryValidator.addRule(NotEmptyRule.getInstance());
			if(secondaryValidator != null) {
				PageUtils.applyAgeRestriction(secondaryValidator);
				viewEnabler.addCondition(secondaryValidator);
			}
			break;
		case 3:
			PageUtils.applyAgeRestriction(primaryValidator);
			break;
		case 4:
			primaryValidator.addRule(lengthRule);
			break;
		}
		// The primary input's validator is a condition in every mode, including types with no
		// matching case.
		viewEnabler.addCondition(primaryValidator);
		viewEnabler.evaluate();
	}

	private boolean isValidEmail(String email) {
		if (StringFormatter.isBlank(email)) {
			StringFormatter.showToast(ResourceIds.StringIds.emailHint);
			return false;
		}
		if (!email.matches("^([a-zA-Z0-9_.-])+@(([a-zA-Z0-9-])+\\.)+([a-zA-Z0-9]{2,4})+$")) {
			StringFormatter.showToast(ResourceIds.StringIds.emailInvalid);
			return false;
		}
		return true;
	}

	private boolean isValidNickname(String nickname) {
		// Only a blank value is rejected; the toast reuses the nickname hint formatted with 1 and
		// 128.
		if (StringFormatter.isBlank(nickname)) {
			StringFormatter.showToast(StringFormatter.format(getAppContext().getString(ResourceIds.StringIds.nicknameHint), new Object[] { 1, 128 }));
			return false;
		}
		return true;
	}

	private boolean isValidPassword(String password) {
		Context context = getAppContext();
		// an empty password is only rejected up front when the second input is hidden
		if((secondaryInput == null || secondaryInput.getVisibility() == View.GONE)
				&& (password == null || password.length() < 1)) {
			String temp = context.getString(ResourceIds.StringIds.passwordLengthInvalid);
			StringFormatter.showToast(StringFormatter.format(temp, new Object[] { 6, 18 })) ;
			return false;
		}
		// Length is measured with Tools.getLength and must be 6 to 18, and then only ASCII letters
		// and digits pass, so "pass_word1" is long enough but fails on the underscore with
		// passwordCharsInvalid.
		if (Tools.getLength(password) > 18 || Tools.getLength(password) < 6) {
			String temp = context.getString(ResourceIds.StringIds.passwordLengthInvalid);
			StringFormatter.showToast(StringFormatter.format(temp, new Object[] { 6, 18 }));
			return false;
		}
		if (!password.matches("^[a-zA-Z0-9]+$")) {
			StringFormatter.showToast(ResourceIds.StringIds.passwordCharsInvalid);
			return false;
		}
		return true;
	}

	/**
	 * 标题（由标题栏显示，此处不做处理）
	 */
	private void setTitle(String title) {
	}

	@Override
	public void showWithAnimation(Context context, Animation in, Animation out) {
		// Every successful submit ends here, so the keyboard is hidden through primaryInput before
		// the base class shows the page.
		DensityUtil.hideKeyboard(primaryInput);
		super.showWithAnimation(context, in, out);
	}

	@Override
	public int[] getClickableIds() {
		// No view ids are registered for onClick2, which does nothing.
		return new int[0];
	}

	@Override
	public void onClick2(View v) {

	}

	@Override
	protected View createTitlebar(Context context) {
		// The toolbar title follows the same type values as setupForm; email binding uses its own
		// toolbar string, and types outside 0 to 4 get no title text.
		ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
		options.showBackButton = true;

		if (type == 0){// 重新设置密码
			options.titleText = context.getString(ResourceIds.StringIds.passwordTitle);
		} else if (type == 1){// 编辑昵称
			options.titleText = context.getString(ResourceIds.StringIds.editNicknameTitle);
		} else if (type == 2) {// 绑定邮箱
			options.titleText = context.getString(ResourceIds.StringIds.bindEmailToolbarTitle);
		} else if (type == 3) {// 设置密码
			options.titleText = context.getString(ResourceIds.StringIds.passwordTitle);
		} else if (type == 4) {// 编辑帐号
			options.titleText = context.getString(ResourceIds.StringIds.editUsernameTitle);
		}
		return ToolbarFactory.inflateToolbar(context, this, options);
	}

	@Override
	public void onShow(Context context) {
		super.onShow(context);
		// Reset on every show, so a handoff from an earlier visit does not count for this one.
		bindSucceeded = false;
	}

	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
		// Only the two email success paths set the flag, so "kt.email.bind.failure" is posted on
		// destroy unless one of them ran since the last onShow, whatever the page type.
		if(!bindSucceeded) {
			NotificationCenter.post("kt.email.bind.failure");
		}
	}

	/**
	 * Form selector read from the intent: 0 change password, 1 nickname, 2 bind email, 3 set
	 * password, 4 username.
	 */
	private int type;
	/**
	 * The logged-in user at construction; the success handlers update single fields of it in
	 * place.
	 */
	private UserModel user;

	private HashMap<String, Object> extraParams;
	private EditText primaryInput;
	private EditText secondaryInput;
	private TextView submitButton;
	private ImageView iconView;
	private TextView hintLabel;
	private TextView errorView;
	/**
	 * True once an email flow hands off to its next controller; onDestroy reads it.
	 */
	private boolean bindSucceeded;
	/**
	 * Picks the icon and label shown by showEmailBinding.
	 */
	private int bindingType;
}
