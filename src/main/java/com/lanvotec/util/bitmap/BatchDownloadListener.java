package com.lanvotec.util.bitmap;

import android.graphics.Bitmap;

/**
 * End of {@link BitmapUtil#batchDownload}: all images loaded (same order as the URLs), or at least one failed.
 */
public interface BatchDownloadListener {
	void onDownloadComplete(String[] urls, Bitmap[] bitmaps);

	void onDownloadFailed(String[] urls);
}
