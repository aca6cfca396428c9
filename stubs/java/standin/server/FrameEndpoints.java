/*
 * Part of the stand-in for the SDK's own server (see SdkServer): the text the SDK's frame shows in its TextPage.
 * account/terms (AccountApi.fetchBindingPage, opened by PageUtils.loadAccountPage) answers the operator's terms of
 * service from seed.json "terms" as {"text": ...} (TextResult).
 */
package standin.server;

import org.json.JSONObject;

public class FrameEndpoints implements Endpoints {

	public void register(Routes routes) {
		routes.add("account/terms", false, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				return new JSONObject().put("text", SdkServer.store().seed().optString("terms"));
			}
		});
	}
}
