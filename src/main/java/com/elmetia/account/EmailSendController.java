/*
 * Shows an email address and a button; a click either reports the minutes left in a five-minute
 * cooldown, read from a shared-preferences timestamp, or marks the params map with "resend" and
 * presents EmailBindController with it.
 */
package com.elmetia.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.lanvotec.util.PrefsHelper;
import com.elmetia.core.AppContext;
import com.elmetia.tools.StringFormatter;

import java.util.HashMap;

public class EmailSendController extends PageController {
	private TextView sendButton;
	private TextView emailView;
	private String email;
	private final HashMap<String, Object> params;

	public EmailSendController(Context context, HashMap<String, Object> params) {
		super(context, null, params);
		// A missing "email" entry leaves this null, and the click handler then does nothing.
		email = (String) params.get("email");
		this.params = params;
	}

	@Override
	protected void configure(PageOptions options) {
		super.configure(options);
		options.layoutRes = ResourceIds.LayoutIds.emailSendPage;
	}

	@Override
	protected void onViewAttached(Context context, View view) {
		super.onViewAttached(context, view);
		// Views must be looked up first, since showEmail and bindClickListeners dereference them.
		findViews(view);
		showEmail();
		bindClickListeners();
		showContainer();
	}

	private void bindClickListeners() {
		sendButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				if(!TextUtils.isEmpty(email)) {
					sendVerificationEmail();
				}
			}
		});
	}

	private void sendVerificationEmail() {
		Context mContext = AppContext.getContext();
		SharedPreferences preference = PrefsHelper.getPreferences(mContext);
		long lastEmailSendTime = 0;
		// Without a stored time the value stays 0, so the elapsed time is very large and the wait
		// is skipped.
		if (preference.contains("lastEmailSendTime")) {
			lastEmailSendTime = preference.getLong("lastEmailSendTime", 0);
		}
		// A new mail may be sent only five minutes after the last one
		int minInterval = 1000 * 60 * 5;
		long timePast = System.currentTimeMillis() - lastEmailSendTime;
		// A zero or negative difference, such as a stored time ahead of the clock, also skips the
		// wait.
		if (timePast < minInterval && timePast > 0) {
			// Example: 90000 ms elapsed leaves 210000 ms; long division by 1000 gives 210 seconds,
			// 210/60F is 3.5, rounded up to 4 minutes.
			int minLeft = (int) Math.ceil((minInterval - timePast) / 1000L / 60F);
			String content = StringFormatter.format(mContext.getString(ResourceIds.StringIds.emailResendWait), new Object[] { minLeft });
			StringFormatter.showToast(content);
		} else {
			// This is the same map handed to the superclass, so the flag is visible wherever that
			// map is shared.
			params.put("resend", true);
			EmailBindController emailSuccessController = new EmailBindController(mContext, null, params);
			present(emailSuccessController);
		}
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
		options.titleText = context.getString(ResourceIds.StringIds.emailPageTitle);
		options.showBackButton = true;
		return ToolbarFactory.inflateToolbar(context, this, options);
	}

}
