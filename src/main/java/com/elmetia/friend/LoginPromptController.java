/*
 * Shows a login prompt page whose text depends on the style extra, and opens the default login
 * flow when its button is tapped. It listens for kt.loginregister.finish and then restarts the
 * LoginState bound to its controller manager.
 */
package com.elmetia.friend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.elmetia.core.ui.ControllerManager;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;

public class LoginPromptController extends PageController {

    private int style;

    /**
     * Set when the login button opens the login flow. onShow clears it once the user is logged in.
     */
    private boolean loginPending;


    public LoginPromptController(Context context, Intent intent) {
        super(context, intent);

        // A missing extra defaults to style 0, the friends wording. onViewAttached reads it.
        style = intent.getIntExtra("style", 0);

        setManager(ControllerManager.getInstance());
    }


    @Override
    protected void configure(PageController.PageOptions options) {
        super.configure(options);

        options.layoutRes = ResourceIds.LayoutIds.loginPrompt;
    }


    @Override
    protected String[] getNotificationNames() {
        // The notification listed here is the one handleNotification acts on.
        return new String[] { "kt.loginregister.finish", };
    }


    @Override
    protected void onViewAttached(Context context, View parentView) {
        super.onViewAttached(context, parentView);

        // Styles 0 and 1 each pick a prompt string. Any other value leaves the layout's own text.
        switch (style) {
        case 0:
            ((TextView)parentView.findViewById(ResourceIds.ViewIds.promptText)).setText(context.getResources().getString(ResourceIds.StringIds.loginPromptFriends));
            break;
        case 1:
            ((TextView)parentView.findViewById(ResourceIds.ViewIds.promptText)).setText(context.getResources().getString(ResourceIds.StringIds.loginPromptGeneral));
            break;

        default:
            break;
        }

        showContainer();
    }


    @Override
    public void onShow(Context context) {
        super.onShow(context);

        // Input is blocked only when the page returns after a login-button tap and the login has
        // succeeded. The flag is reset, so later shows do not block again.
        if (loginPending && LoginManager.isLoggedIn()) {
            blockInput();

            loginPending = false;
        }
    }


    @Override
    public void onClick2(View v) {

        int id = v.getId();
        if (id == ResourceIds.ViewIds.loginButton) {

            loginPending = true;

            PageUtils.openLoginDefault(this);

        }

    }


    @Override
    protected void handleNotification(Notification notification) {
        if (notification.matches("kt.loginregister.finish")) {
            LoginState.of(getControllerManager()).restart();
        }
    }


    @Override
    protected View createTitlebar(Context context) {

        Activity activity = (Activity) context;

        ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
        options.titleText = context.getString(ResourceIds.StringIds.loginPromptTitle);
        options.showBackButton = true;

        return ToolbarFactory.inflateToolbar(context, this, options);

    }


    @Override
    public int[] getClickableIds() {
        // Only the login button is registered, matching the single id onClick2 handles.
        return new int[] { ResourceIds.ViewIds.loginButton, };
    }

}
