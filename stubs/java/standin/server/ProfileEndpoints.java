/*
 * Part of the stand-in for the SDK's own server (see SdkServer): players' profiles (com.elmetia.account.api.AccountApi
 * getUserInfo, updateUsername, queryUserLikes, listUserTopics; FriendApi.getGames): a player's info (private keys only
 * for oneself; with friends {count}), the one-time username, who liked a player, a player's favourite topics, the games a player played.
 *
 * Likes and favourites come from the community's topics: the topic store (TopicEndpoints) tells this class through
 * like(...) when a player likes another's topic or reply, and keeps the players' favourite topics. Games played are AccountEndpoints' (a login plays the app's game);
 * the games' names and icons are seed.json "games".
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ProfileEndpoints implements Endpoints {

	/** likes in order: {from, to, time (s)} */
	private static final List<long[]> likes = new ArrayList<long[]>();

	/** A player liked a topic or reply of another: counts for the other's likes and be_liked_count. */
	public static void like(long fromUserId, long toUserId) {
		synchronized (SdkServer.store()) {
			try {
				long now = System.currentTimeMillis() / 1000;
				likes.add(new long[] { fromUserId, toUserId, now });
				JSONObject to = SdkServer.store().user(toUserId);
				to.put("be_liked_count", to.optInt("be_liked_count") + 1).put("last_like_date", now);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public void register(Routes routes) {
		routes.add("user/info", false, new Handler() {
			public Object handle(ApiRequest r) throws Exception {
				JSONObject user = user(r.paramLong("user_id", 0));
				JSONObject info = user == r.user ? new JSONObject(user.toString()) : FriendEndpoints.publicUser(user);
				info.put("favorite_count", TopicEndpoints.favoritesOf(user.getLong("user_id")).size());
				return info.put("friends", new JSONObject().put("count", FriendEndpoints.friendsOf(user.getLong("user_id")).size()));
			}
		});
		routes.add("account/username/update", true, new Handler() {
			public Object handle(ApiRequest r) throws Exception {
				String name = r.require("newusername").trim();
				if (r.user.optString("newusername").length() > 0 || !name.matches("[A-Za-z0-9_]+"))
					throw new ApiError(150001, "This username cannot be used.");
				if (name.length() < 4 || name.length() > 30)
					throw new ApiError(150211, "A username has 4 to 30 characters.");
				for (JSONObject u : SdkServer.store().users()) {
					if (name.equalsIgnoreCase(u.optString("username")))
						throw new ApiError(150001, "This username is taken.");
				}
				r.user.put("username", name).put("newusername", name).put("require_username", 0);
				return new JSONObject(r.user.toString());
			}
		});
		routes.add("user/likes", false, new Handler() {
			public Object handle(ApiRequest r) throws Exception {
				long id = user(r.paramLong("user_id", 0)).getLong("user_id");
				ArrayList<Object> list = new ArrayList<Object>();
				for (int i = likes.size() - 1; i >= 0; i--) {
					if (likes.get(i)[1] == id)
						list.add(FriendEndpoints.publicUser(user(likes.get(i)[0])).put("last_like_date", likes.get(i)[2]));
				}
				return page(r, "users", list, false);
			}
		});
		routes.add("user/favorites", false, new Handler() {
			public Object handle(ApiRequest r) throws Exception {
				ArrayList<Object> mine = new ArrayList<Object>();
				for (long topicId : TopicEndpoints.favoritesOf(user(r.paramLong("user_id", 0)).getLong("user_id")))
					mine.add(TopicEndpoints.topicJson(TopicEndpoints.topic(topicId), r.userId()));
				return page(r, "topics", mine, true); // the favourites' list pages by offset
			}
		});
		routes.add("user/games", false, new Handler() {
			public Object handle(ApiRequest r) throws Exception {
				List<String> played = AccountEndpoints.played(user(r.paramLong("user_id", 0)).getLong("user_id"));
				JSONArray catalogue = SdkServer.store().seed().optJSONArray("games");
				ArrayList<Object> games = new ArrayList<Object>();
				for (int i = 0; catalogue != null && i < catalogue.length(); i++) {
					if (played.contains(catalogue.getJSONObject(i).optString("game_id")))
						games.add(catalogue.getJSONObject(i));
				}
				return page(r, "games", games, false);
			}
		});
	}

	/** {"<key>": pagesize items from pageindex (a page number, or byOffset the first item's index), "total", "has_more", "time" (s)} */
	private static JSONObject page(ApiRequest r, String key, List<Object> items, boolean byOffset) throws Exception {
		int size = r.paramInt("pagesize", 20), from = r.paramInt("pageindex", 0) * (byOffset ? 1 : size);
		JSONArray array = new JSONArray();
		for (int i = from; i < items.size() && i < from + size; i++)
			array.put(items.get(i));
		return new JSONObject().put(key, array).put("total", items.size()).put("has_more", from + size < items.size())
				.put("time", System.currentTimeMillis() / 1000);
	}

	private static JSONObject user(long id) throws ApiError {
		JSONObject user = SdkServer.store().user(id);
		if (user == null)
			throw new ApiError(150602, "No such player.");
		return user;
	}
}
