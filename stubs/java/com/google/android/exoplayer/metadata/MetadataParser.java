/*
 * Stand-in for ExoPlayer 1.x's MetadataParser: turns metadata samples into objects (no samples on the stand-in).
 */
package com.google.android.exoplayer.metadata;

public interface MetadataParser<T> {
}
