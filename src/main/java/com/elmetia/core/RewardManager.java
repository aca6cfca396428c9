package com.elmetia.core;

import com.elmetia.open.KTRewardItem;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the rewards the player gets in the SDK to the game (through CoreSdk's reward listener).
 */
public class RewardManager {

	private static RewardManager instance;

	public static synchronized RewardManager getInstance() {
		if (instance == null) {
			instance = new RewardManager();
		}
		return instance;
	}

	private RewardManager() {
	}

	/**
	 * A share earned a reward: the server put it in the player's message box, where it is claimed.
	 */
	public void onRewardReceived() {
		StringFormatter.showToast(ResourceIds.StringIds.shareRewardWaiting);
	}

	/**
	 * Gives the claimed reward items to the game.
	 */
	public void dispatchRewards(List<?> items) {
		ArrayList<KTRewardItem> rewards = new ArrayList<KTRewardItem>();
		if (items != null) {
			for (Object item : items) {
				if (item instanceof KTRewardItem) {
					rewards.add((KTRewardItem) item);
				}
			}
		}
		if (!rewards.isEmpty()) {
			CoreSdk.getInstance().showRewards(rewards);
		}
	}
}
