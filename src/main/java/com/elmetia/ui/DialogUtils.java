/*
 * Builds and shows alert dialogs through AlertDialogBuilder: generic confirm dialogs with an OK
 * button and an optional negative button, and three prompts tied to a page for location
 * permission, location settings and contacts permission. In the generic helpers the title argument
 * becomes the dialog message and subTitle becomes the heading, each set only when non-empty. The
 * location-permission and contacts prompts store a consent flag in preferences under a key ending
 * in the logged-in user's id, then notify the page or a Handler. Declining the location prompts
 * reshows the page; declining the contacts prompt sends a refusal message.
 */
package com.elmetia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.lanvotec.util.PrefsHelper;
import com.elmetia.core.AppContext;
import com.elmetia.friend.LocationPage;
import com.elmetia.login.LoginManager;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.elmetia.widget.AlertDialogBuilder;

/**
 * 对话框工具类
 */
public class DialogUtils {
	/**
	 * OK runs oKclick. When oKClose is true, a Cancel button is added whose listener body is
	 * empty, so the caller gets no callback for it.
	 */
	public static void showConfirmDialog(Context context, String subTitle,
			String title, DialogInterface.OnClickListener oKclick,
			boolean oKClose) {
		AlertDialogBuilder dialog = new AlertDialogBuilder(context,
				ResourceIds.LayoutIds.alertDialog);
		if (title != null && title.length() > 0)
			dialog.setMessage(title);
		if (subTitle != null && subTitle.length() > 0)
			dialog.setTitle(subTitle);
		dialog.setPositiveButton(context.getString(ResourceIds.StringIds.ok),
				oKclick);
		if (oKClose)
			dialog.setNegativeButton(
					context.getString(ResourceIds.StringIds.cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
		dialog.show();
	}

	/**
	 * Same flow as showConfirmDialog, but the button labels come from the string resource ids oKId
	 * and cancelId. cancelId is only read when oKClose is true.
	 */
	public static void showConfirmDialogByIds(Context context, String subTitle,
			String title, int oKId, int cancelId,
			DialogInterface.OnClickListener oKclick, boolean oKClose) {
		AlertDialogBuilder dialog = new AlertDialogBuilder(context,
				ResourceIds.LayoutIds.alertDialog);
		if (title != null && title.length() > 0)
			dialog.setMessage(title);
		if (subTitle != null && subTitle.length() > 0)
			dialog.setTitle(subTitle);
		dialog.setPositiveButton(context.getString(oKId), oKclick);
		if (oKClose)
			dialog.setNegativeButton(context.getString(cancelId),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
		dialog.show();
	}

	/**
	 * 显示两个按钮的对话框
	 * 
	 * @param context
	 *            上下文
	 * @param subTitle
	 *            标题
	 * @param title
	 *            内容
	 * @param oKclick
	 *            肯定按钮的点击事件
	 * @param cancelclick
	 *            否定按钮的点击事件
	 * @param oKClose
	 *            是否显示否定按钮
	 */
	public static void showTwoButtonDialog(Context context, String subTitle,
			String title, DialogInterface.OnClickListener oKclick,
			DialogInterface.OnClickListener cancelclick, boolean oKClose) {
		AlertDialogBuilder dialog = new AlertDialogBuilder(context,
				ResourceIds.LayoutIds.alertDialog);
		if (title != null && title.length() > 0)
			dialog.setMessage(title);
		if (subTitle != null && subTitle.length() > 0)
			dialog.setTitle(subTitle);
		dialog.setPositiveButton(context.getString(ResourceIds.StringIds.ok),
				oKclick);
		// Unlike the confirm helpers, the caller's cancelclick is attached here; it is dropped
		// when oKClose is false.
		if (oKClose) {
			dialog.setNegativeButton(
					context.getString(ResourceIds.StringIds.cancel),
					cancelclick);
		}
		dialog.show();
	}

	/**
	 * Is set non-cancelable, so the user is expected to pick a button. Declining reshows
	 * parentPage without animation. Confirming stores a skip flag for the current user and calls
	 * onLocationConfirmed. parentPage must really be a LocationPage, or the cast throws
	 * ClassCastException.
	 */
	public static void showLocationPermissionDialog(final Context context,
			final PageController parentPage, int layout, int textId,
			int cancelId, int oKId) {
		AlertDialogBuilder builder = new AlertDialogBuilder(context, layout);
		builder.setMessage(context.getString(textId));
		builder.setCancelable(false);
		builder.setNegativeButton(context.getString(cancelId),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						parentPage.showWithoutAnimation(context);
					}
				});
		builder.setPositiveButton(context.getString(oKId),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 缓存该关键字
						final SharedPreferences.Editor editor = PrefsHelper
								.getEditor(context);
						// Example: user id 42 gives the key kt_comfirm_lbs_skip42. getLoginUser()
						// must return a user at this point.
						String key = "kt_comfirm_lbs_skip"
								+ LoginManager.getLoginUser().userId;
						editor.putBoolean(key, true);
						PrefsHelper.commit(editor);

						((LocationPage) parentPage).onLocationConfirmed();
					}
				});
		builder.show();
	}


	/**
	 * Offers to open the system location source settings. Unlike the permission prompt it does not
	 * call setCancelable(false) and stores nothing.
	 */
	public static void showLocationSettingsDialog(final Context context,
			final PageController parentPage, int layout, int textId,
			int cancelId, int oKId) {
		AlertDialogBuilder builder = new AlertDialogBuilder(context, layout);
		builder.setMessage(context.getString(textId));
		builder.setNegativeButton(context.getString(cancelId),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						parentPage.showWithoutAnimation(context);
					}
				});
		builder.setPositiveButton(context.getString(oKId),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The settings screen is started from AppContext.getContext() cast to
						// Activity, not from the context argument, with request code 0. Any result
						// comes back to that activity's onActivityResult.
						Intent intent = new Intent(
								android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						((Activity) AppContext.getContext()).startActivityForResult(
								intent, 0);
					}
				});
		builder.show();
	}

	/**
	 * 显示获取权限dialog，结果通过 handler 发送：1 为同意，2 为拒绝
	 */
	public static void showContactsPermissionDialog(final Context context,
			final PageController parentPage, int layout, int textId,
			int cancelId, int oKId, final Handler handler) {
		AlertDialogBuilder builder = new AlertDialogBuilder(context, layout);
		// A dismissal that bypasses both buttons would send nothing to handler, so the dialog is
		// made non-cancelable.
		builder.setCancelable(false);
		builder.setMessage(context.getString(textId));
		builder.setNegativeButton(context.getString(cancelId),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.sendEmptyMessage(2);
					}
				});
		builder.setPositiveButton(context.getString(oKId),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 缓存该关键字
						PrefsHelper.putBoolean(context,
								"kt_friend_CONTACTS_IS_ENABLE"
										+ LoginManager.getLoginUser().userId,
								true);
						handler.sendEmptyMessage(1);
					}
				});
		builder.show();
	}
}
