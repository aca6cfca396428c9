/*
 * Stand-in for ExoPlayer 1.x's LoadControl (decides how much to buffer); the stand-in buffers nothing.
 */
package com.google.android.exoplayer;

public interface LoadControl {
}
