package com.elmetia.core.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;

/**
 * Screen metrics of the SDK's pages, computed by {@link #update(Context)} from the display and the inputs
 * fullScreen, tablet, aspectRatio and topMargin (the box of a dialog such as login or redemption: width/height
 * ratio and margin to the screen edges).
 */
public class ScreenInfo {
	public static boolean fullScreen;
	public static boolean tablet;
	public static float aspectRatio;
	public static int topMargin;

	/** the whole screen */
	public static final Rect screenRect = new Rect();
	/** the screen without the status bar (unless full screen) */
	public static final Rect contentRect = new Rect();
	/** contentRect without the side margins */
	public static final Rect sideMarginRect = new Rect();
	/** where a page's title bar lies */
	public static final Rect titleBarRect = new Rect();
	/** the dialog box: aspectRatio inside contentRect less topMargin (contentRect when no ratio is set) */
	public static final Rect bounds = new Rect();
	/** widest image of a page's content, and of a row with an avatar column */
	public static int contentWidth;
	public static int compactContentWidth;

	public static void update(Context context) {
		Resources res = context.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		float density = dm.density;
		screenRect.set(0, 0, dm.widthPixels, dm.heightPixels);

		int statusBar = 0;
		if (!fullScreen) {
			int id = res.getIdentifier("status_bar_height", "dimen", "android");
			statusBar = id > 0 ? res.getDimensionPixelSize(id) : (int) (24 * density);
		}
		contentRect.set(0, statusBar, dm.widthPixels, dm.heightPixels);
		int side = (int) (8 * density);
		sideMarginRect.set(contentRect.left + side, contentRect.top, contentRect.right - side, contentRect.bottom);
		titleBarRect.set(0, contentRect.top, dm.widthPixels, contentRect.top + (int) (48 * density));
		contentWidth = contentRect.width() - (int) (32 * density);
		compactContentWidth = contentWidth - (int) (56 * density);

		if (aspectRatio > 0) {
			int maxW = contentRect.width() - 2 * topMargin;
			int maxH = contentRect.height() - 2 * topMargin;
			if (tablet) {
				maxW = maxW * 7 / 10;
				maxH = maxH * 7 / 10;
			}
			int h = maxH;
			int w = (int) (h * aspectRatio);
			if (w > maxW) {
				w = maxW;
				h = (int) (w / aspectRatio);
			}
			int left = contentRect.left + (contentRect.width() - w) / 2;
			int top = contentRect.top + (contentRect.height() - h) / 2;
			bounds.set(left, top, left + w, top + h);
		} else {
			bounds.set(contentRect);
		}
	}
}
