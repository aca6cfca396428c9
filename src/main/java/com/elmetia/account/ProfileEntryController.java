/*
 * Decides what the profile entry shows. If a user is logged in, it shows that user's own profile.
 * Otherwise it shows a login page that cannot be closed and names this controller as its source.
 * It observes the logout and login/register-finish notifications and calls start() on either, so
 * the choice is made again whenever the login state changes.
 */
package com.elmetia.account;

import android.content.Intent;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.core.AppContext;
import com.elmetia.core.ui.LifeCycleController;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.page.PageController;
import com.elmetia.widget.ControllerManager;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class ProfileEntryController extends LifeCycleController implements Observer {

    public ProfileEntryController(ControllerManager mgr) {
        super(mgr);
        // Registration happens in the constructor, so both notifications are observed from the
        // moment the controller exists.
        NotificationCenter.addObserver(this, "kt.logout");
        NotificationCenter.addObserver(this, "kt.loginregister.finish");
    }

    @Override
    protected void onStart() {
        PageController controller;
        if (LoginManager.isLoggedIn()) {
            Intent intent = new Intent();
            // The profile page is given is_myprofile set to true, with the logged-in user under
            // the model key.
            intent.putExtra("is_myprofile", true);
            HashMap<String, Object> args = new HashMap<String, Object>();
            args.put("model", LoginManager.getLoginUser());
            controller = new UserProfilePage(AppContext.getContext(), intent, args);
            show(controller, null, null);
        } else {
            LoginSettings options = new LoginSettings();
            options.closeable = false;
            options.sourceController = this;
            controller = PageUtils.createLoginController(options);
            show(controller, null, null);
        }

    }

    @Override
    public void update(Observable observable, Object data) {
        // Only Notification data is handled; start() is called for either of the two observed
        // names, and any other data is ignored.
        if (data != null && data instanceof Notification) {
            Notification notification = (Notification) data;
            if (notification.matches("kt.loginregister.finish") || notification.matches("kt.logout")) {
                start();
            }
        }
    }

}
