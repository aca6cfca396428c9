/*
 * Keeps a disk cache of bitmaps on external storage, one PNG file per image URL, named by the key
 * BitmapUtil.generateKey gives for that URL plus ".cache". A static in-memory list of keys,
 * rebuilt from the directory whenever the base directory is set, is locked on itself by every
 * reader and writer. Writes add the key first and then write the file, and trim the oldest keys
 * once the list reaches maxCacheSize. Lookups reconcile the list with the disk by dropping keys
 * whose file is gone.
 */
package com.lanvotec.imagecache;

import android.graphics.Bitmap;
import android.os.Environment;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.report.ErrorReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ImageCache {
	private static String baseDir;
	private static String cacheDir;
	private static int maxCacheSize = 1000;
	/**
	 * Keys are file names with the ".cache" suffix removed, kept in insertion order, so the front
	 * of the list holds the oldest entries.
	 */
	private static ArrayList<String> cachedKeys;

	static {
		setBaseDir("elmetia/images");
	}

	/**
	 * Adds a leading and trailing slash if missing, so "a/b" becomes baseDir "/a/b/" and cacheDir
	 * "/a/b/image_cache/", then rebuilds the key list for the new location.
	 */
	public static void setBaseDir(String dir) {
		if (!dir.startsWith("/"))
			dir = "/" + dir;
		baseDir = dir.endsWith("/") ? dir : dir + "/";
		cacheDir = baseDir + "image_cache/";

		loadCachedKeys();
	}

	private static void loadCachedKeys() {
		if (baseDir != null) {
			// A fresh list replaces the old one, so keys from a previous base directory are
			// dropped; if storage is not mounted, the list stays empty.
			cachedKeys = new ArrayList<String>();
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				String dir = Environment.getExternalStorageDirectory()
						+ cacheDir;
				File fDir = new File(dir);
				if (!fDir.exists()) {
					boolean createdDir = fDir.mkdirs();
					if (createdDir) {
						try {
							// An empty ".nomedia" file is created only when the directory is first
							// made here.
							OutputStream os = new FileOutputStream(new File(fDir, ".nomedia"));
							os.close();
						} catch (Exception e) {
							// Ignore
						}
					}
				} else {
					File[] images = fDir.listFiles();
					if (images == null)
						images = new File[0];
					String name;
					for (File f : images) {
						name = f.getName();
						if (name.endsWith(".cache"))
							cachedKeys.add(name.substring(0,
									name.length() - ".cache".length()));
					}
				}
			}
		}
	}

	/**
	 * Save Bitmap object as an image cache
	 * 
	 * @param url
	 *            Image URL
	 * @param bitmap
	 *            Bitmap object to save
	 * @param async
	 *            Whether the caching process will be carried out in an
	 *            asynchronous way
	 */

	public static void cacheImage(final String url, final Bitmap bitmap,
			final boolean async) {
		if (async) {
			try {
				// Errors thrown while handing the task to the pool are only logged, so an async
				// write can be lost without any report.
				BitmapUtil.getThreadPool().execute(new Runnable() {
					public void run() {
						writeCacheFile(url, bitmap);
					}
				});
			} catch (Exception e) {
				KTLog.d("KTImageCache", "", e);
			}
		} else {
			writeCacheFile(url, bitmap);
		}
	}

	// Deletes the oldest cache files (at least 200) in the background
	private static void trimCache() {
		final ArrayList<String> tmp = new ArrayList<String>();
		// Copied under the lock so the background task can iterate without holding it;
		// writeCacheFile calls this while already holding the same lock, which Java permits
		// because the lock is reentrant.
		synchronized (cachedKeys) {
			tmp.addAll(cachedKeys);
		}
		try {
			BitmapUtil.getThreadPool().execute(new Runnable() {
				public void run() {
					// With the default limit of 1000 and 1000 keys, max(200, 0) deletes the first
					// 200 keys.
					int images2ToDelete = Math.max(200,
							tmp.size() - maxCacheSize);

					String file;
					File f;
					ArrayList<String> tmp2 = new ArrayList<String>();

					for (int i = 0; i < images2ToDelete; i++) {
						String key = tmp.get(i);
						file = Environment.getExternalStorageDirectory()
								+ cacheDir + "/" + key + ".cache";
						f = new File(file);
						if (f.exists()) {
							boolean deleted = f.delete();
							if (deleted && KTLog.isLogOn()) {
								if (deleted)
									KTLog.v("KTImageCache",
											"deleted cached file: " + file);
								else
									KTLog.v("KTImageCache",
											"delete cached file failed: "
													+ file);
							}
						}
						// Each visited key leaves the list whether or not its file existed or was
						// deleted.
						tmp2.add(key);
					}
					synchronized (cachedKeys) {
						for (String key : tmp2) {
							cachedKeys.remove(key);
						}
					}
				}
			});
		} catch (Exception e) {
			KTLog.d("KTImageCache", "", e);
		}
	}

	private static void writeCacheFile(String url, Bitmap bitmap) {
		if (baseDir != null) {
			try {
				KTLog.v("KTImageCache", "cacheImage,url->" + url);
				String name = BitmapUtil.generateKey(url);
				KTLog.v("KTImageCache", "cacheImage,fileName->" + name);

				// The key is claimed before the file is written, so a second write of the same URL
				// returns early even while the first is still writing.
				synchronized (cachedKeys) {
					if (cachedKeys.contains(name))
						return;

					if (cachedKeys.size() >= maxCacheSize)
						trimCache();

					// If compressing or writing fails, the key stays listed; the lookup methods
					// remove it later when they find no file.
					cachedKeys.add(name);
				}

				String dir = Environment.getExternalStorageDirectory()
						+ cacheDir;
				File fDir = new File(dir);
				if (!fDir.exists())
					fDir.mkdirs();
				String file = fDir + "/" + name + ".cache";
				FileOutputStream fos = new FileOutputStream(file);
				// PNG ignores the quality argument, so the image is stored without loss.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
			} catch (Exception e) {
				ErrorReporter.report(ImageCache.class, "Bitmap", "cache2File", "exception", url
						+ ",bitmap=" + bitmap);
			}
		}
	}

	/**
	 * Load image cache by URL
	 * 
	 * @param url
	 *            Image URL, which will be used to locate the image cache file
	 * @param maxW
	 *            Max image width
	 * @param maxH
	 *            Max image height
	 * @return Requested image cache or null if the request image cache is not
	 *         present
	 */
	public static Bitmap loadCachedImage(String url, int maxW, int maxH) {
		Bitmap bitmap = null;
		KTLog.v("KTImageCache", "loadCachedImage,url->" + url + ",maxW->"
				+ maxW + ",maxH->" + maxH);
		if (baseDir != null) {
			String fileName = BitmapUtil.generateKey(url);
			KTLog.v("KTImageCache", "loadCachedImage,fileName->" + fileName);

			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				try {
					File f = new File(
							Environment.getExternalStorageDirectory() + cacheDir
									+ "/" + fileName + ".cache");
					// Reconciles the key list with the disk: a missing file removes the key, and
					// an existing file restores it.
					if (!f.exists()) {
						synchronized (cachedKeys) {
							cachedKeys.remove(fileName);
						}
					} else {
						synchronized (cachedKeys) {
							if (!cachedKeys.contains(fileName))
								cachedKeys.add(fileName);
						}
						// Decoding goes through optimizeBitmap with the size limits; any exception
						// is swallowed and null is returned.
						bitmap = BitmapUtil.optimizeBitmap(f.toString(), maxW,
								maxH);
					}
				} catch (Exception e) {

				}
			}
		}
		return bitmap;
	}

	/**
	 * Get image cache path
	 * @param url Url of the image w/ cache
	 * @return Image cache path, or empty string if the cache is not present
	 */
	public static String getCachedImagePath(String url){
		String s = "";
		synchronized (cachedKeys) {
			String key = BitmapUtil.generateKey(url);
			// Only keys already in the list are checked on disk, so a file not in the list gives
			// "".
			if (baseDir != null && cachedKeys != null && cachedKeys.contains(key)
					&& Environment.MEDIA_MOUNTED.equals(Environment
							.getExternalStorageState())) {
				try{
					File f = new File(
							Environment.getExternalStorageDirectory()
									+ cacheDir + "/" + key + ".cache");
					if (!f.exists()) {
						cachedKeys.remove(key);
					} else
						s = f.toString();
				} catch (Exception e) {
					KTLog.d("KTImageCache", "isImageCached failed", e);
				}
			}
		}
		return s;
	}
}
