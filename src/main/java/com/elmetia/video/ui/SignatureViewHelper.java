/*
 * Loads a user's avatar through AvatarCache and shows it in a maskable view, cut to the
 * signature's mask when one is given.
 */
package com.elmetia.video.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.lanvotec.util.bitmap.BitmapCallback;
import com.elmetia.avatar.AvatarCache;
import com.elmetia.model.UserModel;
import com.elmetia.widget.KTMaskableImageView;

/**
 * Shows a user's avatar cut by a signature's mask.
 */
public class SignatureViewHelper {

	public static void bindAvatar(Context context, UserModel user, final KTMaskableImageView view, final Bitmap mask) {
		if (user == null || view == null) {
			return;
		}
		final String key = user.headUrl;
		// The head URL is kept as the view's tag, and the callback draws only if the tag still
		// matches, so a late load for an earlier user of a reused view is dropped. A null URL
		// matches only a null tag.
		view.setTag(key);
		AvatarCache.loadAvatar(context, key, new BitmapCallback() {
			@Override
			public void onLoadComplete(String url, Bitmap bitmap) {
				if (bitmap != null && (key == null ? view.getTag() == null : key.equals(view.getTag()))) {
					view.setImageBitmap(mask == null ? bitmap : applyMask(bitmap, mask));
				}
			}
		}, false);
	}

	/**
	 * Scales the source into a bitmap the mask's size, then DST_IN keeps it only where the mask is
	 * opaque; with the circle mask from SignatureModel a square avatar becomes round.
	 */
	private static Bitmap applyMask(Bitmap source, Bitmap mask) {
		Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(source, null, new Rect(0, 0, mask.getWidth(), mask.getHeight()), paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawBitmap(mask, 0, 0, paint);
		return result;
	}
}
