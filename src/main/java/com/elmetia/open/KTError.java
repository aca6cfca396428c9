package com.elmetia.open;

/**
 * A failure reported to the SDK's callers: a code (server code, or a local one such as 11101 "not logged in")
 * and texts to show.
 */
public class KTError {

	public int code;
	public String description;
	public String failureReason;
	public String recoverySuggestion;
	/** what the failure is about, where it matters (e.g. the SNS user id of a failed SNS login) */
	public Object context;

	public KTError() {
	}

	public KTError(String description, String failureReason, String recoverySuggestion) {
		this.description = description;
		this.failureReason = failureReason;
		this.recoverySuggestion = recoverySuggestion;
	}

	public KTError(int code, String description) {
		this.code = code;
		this.description = description;
		this.failureReason = description;
	}

	@Override
	public String toString() {
		return "KTError{" + code + ", " + description + "}";
	}
}
