package com.qiniu.android.storage;

/** Stand-in for the Qiniu SDK's upload result (see UploadManager): the HTTP status, -1 on a network error. */
public final class ResponseInfo {

	public final int statusCode;

	public ResponseInfo(int statusCode) {
		this.statusCode = statusCode;
	}

	public boolean isOK() {
		return statusCode == 200;
	}
}
