/*
 * Stand-in for ExoPlayer 1.x's DataSource, cut down to one call: open the resource at a URI as a stream.
 */
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {

	InputStream open(String uri) throws IOException;
}
