/*
 * Stand-in for ExoPlayer 1.x's MediaCodecUtil: only its DecoderQueryException (thrown when the device's decoders
 * cannot be queried).
 */
package com.google.android.exoplayer;

public class MediaCodecUtil {

	public static class DecoderQueryException extends Exception {
		public DecoderQueryException(Throwable cause) {
			super(cause);
		}
	}
}
