package com.elmetia.report;

import com.lanvotec.util.KTLog;

/**
 * Reports unexpected failures. There is no report server: the report goes to the log.
 */
public class ErrorReporter {

	public static void report(Class<?> source, String category, String action, String label, String detail) {
		KTLog.e("KTErrorReporter", (source == null ? "" : source.getSimpleName()) + " [" + category + "/" + action + "/" + label + "] " + detail);
	}
}
