package com.lanvotec.plugin;

/**
 * Why a plugin action failed.
 */
public class KTPluginError {

	/** the plugin (or the app it drives) is not installed */
	public static final int NOT_INSTALLED = 11001;
	public static final int FAILED = 11005;
	public static final int CANCELLED = 11008;
	/** the plugin does not do this action */
	public static final int UNSUPPORTED = 11009;

	public int code;
	public String description;
	public String failureReason;
	public String recoverySuggestion;

	public KTPluginError(int code, String description) {
		this.code = code;
		this.description = description;
		this.failureReason = description;
	}

	@Override
	public String toString() {
		return "KTPluginError{" + code + ", " + description + "}";
	}
}
