/*
 * Part of the stand-in for the SDK's own server (see SdkServer): the interstitials the operator sets for a game
 * (InterstitialApi, whose paths spell it "intersitial"). game/intersitial/query answers the one set for this game
 * (baseinfo game_id), or nothing; game/intersitial/show and game/intersitial/click count a view and a click of the
 * given intersitial_id and refuse an unknown one.
 *
 * Operator data from seed.json: "interstitials" [{intersitial_id, game_id, image_url, link}].
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

public class InterstitialEndpoints implements Endpoints {

	/** "view:<intersitial_id>" and "click:<intersitial_id>" -> how many */
	private static final HashMap<String, Integer> counts = new HashMap<String, Integer>();

	/** How many views ("view") or clicks ("click") the interstitial had. */
	public static int count(String kind, String id) {
		synchronized (SdkServer.store()) {
			Integer n = counts.get(kind + ":" + id);
			return n == null ? 0 : n;
		}
	}

	public void register(Routes routes) {
		routes.add("game/intersitial/query", false, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				JSONObject set = find("game_id", SdkServer.store().seed().optJSONObject("baseinfo").optString("game_id"));
				return set == null ? null : new JSONObject(set.toString());
			}
		});
		routes.add("game/intersitial/show", false, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				record("view", request);
				return null;
			}
		});
		routes.add("game/intersitial/click", false, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				record("click", request);
				return null;
			}
		});
	}

	private static void record(String kind, ApiRequest request) throws ApiError {
		String id = request.require("intersitial_id");
		if (find("intersitial_id", id) == null)
			throw new ApiError(10400, "no such interstitial: " + id);
		counts.put(kind + ":" + id, count(kind, id) + 1);
	}

	/** The seed's interstitial whose key has this value, or null. */
	private static JSONObject find(String key, String value) {
		JSONArray list = SdkServer.store().seed().optJSONArray("interstitials");
		for (int i = 0; list != null && i < list.length(); i++) {
			if (value.equals(list.optJSONObject(i).optString(key)))
				return list.optJSONObject(i);
		}
		return null;
	}
}
