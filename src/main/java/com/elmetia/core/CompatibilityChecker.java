package com.elmetia.core;

import android.os.Build;

/**
 * Whether videos can play here: the OS must be 4.1+ (MediaCodec) and the player library present.
 */
public class CompatibilityChecker {

	public static class Result {
		public boolean compatible;
		/** "osVersion" or "plugin" when not compatible */
		public String reason;
	}

	public Result check() {
		Result result = new Result();
		if (Build.VERSION.SDK_INT < 16) {
			result.reason = "osVersion";
		} else if (!hasPlayer()) {
			result.reason = "plugin";
		} else {
			result.compatible = true;
		}
		return result;
	}

	private static boolean hasPlayer() {
		try {
			Class.forName("com.google.android.exoplayer.ExoPlayer");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
