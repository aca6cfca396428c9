/*
 * Shows a chosen image under a fixed square crop frame and, on confirm, cuts the covered square
 * out of the bitmap. The image comes from a bitmap or byte array in the constructor's map, or from
 * a file path extra, in that order of preference. Byte data and files are decoded on BitmapUtil's
 * thread pool and handed back to the main looper, where showBitmap lays out the mask and enables
 * cropping. fitImageToCrop, getCropRect and getImageRect share the screen-size formula and the
 * view's image matrix. flushPendingNotifications posts the cropped bitmap by notification name.
 */
package com.elmetia.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.DensityUtil;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.bitmap.BitmapManager;
import com.elmetia.core.ui.ScreenInfo;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.elmetia.widget.YoMoveImage;

import java.util.HashMap;

/**
 * Render the picture cropping page
 *
 */
public class ImageCropPage extends PageController {
	/**
	 * Image sources filled by the constructor; onViewAttached uses the first non-null of
	 * initialBitmap, imageData and imagePath.
	 */
	private Bitmap initialBitmap;
	private byte[] imageData;

	public ImageCropPage(Context context, Intent intent, HashMap<String, Object> paramObjects) {
		super(context, intent, paramObjects);
		getOptionsCopy().hideGlobalClose = true;
		if (paramObjects != null) {
			// paramObjects can be null, as when ImagePickerPage pushes this page with only an
			// intent; then the image_path extra alone supplies the image.
			imageData = (byte[]) paramObjects.get("image_data");
			initialBitmap = (Bitmap) paramObjects.get("image");
		}
		if (intent != null) {
			imagePath = intent.getStringExtra("image_path");
		}
	}

	@Override
	protected void configure(PageOptions options) {
		super.configure(options);
		options.layoutRes = ResourceIds.LayoutIds.imageCrop;
	}

	/**
	 * fetch data,after view created
	 * */
	@Override
	protected void onViewAttached(Context context, View parentView) {
		super.onViewAttached(context, parentView);

		parentView.setBackgroundColor(Color.argb(245, 0, 0, 0));
		YoMoveImage moveImage = (YoMoveImage) parentView.findViewById(ResourceIds.ViewIds.cropImage);
		moveImage.setImageBitmap(null);
		moveImage.minScale = 0.2f;
		moveImage.maxScale = 16f;
		if (initialBitmap != null) {
			showBitmap(initialBitmap);
		} else if (imageData != null) {
			// Decoding runs on BitmapUtil's pool and the result goes through a Handler on the main
			// looper, because showBitmap changes views and that must happen on the UI thread.
			BitmapUtil.getThreadPool().execute(new Runnable() {

				@Override
				public void run() {
					Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
					Handler.Callback callback = new Handler.Callback() {

						@Override
						public boolean handleMessage(Message msg) {
							Bitmap bitmap = (Bitmap) msg.obj;
							if (bitmap == null) {
								// A null bitmap means the bytes did not decode, so no crop frame
								// is built and showWithoutAnimation is called instead.
								showWithoutAnimation(getAppContext());
							} else {
								showBitmap(bitmap);
							}
							return false;
						}
					};
					Handler uiHandler = new Handler(Looper.getMainLooper(), callback);
					uiHandler.obtainMessage(0, bitmap).sendToTarget();
				}
			});

		} else if (imagePath != null) {
			BitmapUtil.getThreadPool().execute(new Runnable() {

				@Override
				public void run() {
					// The file is loaded through BitmapUtil.optimizeBitmap with bounds of 1024 by
					// 1024.
					Bitmap bitmap = BitmapUtil.optimizeBitmap(imagePath, 1024, 1024);
					Handler uiHandler;
					Handler.Callback callback = new Handler.Callback() {

						@Override
						public boolean handleMessage(Message msg) {
							Bitmap bitmap = (Bitmap) msg.obj;
							// If the page was destroyed while the file was loading, the result is
							// dropped and no view of the finished page is touched.
							if (isDestroyed()) {
								return false;
							}
							if (bitmap == null) {
								showWithoutAnimation(getAppContext());
							} else {
								showBitmap(bitmap);
							}
							return false;
						}
					};
					uiHandler = new Handler(Looper.getMainLooper(), callback);
					uiHandler.obtainMessage(0, bitmap).sendToTarget();
				}

			});
		}
		// Runs straight away, before any background load returns, so the dark backdrop shows while
		// the image is still loading.
		this.showContainer();
	}

