/*
 * Part of the stand-in for the SDK's own server (see SdkServer): answers one API path.
 */
package standin.server;

public interface Handler {
	/**
	 * @return the envelope's "data" (a JSONObject, JSONArray, or null for {}); throw ApiError for {"code":N,"msg":...}
	 */
	Object handle(ApiRequest request) throws Exception;
}
