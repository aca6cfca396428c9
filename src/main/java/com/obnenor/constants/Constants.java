package com.obnenor.constants;

/**
 * The ad and Bmob ids the helpers read. The real keys are not in the code: these are placeholders
 * (BMOB_OBJECTID names the ReStickman row of the Bmob stand-in's data file).
 */
public class Constants {

	public static String Admob_BannerId = "ca-app-pub-0000000000000000/0000000000";
	public static String Admob_InterteristalId = "ca-app-pub-0000000000000000/0000000001";

	public static String BAIDUAD_BANNER_KEY = "baidu-appx-key";
	public static String BAIDUAD_BANNER_ID = "baidu-appx-banner";
	public static String BAIDUAD_FULLPAGE_KEY = "baidu-appx-key";
	public static String BAIDUAD_FULLPAGE_ID = "baidu-appx-fullpage";

	public static String BMOB_APPID = "bmob-application-id";
	public static String BMOB_OBJECTID = "a1b2c3d4e5";
}
