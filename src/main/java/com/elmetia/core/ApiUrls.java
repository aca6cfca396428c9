package com.elmetia.core;

import android.content.Context;

import com.elmetia.res.ResourceIds;

/**
 * URLs of the SDK server's API. The base comes from the string resource elmetia_server_url.
 */
public class ApiUrls {

	private static final int DEFAULT_VERSION = 2;
	private static String baseUrl;

	private static synchronized String getBaseUrl() {
		if (baseUrl == null) {
			Context context = AppContext.getContext();
			String base = context.getString(ResourceIds.StringIds.elmetiaServerUrl);
			baseUrl = base.endsWith("/") ? base : base + "/";
		}
		return baseUrl;
	}

	/** base + "2/" + path */
	public static String buildUrl(String path) {
		return buildVersionedUrl(path, DEFAULT_VERSION);
	}

	/** base + version + "/" + path */
	public static String buildVersionedUrl(String path, int version) {
		return getBaseUrl() + version + "/" + path;
	}
}
