/*
 * Keeps avatar bitmaps in one lazily created, process-wide memory cache that is shared with a
 * lazily created BitmapConfig loader, and refreshes the logged-in user's profile. getAvatar
 * answers from the cache only, falling back to the bundled default avatar. loadAvatar tries
 * getAvatar first and otherwise loads through the loader, storing the result under the requested
 * key. The cache and loader are created and read under the class lock through the synchronized
 * static methods.
 */
package com.elmetia.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.bitmap.BitmapCallback;
import com.lanvotec.util.bitmap.BitmapConfig;
import com.lanvotec.util.bitmap.BitmapMemoryCache;
import com.elmetia.account.api.AccountApi;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserModel;
import com.elmetia.res.ResourceIds;

public class AvatarCache {
	public static synchronized BitmapMemoryCache getMemoryCache() {
		if (memoryCache == null) {
			// Devices at API level 12 or above get a cache built with a different constructor than
			// older ones.
			if (Build.VERSION.SDK_INT >= 12)
				memoryCache = new BitmapMemoryCache(1024);
			else
				memoryCache = new BitmapMemoryCache(10, 20);
		}
		return memoryCache;
	}

	public static synchronized BitmapConfig getLoader() {
		if (loader == null) {
			loader = new BitmapConfig();
			// The loader shares the same memory cache that getAvatar reads.
			loader.setMemoryCache(getMemoryCache());
		}
		return loader;
	}

	public static synchronized Bitmap getAvatar(Context context, String key, boolean useDefaultAvatarIfFailed, boolean processAsCircle) {
		Bitmap avatar = null;
		if (key != null) {
			String cacheKey = key;
			avatar = getMemoryCache().get(cacheKey);
			if (avatar != null) {
				// memory cache hit
				return avatar;
			}
			// On a miss with the fallback requested, the call recurses with a null key to return
			// the default avatar; otherwise null is returned.
			if (useDefaultAvatarIfFailed) {
				return getAvatar(context, null, false, processAsCircle);
			}
		} else {
			// processAsCircle only picks the cache key; the same resource bitmap is stored under
			// either key.
			String defaultKey = processAsCircle ? "default_avatar_circle" : "default_avatar";
			avatar = getMemoryCache().get(defaultKey);
			if (avatar == null) {
				avatar = ((BitmapDrawable) context.getResources().getDrawable(ResourceIds.DrawableIds.defaultAvatar)).getBitmap();
				getMemoryCache().put(defaultKey, avatar);
			}
		}
		return avatar;
	}

	public static synchronized void loadAvatar(Context context, final String key, final BitmapCallback listener, boolean processAsCircle) {
		// Fallback is off, so a miss returns null; a null key still yields the default bitmap,
		// while "" misses and reaches the empty check below, which reports a null bitmap.
		Bitmap avatar = getAvatar(context, key, false, processAsCircle);
		if (avatar != null) {
			// memory cache hit
			if (listener != null) {
				listener.onLoadComplete(key, avatar);
			}
			return;
		}

		if (TextUtils.isEmpty(key)) {
			if (listener != null) {
				listener.onLoadComplete(key, null);
			}
			return;
		}

		final BitmapConfig loader = getLoader();
		loader.load(key, new BitmapCallback() {
			@Override
			public void onLoadFailed(String destination) {
				if (listener != null) {
					listener.onLoadFailed(destination);
				}
			}

			@Override
			public void onLoadComplete(String destination, Bitmap bm) {
				if (bm != null) {
					String cacheKey = key;
					// Stored under the requested key, while the listener receives the loader's
					// destination.
					memoryCache.put(cacheKey, bm);
					if (listener != null) {
						listener.onLoadComplete(destination, bm);
					}
				} else {
					if (listener != null) {
						listener.onLoadComplete(destination, bm);
					}
				}
			}
		});
	}

	public static void refreshUserAvatar(boolean force) {
		if (LoginManager.isLoggedIn()) {
			final String userId = LoginManager.getLoginUser().userId;
			if (TextUtils.isEmpty(userId)) {
				return;
			}

			final Notification notification = new Notification("kt.profile.update.complete");
			// Without force, a fetch happens only when more than 300000 ms (5 minutes) have passed
			// since lastRefreshTime; otherwise the notification is posted at once with code 0.
			if (force || System.currentTimeMillis() - lastRefreshTime > 5 * 60 * 1000) {
				AccountApi.getUserInfo(null, userId, new KTNetRequestAdapter() {
					@Override
					public void onNetRequestComplete(KTNetRequest req, boolean success, Object successResult, Object failureResult) {
						// Login is checked again because the user may log out while the request
						// runs. The current token is copied into the fetched user before it
						// replaces the login user, then code 1 is posted; failures post nothing.
						if (success && LoginManager.isLoggedIn()) {
							UserModel loginUser = (UserModel) successResult;
							loginUser.userToken = LoginManager.getLoginUser().userToken;
							LoginManager.setLoginUser(loginUser, true);
							notification.code = 1;
							NotificationCenter.post(notification);
						}
					}
				});
			} else {
				notification.code = 0;
				NotificationCenter.post(notification);
			}
		}
	}

	private static long lastRefreshTime = 0l;
	private static BitmapConfig loader;
	private static BitmapMemoryCache memoryCache;
}
