package com.qiniu.android.storage;

import org.json.JSONObject;

/** Stand-in for the Qiniu SDK's upload callback (see UploadManager). */
public interface UpCompletionHandler {

	void complete(String key, ResponseInfo info, JSONObject response);
}
