package com.elmetia.core;

import java.util.Locale;

/**
 * The region the SDK serves: 0 = China (phone accounts, Chinese SNS), 1 = international (email accounts).
 * It follows the device's locale.
 */
public class EnvConfig {

	public static int getRegion() {
		return Locale.CHINA.getCountry().equals(Locale.getDefault().getCountry()) ? 0 : 1;
	}

	public static boolean isInternational() {
		return getRegion() != 0;
	}

	/** True if the UI language puts spaces between words (not Chinese, Japanese or Korean). */
	public static boolean isSpaceSeparated() {
		String language = Locale.getDefault().getLanguage();
		return !("zh".equals(language) || "ja".equals(language) || "ko".equals(language));
	}
}
