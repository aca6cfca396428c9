package com.qiniu.android.storage;

/** Stand-in for the Qiniu SDK's upload options (see UploadManager); none are used. */
public final class UploadOptions {
}
