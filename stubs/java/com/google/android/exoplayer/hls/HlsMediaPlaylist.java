/*
 * Stand-in for ExoPlayer 1.x's HlsMediaPlaylist: a media playlist, reduced to its segment count and total duration
 * (the sum of its #EXTINF durations).
 */
package com.google.android.exoplayer.hls;

public class HlsMediaPlaylist extends HlsPlaylist {

	public final int segmentCount;
	public final long durationUs;

	public HlsMediaPlaylist(String baseUri, int segmentCount, long durationUs) {
		super(baseUri);
		this.segmentCount = segmentCount;
		this.durationUs = durationUs;
	}
}
