/*
 * Stand-in for ExoPlayer 1.x's ManifestFetcher: singleLoad fetches and parses the manifest once on a worker thread
 * and answers on the given looper.
 */
package com.google.android.exoplayer.util;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Each singleLoad call starts its own thread that opens, parses and closes the stream, then posts
 * one callback to the looper; a RuntimeException arrives as an IOException.
 */
public class ManifestFetcher<T> {

	public interface ManifestCallback<T> {
		void onSingleManifest(T manifest);

		void onSingleManifestError(IOException e);
	}

	private final String manifestUri;
	private final DataSource dataSource;
	private final UriLoadable.Parser<T> parser;

	public ManifestFetcher(String manifestUri, DataSource dataSource, UriLoadable.Parser<T> parser) {
		this.manifestUri = manifestUri;
		this.dataSource = dataSource;
		this.parser = parser;
	}

	public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
		final Handler handler = new Handler(callbackLooper);
		new Thread(new Runnable() {
			@Override
			public void run() {
				T manifest = null;
				IOException error = null;
				try {
					InputStream in = dataSource.open(manifestUri);
					try {
						manifest = parser.parse(manifestUri, in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					error = e;
				} catch (RuntimeException e) {
					error = new IOException(e);
				}
				final T result = manifest;
				final IOException failure = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (failure != null) {
							callback.onSingleManifestError(failure);
						} else {
							callback.onSingleManifest(result);
						}
					}
				});
			}
		}, "ManifestFetcher").start();
	}
}
