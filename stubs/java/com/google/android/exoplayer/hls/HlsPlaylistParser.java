/*
 * Stand-in for ExoPlayer 1.x's HlsPlaylistParser: reads an m3u8 text. #EXT-X-STREAM-INF lines make a master playlist
 * (each followed by its variant's URI, resolved against the playlist URL), otherwise the #EXTINF lines make a media
 * playlist. A text that does not start with #EXTM3U is refused.
 */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HlsPlaylistParser implements UriLoadable.Parser<HlsPlaylist> {

	private static final Pattern BANDWIDTH = Pattern.compile("BANDWIDTH=(\\d+)");

	@Override
	public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		ArrayList<Variant> variants = new ArrayList<Variant>();
		int segmentCount = 0;
		double durationSeconds = 0;
		boolean header = false;
		int pendingBitrate = -1;
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0) {
				continue;
			}
			if (!header) {
				if (!line.startsWith("#EXTM3U")) {
					throw new IOException("Not an HLS playlist: " + connectionUrl);
				}
				header = true;
			} else if (line.startsWith("#EXT-X-STREAM-INF")) {
				Matcher m = BANDWIDTH.matcher(line);
				pendingBitrate = m.find() ? Integer.parseInt(m.group(1)) : 0;
			} else if (line.startsWith("#EXTINF:")) {
				String value = line.substring(8);
				int comma = value.indexOf(',');
				durationSeconds += Double.parseDouble(comma >= 0 ? value.substring(0, comma) : value);
				segmentCount++;
			} else if (!line.startsWith("#") && pendingBitrate >= 0) {
				variants.add(new Variant(URI.create(connectionUrl).resolve(line).toString(), pendingBitrate));
				pendingBitrate = -1;
			}
		}
		if (!header) {
			throw new IOException("Empty HLS playlist: " + connectionUrl);
		}
		if (!variants.isEmpty()) {
			return new HlsMasterPlaylist(connectionUrl, variants);
		}
		return new HlsMediaPlaylist(connectionUrl, segmentCount, (long) (durationSeconds * 1000000));
	}
}
