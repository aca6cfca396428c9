package com.elmetia.promotion;

import java.util.HashMap;

/**
 * The ad positions configured for this app. No ad network is configured in this build, so no position
 * exists and getPosition answers null: the pages then show no ads (every caller checks for null).
 */
public class PromotionManager {

	private static final HashMap<String, PromotePosition> positions = new HashMap<String, PromotePosition>();

	/** The position of that name, or null when no ads are configured there. */
	public static synchronized PromotePosition getPosition(String name) {
		return positions.get(name);
	}
}
