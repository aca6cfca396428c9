/*
 * Stand-in for ExoPlayer 1.x's Eia608TrackRenderer (closed captions of HLS streams); it reads no samples.
 */
package com.google.android.exoplayer.text.eia608;

import android.os.Looper;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.text.TextRenderer;

public class Eia608TrackRenderer extends TrackRenderer {

	/**
	 * Ignores renderer and looper.
	 */
	public Eia608TrackRenderer(SampleSource source, TextRenderer textRenderer, Looper textRendererLooper) {
		super(source);
	}
}
