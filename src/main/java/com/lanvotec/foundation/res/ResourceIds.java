/*
 * Resolves the library's resource ids by name at run time instead of through compile-time
 * constants. loadIds looks each name up with Resources.getIdentifier in the calling app's package
 * and stores the result in static int fields, grouped by resource type in nested classes. Every
 * field is 0 until loadIds runs. A field also stays 0 for any name the package lacks, because
 * getIdentifier returns 0 for a missing resource. Callers must therefore run loadIds before
 * reading any field, as FoundationConfig.init does.
 */
package com.lanvotec.foundation.res;

import android.content.Context;
import android.content.res.Resources;

public class ResourceIds {
	
	/**
	 * Each call repeats every lookup and overwrites every field, so a second call just resolves
	 * the same names again.
	 */
	public static void loadIds(Context context){
		
		final Resources res = context.getResources();
		// Lookups use the calling app's package name, so the resources must exist in that package
		// under exactly these names and types.
		final String packageName = context.getPackageName();
		
		// getIdentifier returns 0 for a name it cannot find, and that 0 is stored as is, with no
		// error or log.
		AnimRes.breath = res.getIdentifier("lanvotec_breath", "anim", packageName);
		AnimRes.iconScale = res.getIdentifier("lanvotec_icon_scale", "anim", packageName);

		// Only the id of the array is stored; its contents are not loaded here.
		ArrayRes.invalidDeviceIds = res.getIdentifier("lanvotec_invalid_deviceids", "array", packageName);

		// This name uses the kt_ prefix, not lanvotec_, so it must be declared that way for the
		// lookup to succeed.
		ColorRes.themeColor = res.getIdentifier("kt_theme_color", "color", packageName);

		// Only dimension ids are stored; no sizes are read here.
		DimenRes.dialogListviewHeight = res.getIdentifier("lanvotec_dialog_listview_height", "dimen", packageName);
		DimenRes.dialogListviewItemHeight = res.getIdentifier("lanvotec_dialog_listview_item_height", "dimen", packageName);
		DimenRes.pullViewFontSize = res.getIdentifier("lanvotec_foundation_pull_view_font_size", "dimen", packageName);
		DimenRes.foundationSmall = res.getIdentifier("lanvotec_foundation_small", "dimen", packageName);
		DimenRes.foundationSpacing = res.getIdentifier("lanvotec_foundation_spacing", "dimen", packageName);
		DimenRes.foundationSpacingBig = res.getIdentifier("lanvotec_foundation_spacing_big", "dimen", packageName);
		DimenRes.foundationSpacingSuperbig = res.getIdentifier("lanvotec_foundation_spacing_superbig", "dimen", packageName);
		
		DrawableRes.circleBg = res.getIdentifier("lanvotec_circle_bg", "drawable", packageName);
		DrawableRes.clearInputButton = res.getIdentifier("lanvotec_clear_input_button", "drawable", packageName);
		DrawableRes.pullRefreshviewArrow = res.getIdentifier("lanvotec_pull_refreshview_arrow", "drawable", packageName);

		IdRes.dialogContentView = res.getIdentifier("lanvotec_dialog_contentview", "id", packageName);
		IdRes.dialogMessage = res.getIdentifier("lanvotec_dialog_message", "id", packageName);
		IdRes.dialogNegativeButton = res.getIdentifier("lanvotec_dialog_negative_button", "id", packageName);
		IdRes.dialogPositiveButton = res.getIdentifier("lanvotec_dialog_positive_button", "id", packageName);
		IdRes.dialogTitle = res.getIdentifier("lanvotec_dialog_title", "id", packageName);
		IdRes.dialogTitleContainer = res.getIdentifier("lanvotec_dialog_title_container", "id", packageName);
		IdRes.menuDialogCancel = res.getIdentifier("lanvotec_menu_dialog_cancel", "id", packageName);
		IdRes.menuDialogItemButton = res.getIdentifier("lanvotec_menu_dialog_item_button", "id", packageName);
		IdRes.menuDialogItemIcon = res.getIdentifier("lanvotec_menu_dialog_item_icon", "id", packageName);
		IdRes.menuDialogItemList = res.getIdentifier("lanvotec_menu_dialog_item_list", "id", packageName);
		IdRes.menuDialogItemText = res.getIdentifier("lanvotec_menu_dialog_item_text", "id", packageName);
		IdRes.menuDialogTitle = res.getIdentifier("lanvotec_menu_dialog_title", "id", packageName);
		IdRes.datepickerYear = res.getIdentifier("lanvotec_datepicker_year", "id", packageName);
		IdRes.datepickerMonth = res.getIdentifier("lanvotec_datepicker_month", "id", packageName);
		IdRes.datepickerDay = res.getIdentifier("lanvotec_datepicker_day", "id", packageName);
		IdRes.datepickerHour = res.getIdentifier("lanvotec_datepicker_hour", "id", packageName);
		IdRes.datepickerMinute = res.getIdentifier("lanvotec_datepicker_minute", "id", packageName);
		IdRes.datepickerSecond = res.getIdentifier("lanvotec_datepicker_second", "id", packageName);
		IdRes.datepickerConfirm = res.getIdentifier("lanvotec_datepicker_confirm", "id", packageName);
		IdRes.datepickerCancel = res.getIdentifier("lanvotec_datepicker_cancel", "id", packageName);
		IdRes.pullRefreshviewProgress = res.getIdentifier("lanvotec_pull_refreshview_progress", "id", packageName);
		IdRes.datepickerItemText = res.getIdentifier("lanvotec_datepicker_itemtext", "id", packageName);
		
		// These ids feed FoundationConfig.loadImageLimits. If one is 0, Resources.getInteger
		// throws, the error is logged and the limit defaults to 1024.
		IntegerRes.maxImageHeight = res.getIdentifier("lanvotec_foundation_max_imageheight", "integer", packageName);
		IntegerRes.maxImageWidth = res.getIdentifier("lanvotec_foundation_max_imagewidth", "integer", packageName);
		
		LayoutRes.pullRefreshHead = res.getIdentifier("lanvotec_pull_refreshview_head", "layout", packageName);

	}
	
