/*
 * The second step of binding a phone number: it reads the number, region code and binding type
 * from the params map, shows the number masked, and sends a verification code once when the view
 * is attached. On confirm, the code and password typed into the form go to the bind request. A
 * result of 1 updates and saves the logged-in user's record, posts a success notification, and
 * then either switches to the origin controller or shows this page without animation. The bound
 * flag carries that outcome to onDestroy, which posts a failure notification when no bind
 * succeeded.
 */
package com.elmetia.account;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account.login.AccountFormPage;
import com.elmetia.core.CountryHelper;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserModel;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.tools.Tools;
import com.elmetia.widget.Controller;

import java.util.HashMap;

import org.json.JSONObject;

public class BindPasswordVerifyController extends AccountFormPage {

    /**
     * The controller to switch to after a successful bind; it stays null when params has no
     * originController entry.
     */
    private Controller originController;

    private TextView title;
    private ImageView iconView;
    private TextView maskedPhone;

    /**
     * Picks the title and icon in onViewAttached: 2 and 3 have their own resources, and any other
     * value uses the default set, including 0 when the key is absent.
     */
    private int bindingType;

    private String regionCode;

    /**
     * Set only after the server returns result 1; onDestroy reads it to decide whether to post the
     * failure notification.
     */
    private boolean bound;

    /**
     * Each value is copied only when its key is present, so a missing key leaves the field at its
     * default; a cast throws if a key maps to another type. phoneNumber is an inherited field that
     * is also set here.
     */
    public BindPasswordVerifyController(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
        if (params != null) {
            if (params.containsKey("bindingType")) {
                bindingType = (Integer) params.get("bindingType");
            }
            if (params.containsKey("originController")) {
                originController = (Controller) params.get("originController");
            }
            if (params.containsKey("phoneNumber")) {
                phoneNumber = (String) params.get("phoneNumber");
            }
            if (params.containsKey("phoneRegionCode")) {
                regionCode = (String) params.get("phoneRegionCode");
            }
        }

    }

    @Override
    protected void configure(PageController.PageOptions options) {
        super.configure(options);
        options.layoutRes = ResourceIds.LayoutIds.phoneBindPasswordVerify;
    }

