/*
 * Stand-in for ExoPlayer 1.x's DefaultLoadControl over an allocator of buffer segments.
 */
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.DefaultAllocator;

public class DefaultLoadControl implements LoadControl {

	public DefaultLoadControl(DefaultAllocator allocator) {
	}
}
