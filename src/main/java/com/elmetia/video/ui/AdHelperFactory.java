package com.elmetia.video.ui;

import android.content.Context;
import android.text.TextUtils;

import com.lanvotec.util.SysUtils;
import com.elmetia.model.AppConfig;

/**
 * Makes the signature card helper of a video from the video's sign type.
 */
public class AdHelperFactory {

	/** null when the video carries no signature (no sign type, or "default") */
	public static AdHelper create(Context context, String signType) {
		if (TextUtils.isEmpty(signType) || "default".equals(signType)) {
			return null;
		}
		String signature = !TextUtils.isEmpty(AppConfig.appName) ? AppConfig.appName : SysUtils.getAppName(context);
		return new AdHelper(new SignatureModel(signType, signature));
	}
}
