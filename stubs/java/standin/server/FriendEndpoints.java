/*
 * Part of the stand-in for the SDK's own server (see SdkServer): friends and players (com.elmetia.friend.api.FriendApi,
 * and TopicApi's game/user/list and game/user/popularlist). Keeps friendships, friend requests and the players'
 * last locations; users, their phone numbers and SNS accounts are the Store's.
 *
 * Rules: a request is pending until its receiver accepts or denies it (accepting makes both friends; asking someone
 * who already asked you accepts their request). Friend lists: newest friend first. Suggestions: friends of friends
 * first (most shared friends first), then the other players, newest first; never oneself, a friend, or someone a
 * request is pending with. Nearby: players within 100 km, nearest first. Contacts: a number matches a player whose
 * phone number it ends with. A friend can chat (chat_active 1) unless the game's chat is off or the player has
 * "chat_active": 0. The friends' topic feed is merged from the topic area's "user/topic/list" (its store), newest first.
 * Active players (friend/active, the home page's): the authors of the newest topics, latest first.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FriendEndpoints implements Endpoints {

	public static final int PENDING = 0, ACCEPTED = 1, DENIED = 2;
	private static final String[] PRIVATE_KEYS = { "user_token", "password", "email", "email_active", "phone_number",
			"phone_regioncode", "login_user_id", "platform_login_code", "newusername", "sns_list" };

	/** userId -> (friendId -> order of the friendship) */
	private static final HashMap<Long, LinkedHashMap<Long, Long>> friends = new HashMap<Long, LinkedHashMap<Long, Long>>();
	/** friend requests in the order made: {request_id, from, to, state} */
	private static final ArrayList<JSONObject> requests = new ArrayList<JSONObject>();
	/** userId -> {latitude, longitude} */
	private static final HashMap<Long, double[]> locations = new HashMap<Long, double[]>();
	private Routes routes;

	/** @return the friend ids of the user, newest friend first */
	public static List<Long> friendsOf(long userId) {
		synchronized (SdkServer.store()) {
			LinkedHashMap<Long, Long> mine = friends.get(userId);
			final LinkedHashMap<Long, Long> order = mine == null ? new LinkedHashMap<Long, Long>() : mine;
			ArrayList<Long> ids = new ArrayList<Long>(order.keySet());
			Collections.sort(ids, new Comparator<Long>() {
				public int compare(Long a, Long b) {
					return order.get(b).compareTo(order.get(a));
				}
			});
			return ids;
		}
	}

	/** @return the state of the last request from one user to another (PENDING...), or -1 when there is none */
	public static int requestState(long from, long to) {
		synchronized (SdkServer.store()) {
			JSONObject r = lastRequest(from, to);
			return r == null ? -1 : r.optInt("state");
		}
	}

	/**
	 * One player asks another to be friends (friend/request): nothing happens when they are one, friends already or
	 * the request is pending; when the other asked first, that request is accepted.
	 * @return whether a request was made or accepted
	 */
	public static boolean request(long from, long to) {
		synchronized (SdkServer.store()) {
			try {
				if (from == to || isFriend(from, to) || pending(from, to) != null)
					return false;
				JSONObject theirs = pending(to, from);
				if (theirs != null)
					accept(theirs);
				else
					requests.add(new JSONObject().put("request_id", String.valueOf(SdkServer.store().nextId("friend_request")))
							.put("from", from).put("to", to).put("state", PENDING));
				return true;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Makes two players friends (an accepted request). */
	public static void befriend(long a, long b) {
		synchronized (SdkServer.store()) {
			long order = SdkServer.store().nextId("friendship");
			for (long[] pair : new long[][] { { a, b }, { b, a } }) {
				if (!friends.containsKey(pair[0]))
					friends.put(pair[0], new LinkedHashMap<Long, Long>());
				friends.get(pair[0]).put(pair[1], order);
			}
		}
	}

	/** Keeps a player's last location (friend/nearby). */
	public static void locate(long userId, double latitude, double longitude) {
		synchronized (SdkServer.store()) {
			locations.put(userId, new double[] { latitude, longitude });
		}
	}

	public void register(Routes routes) {
		this.routes = routes;
		routes.add("friend/list", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				long userId = request.paramLong("user_id", request.userId());
				user(userId);
				JSONArray list = new JSONArray();
				for (long id : friendsOf(userId))
					list.put(publicUser(user(id)).put("chat_active", canChat(user(id)) ? 1 : 0));
				return new JSONObject().put("users", list).put("total", list.length()).put("has_more", false);
			}
		});
		routes.add("friend/request/list", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				ArrayList<Object> pending = new ArrayList<Object>();
				for (int i = requests.size() - 1; i >= 0; i--) {
					JSONObject r = requests.get(i);
					if (r.getLong("to") == request.userId() && r.getInt("state") == PENDING)
						pending.add(new JSONObject().put("request_id", r.getString("request_id"))
								.put("user", publicUser(user(r.getLong("from")))));
				}
				return page(request, "requests", pending, request.paramInt("pageindex", 0) * request.paramInt("pagesize", 20),
						request.paramInt("pagesize", 20));
			}
		});
		routes.add("friend/request", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				long me = request.userId();
				int count = 0;
				for (String id : request.require("user_ids").split(",")) {
					long to = Long.parseLong(id.trim());
					user(to);
					if (request(me, to))
						count++;
				}
				return new JSONObject().put("success_count", count);
			}
		});
		routes.add("friend/request/accept", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				JSONObject r = myRequest(request);
				accept(r);
				JSONObject from = user(r.getLong("from"));
				return new JSONObject().put("request_id", r.getString("request_id")).put("target_user_id", String.valueOf(r.getLong("from")))
						.put("target_chat_active", canChat(from) ? 1 : 0);
			}
		});
		routes.add("friend/request/deny", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				myRequest(request).put("state", DENIED);
				return null;
			}
		});
		routes.add("friend/request/denyall", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				for (JSONObject r : requests) {
					if (r.getLong("to") == request.userId() && r.getInt("state") == PENDING)
						r.put("state", DENIED);
				}
				return null;
			}
		});
		routes.add("friend/remove", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				long other = Long.parseLong(request.require("target_user_id"));
				if (!isFriend(request.userId(), other))
					throw new ApiError(150402, "You are not friends.");
				friends.get(request.userId()).remove(other);
				friends.get(other).remove(request.userId());
				return null;
			}
		});
		routes.add("friend/show", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				long a = request.paramLong("user_id", request.userId()), b = Long.parseLong(request.require("target_user_id"));
				int state = a == b ? 3 : isFriend(a, b) ? 1 : pending(a, b) != null ? 2 : 0;
				return new JSONObject().put("state", state);
			}
		});
		routes.add("friend/search", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				String keyword = request.require("keyword").trim().toLowerCase();
				ArrayList<Object> found = new ArrayList<Object>();
				for (JSONObject u : SdkServer.store().users()) {
					if (u.optLong("user_id") != request.userId() && (u.optString("nickname").toLowerCase().contains(keyword)
							|| u.optString("username").toLowerCase().equals(keyword) || u.optString("user_id").equals(keyword)))
						found.add(publicUser(u));
				}
				int size = request.paramInt("pagesize", 20);
				return page(request, "users", found, request.paramInt("pageindex", 0) * size, size);
			}
		});
		routes.add("friend/suggest", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				final long me = request.userId();
				final HashMap<Long, Integer> shared = new HashMap<Long, Integer>();
				List<JSONObject> users = SdkServer.store().users();
				for (JSONObject u : users) {
					long id = u.optLong("user_id");
					if (id != me && !isFriend(me, id) && pending(me, id) == null && pending(id, me) == null)
						shared.put(id, sharedFriends(me, id));
				}
				ArrayList<Long> ids = new ArrayList<Long>(shared.keySet());
				Collections.sort(ids, new Comparator<Long>() {
					public int compare(Long a, Long b) {
						int c = shared.get(b).compareTo(shared.get(a));
						return c != 0 ? c : b.compareTo(a);
					}
				});
				ArrayList<Object> list = new ArrayList<Object>();
				for (long id : ids)
					list.add(publicUser(user(id)));
				return page(request, "users", list, 0, request.paramInt("count", 20));
			}
		});
		routes.add("friend/sns/lookup", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				String sns = request.require("sns_type");
				HashSet<String> ids = new HashSet<String>();
				for (String id : request.require("sns_user_ids").split(","))
					ids.add(id.trim());
				ArrayList<Object> found = new ArrayList<Object>();
				for (JSONObject u : SdkServer.store().users()) {
					JSONObject snsList = u.optJSONObject("sns_list");
					if (u.optLong("user_id") != request.userId() && snsList != null && ids.contains(snsList.optString(sns)))
						found.add(publicUser(u).put("sns_list", new JSONObject().put(sns, snsList.optString(sns))));
				}
				return page(request, "users", found, 0, found.size());
			}
		});
		routes.add("friend/nearby", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				final long me = request.userId();
				final double[] here = { Double.parseDouble(request.require("latitude")), Double.parseDouble(request.require("longitude")) };
				locate(me, here[0], here[1]);
				final HashMap<Long, Integer> distance = new HashMap<Long, Integer>();
				for (Map.Entry<Long, double[]> e : locations.entrySet()) {
					int metres = (int) Math.round(metres(here, e.getValue()));
					if (e.getKey() != me && metres <= 100000)
						distance.put(e.getKey(), metres);
				}
				ArrayList<Long> ids = new ArrayList<Long>(distance.keySet());
				Collections.sort(ids, new Comparator<Long>() {
					public int compare(Long a, Long b) {
						return distance.get(a).compareTo(distance.get(b));
					}
				});
				ArrayList<Object> list = new ArrayList<Object>();
				for (long id : ids) {
					JSONObject u = user(id);
					list.add(new JSONObject().put("user_id", String.valueOf(id)).put("nickname", u.optString("nickname"))
							.put("head_url", u.optString("head_url")).put("gender", u.optInt("gender"))
							.put("relation", isFriend(me, id) ? 1 : 0).put("distance", distance.get(id)));
				}
				return page(request, "users", list, 0, 50);
			}
		});
		routes.add("friend/contacts", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				String[] numbers = request.require("phone_numbers").split(",");
				ArrayList<Object> found = new ArrayList<Object>();
				for (JSONObject u : SdkServer.store().users()) {
					String phone = u.optString("phone_number").replaceAll("[^0-9]", "");
					if (phone.length() == 0 || u.optLong("user_id") == request.userId())
						continue;
					for (String n : numbers) {
						if (n.trim().endsWith(phone)) {
							found.add(publicUser(u));
							break;
						}
					}
				}
				return page(request, "users", found, 0, found.size());
			}
		});
		routes.add("friend/topic/list", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				ArrayList<JSONObject> topics = new ArrayList<JSONObject>();
				Routes.Route userTopics = FriendEndpoints.this.routes.get("user/topic/list");
				for (long id : userTopics == null ? new ArrayList<Long>() : friendsOf(request.userId())) {
					ApiRequest ask = new ApiRequest("user/topic/list", 3, "GET");
					ask.params.put("user_id", String.valueOf(id));
					ask.params.put("cursor", "0");
					ask.params.put("count", "1000");
					ask.user = request.user;
					JSONArray theirs = ((JSONObject) userTopics.handler.handle(ask)).optJSONArray("topics");
					for (int i = 0; theirs != null && i < theirs.length(); i++)
						topics.add(theirs.getJSONObject(i));
				}
				Collections.sort(topics, new Comparator<JSONObject>() {
					public int compare(JSONObject a, JSONObject b) {
						int c = Long.valueOf(b.optLong("create_time")).compareTo(a.optLong("create_time"));
						return c != 0 ? c : Long.valueOf(b.optLong("topic_id")).compareTo(a.optLong("topic_id"));
					}
				});
				return page(request, "topics", new ArrayList<Object>(topics), request.paramInt("cursor", 0), request.paramInt("count", 30));
			}
		});
		routes.add("game/user/list", false, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				List<JSONObject> users = SdkServer.store().users();
				ArrayList<Object> list = new ArrayList<Object>();
				for (int i = users.size() - 1; i >= 0; i--)
					list.add(publicUser(users.get(i)));
				int size = request.paramInt("pagesize", 50);
				return page(request, "users", list, request.paramInt("pageindex", 0) * size, size);
			}
		});
		// FriendApi.getActiveUsers (the home page's active players): the authors of the newest topics, latest first
		routes.add("friend/active", false, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				ArrayList<Object> list = new ArrayList<Object>();
				HashSet<Long> seen = new HashSet<Long>();
				for (JSONObject topic : TopicEndpoints.topics()) {
					if (seen.add(topic.optLong("user_id")) && SdkServer.store().user(topic.optLong("user_id")) != null)
						list.add(publicUser(SdkServer.store().user(topic.optLong("user_id"))));
				}
				return page(request, "users", list, 0, request.paramInt("count", 15));
			}
		});
		routes.add("game/user/popularlist", false, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				ArrayList<JSONObject> liked = new ArrayList<JSONObject>();
				for (JSONObject u : SdkServer.store().users()) {
					if (u.optInt("be_liked_count") > 0)
						liked.add(u);
				}
				Collections.sort(liked, new Comparator<JSONObject>() {
					public int compare(JSONObject a, JSONObject b) {
						int c = Integer.valueOf(b.optInt("be_liked_count")).compareTo(a.optInt("be_liked_count"));
						return c != 0 ? c : Long.valueOf(a.optLong("user_id")).compareTo(b.optLong("user_id"));
					}
				});
				ArrayList<Object> list = new ArrayList<Object>();
				for (JSONObject u : liked)
					list.add(publicUser(u));
				return page(request, "users", list, 0, 10);
			}
		});
	}

	/** {"<key>": items[from, from + count), "total", "has_more", "time"} */
	private static JSONObject page(ApiRequest request, String key, List<Object> items, int from, int count) throws Exception {
		JSONArray array = new JSONArray();
		for (int i = Math.max(0, from); i < items.size() && i < from + count; i++)
			array.put(items.get(i));
		return new JSONObject().put(key, array).put("total", items.size()).put("has_more", from + count < items.size())
				.put("time", request.paramLong("time", 0) > 0 ? request.paramLong("time", 0) : System.currentTimeMillis() / 1000);
	}

	static JSONObject publicUser(JSONObject user) throws Exception {
		JSONObject copy = new JSONObject(user.toString());
		for (String key : PRIVATE_KEYS)
			copy.remove(key);
		return copy.put("user_id", String.valueOf(user.optLong("user_id")));
	}

	private static JSONObject user(long id) throws ApiError {
		JSONObject user = SdkServer.store().user(id);
		if (user == null)
			throw new ApiError(150602, "No such player.");
		return user;
	}

	private static boolean canChat(JSONObject user) {
		JSONObject features = SdkServer.store().seed().optJSONObject("baseinfo");
		features = features == null ? null : features.optJSONObject("features");
		return (features == null || features.optInt("chat", 1) != 0) && user.optInt("chat_active", 1) != 0;
	}

	private static boolean isFriend(long a, long b) {
		return friends.containsKey(a) && friends.get(a).containsKey(b);
	}

	private static int sharedFriends(long a, long b) {
		int n = 0;
		for (long id : friendsOf(a)) {
			if (isFriend(b, id))
				n++;
		}
		return n;
	}

	private static JSONObject lastRequest(long from, long to) {
		for (int i = requests.size() - 1; i >= 0; i--) {
			JSONObject r = requests.get(i);
			if (r.optLong("from") == from && r.optLong("to") == to)
				return r;
		}
		return null;
	}

	private static JSONObject pending(long from, long to) {
		JSONObject r = lastRequest(from, to);
		return r != null && r.optInt("state") == PENDING ? r : null;
	}

	/** the pending request to the caller named by request_id, else 150401 */
	private static JSONObject myRequest(ApiRequest request) throws Exception {
		String id = request.require("request_id");
		for (JSONObject r : requests) {
			if (r.getString("request_id").equals(id) && r.getLong("to") == request.userId() && r.getInt("state") == PENDING)
				return r;
		}
		throw new ApiError(150401, "This request is no longer open.");
	}

	private static void accept(JSONObject r) throws Exception {
		long a = r.getLong("from"), b = r.getLong("to");
		r.put("state", ACCEPTED);
		JSONObject back = pending(b, a);
		if (back != null)
			back.put("state", ACCEPTED);
		befriend(a, b);
	}

	/** great-circle distance of two {latitude, longitude} in metres */
	private static double metres(double[] p, double[] q) {
		double dLat = Math.toRadians(q[0] - p[0]), dLon = Math.toRadians(q[1] - p[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(p[0])) * Math.cos(Math.toRadians(q[0])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}
}
