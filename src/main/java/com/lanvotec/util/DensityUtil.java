package com.lanvotec.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

/**
 * Screen density, soft keyboard, dialog and view clean-up helpers.
 */
public class DensityUtil {

	public static int dip2px(Context context, float dip) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dip * scale + 0.5f);
	}

	public static void hideKeyboard(View view) {
		if (view == null)
			return;
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void hideKeyboard(Dialog dialog) {
		if (dialog == null)
			return;
		Window window = dialog.getWindow();
		View focus = dialog.getCurrentFocus();
		hideKeyboard(focus != null ? focus : (window != null ? window.getDecorView() : null));
	}

	public static void hideKeyboard(Context context) {
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			View focus = activity.getCurrentFocus();
			hideKeyboard(focus != null ? focus : activity.getWindow().getDecorView());
		}
	}

	public static void showKeyboard(View view) {
		if (view == null)
			return;
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Dismisses a dialog if it is still showing and its window is still attached.
	 */
	public static void dismissDialog(Dialog dialog) {
		if (dialog == null)
			return;
		try {
			hideKeyboard(dialog);
			if (dialog.isShowing())
				dialog.dismiss();
		} catch (Exception e) {
			KTLog.d("KTDensityUtil", "dismissDialog", e);
		}
	}

	/**
	 * Lets go of the images a view tree holds, so that a page frees its bitmaps. Its listeners stay: PageController
	 * calls this when a page is attached and when it is hidden, and a hidden page comes back.
	 */
	public static void recycleViews(View view) {
		if (view == null)
			return;
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				recycleViews(group.getChildAt(i));
			}
		}
	}
}
