package com.elmetia.tools;

import android.media.MediaActionSound;

/**
 * The SDK's own sounds (1 = the screenshot shutter). The player's setting switches them on or off
 * (setEnabled); a page may mute them for a while (setMuted).
 */
public class SoundManager {
	private static boolean enabled = true;
	private static boolean muted;
	private static MediaActionSound sound;

	public static void setEnabled(boolean on) {
		enabled = on;
	}

	public static void setMuted(boolean mute) {
		muted = mute;
	}

	public static synchronized void playSound(int type) {
		if (!enabled || muted) {
			return;
		}
		if (type == 1) {
			if (sound == null) {
				sound = new MediaActionSound();
			}
			sound.play(MediaActionSound.SHUTTER_CLICK);
		}
	}
}
