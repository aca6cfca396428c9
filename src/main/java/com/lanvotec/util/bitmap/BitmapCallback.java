package com.lanvotec.util.bitmap;

import android.graphics.Bitmap;

/**
 * Result of an image load, called on the main thread.
 */
public abstract class BitmapCallback {

	public void onLoadComplete(String url, Bitmap bitmap) {
	}

	public void onLoadFailed(String url) {
	}
}
