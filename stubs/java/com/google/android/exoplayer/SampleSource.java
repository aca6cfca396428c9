/*
 * Stand-in for ExoPlayer 1.x's SampleSource, cut down to what the stand-in player asks: prepare (blocking, on the
 * player's worker thread) and the duration it found.
 */
package com.google.android.exoplayer;

import java.io.IOException;

public interface SampleSource {

	void prepare() throws IOException;

	long getDurationUs();
}
