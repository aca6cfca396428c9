/*
 * Shows the outcome of the secure game-list login, using the success or failure layout chosen in
 * configure from the "secure_result" extra. On failure, onViewAttached fills the
 * remaining-attempts text from 2 minus the model's fail count and picks which option block
 * appears. Continue finishes login through LoginManager and welcomes the user. The other-account
 * buttons and onFinish register settings.pageKey and post "kt.sso.failure", which this page and
 * GameListPage both observe.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.core.AppContext;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.core.ui.ToolbarFactory.ToolbarOptions;
import com.elmetia.login.LoginManager;
import com.elmetia.model.AccountModel;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;

import java.util.HashMap;

public class LoginFailedPage extends PageController {

	/**
	 * Stays false when no intent is given, which selects the failure layout.
	 */
	private boolean secureResult;

	private AccountModel userModel;

	private int  failCount;

    com.elmetia.login.LoginSettings settings;
	
	@Override
    protected void handleNotification(Notification notification) {
        super.handleNotification(notification);
        
        if(notification.matches("kt.loginregister.finish")||
                notification.matches("kt.sso.failure")) {
            this.showWithoutAnimation(getAppContext());
        }
    }
	public LoginFailedPage(Context context, Intent intent,
            HashMap<String, Object> params) {
        super(context, intent, params);
        if(intent != null) {
            this.secureResult = intent.getBooleanExtra("secure_result", false);
        }
        // The params must hold a non-null "login_usermodel"; the fail count is copied from it
        // once, at construction.
        if (params != null) {
            userModel = (AccountModel) params.get("login_usermodel");
            failCount = userModel.getFailCount();
            settings = (com.elmetia.login.LoginSettings) params.get("login_settings");
        }
    }

	@Override
	protected void configure(PageOptions options) {
		super.configure(options);

		options.layoutRes = secureResult ? ResourceIds.LayoutIds.login_secure_success
		        :ResourceIds.LayoutIds.login_secure_failed;

	}



    @Override
    protected String[] getNotificationNames() {
        return new String[] { "kt.loginregister.finish" , "kt.sso.failure" };
    }

	@Override
	protected View createTitlebar(Context context) {
		ToolbarOptions option = new ToolbarOptions();
		 option.titleText = getAppContext().getResources().getString(ResourceIds.StringIds.secure_login_title);

		return ToolbarFactory.inflateToolbar(context, this, option);
	}

	@Override
	protected void onViewAttached(Context context, View targetView) {
		super.onViewAttached(context, targetView);

		TextView failedText = (TextView) targetView.findViewById(ResourceIds.ViewIds.secure_failed_text);
		TextView failedChangeOther = (TextView) targetView.findViewById(ResourceIds.ViewIds.secure_failed_change_other);
		LinearLayout layout = (LinearLayout) targetView.findViewById(ResourceIds.ViewIds.secure_failed_options);
		if (!secureResult) {
		    String temp = failedText.getText().toString();
		    // The template gets the remaining count 2 - failCount and the total 2. For example,
		    // failCount 1 gives 1 and 2; at failCount 0 (remaining 2) only the change-account link
		    // shows, and otherwise the options block shows.
		    failedText.setText(StringFormatter.format(temp, new Object[] { 2 - failCount, 2 }));
		    if(2 - failCount == 2) {
		        failedChangeOther.setVisibility(View.VISIBLE);
		        layout.setVisibility(View.GONE);
		    } else {
		        layout.setVisibility(View.VISIBLE);
		        failedChangeOther.setVisibility(View.GONE);
		    }
		}
		showContainer();
	}

	@Override
	protected int[] getClickableIds() {
		return new int[] {
		        ResourceIds.ViewIds.secure_success_continue, 
		        ResourceIds.ViewIds.secure_back,
		        ResourceIds.ViewIds.secure_other_account,
		        ResourceIds.ViewIds.secure_failed_change_other,
		        
		};
	}

	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);

	}

	@Override
	public void onClick2(View v) {
		int id = v.getId();
		if (id == ResourceIds.ViewIds.secure_success_continue) {
		    // Finishes login with this page, then greets the user by the model's nickname.
		    LoginManager.onLoginFinished(getAppContext(), this.settings, LoginFailedPage.this);
		    StringFormatter.showToast(StringFormatter.format(AppContext.getContext().getString(ResourceIds.StringIds.login_welcome), new Object[] { userModel.user.nickname }));
		    showWithAnimation(getAppContext(), null, null);
		} else if (id ==ResourceIds.ViewIds.secure_back) {
			showWithoutAnimation(getAppContext());
		} else if (id == ResourceIds.ViewIds.secure_other_account||id==ResourceIds.ViewIds.secure_failed_change_other) {
			// Registers settings.pageKey before posting, so settings must be set from params.
			registerNotification(settings.pageKey);
            NotificationCenter.post(new Notification("kt.sso.failure"));
		}
	}

	@Override
    public void onFinish(Context mActivity) {
        // Finishing the page takes the same path as choosing another account.
        registerNotification(settings.pageKey);
        NotificationCenter.post(new Notification("kt.sso.failure"));
    }
}
