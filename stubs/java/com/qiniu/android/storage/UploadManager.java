package com.qiniu.android.storage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Stand-in for the Qiniu cloud storage SDK's UploadManager (com.qiniu:qiniu-android-sdk 7.x), which uploads a
 * file to Qiniu with the upload token the SDK's server handed out. Only put(File, key, token, handler, options)
 * is here: it sends the file as multipart "file" with "key" and "token" to the SDK server stand-in
 * (http://127.0.0.1:18380/qiniu/upload) on its own thread and calls the handler on that thread.
 */
public final class UploadManager {

	public static String uploadUrl = "http://127.0.0.1:18380/qiniu/upload";

	public void put(final File file, final String key, final String token, final UpCompletionHandler handler,
			UploadOptions options) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int status = -1;
				JSONObject body = null;
				try {
					String boundary = "----qiniu" + System.currentTimeMillis();
					HttpURLConnection conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					DataOutputStream out = new DataOutputStream(conn.getOutputStream());
					field(out, boundary, "key", key);
					field(out, boundary, "token", token);
					out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
							+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
					copy(new FileInputStream(file), out);
					out.writeBytes("\r\n--" + boundary + "--\r\n");
					out.flush();
					status = conn.getResponseCode();
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					copy(status < 400 ? conn.getInputStream() : conn.getErrorStream(), buf);
					body = new JSONObject(buf.toString("UTF-8"));
				} catch (Exception e) {
					status = -1;
				}
				handler.complete(key, new ResponseInfo(status), body);
			}
		}, "qiniu-upload").start();
	}

	private static void field(DataOutputStream out, String boundary, String name, String value) throws Exception {
		out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
		out.write(String.valueOf(value).getBytes("UTF-8"));
		out.writeBytes("\r\n");
	}

	private static void copy(InputStream in, OutputStream out) throws Exception {
		if (in == null)
			return;
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0)
			out.write(b, 0, n);
		in.close();
	}
}
