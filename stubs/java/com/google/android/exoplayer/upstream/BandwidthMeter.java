/*
 * Stand-in for ExoPlayer 1.x's BandwidthMeter (estimates the bandwidth for variant switching); nothing asks it here.
 */
package com.google.android.exoplayer.upstream;

public interface BandwidthMeter {
}
