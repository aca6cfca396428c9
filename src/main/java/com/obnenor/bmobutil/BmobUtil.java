/*
 * Fetches one remote configuration object through Bmob and passes its ad and rating settings to
 * native code. When the config enables it, it also asks native code to show a promotion for
 * another app that is not yet installed. init must be called first to store the Activity and start
 * the SDK; checkGameData runs its query at most once per process.
 */
package com.obnenor.bmobutil;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.listener.GetListener;

import com.obnenor.constants.Constants;

import java.util.Locale;

public class BmobUtil {

	public static Activity context = null;
	public static boolean isChecked = false;

	public static void init(Activity con) {
		context = con;
		Bmob.initialize(context, Constants.BMOB_APPID);
	}

	public static boolean isChinese() {
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		// Matches language codes ending in "zh", so Chinese locales pick the cn cover.
		return language.endsWith("zh");
	}

	public static void checkGameData() {
		if (isChecked)
			return;

		Log.d("obnenor", "checkGameData");
		BmobQuery<ReStickman> query = new BmobQuery<ReStickman>();
		query.getObject(context, Constants.BMOB_OBJECTID, new GetListener<ReStickman>() {
			@Override
			public void onSuccess(ReStickman object) {
				Log.d("obnenor", "checkGameData success");
				final int adTurn = object.getFullpage_turn();
				final int commentTurn = object.getComment_turn();
				final String bannerPercent = object.getBanner_percent();
				final String cpPercent = object.getFullpage_percent();
				final int opentimesShowBanner = object.getOpentimes_showbanner();

				resetGameInfo(adTurn, commentTurn, bannerPercent, cpPercent, opentimesShowBanner);

				boolean inappShow = object.isInapp_show();
				if (inappShow) {
					String appid = object.getInapp_appid();
					// The app id is treated as a package name; an installed target gets no
					// promotion.
					if (!isAppInstalled(appid)) {
						BmobFile bmobFile;
						if (isChinese()) {
							bmobFile = object.getInapp_cover_cn();
						} else {
							bmobFile = object.getInapp_cover_en();
						}

						// A missing cover for the chosen language skips the promotion.
						if (bmobFile != null) {
							String url = bmobFile.getUrl();
							String imagename = object.getInapp_scheme();
							boolean enabletouch = object.isInapp_touchenable();
							showadLayer(url, imagename, appid, enabletouch);
						}
					}
				}
			}

			@Override
			public void onFailure(int code, String arg0) {
				System.out.println("查询失败：" + arg0);
			}
		});
		// Set once the request is sent, not when it succeeds, so a failed query is not repeated on
		// later calls.
		isChecked = true;
	}

	public static void toast(String text) {
	}

	public static boolean isAppInstalled(String uri) {
		PackageManager pm = context.getPackageManager();
		boolean installed = false;
		try {
			// getPackageInfo throws NameNotFoundException for an unknown package, which is mapped
			// to false.
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	public static native void showadLayer(String iconurl, String imagename, String appid, boolean enable);

	public static native void resetGameInfo(int adturn, int commentturn, String bannerpercent, String cppercent,
			int opentimesshowbanner);
}
