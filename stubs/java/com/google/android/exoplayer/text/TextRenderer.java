/*
 * Stand-in for ExoPlayer 1.x's TextRenderer (receives subtitle cues); the stand-in never calls it.
 */
package com.google.android.exoplayer.text;

public interface TextRenderer {
}
