package com.elmetia.core;

/**
 * Capabilities the portal enables for the game, as bits (2048 gallery pick, 4096 camera, 65536 account
 * editing); set from baseinfo's "support_flags" by AppConfig.load.
 */
public class FeatureSupport {
	private static long flags = 2048L | 4096L;

	public static boolean isSupported(long bit) {
		return (flags & bit) != 0;
	}

	public static void setFlags(long supportFlags) {
		flags = supportFlags;
	}
}
