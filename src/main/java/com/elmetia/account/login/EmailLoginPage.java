/*
 * Runs the account-and-password sign-in form, fills in the account field from the last stored
 * login, and sends the credentials through LoginManager. onViewAttached sets up validators that
 * control the login button, and uses the region to choose between username and email prefill.
 * onClick2 checks the password length, blocks input during the asynchronous request, and on
 * completion either finishes login or counts failures. When error code 150202 repeats for the same
 * account text, a dialog opens. Its confirm button, like the ID-login button, pushes an
 * IdLoginPage with the settings and the typed account.
 */
package com.elmetia.account.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.EnvConfig;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.core.ui.ToolbarFactory.ToolbarOptions;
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
import com.elmetia.widget.AlertDialogBuilder;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailLoginPage extends PageController {

    /**
     * Built around the login button view and given the account and password validators as
     * conditions in onViewAttached.
     */
    private ViewEnabler validator;

    /**
     * Account text of the previous attempt that failed with code 150202, compared with the next
     * such failure to detect a repeat on the same account; cleared in onDestroy.
     */
    private String lastEmail;

    /**
     * Incremented on every 150202 failure, whatever the account, and reset to 0 only when the
     * dialog opens. For example, A fails (1) and then A fails again (2), which opens the dialog; B
     * fails (1) and then C fails (2), which only toasts and records C.
     */
    private int failedLoginCount = 0;

    /**
     * True when EnvConfig.getRegion() returns 0; it keeps the phone-login link visible and makes
     * prefill use the last username instead of the last email.
     */
    private boolean useIdLogin;

    /**
     * Its loginMode decides whether a toolbar is built, and it is passed to
     * LoginManager.onLoginFinished and to every pushed page.
     */
    private com.elmetia.login.LoginSettings settings;

    private EditText accountEdit;

    public EmailLoginPage(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);

        // Read under key "settings", while pages pushed from here receive it under
        // "login_settings".
        this.settings = (LoginSettings) params.get("settings");
    }

    @Override
    protected void configure(PageOptions options) {
        super.configure(options);

        options.layoutRes = ResourceIds.LayoutIds.login_email;
    }

    @Override
    protected String[] getNotificationNames() {
        return new String[] { "kt.snslogin.request" };
    }
    
    @Override
    protected View createTitlebar(Context context) {
        // No title bar for in-game sign-on
        boolean isGameLogin =  (LoginManager.isSyncSignOn() && settings.loginMode != 1);
        // A toolbar with a back button is built only when sync sign-on is off or loginMode is 1;
        // returning null leaves the page with no title bar.
        if(!isGameLogin) {
            ToolbarOptions option = new ToolbarOptions();
            option.showBackButton = true;
            option.titleText = context.getString(ResourceIds.StringIds.email_login_title);
            return ToolbarFactory.inflateToolbar(context, this, option);
        } else {
            return null;
        }
    }
    
    /**
     * Uses matches(), so the whole string must be ASCII digits, and because the pattern is [0-9]*
     * an empty string also counts as numeric. The pattern is compiled again on every call.
     */
    public static boolean isNumeric(String str){
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if( !isNum.matches() ){
            return false;
        } 
        return true; 
     }

    @Override
    protected void onViewAttached(Context context, View targetView) {
        super.onViewAttached(context, targetView);
        useIdLogin = EnvConfig.getRegion() == 0;
        validator = new ViewEnabler(targetView.findViewById(ResourceIds.ViewIds.email_login));

        // The account must be non-empty and satisfy LengthRule with bounds 2 and 30.
        TextViewValidator emailValidator = new TextViewValidator((TextView) targetView.findViewById(ResourceIds.ViewIds.email_account));
        emailValidator.addRule(NotEmptyRule.getInstance());
        emailValidator.addRule(new LengthRule(2, 30));

        TextViewValidator passwordVaidator = new TextViewValidator((TextView) targetView.findViewById(ResourceIds.ViewIds.email_password));
        // Password rules come from PageUtils.applyAgeRestriction; the 6 to 18 length check is
        // repeated at submit in validatePassword.
        PageUtils.applyAgeRestriction(passwordVaidator);

        validator.addCondition(emailValidator);
        validator.addCondition(passwordVaidator);

        TextView phoneLogin = (TextView) targetView.findViewById(ResourceIds.ViewIds.email_phone_login);
        accountEdit = (EditText) targetView.findViewById(ResourceIds.ViewIds.email_account);

        // Outside region 0 the phone-login link is hidden and the account hint is replaced with
        // the email hint.
        if(!useIdLogin) {
            phoneLogin.setVisibility(View.GONE);
            accountEdit.setHint(ResourceIds.StringIds.email_account_hint);
        }
        if (accountEdit != null) {
            String userName = null;
            if(useIdLogin) {
                userName=LoginManager.getLastLoginUsername();
            } else {
                userName = LoginManager.getLastLoginEmail();
            }

            if (!TextUtils.isEmpty(userName)) {
                // A stored name made of "ID" plus only digits is not shown. For example, "ID12345"
                // leaves the field empty, and a bare "ID" does too because its empty remainder is
                // numeric, while "IDabc" or "user1" is shown unchanged.
                if (userName.startsWith("ID")) {
                    String s = userName.substring("ID".length());
                    if (!isNumeric(s)) {
                        accountEdit.setText(userName);
                    } else {
                        accountEdit.setText("");
                    }
                } else {
                    accountEdit.setText(userName);
                }
            }
        }
        EditText passEdit = (EditText) targetView.findViewById(ResourceIds.ViewIds.email_password);
        passEdit.setTypeface(Typeface.DEFAULT);
        passEdit.setTransformationMethod(new PasswordTransformationMethod());


        // Runs once after prefill so the button state reflects any restored account text.
        validator.evaluate();

        showContainer();
    }

    @Override
    public void onDestroy(Context context) {
        lastEmail = null;
        super.onDestroy(context);

    }

    /**
     * Length comes from Tools.getLength and must lie within 6 to 18 inclusive. For example, 5
     * fails with a toast formatted from password_length_hint with 6 and 18, while 6 or 18 passes.
     * The context is cast to Activity, so it must be one.
     */
    private boolean validatePassword(Context context, String email, String pass) {
        boolean flag = true;
        Activity mActivity = (Activity) context;
        if (Tools.getLength(pass) > 18 || Tools.getLength(pass) < 6) {
            String temp = mActivity.getString(ResourceIds.StringIds.password_length_hint);
            StringFormatter.showToast(StringFormatter.format(temp, new Object[] { 6, 18 }));
            flag = false;
        }

        return flag;
    }

    @Override
    public void onClick2(View v) {
        Context context = getAppContext();
        int id = v.getId();
        if (id == ResourceIds.ViewIds.email_login) {
            recycleRootView();
            View emailPage = getRootView();

            // Both fields are read from the root view obtained after recycleRootView.
            EditText emailText = (EditText) emailPage.findViewById(ResourceIds.ViewIds.email_account);
            final String email = emailText.getEditableText().toString();
            EditText passText = (EditText) emailPage.findViewById(ResourceIds.ViewIds.email_password);
            String password = passText.getEditableText().toString();

            if (validatePassword(context, email, password)) {
                // Input stays blocked until the listener runs, and unblockInput is its first step
                // for both outcomes.
                blockInput();
                int tag = LoginManager.loginWithUsername(email, password, new KTAccountManager.KTLoginListener() {

                    @Override
                    public void onLoginResult(boolean success, KTUser mUser, KTError error) {
                        unblockInput();
                        if (success) {
                            // The success path shows a welcome toast with the user's nickname and
                            // then hands off to LoginManager.onLoginFinished with this page.
                            StringFormatter.showToast(StringFormatter.format(AppContext.getContext().getString(ResourceIds.StringIds.login_welcome), new Object[] { mUser.getNickname() }));
                            LoginManager.onLoginFinished(getAppContext(), settings, EmailLoginPage.this);
                            
                        } else {
                            // Only code 150202 takes part in repeat counting; every other error
                            // just shows its description.
                            if (error.code == 150202) {
                                failedLoginCount++;

                                // The dialog appears only when this attempt's account matches
                                // lastEmail and the running count has reached 2; a new account is
                                // recorded and shown the toast instead.
                                if (email.equals(lastEmail)) {
                                    if (failedLoginCount >= 2) {
                                        updateGlobalClose();
                                        failedLoginCount = 0;
                                    } else {
                                        StringFormatter.showToast(error.description);
                                    }
                                } else {
                                    lastEmail = email;
                                    StringFormatter.showToast(error.description);
                                }
                            } else {
                                StringFormatter.showToast(error.description);
                            }
                        }
                    }
                });

                // The request tag is registered with the base controller.
                addRequestTag(tag);
            }
        } else if (id == ResourceIds.ViewIds.email_id_login) {
            // The current account text is passed as "data" only when it is non-empty, so a blank
            // field sends no "data" key to IdLoginPage.
            String data = accountEdit.getText().toString();
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("login_settings", this.settings);

            if (!TextUtils.isEmpty(data)) {
                params.put("data",data);
            }

            IdLoginPage c = new IdLoginPage(getAppContext(), null, params);
            pushController(getAppContext(), c);
        } else if (id == ResourceIds.ViewIds.email_phone_login) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("login_settings", this.settings);
            PhoneLoginPage c = new PhoneLoginPage(getAppContext(), null, params);
            pushController(getAppContext(), c);
            // Unlike the ID-login path, this path also hides the email page without animation
            // after pushing the phone page.
            this.hideWithoutAnimation(getAppContext());
        }
    }

    /**
     * Builds a dialog titled login_failed_dialog_title whose cancel button does nothing extra.
     * Confirm reads the account text at tap time and pushes an IdLoginPage with the same params as
     * the ID-login button.
     */
    private void updateGlobalClose() {
        final Context context = getAppContext();

        AlertDialogBuilder build = new AlertDialogBuilder(context, ResourceIds.LayoutIds.alert_dialog);
        build.setTitle(context.getString(ResourceIds.StringIds.login_failed_dialog_title));

        build.setNegativeButton(context.getString(ResourceIds.StringIds.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        build.setPositiveButton(context.getString(ResourceIds.StringIds.login_failed_dialog_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String data = accountEdit.getText().toString();
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("login_settings", settings);
                if (!TextUtils.isEmpty(data)) {
                    params.put("data",data);
                }
                IdLoginPage c = new IdLoginPage(getAppContext(), null, params);
                pushController(getAppContext(), c);
            }
        });

        build.show();
    }

    @Override
    protected int[] getClickableIds() {
        // The three ids that onClick2 handles.
        return new int[] { ResourceIds.ViewIds.email_login, ResourceIds.ViewIds.email_id_login, ResourceIds.ViewIds.email_phone_login };
    }
}
