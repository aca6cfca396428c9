/*
 * Stand-in for ExoPlayer 1.x's AudioCapabilities: the device's audio output abilities (plain PCM here).
 */
package com.google.android.exoplayer.audio;

import android.content.Context;

public class AudioCapabilities {

	public static AudioCapabilities getCapabilities(Context context) {
		return new AudioCapabilities();
	}
}
