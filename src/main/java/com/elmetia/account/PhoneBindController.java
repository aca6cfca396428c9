/*
 * The first step of binding a phone number: the user enters a number, and the confirm button asks
 * the server whether it can be bound. A negative result keeps the user here, showing the number
 * masked under another title with the input cleared. Results 2 and 1 open the password-verify or
 * code-verify page. Both receive one shared params map that now holds the number, the region code
 * and any bindingType passed in. The bound flag records whether the flow moved on; if it did not,
 * onDestroy posts the failure notification.
 */
package com.elmetia.account;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account.login.AccountFormPage;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;

import java.util.HashMap;

import org.json.JSONObject;

public class PhoneBindController extends AccountFormPage {

    private TextView maskedPhone;
    private TextView title;
    /**
     * Shared with the next page: the constructor keeps the caller's map or makes an empty one, and
     * onClick2 adds phoneNumber and phoneRegionCode before the next page is built from it.
     */
    private HashMap<String, Object> params;

    private boolean bound;
    /**
     * 2 and 3 select their own title and icon, and any other value selects the default; the value
     * also reaches the next page through params.
     */
    private int bindingType;

    public PhoneBindController(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
        // A new map is made when params is null, so onClick2 can always put into it.
        if (params == null) {
            this.params = new HashMap<String, Object>();
        } else {
            this.params = params;
        }
        if (params != null && params.containsKey("bindingType")) {
            bindingType = (Integer) params.get("bindingType");
        }

    }

    @Override
    protected void configure(PageController.PageOptions options) {
        super.configure(options);
        options.layoutRes = ResourceIds.LayoutIds.phoneBind;
    }

    @Override
    public void onClick2(View v) {
        super.onClick2(v);
        int id = v.getId();
        if (id == ResourceIds.ViewIds.confirmButton) {// go next/verify
            // On this page applyStatusBarMargin() returns the phone input's id; the local is final
            // because the callback clears this field.
            final EditText etPhone = (EditText) getRootView().findViewById(applyStatusBarMargin());
            phoneNumber = etPhone.getText().toString();
            params.put("phoneNumber", phoneNumber);
            // countryInfo is inherited and must be set before confirm is clicked, because its
            // regionCode is read here and sent with the number.
            params.put("phoneRegionCode", countryInfo.regionCode);
            AccountApi.checkPhoneBinding(phoneNumber, countryInfo.regionCode, new KTNetRequestAdapter() {
                @Override
                public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object err) {
                    if (success) {
                        JSONObject response = (JSONObject) data;
                        int result = response.optInt("result");
                        // A negative result shows the number masked, changes the title and empties
                        // the input; results 2 and 1 move on, and any other value changes nothing
                        // visible.
                        if (result < 0) {
                            maskedPhone.setVisibility(View.VISIBLE);
                            int length = phoneNumber.length();
                            StringBuilder sb = new StringBuilder();
                            // hide the middle digits of the number
                            if (length >= 4) {
                                // This is the same masking as on the verify page: for 1234567, u =
                                // 3, so the code keeps 1 and 67 and shows 1****67.
                                int u = length >> 1;
                                sb.append(phoneNumber.substring(0, u - 2)).append("****").append(phoneNumber.substring(u + 2, length));
                                maskedPhone.setText(sb.toString());
                            } else {
                                maskedPhone.setText(phoneNumber);
                            }
                            title.setText(ResourceIds.StringIds.phoneBoundTitle);
                            etPhone.setText(null);
                        } else if (result == 2) {
                            // bound is set when the flow moves on, so this page's onDestroy posts
                            // no failure and the outcome is left to the page presented next.
                            bound = true;
                            // Result 2 opens the password-and-code page, which reads phoneNumber,
                            // phoneRegionCode and bindingType from params.
                            PhoneBindController.this.present(new BindPasswordVerifyController(getAppContext(), null, params));
                        } else if (result == 1) {
                            bound = true;
                            // Result 1 opens BindCodeVerifyController with the same params map.
                            PhoneBindController.this.present(new BindCodeVerifyController(getAppContext(), null, params));
                        }
                    } else {
                        PageUtils.showKTError(err);
                    }
                }
            });
        }
    }

    @Override
    protected int[] getClickableIds() {
        return new int[]{ResourceIds.ViewIds.confirmButton, ResourceIds.ViewIds.countryCodeButton};
    }

    @Override
    protected void onViewAttached(Context context, View view) {
        super.onViewAttached(context, view);
        title = (TextView) view.findViewById(ResourceIds.ViewIds.bindTitle);
        ImageView ivIcon = (ImageView) view.findViewById(ResourceIds.ViewIds.bindIcon);
        maskedPhone = (TextView) view.findViewById(ResourceIds.ViewIds.maskedPhone);
        switch (bindingType) {
            case 2:
                title.setText(ResourceIds.StringIds.bindTitleType2);
                ivIcon.setBackgroundResource(ResourceIds.DrawableIds.bindIconType2);
                break;
            case 3:
                title.setText(ResourceIds.StringIds.bindTitleType3);
                ivIcon.setBackgroundResource(ResourceIds.DrawableIds.bindIconType3);
                break;
            default:
                title.setText(ResourceIds.StringIds.bindTitleDefault);
                ivIcon.setBackgroundResource(ResourceIds.DrawableIds.bindIconDefault);
                break;
        }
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
        // This getter and the next two return 0 here, whereas the verify page returns its
        // password, send-code and code input ids.
        return 0;
    }

    @Override
    protected int getVerifyCodeViewId() {
        return 0;
    }

    @Override
    protected int getVerifyCodeFieldId() {
        return 0;
    }

    @Override
    protected int getCountryCodeViewId() {
        return ResourceIds.ViewIds.countryCodeButton;
    }

    @Override
    protected int updateGlobalClose() {
        return ResourceIds.ViewIds.confirmButton;
    }

    @Override
    protected int applyStatusBarMargin() {
        return ResourceIds.ViewIds.phoneInput;
    }

    @Override
    protected int getManager() {
        return 0;
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
        if (!bound) {
            // The failure name is posted directly as a string, while the verify page wraps it in a
            // Notification.
            NotificationCenter.post("kt.phone.bind.failure");
        }
    }

}