	/**
	 * Sets the image, sizes the top spacer and the mask so the mask lines up with getCropRect(),
	 * then adjusts the image to cover the crop. Spacer height and cropSize repeat getCropRect's
	 * formula, so the two must change together or the mask and the actual crop drift apart.
	 */
	private void showBitmap(Bitmap bitmap) {
		YoMoveImage moveImage = (YoMoveImage) getRootView().findViewById(ResourceIds.ViewIds.cropImage);
		moveImage.setImageBitmap(bitmap);
		moveImage.fitToView(true, ScreenInfo.screenRect.width(), ScreenInfo.screenRect.height());
		ImageView cropOverlay = (ImageView) getRootView().findViewById(ResourceIds.ViewIds.cropMask);

		int w = ScreenInfo.screenRect.width();
		int h = ScreenInfo.screenRect.height();
		int len = Math.min(w, h);
		// Example: a 1080x1920 screen where 50dp is 150px gives cropSize 1080 - 300 = 780.
		int cropSize = len - DensityUtil.dip2px(getAppContext(), 50) * 2;

		View top = getRootView().findViewById(ResourceIds.ViewIds.cropTopSpace);
		LinearLayout.LayoutParams topParams = (LinearLayout.LayoutParams) top.getLayoutParams();
		topParams.width = w;
		// Shift binds looser than minus, so this is (h - cropSize) / 2; with the numbers above,
		// (1920 - 780) >> 1 = 570, equal to getCropRect's top.
		topParams.height = h - cropSize >> 1;
		top.setLayoutParams(topParams);
		
		// The mask is screen-wide and cropSize tall, built from Color.TRANSPARENT and 0x7f000000;
		// the spacer above pushes it down to the crop's top edge.
		Bitmap mask = BitmapUtil.circleMaskBitmap(getAppContext(), w, cropSize, Color.TRANSPARENT, 0x7f000000);
		LinearLayout.LayoutParams overlayParams = (LinearLayout.LayoutParams) cropOverlay.getLayoutParams();
		overlayParams.width = w;
		overlayParams.height = cropSize;
		cropOverlay.setLayoutParams(overlayParams);
		cropOverlay.setImageBitmap(mask);

		fitImageToCrop(0);
		// Set only here, so confirm taps that come before an image is shown do nothing in
		// flushPendingNotifications.
		cropReady = true;
	}

	/**
	 * Changes the image matrix only when the image does not fully cover the crop rectangle. Type 0
	 * scales and then recurses with type 2 to translate, type 1 only scales, and type 2 only moves
	 * each uncovered edge back onto the crop edge.
	 */
	private void fitImageToCrop(int type) {
		/**
		 * adjust the image so that it covers the crop area
		 */
		final int ADJUST_TYPE_ZOOM_ONLY = 0;
		final int ADJUST_TYPE_MOVE_ONLY = 2;
		final int ADJUST_TYPE_ZOOM_TO_MAX_VISIBLE = 1;
		Rect crop = getCropRect();
		Rect image = getImageRect();
		Rect intersects = new Rect();
		intersects.setIntersect(crop, image);
		if (!crop.equals(intersects)) {
			YoMoveImage moveImage = (YoMoveImage) getRootView().findViewById(ResourceIds.ViewIds.cropImage);
			Matrix matrix = moveImage.getImageMatrix();
			switch (type) {
			case ADJUST_TYPE_MOVE_ONLY:
				// Each edge is tested against the rectangle measured before any shift; e.g.
				// image.top 600 against crop.top 570 translates by -30 so the top edges meet.
				if (image.top > crop.top) {
					matrix.postTranslate(0, crop.top - image.top);
				}
				if (image.left > crop.left) {
					matrix.postTranslate(crop.left - image.left, 0);
				}
				if (image.right < crop.right) {
					matrix.postTranslate(crop.right - image.right, 0);
				}
				if (image.bottom < crop.bottom) {
					matrix.postTranslate(0, crop.bottom - image.bottom);
				}
				break;
			case ADJUST_TYPE_ZOOM_ONLY:
			case ADJUST_TYPE_ZOOM_TO_MAX_VISIBLE:
				int cropSize = crop.width();
				int minImageSize = Math.min(image.width(), image.height());
				if (minImageSize < cropSize) {
					// Equals cropSize / minImageSize: a crop of 780 and a shorter side of 390 give
					// 1 + 390/390 = 2, so the shorter side just covers the crop. postScale without
					// a pivot scales about the origin, which is why type 0 follows it with the
					// move step.
					float scale = 1 + (float) (cropSize - minImageSize) / minImageSize;
					matrix.postScale(scale, scale);
				}
				if (type == ADJUST_TYPE_ZOOM_ONLY) {
					fitImageToCrop(ADJUST_TYPE_MOVE_ONLY);
				}
				break;
			}
			moveImage.applyMatrix(matrix);
		}
	}

	/**
	 * The single confirm icon, id 1001, runs the crop in flushPendingNotifications;
	 * ThrottledClickListener delivers the tap through onSingleClick.
	 */
	@Override
	protected View createTitlebar(Context context) {
		ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
		options.showBackButton = true;
		options.addButton(ResourceIds.DrawableIds.cropConfirmIcon, new ThrottledClickListener() {

			@Override
			public void onSingleClick(View arg0) {
				flushPendingNotifications();
			}
		}, 1001, false);
		return ToolbarFactory.inflateToolbar(context, this, options);
	}

