package com.lanvotec.net;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-memory store of successful answers of cacheable requests, keyed by URL and then by the request's parameters.
 * Holds at most MAX_URLS URLs (least recently used dropped first).
 */
public class ResponseCache {

	private static final int MAX_URLS = 64;

	static class Entry {
		final byte[] body;
		final long time;

		Entry(byte[] body, long time) {
			this.body = body;
			this.time = time;
		}
	}

	private static final LinkedHashMap<String, HashMap<String, Entry>> store = new LinkedHashMap<String, HashMap<String, Entry>>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, HashMap<String, Entry>> eldest) {
			return size() > MAX_URLS;
		}
	};

	static synchronized Entry get(String url, String paramsKey) {
		HashMap<String, Entry> answers = store.get(url);
		return answers == null ? null : answers.get(paramsKey);
	}

	static synchronized void put(String url, String paramsKey, byte[] body) {
		HashMap<String, Entry> answers = store.get(url);
		if (answers == null) {
			answers = new HashMap<String, Entry>();
			store.put(url, answers);
		}
		answers.put(paramsKey, new Entry(body, System.currentTimeMillis()));
	}

	/** Drops every stored answer of this URL, whatever its parameters. */
	public static synchronized void invalidate(String url) {
		if (url == null)
			return;
		store.remove(url);
		Iterator<String> it = store.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			if (key.startsWith(url + "?"))
				it.remove();
		}
	}

	public static synchronized void clear() {
		store.clear();
	}
}
