package com.elmetia.bitmap;

import com.lanvotec.util.bitmap.BitmapConfig;
import com.lanvotec.util.bitmap.BitmapMemoryCache;

/**
 * The SDK's BitmapConfig presets (each a loader with its own memory cache, over the shared disk cache).
 */
public class BitmapManager {

	private static BitmapConfig bitmapConfig;
	private static BitmapConfig avatarConfig;
	private static BitmapConfig imageConfig;

	/** Creates the presets once. */
	public static synchronized void init() {
		if (bitmapConfig == null) {
			bitmapConfig = create(16);
			avatarConfig = create(32);
			imageConfig = create(8);
		}
	}

	/** Icons, game icons, small thumbnails. */
	public static BitmapConfig getBitmapConfig() {
		init();
		return bitmapConfig;
	}

	/** User avatars. */
	public static BitmapConfig getAvatarConfig() {
		init();
		return avatarConfig;
	}

	/** Content images: topic images, covers, video thumbnails. */
	public static BitmapConfig getImageConfig() {
		init();
		return imageConfig;
	}

	/** Empties the presets' memory caches (files stay in the disk cache). */
	public static synchronized void clearCache() {
		if (bitmapConfig != null) {
			bitmapConfig.setMemoryCache(new BitmapMemoryCache(cacheSizeKB(16)));
			avatarConfig.setMemoryCache(new BitmapMemoryCache(cacheSizeKB(32)));
			imageConfig.setMemoryCache(new BitmapMemoryCache(cacheSizeKB(8)));
		}
	}

	private static BitmapConfig create(int memoryShare) {
		BitmapConfig config = new BitmapConfig();
		config.setMemoryCache(new BitmapMemoryCache(cacheSizeKB(memoryShare)));
		config.setUseCache(true);
		return config;
	}

	/** 1/share of the heap, in KB. */
	private static int cacheSizeKB(int share) {
		return (int) (Runtime.getRuntime().maxMemory() / 1024 / share);
	}
}
