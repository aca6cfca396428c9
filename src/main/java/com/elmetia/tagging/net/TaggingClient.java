/*
 * Builds and sends signed form requests for three endpoints (device init, account init, account
 * submit), all sharing one lazily created single-thread executor. Each public method gets a base
 * request from createRequest, adds its own parameters, then calls dispatchRequest, which signs the
 * full parameter set before handing it to a new dispatcher. The static baseUrl must be set before
 * any call; while it is empty, the listener is told of failure at once and nothing is sent.
 */
package com.elmetia.tagging.net;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;

import com.lanvotec.net.KTNetDefaultDispatcher;
import com.lanvotec.net.KTNetJSONParser;
import com.lanvotec.net.KTNetModelParser;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.net.KTNetResponse;
import com.lanvotec.util.HashUtil;

import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaggingClient {

	public static String baseUrl;
	private static String deviceInitPath = "/1/device/init";
	private static String accountInitPath = "/1/account/init";
	private static String accountSubmitPath = "/1/account/submit";
	private static ThreadPoolExecutor executor;

	public static int initDevice(String appid, String devicekey, String devicetype, String channelid, String appversion,
			KTNetRequestListener listener) {
		KTNetRequest request = createRequest(baseUrl + deviceInitPath, listener);
		// A null request means baseUrl was empty and the listener has already received a body with
		// code 3, so the same value is returned here.
		if (request == null) {
			return 3;
		}
		request.addParameter("app_id", appid);
		request.addParameter("device_key", devicekey);
		request.addParameter("device_type", devicetype);
		request.addParameter("channel_id", channelid);
		request.addParameter("app_version", appversion);
		request.setHttpMethod(1);
		return dispatchRequest(request);
	}

	public static int initAccount(String deviceid, int type, String accountkey, String appversion,
			KTNetRequestListener listener) {
		KTNetRequest request = createRequest(baseUrl + accountInitPath, listener);
		if (request == null) {
			return 3;
		}
		request.addParameter("device_id", deviceid);
		request.addParameter("type", type);
		request.addParameter("account_key", accountkey);
		request.addParameter("app_version", appversion);
		request.setHttpMethod(1);
		return dispatchRequest(request);
	}

	public static int submitAccount(String deviceid, String accountid, String appVersion, JSONArray data,
			KTNetRequestListener listener) {
		KTNetRequest request = createRequest(baseUrl + accountSubmitPath, listener);
		if (request == null) {
			return 3;
		}
		request.addParameter("device_id", deviceid);
		request.addParameter("account_id", accountid);
		request.addParameter("app_version", appVersion);
		// The whole array goes as one JSON string under "datas".
		request.addParameter("datas", data.toString());
		request.setHttpMethod(1);
		return dispatchRequest(request);
	}

	private static KTNetRequest createRequest(String url, KTNetRequestListener listener) {
		KTNetRequest request = null;
		// Only baseUrl is checked, not the full url passed in.
		if (TextUtils.isEmpty(baseUrl)) {
			JSONObject retJson = new JSONObject();
			try {
				retJson.put("code", 3);
			} catch (JSONException e) {

			}
			// The listener is called synchronously on the caller's thread, with a JSON object
			// holding just code 3.
			listener.onNetRequestComplete(null, false, null, retJson);
		} else {
			request = new KTNetRequest();
			request.setDispatchResponseInMainThread(false);
			request.setURL(url);
			request.addListener(listener);
			request.setExecuteService(getExecutor());
			request.setContentType("multipart/form-data");
			request.addParameter("os", "android");
			request.addParameter("os_version",
					Build.VERSION.RELEASE);
			request.addParameter("country", Locale.getDefault().getCountry());
			// Seconds, not milliseconds: 1234567 ms becomes 1234.
			request.addParameter("timestamp", System.currentTimeMillis() / 1000);
			request.setMIMEDataParser(KTNetJSONParser.getInstance());
			request.setModelParser(new KTNetModelParser() {
				@Override
				public boolean checkSuccess(KTNetRequest request, KTNetResponse response, Object mimeType) {
					// A reply counts as success only when the parsed body is a JSONObject whose
					// "code" reads as "0"; optString turns a numeric 0 into "0", so both forms
					// pass.
					if (mimeType != null && (mimeType instanceof JSONObject)) {
						String code = ((JSONObject) mimeType)
								.optString("code");
						if ("0".equalsIgnoreCase(code)) {
							return true;
						}
					}
					return false;
				}

				@Override
				public Object parseSuccessModel(KTNetRequest request, KTNetResponse response, Object mimeType) {
					return mimeType;
				}

				@Override
				public Object parseFailureModel(KTNetRequest request, KTNetResponse response, Object mimeType) {
					return mimeType;
				}
			}
			);
		}
		return request;
	}

	private static int dispatchRequest(KTNetRequest request) {
		// Signing must follow every addParameter call, including the common ones from
		// createRequest, because it reads the parameters present at this moment.
		signRequest(request);
		KTNetDefaultDispatcher dispatcher = new KTNetDefaultDispatcher();
		dispatcher.dispatchRequest(request);
		return request.getTag();
	}

	private static final void signRequest(KTNetRequest request) {
		Set<String> names = request.getParameterNames();
		Set<String> sortedKeys = new TreeSet(names);
		if (sortedKeys.contains("sign")) {
			// Any existing sign value is kept out of its own hash.
			sortedKeys.remove("sign");
		}
		Set<String> files = request.getFileNames();
		Iterator<String> iter;
		if (files != null) {
			iter = files.iterator();
			while (iter.hasNext()) {
				String name = iter.next();
				sortedKeys.remove(name);
			}
		}
		iter = sortedKeys.iterator();
		String str = "";
		boolean first = true;
		while (iter.hasNext()) {
			String name = iter.next();
			// Names come in sorted order, joined with encoded '=' and '&', e.g. app_id=a and
			// os=android give "app_id%3Da%26os%3Dandroid".
			str += (first ? "" : "%26") + name + "%3D" + request.getParameter(name);
			first = false;
		}
		String baseSafeCode = HashUtil.hash("Tagging");
		String encrypStr = baseSafeCode + str;
		// The signature is the hash of a hashed fixed prefix followed by the joined string.
		String sign = HashUtil.hash(encrypStr);
		request.addParameter("sign", sign);
	}

	@SuppressLint("NewApi")
	private static ThreadPoolExecutor getExecutor() {
		if (executor == null) {
			// One worker and at most 100 waiting tasks, so requests run strictly one at a time in
			// submission order.
			executor = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS, new ArrayBlockingQueue(100));
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				// Lets the single core thread exit after 15 idle seconds; older releases keep it
				// alive.
				executor.allowCoreThreadTimeOut(true);
			}
			executor.setThreadFactory(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					return new Thread(r, "ElmeTia-Tagging-Networking");
				}
			});
		}
		return executor;
	}
}
