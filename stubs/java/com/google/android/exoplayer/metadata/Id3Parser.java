/*
 * Stand-in for ExoPlayer 1.x's Id3Parser (ID3 frames of HLS streams into a map).
 */
package com.google.android.exoplayer.metadata;

import java.util.Map;

public class Id3Parser implements MetadataParser<Map<String, Object>> {
}
