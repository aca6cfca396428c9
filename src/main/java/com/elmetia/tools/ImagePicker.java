/*
 * Offers three routes to images. The newest MediaStore row is read and decoded on BitmapUtil's
 * thread pool. A menu leads to the camera or the album. The album is either the gallery page,
 * which answers through a PhotoPickListener, or the system GET_CONTENT picker. The camera and the
 * system picker both run through a ResultFragment that startForResult adds to the activity. That
 * fragment starts the intent, turns the result into decoded images on the pool, posts them back
 * through a main-looper Handler, then removes itself and drops its callback.
 */
package com.elmetia.tools;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.callback.PhotoPickListener;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.gallery.ImagePickerPage;
import com.elmetia.model.ImageModel;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.elmetia.widget.menu.ActionDialog;
import com.elmetia.widget.menu.ActionMenu;
import com.elmetia.widget.menu.MenuItemImpl;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Gets images for the player: the newest one of the device, a photo from the camera, or images chosen in the
 * system picker or in the in-app gallery (ImagePickerPage). Images come back decoded (bitmap set), on the main thread.
 */
public class ImagePicker {

	/**
	 * The fromType handed to PickCallback, so one callback can tell which route produced the
	 * images; FROM_LATEST comes only from the menu-less pickImages.
	 */
	public static final byte FROM_LATEST = 0;
	public static final byte FROM_CAMERA = 1;
	public static final byte FROM_SYSTEM = 2;
	public static final byte FROM_GALLERY = 3;

	/**
	 * Item ids matched in onItemChosen; any id other than MENU_CAMERA opens the album. TAG also
	 * names the result fragment in its transaction.
	 */
	private static final int MENU_CAMERA = 1;
	private static final int MENU_ALBUM = 2;
	private static final String TAG = "KTImagePicker";

	/** images: the picked ones, or null when the player cancelled */
	public interface PickCallback {
		void onImagesPicked(byte fromType, ArrayList<ImageModel> images);
	}