    @Override
    public void onClick2(View v) {
        super.onClick2(v);
        int id = v.getId();
        if (id == ResourceIds.ViewIds.confirmButton) {
            // Both fields are found through the id getters below; on this page
            // flushPendingNotifications() returns the password input's id.
            String code = ((TextView) getRootView().findViewById(getVerifyCodeFieldId())).getText().toString();
            String password = ((TextView) getRootView().findViewById(flushPendingNotifications())).getText().toString();

            Context context = getAppContext();
            // Nothing is sent unless Tools.checkPassword accepts the password.
            if (Tools.checkPassword(context, password)) {
                int requestTag = AccountApi.bindPhone(this.phoneNumber, regionCode, password, code, new KTNetRequestAdapter() {
                    @Override
                    public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object err) {
                        if (success) {
                            JSONObject object = (JSONObject) data;
                            int result = object.optInt("result");
                            // Only result 1 counts as success; any other result, like a failed
                            // request, is passed to showKTError with the err object.
                            if (result == 1) {
                                // The logged-in user's phone number and region are changed in
                                // memory, and saveCurrentUser then persists them.
                                UserModel user = LoginManager.getLoginUser();
                                user.phoneNumber = phoneNumber;
                                user.phoneRegionCode = regionCode;
                                LoginManager.saveCurrentUser(getAppContext());
                                StringFormatter.showToast(ResourceIds.StringIds.phoneBindSuccess);
                                NotificationCenter.post(new Notification("kt.phone.bind.success"));
                                // bound is set before the page is left, so onDestroy skips the
                                // failure notification whenever it runs.
                                bound = true;
                                if (originController != null) {
                                    BindPasswordVerifyController.this.switchController(originController);
                                } else {
                                    showWithoutAnimation(getAppContext());
                                }
                            } else {
                                PageUtils.showKTError(err);
                            }
                        } else {
                            PageUtils.showKTError(err);
                        }
                    }
                });
                addRequestTag(requestTag);
            }
        }
    }

    @Override
    protected int[] getClickableIds() {
        return new int[]{ResourceIds.ViewIds.confirmButton, ResourceIds.ViewIds.sendCodeButton};
    }

    @Override
    protected void onViewAttached(Context context, View view) {
        super.onViewAttached(context, view);
        // countryInfo comes from the region code passed in params and not from a country picker;
        // getCountryCodeViewId returns 0 on this page.
        countryInfo = CountryHelper.getCountryInfo(context, regionCode);
        UserModel user = LoginManager.getLoginUser();
        // The password input is made visible only when the logged-in user has no password;
        // otherwise it keeps the visibility set in the layout.
        if (!user.hasPassword()) {
            view.findViewById(flushPendingNotifications()).setVisibility(View.VISIBLE);
        }
        title = (TextView) view.findViewById(ResourceIds.ViewIds.bindTitle);
        iconView = (ImageView) view.findViewById(ResourceIds.ViewIds.bindIcon);
        maskedPhone = (TextView) view.findViewById(ResourceIds.ViewIds.maskedPhone);
        switch (bindingType) {
            case 2:
                title.setText(ResourceIds.StringIds.bindPasswordTitleType2);
                iconView.setBackgroundResource(ResourceIds.DrawableIds.bindIconType2);
                break;
            case 3:
                title.setText(ResourceIds.StringIds.bindTitleType3);
                iconView.setBackgroundResource(ResourceIds.DrawableIds.bindIconType3);
                break;
            default:
                title.setText(ResourceIds.StringIds.bindPasswordTitleDefault);
                iconView.setBackgroundResource(ResourceIds.DrawableIds.bindIconDefault);
                break;
        }
        int length = phoneNumber.length();
        StringBuilder sb = new StringBuilder();
        // hide the middle digits of the number
        if (length >= 4) {
            // u is the middle index, and the two characters on each side of it are replaced. For
            // 12345678901, u = 5, so the code keeps 0..3 and 7..11 and shows 123****8901; a
            // 4-digit number gives u = 2 and shows only ****.
            int u = length >> 1;
            sb.append(phoneNumber.substring(0, u - 2)).append("****").append(phoneNumber.substring(u + 2, length));
            maskedPhone.setText(sb.toString());
        } else {
            maskedPhone.setText(phoneNumber);
        }
        // trigger the send-code button once on open
        onClick2(view.findViewById(ResourceIds.ViewIds.sendCodeButton));
        showContainer();
    }

    @Override
    protected View createTitlebar(Context context) {
        ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
        options.showBackButton = true;
        options.titleText = context.getString(ResourceIds.StringIds.bindPhoneToolbarTitle);
        return ToolbarFactory.inflateToolbar(context, this, options);
    }

    @Override
    protected int flushPendingNotifications() {
        return ResourceIds.ViewIds.passwordInput;
    }

    @Override
    protected int getVerifyCodeViewId() {
        return ResourceIds.ViewIds.sendCodeButton;
    }

    @Override
    protected int getVerifyCodeFieldId() {
        return ResourceIds.ViewIds.verifyCodeInput;
    }

    @Override
    protected int getCountryCodeViewId() {
        return 0;
    }

    @Override
    protected int updateGlobalClose() {
        return ResourceIds.ViewIds.confirmButton;
    }

    @Override
    protected int applyStatusBarMargin() {
        return 0;
    }

    @Override
    protected int getManager() {
        return 1;
    }

    /**
     * Posts kt.phone.bind.failure when the page closes without a successful bind.
     */
    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
        if (!bound) {
            NotificationCenter.post(new Notification("kt.phone.bind.failure"));
        }
    }

}
