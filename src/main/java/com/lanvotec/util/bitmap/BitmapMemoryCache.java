package com.lanvotec.util.bitmap;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps kept in memory up to a size in KB, least recently used dropped first.
 */
public class BitmapMemoryCache {

	private final LruCache<String, Bitmap> cache;

	public BitmapMemoryCache(int sizeKB) {
		cache = new LruCache<String, Bitmap>(Math.max(1, sizeKB)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	/**
	 * For old systems: a cache between minCount and maxCount images (sized as maxCount images of 100 KB).
	 */
	public BitmapMemoryCache(int minCount, int maxCount) {
		this(Math.max(minCount, maxCount) * 100);
	}

	public Bitmap get(String key) {
		return key == null ? null : cache.get(key);
	}

	public void put(String key, Bitmap bitmap) {
		if (key != null && bitmap != null)
			cache.put(key, bitmap);
	}

	public void remove(String key) {
		if (key != null)
			cache.remove(key);
	}

	public void clear() {
		cache.evictAll();
	}
}
