/*
 * Part of the stand-in for the SDK's own server (see SdkServer): the game's general paths (GameApi).
 * game/general/baseinfo answers the operator's app settings from seed.json "baseinfo" (read by AppConfig at the
 * SDK's start).
 */
package standin.server;

import org.json.JSONObject;

public class GameEndpoints implements Endpoints {

	public void register(Routes routes) {
		routes.add("game/general/baseinfo", false, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				JSONObject info = SdkServer.store().seed().optJSONObject("baseinfo");
				return info == null ? new JSONObject() : new JSONObject(info.toString());
			}
		});
	}
}
