/*
 * Decodes files, content URIs and byte arrays to fit a maximum size, reshapes bitmaps into
 * circles, rounded corners and masks, encodes JPEG, and gathers several loads into one result.
 * Each decode reads the bounds first, picks a power-of-two sample size from them, then scales the
 * result down with fit.
 */
package com.lanvotec.util.bitmap;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import com.lanvotec.util.HashUtil;
import com.lanvotec.util.KTLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Bitmap decoding, shaping and encoding, and the image work pool.
 */
public class BitmapUtil {

	private static ExecutorService threadPool;

	/**
	 * Synchronized so concurrent first calls build one pool of three daemon threads, named
	 * KTBitmap-1 to -3 as they start.
	 */
	public static synchronized ExecutorService getThreadPool() {
		if (threadPool == null) {
			final AtomicInteger count = new AtomicInteger();
			threadPool = Executors.newFixedThreadPool(3, new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "KTBitmap-" + count.incrementAndGet());
					t.setDaemon(true);
					return t;
				}
			});
		}
		return threadPool;
	}

	/** The cache key (and cache file name) of an image URL. */
	public static String generateKey(String url) {
		return HashUtil.hash(url);
	}

	private static int sampleSize(BitmapFactory.Options bounds, int maxW, int maxH) {
		int sample = 1;
		// A non-positive limit means no limit: the sample stays 1 and fit returns the bitmap
		// untouched.
		if (maxW <= 0 || maxH <= 0)
			return sample;
		// Doubles the sample only while one more halving still leaves both sides at least the
		// limit: 4000x3000 into 1000x1000 gives 2 (2000x1500), since 4 would give a height of 750.
		while (bounds.outWidth / (sample * 2) >= maxW && bounds.outHeight / (sample * 2) >= maxH)
			sample *= 2;
		return sample;
	}

	private static Bitmap fit(Bitmap bitmap, int maxW, int maxH) {
		if (bitmap == null || maxW <= 0 || maxH <= 0)
			return bitmap;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		if (w <= maxW && h <= maxH)
			return bitmap;
		// One scale for both sides keeps the aspect: 2000x1500 into 1000x1000 gives min(0.5,
		// 0.667) = 0.5, so 1000x750.
		float scale = Math.min((float) maxW / w, (float) maxH / h);
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
		// The full-size decode is recycled once a separate scaled copy exists; when
		// createScaledBitmap returns the same object it is kept.
		if (scaled != bitmap)
			bitmap.recycle();
		return scaled;
	}

	/**
	 * Decodes an image file no larger than maxW x maxH (aspect kept), using little memory.
	 * @return the bitmap, or null when the file is not an image
	 */
	public static Bitmap optimizeBitmap(String path, int maxW, int maxH) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, bounds);
			// Zero bounds mean the decoder could not read an image, so null comes back before any
			// pixels are allocated.
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
				return null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize(bounds, maxW, maxH);
			return fit(BitmapFactory.decodeFile(path, options), maxW, maxH);
		} catch (OutOfMemoryError e) {
			KTLog.e("KTBitmapUtil", "out of memory decoding " + path);
			return null;
		}
	}

	/** Decodes image bytes no larger than maxW x maxH; null when they are not an image. */
	static Bitmap decodeBytes(byte[] data, int maxW, int maxH) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize(bounds, maxW, maxH);
		return fit(BitmapFactory.decodeByteArray(data, 0, data.length, options), maxW, maxH);
	}

	/** As {@link #optimizeBitmap(String, int, int)} for a content URI (gallery pictures). */
	public static Bitmap optimizeBitmap(ContentResolver resolver, Uri uri, int maxW, int maxH) {
		InputStream in = null;
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			in = resolver.openInputStream(uri);
			BitmapFactory.decodeStream(in, null, bounds);
			in.close();
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
				return null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize(bounds, maxW, maxH);
			in = resolver.openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			return fit(bitmap, maxW, maxH);
		} catch (Exception e) {
			KTLog.d("KTBitmapUtil", "cannot decode " + uri, e);
			return null;
		} catch (OutOfMemoryError e) {
			KTLog.e("KTBitmapUtil", "out of memory decoding " + uri);
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	public static byte[] bitmapToJpeg(Bitmap bitmap) {
		return bitmapToJpeg(bitmap, 85);
	}

	public static byte[] bitmapToJpeg(Bitmap bitmap, int quality) {
		if (bitmap == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG has no alpha channel, so transparent pixels lose their transparency; quality runs 0
		// to 100, with 85 by default.
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return out.toByteArray();
	}

	public static Bitmap createCircleBitmap(Bitmap bitmap) {
		return createCircleBitmapWithBorder(bitmap, 0, 0);
	}

	/** The bitmap cut to a circle (centre square), with a ring of borderPx in borderColor around it. */
	public static Bitmap createCircleBitmapWithBorder(Bitmap bitmap, int borderPx, int borderColor) {
		if (bitmap == null)
			return null;
		// Uses the centred square of side min(width, height): a 300x200 bitmap gives size 200 and
		// left 50, taking columns 50 to 249.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float radius = size / 2f;
		// The filled circle is the alpha mask, and SRC_IN then keeps bitmap pixels only inside it;
		// shrinking it by borderPx leaves room for the ring.
		canvas.drawCircle(radius, radius, radius - borderPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		if (borderPx > 0) {
			Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
			ring.setStyle(Paint.Style.STROKE);
			ring.setStrokeWidth(borderPx);
			ring.setColor(borderColor);
			// A stroke is centred on its path, so radius - borderPx/2 fills the band to the edge:
			// size 200 with border 10 gives a ring at 95 covering 90 to 100.
			canvas.drawCircle(radius, radius, radius - borderPx / 2f, ring);
		}
		return output;
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radiusPx) {
		if (bitmap == null)
			return null;
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The same mask-then-SRC_IN method as the circle, with a rounded rectangle the full size
		// of the bitmap.
		canvas.drawRoundRect(rect, radiusPx, radiusPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	/**
	 * A width x size overlay filled with maskColor, with a centred circle of diameter size in circleColor
	 * (e.g. transparent: the hole of a round crop frame).
	 */
	public static Bitmap circleMaskBitmap(Context context, int width, int size, int circleColor, int maskColor) {
		Bitmap mask = Bitmap.createBitmap(Math.max(1, width), Math.max(1, size), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mask);
		canvas.drawColor(maskColor);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(circleColor);
		// A partly transparent colour would only blend over the mask, so SRC writes it in place of
		// the mask pixels, for example punching a clear hole.
		if (Color.alpha(circleColor) < 255)
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		canvas.drawCircle(width / 2f, size / 2f, size / 2f, paint);
		return mask;
	}

	/**
	 * Loads all the URLs with the loader; the listener hears once, on the main thread, when all are loaded
	 * (bitmaps in URL order) or when any failed.
	 */
	public static void batchDownload(final String[] urls, BitmapConfig loader, final BatchDownloadListener listener) {
		// Null or empty URLs complete at once, on the caller's thread, with an empty array and
		// urls as passed.
		if (urls == null || urls.length == 0) {
			if (listener != null)
				listener.onDownloadComplete(urls, new Bitmap[0]);
			return;
		}
		final Bitmap[] bitmaps = new Bitmap[urls.length];
		// Single-element arrays let the callbacks share the count and the failure flag; the
		// listener hears once, when the count reaches zero.
		final int[] pending = { urls.length };
		final boolean[] failed = { false };
		for (int i = 0; i < urls.length; i++) {
			final int index = i;
			loader.load(urls[i], new BitmapCallback() {
				@Override
				public void onLoadComplete(String url, Bitmap bitmap) {
					bitmaps[index] = bitmap;
					// A success carrying a null bitmap counts as a failure.
					if (bitmap == null)
						failed[0] = true;
					done();
				}

				@Override
				public void onLoadFailed(String url) {
					failed[0] = true;
					done();
				}

				private void done() {
					pending[0]--;
					// Any failure fails the whole batch, but only after every load has reported.
					if (pending[0] == 0 && listener != null) {
						if (failed[0])
							listener.onDownloadFailed(urls);
						else
							listener.onDownloadComplete(urls, bitmaps);
					}
				}
			});
		}
	}
}
