/*
 * Part of the stand-in for the SDK's own server (see SdkServer): the topic search (TopicApi's search paths).
 * game/keyword/hots: the operator's hot words (seed.json "hot_keywords"), the first `count`.
 * game/keyword/tips: the titles of the shown topics (TopicEndpoints) that contain the typed keyword, newest first.
 * game/topic/search: the shown topics whose title or content contains the keyword (any case), newest first, paged
 * as the search page asks: pageindex (0 = the first page), pagesize, time (0 on the first page, answered with the
 * server's time; the later pages send that back and list only topics posted by then, so that topics posted meanwhile
 * do not shift them); "total" = all found. The first page also carries the operator's promotions (seed.json
 * "search_promotions", PromotionModel's keys) after its topics. The search page always sends category 0, so every
 * category is searched.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class SearchEndpoints implements Endpoints {

	public void register(Routes routes) {
		routes.add("game/keyword/hots", false, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				JSONArray words = SdkServer.store().seed().optJSONArray("hot_keywords");
				JSONArray hots = new JSONArray();
				for (int i = 0; words != null && i < words.length() && i < request.paramInt("count", 10); i++)
					hots.put(new JSONObject().put("keyword", words.getString(i)));
				return new JSONObject().put("hots", hots).put("has_more", false);
			}
		});
		routes.add("game/keyword/tips", false, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				JSONArray tips = new JSONArray();
				ArrayList<String> seen = new ArrayList<String>();
				for (JSONObject row : found(request.require("keyword").trim(), Long.MAX_VALUE, false)) {
					String title = row.optString("title");
					if (!seen.contains(title) && seen.size() < request.paramInt("count", 5)) {
						seen.add(title);
						tips.put(new JSONObject().put("keyword", title));
					}
				}
				return new JSONObject().put("tips", tips);
			}
		});
		routes.add("game/topic/search", false, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				long time = request.paramLong("time", 0);
				List<JSONObject> found = found(request.require("keyword").trim(), time > 0 ? time : Long.MAX_VALUE, true);
				int size = Math.max(1, request.paramInt("pagesize", 15));
				int from = Math.max(0, request.paramInt("pageindex", 0)) * size;
				JSONArray list = new JSONArray();
				for (int i = from; i < found.size() && i < from + size; i++)
					list.put(TopicEndpoints.topicJson(found.get(i), request.userId()));
				JSONArray promotions = SdkServer.store().seed().optJSONArray("search_promotions");
				for (int i = 0; from == 0 && list.length() > 0 && promotions != null && i < promotions.length(); i++)
					list.put(new JSONObject().put("promotion", promotions.getJSONObject(i)));
				return new JSONObject().put("topics", list).put("total", found.size())
						.put("has_more", from + size < found.size()).put("time", time > 0 ? time : TopicEndpoints.now());
			}
		});
	}

	/** The shown topics posted by then whose title (or content too) contains the keyword, newest first. */
	private static List<JSONObject> found(String keyword, long time, boolean content) {
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		String k = keyword.toLowerCase();
		for (JSONObject row : TopicEndpoints.topics()) {
			boolean match = row.optString("title").toLowerCase().contains(k)
					|| content && row.optString("content").toLowerCase().contains(k);
			if (k.length() > 0 && match && row.optLong("create_time") <= time)
				list.add(row);
		}
		return list;
	}
}
