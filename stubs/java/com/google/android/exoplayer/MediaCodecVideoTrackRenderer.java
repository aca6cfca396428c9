/*
 * Stand-in for ExoPlayer 1.x's (r1.4) MediaCodecVideoTrackRenderer: keeps the surface it is given; decodes nothing.
 */
package com.google.android.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.view.Surface;

public class MediaCodecVideoTrackRenderer extends TrackRenderer {

	public static final int MSG_SET_SURFACE = 1;

	/** Video events; the stand-in reports none. */
	public interface EventListener {
	}

	private Surface surface;

	/**
	 * Every argument but the source is ignored.
	 */
	public MediaCodecVideoTrackRenderer(Context context, SampleSource source, int videoScalingMode,
			long allowedJoiningTimeMs, Handler eventHandler, EventListener eventListener,
			int maxDroppedFrameCountToNotify) {
		super(source);
	}

	@Override
	public void handleMessage(int messageType, Object message) {
		if (messageType == MSG_SET_SURFACE) {
			surface = (Surface) message;
		}
	}
}
