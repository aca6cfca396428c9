package com.lanvotec.util;

/**
 * Turns any key (account names, URLs...) into a name that is safe as a file name.
 */
public class FileNameUtils {

	public static String fromKey(String key) {
		return HashUtil.hash(key);
	}
}
