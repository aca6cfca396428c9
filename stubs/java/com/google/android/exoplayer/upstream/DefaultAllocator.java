/*
 * Stand-in for ExoPlayer 1.x's DefaultAllocator (buffer segments of a fixed size); the stand-in buffers nothing.
 */
package com.google.android.exoplayer.upstream;

public class DefaultAllocator {

	public DefaultAllocator(int individualAllocationSize) {
	}
}
