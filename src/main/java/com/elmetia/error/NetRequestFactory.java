package com.elmetia.error;

import com.elmetia.core.AppContext;
import com.elmetia.core.BaseModel;
import com.elmetia.login.LoginManager;
import com.elmetia.model.AppConfig;
import com.elmetia.model.TopicSummaryModel;
import com.elmetia.model.UserModel;
import com.elmetia.open.KTError;
import com.lanvotec.net.CacheableNetRequest;
import com.lanvotec.net.KTNetDefaultDispatcher;
import com.lanvotec.net.KTNetJSONParser;
import com.lanvotec.net.KTNetModelParser;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.net.KTNetResponse;
import com.lanvotec.util.KTLog;

import org.json.JSONObject;

/**
 * Builds and sends the SDK server's requests: app key, the user's token for requests that need a login,
 * the SDK-enabled gate, the envelope {"code":0,"data":{...}} / {"code":N,"msg":"..."} and KTError failures.
 */
public class NetRequestFactory {

	/** local failure: the request needs a logged-in user and nobody is logged in */
	public static final int ERROR_NOT_LOGGED_IN = 11101;
	/** local failure: no answer (no network, timeout, refused) */
	public static final int ERROR_NETWORK = 11102;
	/** local failure: an answer that is not the SDK's envelope */
	public static final int ERROR_BAD_RESPONSE = 11103;
	/** the SDK is disabled for this app (same code as the server's "app unavailable") */
	public static final int ERROR_DISABLED = 10101;

	private static final String EXTRA_NEEDS_LOGIN = "needs-login";
	private static final String EXTRA_SKIP_ENABLED_CHECK = "skip-ktenabled-check";

	/**
	 * What a cached request may do: skip the cache (forceRefresh), how long a cached answer stays good
	 * (cacheTimeout, ms; 0 = until invalidated) and flags (2: answer from a stale copy when the network fails).
	 */
	public static class RequestOptions {
		public static final int FLAG_STALE_ON_ERROR = 2;

		public boolean forceRefresh;
		public long cacheTimeout;
		public int flags;

		public static RequestOptions obtain() {
			return new RequestOptions();
		}

		public void addFlag(int flag) {
			flags |= flag;
		}
	}

	private static final KTNetModelParser sdkParser = new KTNetModelParser() {
		@Override
		public boolean checkSuccess(KTNetRequest request, KTNetResponse response, Object mime) {
			return mime instanceof JSONObject && ((JSONObject) mime).optInt("code", -1) == 0;
		}

		@Override
		public Object parseSuccessModel(KTNetRequest request, KTNetResponse response, Object mime) {
			JSONObject data = ((JSONObject) mime).optJSONObject("data");
			if (data == null)
				data = new JSONObject();
			Object target = request.getSuccessObject();
			if (target == null && request.getSuccessClass() != null) {
				try {
					target = request.getSuccessClass().newInstance();
				} catch (Exception e) {
					KTLog.e("KTNetRequestFactory", "cannot create " + request.getSuccessClass(), e);
					return null;
				}
			}
			if (target == null)
				return data;
			if (target instanceof BaseModel)
				((BaseModel) target).fromJSON(data, data.toString());
			else if (target instanceof TopicSummaryModel)
				((TopicSummaryModel) target).fromJSON(data, data.toString());
			return target;
		}

		@Override
		public Object parseFailureModel(KTNetRequest request, KTNetResponse response, Object mime) {
			if (mime instanceof JSONObject && ((JSONObject) mime).has("code")) {
				JSONObject json = (JSONObject) mime;
				int code = json.optInt("code");
				return createError(code, json.optString("msg", null));
			}
			if (response.error != null && response.body == null)
				return createError(ERROR_NETWORK, null);
			return createError(ERROR_BAD_RESPONSE, "HTTP " + response.statusCode);
		}
	};

	static KTError createError(int code, String message) {
		return new KTError(code, ErrorMessages.getMessage(code, message));
	}

	public static KTNetRequest createRequest(String url, boolean needsLogin, KTNetRequestListener listener) {
		return setUp(new KTNetRequest(), url, needsLogin, listener);
	}

	public static CacheableNetRequest createRequestWithCache(String url, boolean needsLogin, RequestOptions options,
			KTNetRequestListener listener) {
		CacheableNetRequest request = new CacheableNetRequest();
		setUp(request, url, needsLogin, listener);
		if (options != null) {
			request.setForceRefresh(options.forceRefresh);
			request.setCacheTimeout(options.cacheTimeout);
			request.setStaleOnError((options.flags & RequestOptions.FLAG_STALE_ON_ERROR) != 0);
		}
		return request;
	}

	private static <T extends KTNetRequest> T setUp(T request, String url, boolean needsLogin, KTNetRequestListener listener) {
		request.setURL(url);
		request.setMIMEDataParser(KTNetJSONParser.getInstance());
		request.setModelParser(sdkParser);
		request.addListener(listener);
		if (needsLogin)
			request.putExtra(EXTRA_NEEDS_LOGIN, Boolean.TRUE);
		return request;
	}

	/**
	 * Sends the request; its listener is called on the main thread.
	 * @return the request's tag (for {@link #cancelRequest(int)})
	 */
	public static int sendRequest(KTNetRequest request) {
		KTNetDefaultDispatcher dispatcher = new KTNetDefaultDispatcher();
		if (!Boolean.TRUE.equals(request.getExtra(EXTRA_SKIP_ENABLED_CHECK)) && !AppConfig.isEnabled()) {
			KTLog.d("KTNetRequestFactory", "SDK disabled, not sent: " + request.getURL());
			dispatcher.dispatchFailure(request, createError(ERROR_DISABLED, null));
			return request.getTag();
		}
		request.addParameter("app_key", AppContext.getAppKey());
		// a logged-in player's token goes with every request: reads say what this player liked, favorited, voted
		UserModel user = LoginManager.getLoginUser();
		if (user == null && Boolean.TRUE.equals(request.getExtra(EXTRA_NEEDS_LOGIN))) {
			dispatcher.dispatchFailure(request, createError(ERROR_NOT_LOGGED_IN, null));
			return request.getTag();
		}
		if (user != null) {
			request.addParameter("user_token", user.userToken);
		}
		dispatcher.dispatchRequest(request);
		return request.getTag();
	}

	/** Drops the request with this tag: it is not sent if it has not gone yet and its listener is never called. */
	public static void cancelRequest(int tag) {
		KTNetDefaultDispatcher.cancelRequest(tag);
	}
}
