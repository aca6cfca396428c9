package com.lanvotec.net;

import java.util.Set;
import java.util.TreeSet;

/**
 * A request whose successful answer is kept in {@link ResponseCache}. Unless forced to refresh, a fresh cached
 * answer is given without going to the network (then {@link #isFromCache()} is true).
 */
public class CacheableNetRequest extends KTNetRequest {

	private boolean forceRefresh;
	/** ms; <= 0: a cached answer stays good until invalidated */
	private long cacheTimeout;
	private boolean staleOnError;
	private volatile boolean fromCache;

	public void setForceRefresh(boolean forceRefresh) {
		this.forceRefresh = forceRefresh;
	}

	/** @return whether this request was made to skip the cache */
	public boolean isForceRefresh() {
		return forceRefresh;
	}

	public void setCacheTimeout(long cacheTimeout) {
		this.cacheTimeout = cacheTimeout;
	}

	/** When the network fails, answer with an expired cached copy if there is one. */
	public void setStaleOnError(boolean staleOnError) {
		this.staleOnError = staleOnError;
	}

	/** @return whether the answer the listener got came from the cache */
	public boolean isFromCache() {
		return fromCache;
	}

	private String paramsKey() {
		Set<String> names = new TreeSet<String>(getParameterNames());
		StringBuilder sb = new StringBuilder();
		for (String name : names) {
			sb.append(name).append('=').append(getParameter(name)).append('&');
		}
		return sb.toString();
	}

	/**
	 * @param stale true to take an expired copy too (network failed)
	 * @return the cached answer, or null when there is none usable
	 */
	KTNetResponse readCache(boolean stale) {
		if (forceRefresh && !stale)
			return null;
		if (stale && !staleOnError)
			return null;
		ResponseCache.Entry entry = ResponseCache.get(getURL(), paramsKey());
		if (entry == null)
			return null;
		if (!stale && cacheTimeout > 0 && System.currentTimeMillis() - entry.time > cacheTimeout)
			return null;
		KTNetResponse response = new KTNetResponse();
		response.statusCode = 200;
		response.body = entry.body;
		response.fromCache = true;
		fromCache = true;
		return response;
	}

	void writeCache(KTNetResponse response) {
		if (response.body != null && !response.fromCache)
			ResponseCache.put(getURL(), paramsKey(), response.body);
	}
}
