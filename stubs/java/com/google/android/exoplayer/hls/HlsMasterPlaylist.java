/*
 * Stand-in for ExoPlayer 1.x's HlsMasterPlaylist: the variants (#EXT-X-STREAM-INF) of a master playlist.
 */
package com.google.android.exoplayer.hls;

import java.util.List;

public class HlsMasterPlaylist extends HlsPlaylist {

	public final List<Variant> variants;

	public HlsMasterPlaylist(String baseUri, List<Variant> variants) {
		super(baseUri);
		this.variants = variants;
	}
}
