/*
 * Stand-in for ExoPlayer 1.x's TrackRenderer: a renderer reads one sample source; the stand-in renders nothing.
 */
package com.google.android.exoplayer;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

	private final SampleSource source;

	protected TrackRenderer(SampleSource source) {
		this.source = source;
	}

	SampleSource getSampleSource() {
		return source;
	}

	@Override
	public void handleMessage(int messageType, Object message) {
	}
}
