package com.elmetia.video.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.lanvotec.util.DensityUtil;
import com.lanvotec.util.SysUtils;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseModel;

import org.json.JSONObject;

/**
 * A video signature: a line of text (the game's signature) drawn as a bitmap, with the game's icon and the mask the
 * creator's avatar is cut with. The signature "default" stands for none. Bitmaps are made on first use.
 */
public class SignatureModel implements BaseModel {

	private String id;
	private String signature;
	private Bitmap signatureBitmap;
	private Bitmap iconBitmap;
	private Bitmap avatarMask;

	public SignatureModel(String id, String signature) {
		this.id = id;
		this.signature = signature;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
		if (json != null) {
			id = json.optString("id");
			signature = json.optString("signature", null);
		}
	}

	public String getSignature() {
		return signature;
	}

	public synchronized Bitmap getSignatureBitmap() {
		if (signatureBitmap == null && signature != null) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.WHITE);
			paint.setTextSize(DensityUtil.dip2px(AppContext.getContext(), 16));
			paint.setShadowLayer(2, 1, 1, Color.BLACK);
			Paint.FontMetrics metrics = paint.getFontMetrics();
			int padding = DensityUtil.dip2px(AppContext.getContext(), 4);
			int width = (int) Math.ceil(paint.measureText(signature)) + padding * 2;
			int height = (int) Math.ceil(metrics.descent - metrics.ascent) + padding * 2;
			signatureBitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
			new Canvas(signatureBitmap).drawText(signature, padding, padding - metrics.ascent, paint);
		}
		return signatureBitmap;
	}

	public synchronized Bitmap getIconBitmap() {
		if (iconBitmap == null) {
			iconBitmap = SysUtils.loadAppIcon(AppContext.getContext());
		}
		return iconBitmap;
	}

	/** opaque where the avatar shows: a circle */
	public synchronized Bitmap getAvatarMask() {
		if (avatarMask == null) {
			int size = DensityUtil.dip2px(AppContext.getContext(), 40);
			avatarMask = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.BLACK);
			new Canvas(avatarMask).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		}
		return avatarMask;
	}

	/** drops the bitmaps (recycled too when recycle is true); they are made again on use */
	public synchronized void release(boolean recycle) {
		Bitmap[] bitmaps = { signatureBitmap, iconBitmap, avatarMask };
		signatureBitmap = null;
		iconBitmap = null;
		avatarMask = null;
		if (recycle) {
			for (Bitmap bitmap : bitmaps) {
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		}
	}
}