	@Override
	public void onDestroy(Context context) {
		// Drops the image references and clears BitmapManager's cache before the base class tears
		// the page down.
		imageData = null;
		imagePath = null;
		BitmapManager.clearCache();
		super.onDestroy(context);
	}

	/**
	 * @return the centered square crop area on the screen
	 */
	private Rect getCropRect() {
		// Worked example with a 1080x1920 screen and 150px margins: left 150, top 570, right 930,
		// bottom 1350.
		Rect rect = new Rect();

		int w = ScreenInfo.screenRect.width();
		int h = ScreenInfo.screenRect.height();
		int len = Math.min(w, h);
		int cropSize = len - DensityUtil.dip2px(getAppContext(), 50) * 2;
		
		rect.top = h - cropSize >> 1;
		rect.bottom = rect.top + cropSize;
		rect.left = w - cropSize >> 1;
		rect.right = rect.left + cropSize;
		return rect;
	}

	/**
	 * get image size after layout change of image
	 * @return the image bounds on the screen
	 */
	private Rect getImageRect() {
		YoMoveImage moveImage = (YoMoveImage) getRootView().findViewById(ResourceIds.ViewIds.cropImage);
		Drawable drawable = moveImage.getDrawable();
		// The drawable must be a BitmapDrawable; any other drawable type fails this cast.
		Bitmap img = ((BitmapDrawable) drawable).getBitmap();
		int imgW = img.getWidth();
		int imgH = img.getHeight();
		Rect result = new Rect();
		float[] values = new float[9];
		Matrix matrix = moveImage.getImageMatrix();
		matrix.getValues(values);
		// Only translation and scale are read, so the result holds for a matrix without rotation
		// or skew. Example: a 1000x800 bitmap at scale 1.5 translated to (-150, 400) spans (-150,
		// 400) to (1350, 1600).
		result.top = (Float.valueOf(values[Matrix.MTRANS_Y])).intValue();
		result.left = (Float.valueOf(values[Matrix.MTRANS_X])).intValue();
		result.bottom = result.top + Math.round(imgH * values[Matrix.MSCALE_Y]);
		result.right = result.left + Math.round(imgW * values[Matrix.MSCALE_X]);
		return result;
	}

	/**
	 * Converts the crop rectangle from screen coordinates into bitmap pixels using the current
	 * image matrix, cuts that square out and posts it, or refits the image when the crop is not
	 * fully covered.
	 */
	private void flushPendingNotifications() {
		if (cropReady) {
			YoMoveImage moveImage = (YoMoveImage) getRootView().findViewById(ResourceIds.ViewIds.cropImage);
			Drawable drawable = moveImage.getDrawable();
			Bitmap img = ((BitmapDrawable) drawable).getBitmap();
			float[] values = new float[9];
			Matrix matrix = moveImage.getImageMatrix();
			matrix.getValues(values);
			Rect image = getImageRect();
			Rect crop = getCropRect();
			Rect intersects = new Rect();
			boolean ret = intersects.setIntersect(image, crop);
			// Crops only when the crop rectangle lies wholly inside the image; otherwise the image
			// is refit, nothing is posted, and the user has to confirm again.
			if (ret && intersects.equals(crop)) {
				// crop image
				int left = intersects.left - image.left;
				int top = intersects.top - image.top;
				// Screen offsets are divided by the scale to get bitmap pixels. With crop
				// (150,570)-(930,1350) and image (-150,400) at scale 1.5, left 300 becomes 200,
				// top 170 becomes 113, and width 780 becomes 520.
				int targetL = Math.round(left / values[Matrix.MSCALE_X]);
				int targetT = Math.round(top / values[Matrix.MSCALE_Y]);
				int targetW = Math.round(intersects.width() / values[Matrix.MSCALE_X]);
				int targetH = Math.round(intersects.height() / values[Matrix.MSCALE_Y]);
				// size is clamped to both bitmap dimensions and the origin pulled back so the
				// square stays inside the bitmap, as Bitmap.createBitmap needs; in the example 113
				// ≤ 800 - 520, so nothing moves.
				int size = Math.min(targetW, targetH);
				size = Math.min(size, img.getWidth());
				size = Math.min(size, img.getHeight());
				if (targetT > img.getHeight() - size) {
					targetT = img.getHeight() - size;
				}
				if (targetL > img.getWidth() - size) {
					targetL = img.getWidth() - size;
				}
				Bitmap bitmap = Bitmap.createBitmap(img, targetL, targetT, size, size);
				// Delivered by name through NotificationCenter; ImagePickerPage observes
				// kt_image_cropped and passes the bitmap on to its PhotoPickListener.
				Notification notification = new Notification("kt_image_cropped");
				notification.data = bitmap;
				NotificationCenter.post(notification);
				showWithoutAnimation(getAppContext());
			} else {
				fitImageToCrop(0);
			}
		}
	}

	/**
	 * Set from the image_path extra and nulled in onDestroy; the background loader reads this
	 * field when it runs.
	 */
	private String imagePath;
	private boolean cropReady;
}