	/**
	 * Each nested class holds ids of one resource type, the same type string passed to
	 * getIdentifier for its fields.
	 */
	public static final class AnimRes {
		
		public static int breath;
		public static int iconScale;
	}

	public static final class ArrayRes {
		
		public static int invalidDeviceIds;
	}
	
	public static final class ColorRes {
		
		public static int themeColor;
	}
	
	public static final class DimenRes {
		
		public static int dialogListviewHeight;
		public static int dialogListviewItemHeight;
		public static int pullViewFontSize;
		public static int foundationSmall;
		public static int foundationSpacing;
		public static int foundationSpacingBig;
		public static int foundationSpacingSuperbig;
	}
	
	public static final class DrawableRes {
		
		public static int circleBg;
		public static int clearInputButton;
		public static int pullRefreshviewArrow;
	}
	
	/**
	 * View ids, the largest group; each is resolved like the rest and is 0 when its name is
	 * absent.
	 */
	public static final class IdRes {
		
		public static int dialogContentView;
		public static int dialogMessage;
		public static int dialogNegativeButton;
		public static int dialogPositiveButton;
		public static int dialogTitle;
		public static int dialogTitleContainer;
		public static int menuDialogCancel;
		public static int menuDialogItemButton;
		public static int menuDialogItemIcon;
		public static int menuDialogItemList;
		public static int menuDialogItemText;
		public static int menuDialogTitle;
		public static int datepickerYear;
		public static int datepickerMonth;
		public static int datepickerDay;
		public static int datepickerHour;
		public static int datepickerMinute;
		public static int datepickerSecond;
		public static int datepickerConfirm;
		public static int datepickerCancel;
		public static int pullRefreshviewProgress;
		public static int datepickerItemText;

	}
	
	/**
	 * Holds resource ids, not the limits themselves; FoundationConfig turns them into values with
	 * getInteger.
	 */
	public static final class IntegerRes {
		
		public static int maxImageHeight;
		public static int maxImageWidth;
	}
	
	public static final class LayoutRes {
		
		/**
		 * Set by the last lookup in loadIds.
		 */
		public static int pullRefreshHead;
	}
	
	
}
