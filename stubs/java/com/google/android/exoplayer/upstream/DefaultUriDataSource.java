/*
 * Stand-in for ExoPlayer 1.x's DefaultUriDataSource: http(s) through HttpURLConnection with the user agent,
 * content:// and android.resource:// through the ContentResolver, anything else as a file path.
 */
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultUriDataSource implements DataSource {

	private final Context context;
	private final String userAgent;

	public DefaultUriDataSource(Context context, String userAgent) {
		this.context = context;
		this.userAgent = userAgent;
	}

	/**
	 * The bandwidth meter is ignored in this stub, so no transfers are reported to it, unlike
	 * ExoPlayer, which hands it to its HTTP source as a transfer listener.
	 */
	public DefaultUriDataSource(Context context, BandwidthMeter bandwidthMeter, String userAgent) {
		this(context, userAgent);
	}

	@Override
	public InputStream open(String uri) throws IOException {
		Uri parsed = Uri.parse(uri);
		String scheme = parsed.getScheme();
		if ("http".equals(scheme) || "https".equals(scheme)) {
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setConnectTimeout(8000);
			connection.setReadTimeout(8000);
			connection.setRequestProperty("User-Agent", userAgent);
			int status = connection.getResponseCode();
			if (status < 200 || status > 299) {
				connection.disconnect();
				throw new IOException("HTTP " + status + " for " + uri);
			}
			return connection.getInputStream();
		}
		if ("content".equals(scheme) || "android.resource".equals(scheme)) {
			InputStream in = context.getContentResolver().openInputStream(parsed);
			if (in == null) {
				throw new IOException("Cannot open " + uri);
			}
			return in;
		}
		return new FileInputStream("file".equals(scheme) ? parsed.getPath() : uri);
	}
}
