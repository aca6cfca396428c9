/*
 * Stand-in for ExoPlayer 1.x's MetadataTrackRenderer: would hand parsed metadata to its MetadataRenderer; the
 * stand-in reads no samples, so it hands none.
 */
package com.google.android.exoplayer.metadata;

import android.os.Looper;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;

public class MetadataTrackRenderer<T> extends TrackRenderer {

	/** Receives parsed metadata; the stand-in never calls it. */
	public interface MetadataRenderer<T> {
	}

	/**
	 * Parser, renderer and looper are ignored.
	 */
	public MetadataTrackRenderer(SampleSource source, MetadataParser<T> metadataParser,
			MetadataRenderer<T> metadataRenderer, Looper metadataRendererLooper) {
		super(source);
	}
}
