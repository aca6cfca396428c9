/*
 * Part of the stand-in for the SDK's own server (see SdkServer): the community's home page and what the operator
 * puts on it (GameApi.getMainPage, TopicApi's collection paths, GameApi.getStoreContent).
 *
 * game/mainpage builds its sections from the store: "topics" (up to 10: what moderators put on the home page as
 * topics first, then the newest), "images" (topics with images) and "videos" (topics with a video), each with the
 * moderators' picks of that kind first (TopicEndpoints.hotInserts: type 0 topic, 1 image, 3 video); "collections"
 * (the two newest, "has_more_collections" 1 when there are more); "games" (the promoted games, when the operator's
 * feature "promoted_games" is on). game/collection/list gives all collections, newest first; game/collection/detail
 * one with its topics that are still shown (each view counts); a collection's share reward is seed "share_rewards"
 * "1:<collection_id>"; like_count = the likes of its topics. game/store/content: the promoted games.
 *
 * Operator data from seed.json: "collections" [{collection_id, title, description, cover_url, badge (0|1), topics
 * [topic ids]}] (ids 1, 2, ...) and "games" [GameBrief's keys] (promoted: all but this game, baseinfo game_id).
 * addCollection stands for the operator's portal.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class HomeEndpoints implements Endpoints {

	private static final LinkedHashMap<Long, JSONObject> collections = new LinkedHashMap<Long, JSONObject>();

	/** Keeps a new collection of these topics, as the operator's portal does. @return its row (collection_id set) */
	public static JSONObject addCollection(String title, String description, long... topicIds) {
		synchronized (SdkServer.store()) {
			try {
				JSONArray ids = new JSONArray();
				for (long id : topicIds)
					ids.put(id);
				JSONObject row = new JSONObject().put("collection_id", SdkServer.store().nextId("collection"))
						.put("title", title).put("description", description).put("topics", ids)
						.put("cover_url", SdkServer.store().baseUrl() + "files/collection_cover.png");
				collections.put(row.getLong("collection_id"), row);
				return row;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public void register(Routes routes) {
		JSONArray seed = SdkServer.store().seed().optJSONArray("collections");
		for (int i = 0; seed != null && i < seed.length(); i++) {
			JSONObject s = seed.optJSONObject(i);
			JSONObject row = addCollection(s.optString("title"), s.optString("description"));
			try {
				row.put("topics", s.optJSONArray("topics")).put("badge", s.optInt("badge")).putOpt("cover_url", s.opt("cover_url"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		routes.add("game/mainpage", false, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				JSONArray list = new JSONArray();
				for (JSONObject c : newestCollections())
					if (list.length() < 2)
						list.put(collectionJson(c, request.userId(), false));
				return new JSONObject().put("topics", section(0, request.userId())).put("images", section(1, request.userId()))
						.put("videos", section(3, request.userId())).put("collections", list)
						.put("has_more_collections", collections.size() > 2 ? 1 : 0)
						.put("games", feature("promoted_games") ? promotedGames() : new JSONArray());
			}
		});
		routes.add("game/collection/list", false, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				JSONArray list = new JSONArray();
				for (JSONObject c : newestCollections())
					list.put(collectionJson(c, request.userId(), false));
				return new JSONObject().put("collections", list).put("total", list.length()).put("has_more", false);
			}
		});
		routes.add("game/collection/detail", false, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				JSONObject row = collections.get(request.paramLong("collection_id", 0));
				if (row == null)
					throw new ApiError(150103, "the collection is gone");
				row.put("view_count", row.optInt("view_count") + 1);
				return collectionJson(row, request.userId(), true);
			}
		});
		routes.add("game/store/content", false, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				JSONArray games = promotedGames();
				return new JSONObject().put("games", games).put("total", games.length()).put("has_more", false);
			}
		});
	}

	/** One section of the home page: the moderators' picks of this type (latest first), then the newest that fit. */
	private static JSONArray section(int type, long viewer) throws Exception {
		ArrayList<JSONObject> ordered = new ArrayList<JSONObject>();
		List<JSONObject> shown = TopicEndpoints.topics();
		for (int i = TopicEndpoints.hotInserts.size() - 1; i >= 0; i--) {
			JSONObject pick = TopicEndpoints.hotInserts.get(i);
			JSONObject row = TopicEndpoints.topic(pick.optLong("topic_id"));
			if (pick.optInt("type") == type && shown.contains(row) && !ordered.contains(row))
				ordered.add(row);
		}
		for (JSONObject row : shown) {
			JSONArray images = row.optJSONArray("images");
			boolean fits = type == 0 || (type == 1 ? images != null && images.length() > 0 : row.has("video"));
			if (fits && !ordered.contains(row))
				ordered.add(row);
		}
		JSONArray list = new JSONArray();
		for (int i = 0; i < ordered.size() && i < 10; i++)
			list.put(TopicEndpoints.topicJson(ordered.get(i), viewer));
		return list;
	}

	private static List<JSONObject> newestCollections() {
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject row : collections.values())
			list.add(0, row);
		return list;
	}

	/** The collection in Collection's keys; with its topics (those still shown) when full. */
	private static JSONObject collectionJson(JSONObject row, long viewer, boolean full) throws Exception {
		long id = row.getLong("collection_id");
		JSONObject c = new JSONObject();
		for (String key : new String[] { "collection_id", "title", "description", "cover_url", "badge", "view_count" })
			c.putOpt(key, row.opt(key));
		c.put("share_url", SdkServer.store().seed().optJSONObject("baseinfo").optString("share_url") + "/collection/" + id);
		JSONArray topics = new JSONArray();
		int likes = 0;
		JSONArray ids = row.optJSONArray("topics");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			JSONObject topic = TopicEndpoints.topic(ids.optLong(i));
			if (topic != null && TopicEndpoints.topics().contains(topic)) {
				JSONObject t = TopicEndpoints.topicJson(topic, viewer);
				likes += t.optInt("like_count");
				topics.put(t);
			}
		}
		c.put("like_count", likes);
		if (full)
			c.put("topics", topics);
		JSONObject rewards = SdkServer.store().seed().optJSONObject("share_rewards");
		JSONArray items = rewards == null ? null : rewards.optJSONArray("1:" + id);
		if (items != null)
			c.put("reward", new JSONObject().put("items", items).put("end_time", -1));
		return c;
	}

	private static boolean feature(String name) {
		JSONObject features = SdkServer.store().seed().optJSONObject("baseinfo").optJSONObject("features");
		return features != null && features.optInt(name) != 0;
	}

	/** The seed's games but this one. */
	private static JSONArray promotedGames() {
		JSONArray games = SdkServer.store().seed().optJSONArray("games"), list = new JSONArray();
		String self = SdkServer.store().seed().optJSONObject("baseinfo").optString("game_id");
		for (int i = 0; games != null && i < games.length(); i++) {
			if (!self.equals(games.optJSONObject(i).optString("game_id")))
				list.put(games.optJSONObject(i));
		}
		return list;
	}
}
