package com.elmetia.open;

import android.app.Activity;

import com.lanvotec.foundation.FoundationConfig;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.PrefsHelper;
import com.lanvotec.util.SysUtils;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreSdk;
import com.elmetia.core.SessionManager;
import com.elmetia.core.api.GameApi;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.model.AppConfig;
import com.elmetia.res.ResourceIds;
import com.elmetia.tagging.TaggingManager;
import com.elmetia.widget.ControllerManager;

import org.json.JSONObject;

/**
 * The SDK's entry for the game: start it with the game's Activity, app key and secret, show the community
 * window, and forward the Activity's back, resume and pause.
 */
public class ElmeTia {
	private static final String TAG = "ElmeTia";

	/** kept for the server's request signing; the server stand-in does not sign */
	private static String appSecret;
	private static boolean configPending;
	private static boolean showPending;

	/** The game pauses its sounds while the player records a voice message... */
	public interface OnSoundStartListener {
		void onSoundStart();
	}

	/** ...and plays them again afterwards. */
	public interface OnSoundStopListener {
		void onSoundStop();
	}

	/**
	 * Starts the SDK: resources, the saved login, and the game's settings from the server (baseinfo).
	 */
	public static void init(Activity activity, String appKey, String secret) {
		appSecret = secret;
		com.elmetia.core.ui.ControllerManager.close(0); // a window left over the game's earlier Activity
		AppContext.init(activity, appKey);
		FoundationConfig.init(activity);
		ResourceIds.loadIds(activity);
		AppConfig.keyboardHeight = PrefsHelper.getPreferences(activity).getInt("keyboardHight", 0);
		LoginManager.init(activity);
		final String account = SysUtils.generateDeviceId(activity);
		TaggingManager.initAccount(activity, account);

		configPending = true;
		GameApi.getBaseInfo(new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
				configPending = false;
				if (success && successObj instanceof JSONObject) {
					AppConfig.load((JSONObject) successObj);
					JSONObject tagging = ((JSONObject) successObj).optJSONObject("tagging");
					if (tagging != null) {
						TaggingManager.configure(activity, tagging, CoreSdk.channel, account);
					}
				} else {
					KTLog.e(TAG, "baseinfo failed: " + (failureObj instanceof KTError ? ((KTError) failureObj).description : failureObj));
				}
				if (showPending) {
					showPending = false;
					show();
				}
			}
		});
	}

	public static void setSoundListeners(OnSoundStartListener start, OnSoundStopListener stop) {
		CoreSdk.getInstance().setSoundListeners(start, stop);
	}

	/** Opens the community window (once the game's settings are there, unless the portal switched the SDK off). */
	public static void show() {
		if (configPending) {
			showPending = true;
		} else if (AppConfig.isEnabled()) {
			PageUtils.openMainPage();
			SessionManager.getInstance().fetchState();
		}
	}

	/** The Activity's back: true if the SDK's window took it (its top page goes back). */
	public static boolean onBackPressed() {
		ControllerManager window = com.elmetia.core.ui.ControllerManager.getCurrentManager();
		if (window != null) {
			window.popController(AppContext.getContext());
			return true;
		}
		return false;
	}

	public static void onResume(Activity activity) {
		SessionManager.getInstance().fetchState();
		NotificationCenter.post("kt.activity.resume");
		Analytics.onResume(activity);
		TaggingManager.start(activity);
	}

	public static void onPause(Activity activity) {
		NotificationCenter.post("kt.activity.pause");
		Analytics.onPause(activity);
		TaggingManager.stop(activity);
	}
}