	/**
	 * The newest image of the MediaStore (only screenshots when screenshotOnly), without any UI: an empty list when
	 * there is none.
	 */
	public static void pickImages(final Activity activity, final boolean screenshotOnly, final PickCallback callback) {
		// Built here, on the calling thread, but bound to the main looper, so the callback posted
		// from the pool thread runs on the main thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		BitmapUtil.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				final ArrayList<ImageModel> images = new ArrayList<ImageModel>();
				String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
				// Leaving out the first letter lets the path match both "Screenshot" and
				// "screenshot"; a null selection means every image.
				String selection = screenshotOnly ? MediaStore.Images.Media.DATA + " LIKE '%creenshot%'" : null;
				Cursor cursor = null;
				try {
					// Newest first by _ID, and only the first row is read, so the list holds at
					// most one image.
					cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
							selection, null, MediaStore.Images.Media._ID + " DESC");
					if (cursor != null && cursor.moveToFirst()) {
						ImageModel image = new ImageModel();
						image.id = cursor.getString(0);
						image.path = cursor.getString(1);
						image.uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image.id);
						image.url = image.path;
						image.bitmap = decode(activity.getContentResolver(), image);
						images.add(image);
					}
				} catch (Exception e) {
					KTLog.e(TAG, "cannot read the media store", e);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				// Posted whether or not the query worked, so a failure or an empty store still
				// reaches the callback, with an empty list.
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onImagesPicked(FROM_LATEST, images);
					}
				});
			}
		});
	}

	/**
	 * A menu at the anchor: "take a photo" (when allowCamera) and "choose from album" (the in-app gallery page of the
	 * page's stack when useGalleryPage, else the system picker). At most maxCount images come back.
	 */
	public static void pickImages(final PageController page, final Activity activity, View anchor, boolean allowCamera,
			final boolean useGalleryPage, final int maxCount, final PickCallback callback,
			PopupMenuHelper.MenuOptions options) {
		// Without the camera there is nothing to choose between, so no menu is shown.
		if (!allowCamera) {
			openAlbum(page, activity, useGalleryPage, maxCount, callback);
			return;
		}
		ActionMenu menu = new ActionMenu(activity);
		MenuItemImpl camera = new MenuItemImpl(activity);
		camera.setItemId(MENU_CAMERA);
		camera.setTitle(activity.getString(ResourceIds.StringIds.imagePickerCamera));
		menu.add(camera);
		MenuItemImpl album = new MenuItemImpl(activity);
		album.setItemId(MENU_ALBUM);
		album.setTitle(activity.getString(ResourceIds.StringIds.imagePickerAlbum));
		menu.add(album);

		// A caller's options object is changed in place: its anchor (when one is given), menu and
		// listener are overwritten.
		if (options == null) {
			options = new PopupMenuHelper.MenuOptions();
		}
		if (anchor != null) {
			options.anchorView = anchor;
		}
		options.menu = menu;
		options.listener = new ActionDialog.ActionListener() {
			@Override
			public void onItemChosen(ActionDialog dialog, MenuItem item) {
				if (item.getItemId() == MENU_CAMERA) {
					takePhoto(activity, callback);
				} else {
					openAlbum(page, activity, useGalleryPage, maxCount, callback);
				}
			}

			@Override
			public void onDismiss(ActionDialog dialog) {
			}
		};
		page.showPopupMenu(options);
	}

	private static void openAlbum(PageController page, Activity activity, boolean useGalleryPage, int maxCount,
			final PickCallback callback) {
		if (useGalleryPage) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			// The gallery page enforces this limit itself; its result arrives tagged FROM_GALLERY,
			// not through ResultFragment.
			params.put("imageMaxCount", maxCount);
			params.put("photoRequestListener", new PhotoPickListener() {
				@Override
				public void onImagesPicked(ArrayList<ImageModel> images) {
					callback.onImagesPicked(FROM_GALLERY, images);
				}
			});
			page.present(new ImagePickerPage(activity, null, params));
		} else {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			// Multiple selection is only asked for when more than one image is wanted; the picker
			// may still return more, and onActivityResult cuts the list to maxCount.
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1);
			startForResult(activity, intent, FROM_SYSTEM, null, maxCount, callback);
		}
	}

	private static void takePhoto(Activity activity, PickCallback callback) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// An empty MediaStore row is inserted for the camera to write into. If the insert fails,
		// no EXTRA_OUTPUT is set, and the camera may return only a small bitmap in the "data"
		// extra, which onActivityResult falls back to.
		Uri output = null;
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			output = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (Exception e) {
			KTLog.d(TAG, "no media store entry for the photo", e);
		}
		if (output != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		}
		startForResult(activity, intent, FROM_CAMERA, output, 1, callback);
	}

	private static void startForResult(Activity activity, Intent intent, byte fromType, Uri output, int maxCount,
			PickCallback callback) {
		// The fragment carries the request's state until the result arrives.
		// executePendingTransactions attaches it now, since a Fragment must be attached before it
		// can call startActivityForResult.
		ResultFragment fragment = new ResultFragment();
		fragment.fromType = fromType;
		fragment.output = output;
		fragment.maxCount = maxCount;
		fragment.callback = callback;
		FragmentManager manager = activity.getFragmentManager();
		manager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
		manager.executePendingTransactions();
		try {
			fragment.startActivityForResult(intent, 1);
		} catch (Exception e) {
			KTLog.e(TAG, "no activity for " + intent.getAction(), e);
			// No app handles the intent: reported like a cancel, with null images, and the
			// fragment is removed.
			fragment.deliver(null);
		}
	}

	/**
	 * The file path is preferred when it exists on disk; otherwise the content uri is decoded.
	 * Both are scaled to fit ImageConfig.maxImageSize in each dimension, and the result may be
	 * null.
	 */
	private static Bitmap decode(ContentResolver resolver, ImageModel image) {
		if (image.path != null && new java.io.File(image.path).exists()) {
			return BitmapUtil.optimizeBitmap(image.path, ImageConfig.maxImageSize, ImageConfig.maxImageSize);
		}
		return BitmapUtil.optimizeBitmap(resolver, image.uri, ImageConfig.maxImageSize, ImageConfig.maxImageSize);
	}

	/** Receives the Activity result of the camera or the system picker for ImagePicker, then goes away. */
	public static class ResultFragment extends Fragment {

		byte fromType;
		Uri output;
		int maxCount;
		PickCallback callback;

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// The uris gathered here are the only input to the decoding below.
			final ArrayList<Uri> uris = new ArrayList<Uri>();
			if (resultCode == Activity.RESULT_OK) {
				if (fromType == FROM_CAMERA) {
					if (output != null) {
						uris.add(output);
					}
				} else if (data != null) {
					ClipData clip = data.getClipData();
					if (clip != null) {
						// Stops at maxCount: for example, 5 clip items with maxCount 3 yield the
						// first 3.
						for (int i = 0; i < clip.getItemCount() && uris.size() < maxCount; i++) {
							uris.add(clip.getItemAt(i).getUri());
						}
					} else if (data.getData() != null) {
						uris.add(data.getData());
					}
				}
			} else if (output != null) {
				// Cancelled or failed camera shot: the placeholder row inserted by takePhoto is
				// deleted so it does not stay in the store.
				getActivity().getContentResolver().delete(output, null, null);
			}
			if (resultCode != Activity.RESULT_OK) {
				// Any result but RESULT_OK counts as a cancel, so the callback gets null rather
				// than an empty list.
				deliver(null);
				return;
			}
			// The camera's small bitmap, present when the camera puts one in the "data" extra.
			final Bitmap thumbnail = data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap
					? (Bitmap) data.getExtras().get("data") : null;
			final ContentResolver resolver = getActivity().getContentResolver();
			final Handler handler = new Handler(Looper.getMainLooper());
			BitmapUtil.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					final ArrayList<ImageModel> images = new ArrayList<ImageModel>();
					for (Uri uri : uris) {
						ImageModel image = new ImageModel();
						image.uri = uri;
						image.path = queryPath(resolver, uri);
						image.url = image.path;
						image.bitmap = decode(resolver, image);
						// A uri that cannot be decoded still yields an image, carrying the
						// thumbnail (possibly null) as its bitmap.
						if (image.bitmap == null) {
							image.bitmap = thumbnail;
						}
						images.add(image);
					}
					// The camera returned no uri but did return a thumbnail: one image with only a
					// bitmap, and no uri or path.
					if (images.isEmpty() && thumbnail != null) {
						ImageModel image = new ImageModel();
						image.bitmap = thumbnail;
						images.add(image);
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							deliver(images);
						}
					});
				}
			});
		}

		/**
		 * Removes this fragment, then calls the callback and clears it, so a second call reports
		 * nothing. It is also called directly by startForResult when the intent cannot start.
		 */
		void deliver(ArrayList<ImageModel> images) {
			if (getFragmentManager() != null) {
				getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			}
			if (callback != null) {
				callback.onImagesPicked(fromType, images);
				callback = null;
			}
		}

		private static String queryPath(ContentResolver resolver, Uri uri) {
			// A file uri already holds the path; other uris are looked up through their DATA
			// column. Null is returned when there is no row or the query fails.
			if ("file".equals(uri.getScheme())) {
				return uri.getPath();
			}
			Cursor cursor = null;
			try {
				cursor = resolver.query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getString(0);
				}
			} catch (Exception e) {
				KTLog.d(TAG, "no path for " + uri, e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return null;
		}
	}
}
