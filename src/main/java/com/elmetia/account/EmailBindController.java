/*
 * Shows the result page after an email bind: it displays the bound address and, on the confirm
 * button, returns to the originating controller and posts a bind-success notification. The
 * constructor reads "email" and "originController" from the params map and, when a "resend" key is
 * present, sends the bind request again. onViewAttached looks up the views before filling and
 * wiring them, because showEmail and bindClickListeners both use the fields that findViews sets. A
 * re-sent request records its send time in shared preferences, and a reply whose result is 1
 * refreshes the user's avatar cache.
 */
package com.elmetia.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.PrefsHelper;
import com.elmetia.account.api.AccountApi;
import com.elmetia.avatar.AvatarCache;
import com.elmetia.core.AppContext;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.elmetia.widget.Controller;

import java.util.HashMap;

import org.json.JSONObject;

public class EmailBindController extends PageController {
	private TextView sendButton;
	private TextView emailView;
	private String email;
	/**
	 * Controller to return to when the confirm button is pressed. When it is absent, the page
	 * shows itself again without animation instead.
	 */
	private Controller originController;

	public EmailBindController(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		email = (String) params.get("email");
		originController = (Controller) params.get("originController");
		// The bind request goes out as soon as the page is created, unless the bind was already sent
		if (params.containsKey("resend")) sendBindRequest(email);
	}

	@Override
	protected void configure(PageOptions options) {
		super.configure(options);
		options.layoutRes = ResourceIds.LayoutIds.emailBindResultPage;
	}

	@Override
	protected void onViewAttached(Context context, View view) {
		super.onViewAttached(context, view);
		findViews(view);
		showEmail();
		bindClickListeners();
		showContainer();
	}

	/**
	 * Does nothing for a null or empty address. Otherwise the current time is stored under
	 * "lastEmailSendTime" before the request is issued, so the timestamp is written even if the
	 * request later fails. The bind is sent with a null password.
	 */
	private void sendBindRequest(String email2) {
		if (!TextUtils.isEmpty(email2)) {
			SharedPreferences preference = PrefsHelper.getPreferences(AppContext.getContext());
			SharedPreferences.Editor editor = preference.edit();
			editor.putLong("lastEmailSendTime", System.currentTimeMillis());
			PrefsHelper.commit(editor);
			int tag = AccountApi.bindEmail(email2, null, new KTNetRequestAdapter() {
				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean successed, Object result,
						Object error) {
					// A transport success still needs result == 1 in the JSON body. Any other
					// value, including a missing key, which optInt reads as 0, is shown as an
					// error.
					if (successed) {
						JSONObject jObject = (JSONObject) result;
						int result2 = jObject.optInt("result");
						if (result2 == 1) {
							AvatarCache.refreshUserAvatar(true);
						} else {
							PageUtils.showKTError(error);
						}
					} else {
						PageUtils.showKTError(error);
					}
				}
			});
			// The tag returned by the API is handed to the page so the request is tracked with it.
			addRequestTag(tag);
		}
	}

	private void bindClickListeners() {
		sendButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				if (originController != null) {
					switchController(originController);
				} else {
					showWithoutAnimation(getAppContext());
				}
				// The success notification is posted after navigation, on either branch.
				NotificationCenter.post(new Notification("kt.email.bind.success"));
			}
		});
	}

	private void showEmail() {
		emailView.setText(email);
	}

	private void findViews(View view) {
		sendButton = (TextView) view.findViewById(ResourceIds.ViewIds.confirmButton);
		emailView = (TextView) view.findViewById(ResourceIds.ViewIds.emailText);
	}

	@Override
	protected View createTitlebar(Context context) {
		ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
		// The toolbar shows no back button on this result page, unlike the password page that
		// presents it.
		options.showBackButton = false;
		options.titleText = context.getString(ResourceIds.StringIds.emailPageTitle);
		return ToolbarFactory.inflateToolbar(context, this, options);
	}
}
