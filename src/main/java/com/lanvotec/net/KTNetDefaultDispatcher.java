/*
 * Runs every dispatched request through one path. dispatchRequest records it in the static active
 * map under its tag and queues process on an executor. process tries a fresh cached answer, else
 * perform makes the HTTP call. finish then parses the body, decides success, falls back to an
 * expired cached copy on failure, builds the models and delivers them. Delivery and cancelRequest
 * both remove the tag from active, so only one of them acts: a cancelled request is never
 * delivered, and a delivered one can no longer be cancelled. The map keeps one request per tag.
 */
package com.lanvotec.net;

import android.os.Handler;
import android.os.Looper;

import com.lanvotec.util.KTLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends requests with HttpURLConnection on the request's executor (or a shared pool), parses the answer with the
 * request's parsers and calls its listeners on the main thread (or on the worker when the request asks so).
 */
public class KTNetDefaultDispatcher {

	private static final String TAG = "KTNet";
	/**
	 * 15 s to connect and 30 s to read, in ms as HttpURLConnection expects.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	private static final ConcurrentHashMap<Integer, KTNetRequest> active = new ConcurrentHashMap<Integer, KTNetRequest>();
	private static ExecutorService defaultExecutor;

	/**
	 * Created on first use under the class lock: four daemon threads named KTNet-1, KTNet-2 and so
	 * on, so they never keep the process alive.
	 */
	private static synchronized ExecutorService getDefaultExecutor() {
		if (defaultExecutor == null) {
			final AtomicInteger count = new AtomicInteger();
			defaultExecutor = Executors.newFixedThreadPool(4, new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "KTNet-" + count.incrementAndGet());
					t.setDaemon(true);
					return t;
				}
			});
		}
		return defaultExecutor;
	}

	/** Cancels the request with this tag if it is still on its way: its listeners will not be called. */
	public static void cancelRequest(int tag) {
		KTNetRequest request = active.remove(tag);
		if (request != null)
			request.cancel();
	}

	public void dispatchRequest(final KTNetRequest request) {
		// Registered before queuing, so cancelRequest works even while the request waits for a
		// thread.
		active.put(request.getTag(), request);
		ExecutorService executor = request.getExecuteService();
		if (executor == null)
			executor = getDefaultExecutor();
		try {
			executor.execute(new Runnable() {
				public void run() {
					process(request);
				}
			});
		} catch (Exception e) {
			// executor full or shut down
			KTNetResponse response = new KTNetResponse();
			response.error = e;
			// Delivered on the calling thread as a failure with no body, which can still be
			// rescued by a stale cached copy.
			finish(request, response);
		}
	}

	/**
	 * Ends a request that is not sent at all (e.g. refused before sending): its listeners get this failure model,
	 * on the main thread (or at once when the request asks for worker-thread delivery); cancelling still works.
	 */
	public void dispatchFailure(final KTNetRequest request, final Object failureModel) {
		active.put(request.getTag(), request);
		Runnable deliver = new Runnable() {
			public void run() {
				// The same active check as finish, so cancelRequest before the post runs
				// suppresses the callback.
				if (active.remove(request.getTag()) == null || request.isCancelled())
					return;
				for (KTNetRequestListener l : request.getListeners()) {
					l.onNetRequestComplete(request, false, null, failureModel);
				}
			}
		};
		// Unlike finish, this always posts when main-thread delivery is asked, even from the main
		// thread, so listeners run after the caller returns.
		if (request.isDispatchResponseInMainThread())
			new Handler(Looper.getMainLooper()).post(deliver);
		else
			deliver.run();
	}

	private void process(KTNetRequest request) {
		if (request.isCancelled())
			return;
		CacheableNetRequest cacheable = request instanceof CacheableNetRequest ? (CacheableNetRequest) request : null;
		// A fresh cached answer skips the network entirely; forceRefresh or an expired entry makes
		// readCache return null.
		KTNetResponse response = cacheable != null ? cacheable.readCache(false) : null;
		if (response == null)
			response = perform(request);
		finish(request, response);
	}

	private void finish(final KTNetRequest request, KTNetResponse response) {
		if (request.isCancelled())
			return;
		CacheableNetRequest cacheable = request instanceof CacheableNetRequest ? (CacheableNetRequest) request : null;
		Object mime = parseMime(request, response);
		boolean success = checkSuccess(request, response, mime);
		// The stale fallback is only tried when the live answer failed and was not itself from the
		// cache. It is used only if the stale copy passes the same success check.
		if (!success && cacheable != null && !response.fromCache) {
			KTNetResponse stale = cacheable.readCache(true);
			if (stale != null) {
				Object staleMime = parseMime(request, stale);
				if (checkSuccess(request, stale, staleMime)) {
					response = stale;
					mime = staleMime;
					success = true;
				}
			}
		}
		final Object successModel;
		final Object failureModel;
		KTNetModelParser parser = request.getModelParser();
		if (success) {
			// Without a model parser, the success model is the parsed MIME object if there is one,
			// else the body as a string.
			successModel = parser != null ? parser.parseSuccessModel(request, response, mime) : (mime != null ? mime : response.getBodyString());
			failureModel = null;
			// Only successful answers are cached; writeCache ignores answers that came from the
			// cache.
			if (cacheable != null)
				cacheable.writeCache(response);
		} else {
			successModel = null;
			// Without a model parser, the failure model is the parsed MIME object, else the raw
			// response.
			failureModel = parser != null ? parser.parseFailureModel(request, response, mime) : (mime != null ? mime : response);
		}
		final boolean succeeded = success;
		Runnable deliver = new Runnable() {
			public void run() {
				if (active.remove(request.getTag()) == null || request.isCancelled())
					return;
				for (KTNetRequestListener l : request.getListeners()) {
					l.onNetRequestComplete(request, succeeded, successModel, failureModel);
				}
			}
		};
		// Already on the main thread, listeners run at once; from a worker they are posted.
		if (request.isDispatchResponseInMainThread() && Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(deliver);
		} else {
			deliver.run();
		}
	}

	private static Object parseMime(KTNetRequest request, KTNetResponse response) {
		KTNetJSONParser mimeParser = request.getMIMEDataParser();
		// Null when the request has no MIME parser or the response has no body.
		return mimeParser == null || response.body == null ? null : mimeParser.parse(response);
	}

	private static boolean checkSuccess(KTNetRequest request, KTNetResponse response, Object mime) {
		// An exception with no body is a failure before any parser is asked; otherwise the parser
		// decides, or a 2xx status.
		if (response.error != null && response.body == null)
			return false;
		KTNetModelParser parser = request.getModelParser();
		if (parser != null)
			return parser.checkSuccess(request, response, mime);
		return response.statusCode >= 200 && response.statusCode < 300;
	}

	private static String encode(Object value) {
		try {
			return URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * Builds both the GET query and the POST form body. Example: a = "x y" and b = null give
	 * "a=x+y&b=", in getParameterNames order.
	 */
	private static String formBody(KTNetRequest request) {
		StringBuilder sb = new StringBuilder();
		for (String name : request.getParameterNames()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(encode(name)).append('=').append(encode(request.getParameter(name)));
		}
		return sb.toString();
	}

	private static String fileType(byte[] data) {
		// Sniffs the leading bytes for the JPEG, PNG and GIF signatures. Null data or data of 3
		// bytes or fewer falls back to application/octet-stream.
		if (data != null && data.length > 3) {
			if ((data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8)
				return "image/jpeg";
			if ((data[0] & 0xFF) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G')
				return "image/png";
			if (data[0] == 'G' && data[1] == 'I' && data[2] == 'F')
				return "image/gif";
		}
		return "application/octet-stream";
	}

	private static String fileExtension(String type) {
		if ("image/jpeg".equals(type))
			return ".jpg";
		if ("image/png".equals(type))
			return ".png";
		if ("image/gif".equals(type))
			return ".gif";
		return ".bin";
	}

	private static byte[] multipartBody(KTNetRequest request, String boundary) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String name : request.getParameterNames()) {
			Object value = request.getParameter(name);
			// Each parameter becomes a text/plain part, and a null value becomes an empty part.
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n"
					+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
			out.write(String.valueOf(value == null ? "" : value).getBytes("UTF-8"));
			out.write("\r\n".getBytes("UTF-8"));
		}
		Set<String> files = request.getFileNames();
		if (files != null) {
			for (String name : files) {
				byte[] data = request.getFile(name);
				String type = fileType(data);
				// The file name is the parameter name plus an extension from the sniffed type, so
				// PNG bytes under "avatar" are sent as "avatar.png".
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + name
						+ fileExtension(type) + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes("UTF-8"));
				if (data != null)
					out.write(data);
				out.write("\r\n".getBytes("UTF-8"));
			}
		}
		// The trailing "--" after the boundary closes the multipart body.
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}

	private static KTNetResponse perform(KTNetRequest request) {
		KTNetResponse response = new KTNetResponse();
		HttpURLConnection conn = null;
		try {
			boolean post = request.getHttpMethod() == KTNetRequest.METHOD_POST;
			String url = request.getURL();
			if (!post) {
				String query = formBody(request);
				if (query.length() > 0)
					url += (url.indexOf('?') >= 0 ? "&" : "?") + query;
			}
			KTLog.v(TAG, (post ? "POST " : "GET ") + url);
			conn = (HttpURLConnection) new URL(url).openConnection();
			// The connection is handed to the request before any I/O. A cancel that arrived
			// meanwhile returns an empty response, which finish then drops.
			request.setConnection(conn);
			if (request.isCancelled())
				return response;
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setUseCaches(false);
			if (post) {
				byte[] body;
				// Multipart is used when any files are set or the content type asks for it;
				// otherwise the body is form-encoded.
				boolean multipart = request.getFileNames() != null
						|| (request.getContentType() != null && request.getContentType().startsWith("multipart/"));
				if (multipart) {
					// The hex of System.nanoTime makes a boundary that changes between requests.
					String boundary = "----KTNet" + Long.toHexString(System.nanoTime());
					body = multipartBody(request, boundary);
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				} else {
					body = formBody(request).getBytes("UTF-8");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				}
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				// Fixed-length streaming needs the exact byte count, which is why the whole body
				// is built in memory first.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			}
			response.statusCode = conn.getResponseCode();
			response.contentType = conn.getContentType();
			// For 400 and above the body comes from the error stream, because getInputStream
			// throws for those codes.
			InputStream in = response.statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in != null) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[8192];
				int n;
				while ((n = in.read(b)) > 0)
					buf.write(b, 0, n);
				in.close();
				response.body = buf.toByteArray();
			}
		} catch (Exception e) {
			// Failures after a cancel are not logged, but the error is still stored.
			if (!request.isCancelled())
				KTLog.d(TAG, "request failed: " + request.getURL(), e);
			response.error = e;
		} finally {
			// Always cleared and disconnected, whether the call succeeded, failed or was
			// cancelled.
			request.setConnection(null);
			if (conn != null)
				conn.disconnect();
		}
		return response;
	}
}
