package com.elmetia.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Switches of the SDK's features. Defaults below; AppConfig.load sets them from baseinfo's "flags".
 */
public class FeatureFlags {
	public static boolean enabled = true;
	public static boolean communityEnabled = true;
	public static boolean friendsEnabled = true;
	public static boolean chatEnabled = true;
	public static boolean accountBindingEnabled = true;
	public static boolean analyticsEnabled = true;
	public static boolean soundEnabled = true;
	public static boolean standaloneMode = false;
	public static boolean customTitlebar = false;
	public static boolean moreGameEnabled = false;
	public static boolean profileCheckEnabled = false;
	public static boolean friendInviteEnabled = true;
	public static boolean likeEvents = true;
	public static boolean msgStatusEvents = true;
	public static boolean contacts = true;
	public static boolean nearby = true;

	public static final VideoFeature videoFeature = new VideoFeature();
	public static final CompatibilityChecker compatibility = new CompatibilityChecker();

	/** Video topics: shown when enabled; recorded when the device can record too. */
	public static class VideoFeature {
		private boolean enabled = true;

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		/** True if videos can be recorded here: the feature is on and the device has a camera (API 18+). */
		public boolean isAvailable() {
			Context context = AppContext.getContext();
			return enabled && Build.VERSION.SDK_INT >= 18 && context != null
					&& context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		}
	}
}
