package com.elmetia.core;

import android.content.Context;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.analytics.Analytics;
import com.elmetia.model.UserModel;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTRewardItem;
import com.elmetia.tools.StringFormatter;

import java.util.HashMap;
import java.util.List;

/**
 * The SDK's inner side of {@link ElmeTia}: its state, the game's sound listeners, and what happens on an SNS
 * login or a reward.
 */
public class CoreSdk {
	/** the distribution channel reported to analytics */
	public static String channel = "elmetia";

	private static CoreSdk instance;
	private static int state;
	private static boolean busy;

	private ElmeTia.OnSoundStartListener soundStartListener;
	private ElmeTia.OnSoundStopListener soundStopListener;

	public static synchronized CoreSdk getInstance() {
		if (instance == null) {
			instance = new CoreSdk();
		}
		return instance;
	}

	/** 1 = a page of the SDK is shown to the player. */
	public static void setState(int newState) {
		state = newState;
	}

	/** True while the SDK hands the player to another app (sharing). */
	public static void setBusy(boolean isBusy) {
		busy = isBusy;
	}

	public ElmeTia.OnSoundStartListener getSoundStartListener() {
		return soundStartListener;
	}

	public ElmeTia.OnSoundStopListener getSoundStopListener() {
		return soundStopListener;
	}

	public void setSoundListeners(ElmeTia.OnSoundStartListener start, ElmeTia.OnSoundStopListener stop) {
		soundStartListener = start;
		soundStopListener = stop;
	}

	/** A player logged in through an SNS plugin. */
	public void onSnsLogin(UserModel user, String plugin) {
		Context context = AppContext.getContext();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("plugin", plugin);
		if (user != null) {
			params.put("user_id", user.userId);
		}
		Analytics.logEvent(context, "elmetia_sns_login", params);
	}

	/** Rewards were granted (a redeemed code): the game hears "elmetia.rewards" (data = the items); the player sees them. */
	public void showRewards(List<KTRewardItem> rewards) {
		StringBuilder text = new StringBuilder();
		for (KTRewardItem item : rewards) {
			if (text.length() > 0) {
				text.append(", ");
			}
			text.append(item.getName()).append(" x").append(item.getValue());
		}
		if (text.length() > 0) {
			StringFormatter.showToast(text.toString());
		}
		Notification n = new Notification("elmetia.rewards");
		n.data = rewards;
		NotificationCenter.post(n);
	}
}
