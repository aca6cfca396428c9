/*
 * Stand-in for ExoPlayer 1.x's (r1.4) MediaCodecAudioTrackRenderer: plays no sound. The DRM session manager
 * (always null here) is typed Object.
 */
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;

public class MediaCodecAudioTrackRenderer extends TrackRenderer {

	/** Audio events; the stand-in reports none. */
	public interface EventListener {
	}

	/**
	 * Ignores every argument but the source.
	 */
	public MediaCodecAudioTrackRenderer(SampleSource source, Object drmSessionManager,
			boolean playClearSamplesWithoutKeys, Handler eventHandler, EventListener eventListener,
			AudioCapabilities audioCapabilities) {
		super(source);
	}
}
