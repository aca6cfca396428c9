package com.elmetia.core;

import android.content.Context;

import com.elmetia.res.ResourceIds;

/**
 * Image sizes (pixels) asked from the image server, media limits and the SDK's version.
 */
public class ImageConfig {
	public static int avatarSize = 120;
	public static int iconSize = 120;
	public static int thumbnailSize = 240;
	public static int LARGE_SIZE = 480;
	public static int videoThumbnailSize = 320;
	public static int coverSize = 480;
	public static int coverWidth = 720;
	public static int coverHeight = 360;
	public static int contentSize = 480;
	public static int thumbWidth = 640;
	public static int thumbHeight = 480;
	public static int maxImageSize = 1024;
	public static int maxImages = 9;
	public static int maxGridImages = 9;
	public static int jpegQuality = 80;
	/** milliseconds */
	public static long maxVideoDuration = 5 * 60 * 1000L;
	/** bytes */
	public static long maxVideoSize = 50L * 1024 * 1024;
	/** milliseconds a cached list stays fresh */
	public static long defaultCacheTime = 5 * 60 * 1000L;
	public static final VideoAd videoAd = new VideoAd();

	/** Where a video ad shows during playback. */
	public static class VideoAd {
		/** milliseconds from the start */
		public long showPosition = 5000L;
	}

	public static String getSdkVersion(Context context) {
		return context.getString(ResourceIds.StringIds.elmetiaSdkVersion);
	}
}
