/*
 * Stand-in for ExoPlayer 1.x's (r1.4) HlsChunkSource: holds the playlist and the selected variants; it loads the
 * first selected variant's media playlist when the playlist is a master one, to learn the duration.
 */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;

public class HlsChunkSource {

	public static final int ADAPTIVE_MODE_SPLICE = 3;

	private final DataSource dataSource;
	private final HlsPlaylist playlist;
	private final int[] variantIndices;

	public HlsChunkSource(DataSource dataSource, String playlistUrl, HlsPlaylist playlist,
			BandwidthMeter bandwidthMeter, int[] variantIndices, int adaptiveMode) {
		this.dataSource = dataSource;
		this.playlist = playlist;
		this.variantIndices = variantIndices;
	}

	long loadDurationUs() throws IOException {
		HlsPlaylist media = playlist;
		if (playlist instanceof HlsMasterPlaylist) {
			HlsMasterPlaylist master = (HlsMasterPlaylist) playlist;
			int index = variantIndices != null && variantIndices.length > 0 ? variantIndices[0] : 0;
			String url = master.variants.get(index).url;
			InputStream in = dataSource.open(url);
			try {
				media = new HlsPlaylistParser().parse(url, in);
			} finally {
				in.close();
			}
		}
		if (!(media instanceof HlsMediaPlaylist)) {
			throw new IOException("No media playlist under " + playlist.baseUri);
		}
		return ((HlsMediaPlaylist) media).durationUs;
	}
}
