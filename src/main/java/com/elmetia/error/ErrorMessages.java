/*
 * Chooses the text to show for an error code. A few codes get a fixed string, null to suppress any
 * prompt, or a ban notice with its end time. Any other code is looked up as a string resource
 * named after the code, falling back to the original text when none is found.
 */
package com.elmetia.error;

import android.content.Context;
import android.text.TextUtils;

import com.elmetia.core.AppContext;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.DateFormatter;
import com.elmetia.tools.StringFormatter;

import java.util.Date;

public class ErrorMessages {

	public static String getMessage(int code, String original) {
		Context context = AppContext.getContext();
		switch (code) {
		case 10101:
		case 10104:
			return context.getString(ResourceIds.StringIds.errorAppUnavailable);
		case 150102:
		case 150101:
		case 150104:
			// 这些错误不显示提示
			return null;
		case 150105:
			if (TextUtils.isEmpty(original)) {
				return context
						.getString(ResourceIds.StringIds.errorBanned);
			}
			// original 为以秒计的时间戳
			Date time = new Date(Long.parseLong(original) * 1000l);
			return StringFormatter.format(
					context.getString(ResourceIds.StringIds.errorBannedUntil),
					new Object[] { DateFormatter.format(context, time) });
		}
		String message = getResourceMessage(code);
		if (TextUtils.isEmpty(message)) {
			message = original;
		}
		return message;
	}

	private static String getResourceMessage(int code) {
		// Example: code 404 looks for kt_error_404. A missing resource gives id 0, getString(0)
		// then throws, and the catch leaves value null so the caller falls back.
		String errorKey = "kt_error_" + code;
		Context context = AppContext.getContext();
		int resId = 0;
		String value = null;
		try {
			resId = context.getResources().getIdentifier(errorKey, "string",
					context.getPackageName());
			value = context.getString(resId);
		} catch (Exception e) {
			// 没找到相应的资源， 返回默认文案
		}
		return value;
	}
}
