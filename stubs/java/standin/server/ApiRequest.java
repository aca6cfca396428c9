/*
 * Part of the stand-in for the SDK's own server (see SdkServer): one API call as a handler sees it.
 */
package standin.server;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class ApiRequest {

	/** the path without the version, e.g. "game/general/baseinfo" */
	public final String path;
	/** the version segment of the URL (2 for ApiUrls.buildUrl), 0 when there is none */
	public final int version;
	public final String method;
	public final Map<String, String> params = new LinkedHashMap<String, String>();
	public final Map<String, Upload> files = new LinkedHashMap<String, Upload>();
	/** the user of the request's user_token, or null when it has none or an unknown one */
	public JSONObject user;

	ApiRequest(String path, int version, String method) {
		this.path = path;
		this.version = version;
		this.method = method;
	}

	public String param(String name) {
		return params.get(name);
	}

	public String param(String name, String fallback) {
		String v = params.get(name);
		return v == null || v.length() == 0 ? fallback : v;
	}

	public int paramInt(String name, int fallback) {
		try {
			return Integer.parseInt(params.get(name).trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	public long paramLong(String name, long fallback) {
		try {
			return Long.parseLong(params.get(name).trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	/** @return the required parameter, or ApiError 10400 when it is missing */
	public String require(String name) throws ApiError {
		String v = params.get(name);
		if (v == null || v.length() == 0)
			throw new ApiError(10400, "missing parameter: " + name);
		return v;
	}

	public Upload file(String name) {
		return files.get(name);
	}

	/** the id of the request's user, or 0 */
	public long userId() {
		return user == null ? 0 : user.optLong("user_id");
	}
}
