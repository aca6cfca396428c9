package com.lanvotec.util;

import java.security.MessageDigest;

/**
 * Hashing used for cache keys, file names and request signatures: lower-case hex MD5 of the UTF-8 bytes.
 */
public class HashUtil {

	public static String hash(String s) {
		if (s == null)
			s = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				int v = b & 0xFF;
				if (v < 16)
					sb.append('0');
				sb.append(Integer.toHexString(v));
			}
			return sb.toString();
		} catch (Exception e) {
			// MD5 and UTF-8 are always present
			return Integer.toHexString(s.hashCode());
		}
	}
}
