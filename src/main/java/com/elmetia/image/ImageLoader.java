package com.elmetia.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.elmetia.bitmap.BitmapManager;
import com.elmetia.core.AppContext;
import com.lanvotec.util.bitmap.BitmapCallback;
import com.lanvotec.util.bitmap.BitmapConfig;
import com.lanvotec.util.bitmap.BitmapUtil;

import java.util.WeakHashMap;

/**
 * Loads images into the ImageViews of a row (or of one view) through a BitmapConfig. Each view remembers the last
 * url asked for: a result for a url the view no longer wants, or for a view that got another image meanwhile, is
 * dropped, so recycled rows never show a wrong image.
 */
public class ImageLoader {

	private static final String VIDEO_THUMBNAIL = "videothumbnail:";
	private static final WeakHashMap<View, String> wanted = new WeakHashMap<View, String>();
	/** what the loader put in each view for its wanted url (the view may have been changed since by others) */
	private static final WeakHashMap<View, Drawable> shown = new WeakHashMap<View, Drawable>();
	private static Handler mainHandler;

	private final BitmapConfig config;
	private final int maxWidth;
	private int defaultImage;
	private Integer backgroundColor;
	private int position = -1;
	private BitmapCallback callback;
	private int generation;

	/**
	 * @param owner  the ListItem or View whose images this loader shows
	 * @param config the loader engine; null = BitmapManager.getImageConfig()
	 */
	public ImageLoader(Object owner, BitmapConfig config) {
		this(owner, config, 0);
	}

	/** @param maxWidth bitmaps wider than this are scaled down to it (0 = no limit) */
	public ImageLoader(Object owner, BitmapConfig config, int maxWidth) {
		BitmapManager.init();
		this.config = config != null ? config : BitmapManager.getImageConfig();
		this.maxWidth = maxWidth;
	}

	/** 0 or -1: no default image. */
	public void setDefaultImage(int resId) {
		this.defaultImage = resId;
	}

	public void setCallback(BitmapCallback callback) {
		this.callback = callback;
	}

	public void setBackgroundColor(int color) {
		this.backgroundColor = color;
	}

	/** Index of the image (in a post's image list) this loader binds; -1 = all of them. */
	public void setPosition(int position) {
		this.position = position;
	}

	public void load(String url, ImageView view, boolean now) {
		load(url, 0, 0, view, now);
	}

	/**
	 * Loads a url or a local file ("content:" uri, file path, "videothumbnail:" + video path); local files are
	 * decoded at most width x height. Not now (list scrolling): only a cached bitmap is shown, the row loads when
	 * it is bound again.
	 */
	public void load(final String url, final int width, final int height, final ImageView view, boolean now) {
		if (view == null) {
			return;
		}
		if (TextUtils.isEmpty(url)) {
			wanted.remove(view);
			shown.remove(view);
			showDefault(view);
			return;
		}
		String previous = wanted.put(view, url);
		if (url.equals(previous) && shown.get(view) != null && shown.get(view) == view.getDrawable()) {
			return;
		}
		shown.remove(view);
		Bitmap cached = isLocal(url) ? null : config.getCachedBitmap(url);
		if (cached != null) {
			deliver(view, cached, url);
			return;
		}
		showDefault(view);
		if (!now) {
			return;
		}
		final int gen = generation;
		final Drawable placeholder = view.getDrawable();
		BitmapCallback result = new BitmapCallback() {
			@Override
			public void onLoadComplete(String u, Bitmap bitmap) {
				// dropped: released, or the view now wants another url or got another image (its row was rebound)
				if (gen != generation || !url.equals(wanted.get(view)) || view.getDrawable() != placeholder) {
					return;
				}
				if (bitmap == null) {
					onLoadFailed(u);
				} else {
					deliver(view, bitmap, url);
				}
			}

			@Override
			public void onLoadFailed(String u) {
				if (gen == generation && callback != null) {
					callback.onLoadFailed(url);
				}
			}
		};
		if (isLocal(url)) {
			decodeLocal(url, width, height, result);
		} else {
			config.load(url, result);
		}
	}

	/** Drops the results of the loads asked for so far; the loader stays usable. */
	public void release() {
		generation++;
	}

	protected void onImageLoaded(View view, Bitmap bitmap, String url) {
		((ImageView) view).setImageBitmap(bitmap);
	}

	private void deliver(ImageView view, Bitmap bitmap, String url) {
		if (maxWidth > 0 && bitmap.getWidth() > maxWidth) {
			int h = Math.max(1, bitmap.getHeight() * maxWidth / bitmap.getWidth());
			bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, h, true);
		}
		onImageLoaded(view, bitmap, url);
		shown.put(view, view.getDrawable());
		if (callback != null) {
			callback.onLoadComplete(url, bitmap);
		}
	}

	private void showDefault(ImageView view) {
		if (backgroundColor != null) {
			view.setBackgroundColor(backgroundColor);
		}
		if (defaultImage > 0) {
			view.setImageResource(defaultImage);
		} else {
			view.setImageDrawable(null);
		}
	}

	private static boolean isLocal(String url) {
		return !url.startsWith("http:") && !url.startsWith("https:");
	}

	private static void decodeLocal(final String source, final int width, final int height, final BitmapCallback cb) {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		BitmapUtil.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					int w = width > 0 ? width : 1024;
					int h = height > 0 ? height : 1024;
					if (source.startsWith(VIDEO_THUMBNAIL)) {
						bitmap = ThumbnailUtils.createVideoThumbnail(source.substring(VIDEO_THUMBNAIL.length()),
								MediaStore.Images.Thumbnails.MINI_KIND);
						if (bitmap != null && width > 0 && height > 0) {
							bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height);
						}
					} else if (source.startsWith("content:") || source.startsWith("file:")) {
						bitmap = BitmapUtil.optimizeBitmap(AppContext.getContext().getContentResolver(),
								Uri.parse(source), w, h);
					} else {
						bitmap = BitmapUtil.optimizeBitmap(source, w, h);
					}
				} catch (Exception e) {
					bitmap = null;
				}
				final Bitmap result = bitmap;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							cb.onLoadComplete(source, result);
						} else {
							cb.onLoadFailed(source);
						}
					}
				});
			}
		});
	}
}
