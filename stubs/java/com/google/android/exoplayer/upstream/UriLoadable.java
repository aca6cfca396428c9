/*
 * Stand-in for ExoPlayer 1.x's UriLoadable: only its Parser, which turns a loaded stream into an object.
 */
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;

public class UriLoadable {

	public interface Parser<T> {
		T parse(String connectionUrl, InputStream inputStream) throws IOException;
	}
}
