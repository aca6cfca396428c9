/*
 * Stand-in for ExoPlayer 1.x's HLS Variant: one stream of a master playlist (absolute URL and bandwidth).
 */
package com.google.android.exoplayer.hls;

public class Variant {

	public final String url;
	public final int bitrate;

	public Variant(String url, int bitrate) {
		this.url = url;
		this.bitrate = bitrate;
	}
}
