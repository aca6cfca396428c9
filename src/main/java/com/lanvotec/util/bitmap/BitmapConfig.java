package com.lanvotec.util.bitmap;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanvotec.foundation.FoundationConfig;
import com.lanvotec.imagecache.ImageCache;
import com.lanvotec.util.KTLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An image loader with its settings: looks in its memory cache, then in the disk cache ({@link ImageCache}),
 * then fetches the URL over HTTP on the bitmap pool; the result (after the optional {@link Processor}) is
 * given to the callback on the main thread. A URL may also be a local file path.
 */
public class BitmapConfig {

	/** Changes a loaded bitmap before it is cached in memory and handed out (e.g. cut to a circle). */
	public interface Processor {
		Bitmap process(String url, Bitmap bitmap);
	}

	private static final String TAG = "KTBitmapConfig";

	private BitmapMemoryCache memoryCache;
	private boolean useCache = true;
	private Processor processor;
	private final HashMap<String, List<BitmapCallback>> loading = new HashMap<String, List<BitmapCallback>>();

	public void setMemoryCache(BitmapMemoryCache memoryCache) {
		this.memoryCache = memoryCache;
	}

	/** Whether the disk cache is read and written (default true). */
	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}

	public void setBitmapProcessor(Processor processor) {
		this.processor = processor;
	}

	/** @return the bitmap of this URL if it is in the memory cache */
	public Bitmap getCachedBitmap(String url) {
		return memoryCache == null || url == null ? null : memoryCache.get(url);
	}

	/** Drops the bitmaps held in memory. */
	public void recycle() {
		if (memoryCache != null)
			memoryCache.clear();
	}

	public void load(final String url, BitmapCallback callback) {
		if (TextUtils.isEmpty(url)) {
			if (callback != null)
				callback.onLoadFailed(url);
			return;
		}
		Bitmap cached = getCachedBitmap(url);
		if (cached != null) {
			if (callback != null)
				callback.onLoadComplete(url, cached);
			return;
		}
		synchronized (loading) {
			List<BitmapCallback> waiting = loading.get(url);
			if (waiting != null) {
				if (callback != null)
					waiting.add(callback);
				return;
			}
			waiting = new ArrayList<BitmapCallback>();
			if (callback != null)
				waiting.add(callback);
			loading.put(url, waiting);
		}
		BitmapUtil.getThreadPool().execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = fetch(url);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						List<BitmapCallback> waiting;
						synchronized (loading) {
							waiting = loading.remove(url);
						}
						if (waiting == null)
							return;
						for (BitmapCallback cb : waiting) {
							if (bitmap != null)
								cb.onLoadComplete(url, bitmap);
							else
								cb.onLoadFailed(url);
						}
					}
				});
			}
		});
	}

	private Bitmap fetch(String url) {
		int maxW = FoundationConfig.maxImageWidth > 0 ? FoundationConfig.maxImageWidth : 1024;
		int maxH = FoundationConfig.maxImageHeight > 0 ? FoundationConfig.maxImageHeight : 1024;
		Bitmap bitmap = null;
		try {
			if (url.startsWith("/") || url.startsWith("file://")) {
				bitmap = BitmapUtil.optimizeBitmap(url.startsWith("file://") ? url.substring(7) : url, maxW, maxH);
			} else {
				if (useCache)
					bitmap = ImageCache.loadCachedImage(url, maxW, maxH);
				if (bitmap == null) {
					byte[] data = download(url);
					if (data != null)
						bitmap = BitmapUtil.decodeBytes(data, maxW, maxH);
					if (bitmap != null && useCache)
						ImageCache.cacheImage(url, bitmap, false);
				}
			}
			if (bitmap != null && processor != null)
				bitmap = processor.process(url, bitmap);
		} catch (Exception e) {
			KTLog.d(TAG, "load failed: " + url, e);
			bitmap = null;
		} catch (OutOfMemoryError e) {
			KTLog.e(TAG, "out of memory loading " + url);
			bitmap = null;
		}
		if (bitmap != null && memoryCache != null)
			memoryCache.put(url, bitmap);
		return bitmap;
	}

	private static byte[] download(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != 200) {
				KTLog.d(TAG, "HTTP " + conn.getResponseCode() + " for " + url);
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
}
