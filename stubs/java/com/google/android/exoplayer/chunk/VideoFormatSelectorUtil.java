/*
 * Stand-in for ExoPlayer 1.x's VideoFormatSelectorUtil: every variant is playable on the stand-in, so all are
 * selected (in playlist order).
 */
package com.google.android.exoplayer.chunk;

import android.content.Context;

import com.google.android.exoplayer.MediaCodecUtil;

import java.util.List;

public class VideoFormatSelectorUtil {

	public static int[] selectVideoFormatsForDefaultDisplay(Context context, List<?> formats,
			String[] allowedContainerMimeTypes, boolean filterHdFormats) throws MediaCodecUtil.DecoderQueryException {
		int[] indices = new int[formats.size()];
		for (int i = 0; i < indices.length; i++) {
			indices[i] = i;
		}
		return indices;
	}
}
