/*
 * Part of the stand-in for the SDK's own server (see SdkServer): the community's topic store and the paths that
 * read and change it (TopicApi): topics, replies, a reply's answers, likes, favorites, votes,
 * reports, moderator roles and what moderators put on the home page.
 *
 * Other areas read and add through the static methods (addTopic / addReply as the create paths would, topicJson /
 * replyJson for answers, topics(), favoritesOf...). They run under the store's lock, as every handler does.
 * Rows are kept as the server keeps them; the *Json methods give them in the keys the models read as
 * one viewer sees them (liked, favorited, voted). Topic row: topic_id, user_id, title, content, category, images (URLs),
 * create_time (s), and when set: video (VideoModel's keys), cover_url, view_count, locked, topped, highlighted, hidden
 * (a moderator's report), deleted, vote, end_time. Reply row: reply_id, topic_id, user_id, content, images, create_time,
 * deleted. Answer row: reply_answer_id, reply_id, user_id, content, target_reply_answer_id (0: to the reply),
 * create_time, deleted.
 *
 * Operator data from seed.json: "topics" (made in order at the start; ids must be 1, 2, ...), each
 * {topic_id, user_id, title, content, category, images, end_time (seconds: the event's end), vote{type (1 one
 * choice, 2 several), options[{topic_id, text, image_url}]}}; a topic's share reward is seed "share_rewards"
 * "0:<topic_id>". Moderators: setModerator (the operator's portal).
 * The home page (game/mainpage) is HomeEndpoints', built from this store (topics(), topicJson, hotInserts). A like of
 * a topic or reply puts a message in its author's message box (MessageEndpoints).
 * Lists page by cursor = the index of the page's first item (the pages pass page x page size) and count; their
 * answers carry "has_more".
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class TopicEndpoints implements Endpoints {

	private static final LinkedHashMap<Long, JSONObject> topics = new LinkedHashMap<Long, JSONObject>();
	private static final LinkedHashMap<Long, JSONObject> replies = new LinkedHashMap<Long, JSONObject>();
	private static final LinkedHashMap<Long, JSONObject> answers = new LinkedHashMap<Long, JSONObject>();
	/** "topic:id", "favorite:id", "reply:id" -> the users who like / keep it, in order */
	private static final HashMap<String, LinkedHashSet<Long>> marks = new HashMap<String, LinkedHashSet<Long>>();
	/** topic id -> user id -> the option topic ids the user chose */
	private static final HashMap<Long, LinkedHashMap<Long, List<Long>>> votes = new HashMap<Long, LinkedHashMap<Long, List<Long>>>();
	/** user id -> {role, permission[]} */
	private static final HashMap<Long, JSONObject> roles = new HashMap<Long, JSONObject>();
	/** reports in order: {user_id, type (1 topic, 3 reply), type_id, rtype, moderator (0|1)} */
	public static final List<JSONObject> reports = new ArrayList<JSONObject>();
	/** what moderators put on the home page, in order: {topic_id, type (0 topic, 1 image, 3 video)} */
	public static final List<JSONObject> hotInserts = new ArrayList<JSONObject>();

	// ---- the store, for other areas and tests ----

	/** Keeps a new topic as game/topic/create would; images are URLs. @return its row (topic_id set) */
	public static JSONObject addTopic(long userId, String title, String content, int category, JSONArray images) {
		synchronized (SdkServer.store()) {
			try {
				JSONObject row = new JSONObject().put("topic_id", SdkServer.store().nextId("topic")).put("user_id", userId)
						.put("title", title == null ? "" : title).put("content", content).put("category", category)
						.put("images", images == null ? new JSONArray() : images).put("create_time", now());
				row.putOpt("cover_url", row.getJSONArray("images").opt(0)); // a topic with pictures: its first
				topics.put(row.getLong("topic_id"), row);
				return row;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Keeps a new reply as topic/reply/create would. @return its row (reply_id set) */
	public static JSONObject addReply(long topicId, long userId, String content, JSONArray images) {
		synchronized (SdkServer.store()) {
			try {
				JSONObject row = new JSONObject().put("reply_id", SdkServer.store().nextId("reply")).put("topic_id", topicId)
						.put("user_id", userId).put("content", content)
						.put("images", images == null ? new JSONArray() : images).put("create_time", now());
				replies.put(row.getLong("reply_id"), row);
				return row;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Keeps a new answer to a reply (targetAnswerId 0: to the reply itself). @return its row */
	public static JSONObject addAnswer(long replyId, long userId, String content, long targetAnswerId) {
		synchronized (SdkServer.store()) {
			try {
				JSONObject row = new JSONObject().put("reply_answer_id", SdkServer.store().nextId("reply_answer"))
						.put("reply_id", replyId).put("user_id", userId).put("content", content)
						.put("target_reply_answer_id", targetAnswerId).put("create_time", now());
				answers.put(row.getLong("reply_answer_id"), row);
				return row;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The topic's row (also deleted or hidden ones), or null. */
	public static JSONObject topic(long id) {
		synchronized (SdkServer.store()) {
			return topics.get(id);
		}
	}

	/** The topics shown to players (not deleted, not hidden), newest first. */
	public static List<JSONObject> topics() {
		synchronized (SdkServer.store()) {
			ArrayList<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject row : topics.values()) {
				if (shown(row))
					list.add(0, row);
			}
			return list;
		}
	}

	/** The reply's row (also deleted ones), or null. */
	public static JSONObject reply(long id) {
		synchronized (SdkServer.store()) {
			return replies.get(id);
		}
	}

	/** The topic's replies that are not deleted, oldest first. */
	public static List<JSONObject> replies(long topicId) {
		synchronized (SdkServer.store()) {
			ArrayList<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject row : replies.values()) {
				if (row.optLong("topic_id") == topicId && !row.optBoolean("deleted"))
					list.add(row);
			}
			return list;
		}
	}

	/** The answer's row (also deleted ones), or null. */
	public static JSONObject answer(long id) {
		synchronized (SdkServer.store()) {
			return answers.get(id);
		}
	}

	/** The ids of the topics the user keeps as favorites, the latest first. */
	public static List<Long> favoritesOf(long userId) {
		synchronized (SdkServer.store()) {
			ArrayList<Long> list = new ArrayList<Long>();
			for (JSONObject row : topics.values()) {
				if (shown(row) && mark("favorite", row.optLong("topic_id")).contains(userId))
					list.add(0, row.optLong("topic_id"));
			}
			return list;
		}
	}

	/** The user keeps the topic as a favorite, as game/topic/favorite does. */
	public static void favorite(long userId, long topicId) {
		synchronized (SdkServer.store()) {
			setMark("favorite", topicId, userId, true);
		}
	}

	/** The users who like the topic. */
	public static List<Long> likesOf(long topicId) {
		synchronized (SdkServer.store()) {
			return new ArrayList<Long>(mark("topic", topicId));
		}
	}

	/** Makes the user a moderator (role > 0) with these permissions ("topic_lock"...), as the operator's portal does. */
	public static void setModerator(long userId, int role, String... permissions) {
		synchronized (SdkServer.store()) {
			try {
				roles.put(userId, new JSONObject().put("role", role).put("permission", new JSONArray(permissions)));
				JSONObject user = SdkServer.store().user(userId);
				if (user != null)
					user.put("role", role);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The topic as the viewer (0: nobody logged in) sees it, in TopicModel's keys. */
	public static JSONObject topicJson(JSONObject row, long viewer) throws Exception {
		long id = row.getLong("topic_id");
		JSONObject t = new JSONObject();
		for (String key : new String[] { "topic_id", "title", "content", "category", "create_time", "images", "cover_url", "video" })
			t.putOpt(key, row.opt(key));
		t.put("user", userJson(row.optLong("user_id")));
		t.put("recommended", row.optInt("highlighted"));
		summary(t, row, viewer);
		t.put("hidden", row.optBoolean("hidden") || row.optBoolean("deleted") ? 1 : 0);
		String shareUrl = SdkServer.store().seed().optJSONObject("baseinfo").optString("share_url");
		t.put("share_url", shareUrl + "/topic/" + id);
		JSONObject rewards = SdkServer.store().seed().optJSONObject("share_rewards");
		JSONArray items = rewards == null ? null : rewards.optJSONArray("0:" + id);
		if (items != null)
			t.put("reward", new JSONObject().put("items", items).put("end_time", row.optLong("end_time", -1)));
		JSONObject vote = row.optJSONObject("vote");
		if (vote != null) {
			boolean open = row.optLong("end_time", Long.MAX_VALUE) > now();
			List<Long> chosen = votesOf(id).get(viewer);
			t.put("vote_status", open ? 1 : 2);
			t.put("vote_info", new JSONObject().put("time", row.optLong("end_time", -1)));
			t.put("vote_count", votesOf(id).size());
			t.put("voted_option", chosen == null ? "" : join(chosen));
			t.put("vote_result", voteResult(row, viewer));
			// VoteItem offers the options while stats.count > 0: the viewer's votes left
			t.put("stats", new JSONObject().put("count", open && chosen == null ? 1 : 0));
		}
		return t;
	}

	/** The reply as the viewer sees it, in ReplyModel's keys, with up to preview answers. */
	public static JSONObject replyJson(JSONObject row, long viewer, int preview) throws Exception {
		long id = row.getLong("reply_id");
		JSONObject r = new JSONObject();
		for (String key : new String[] { "reply_id", "topic_id", "content", "create_time", "images" })
			r.putOpt(key, row.opt(key));
		r.put("user", userJson(row.optLong("user_id")));
		r.put("like_count", mark("reply", id).size());
		r.put("liked", mark("reply", id).contains(viewer) ? 1 : 0);
		List<JSONObject> list = answersOf(id);
		JSONArray shown = new JSONArray();
		for (int i = 0; i < list.size() && i < preview; i++)
			shown.put(answerJson(list.get(i)));
		r.put("answers", shown);
		r.put("answer_count", list.size());
		r.put("last_answer_id", list.isEmpty() ? 0 : list.get(list.size() - 1).optLong("reply_answer_id"));
		JSONObject topic = topics.get(row.optLong("topic_id"));
		r.put("can_reply", topic != null && !topic.optBoolean("locked") ? 1 : 0);
		r.put("deleted", row.optBoolean("deleted") ? 1 : 0);
		return r;
	}

	/** The answer in CommentModel's keys. */
	public static JSONObject answerJson(JSONObject row) throws Exception {
		JSONObject a = new JSONObject();
		for (String key : new String[] { "reply_answer_id", "reply_id", "content", "create_time" })
			a.putOpt(key, row.opt(key));
		a.put("user", userJson(row.optLong("user_id")));
		JSONObject target = answers.get(row.optLong("target_reply_answer_id"));
		if (target != null)
			a.put("target_user", userJson(target.optLong("user_id")));
		return a;
	}

	/** A user as others see them (UserModel's keys). */
	public static JSONObject userJson(long userId) throws Exception {
		JSONObject user = SdkServer.store().user(userId);
		JSONObject u = new JSONObject().put("user_id", String.valueOf(userId));
		if (user != null) {
			for (String key : new String[] { "nickname", "head_url", "role", "gender" })
				u.putOpt(key, user.opt(key));
		}
		return u;
	}

	// ---- the paths ----

	public void register(Routes routes) {
		loadSeed();
		routes.add("game/topic/detail", false, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				JSONObject row = shownTopic(request.paramLong("topic_id", 0));
				row.put("view_count", row.optInt("view_count") + 1);
				JSONObject t = topicJson(row, request.userId());
				JSONArray related = new JSONArray();
				for (JSONObject other : topics()) {
					if (other != row && other.optInt("category") == row.optInt("category") && related.length() < 3)
						related.put(topicJson(other, request.userId()));
				}
				t.put("related", new JSONObject().put("topics", related));
				return t;
			}
		});
		routes.add("game/topic/summaries", false, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				JSONArray list = new JSONArray();
				for (String id : request.require("topic_ids").split(",")) {
					JSONObject row = topics.get(Long.parseLong(id.trim()));
					if (row != null && shown(row))
						list.put(summary(new JSONObject().put("topic_id", row.getLong("topic_id")), row, request.userId()));
				}
				return new JSONObject().put("summaries", list);
			}
		});
		routes.add("topic/reply/list", false, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				JSONObject topic = shownTopic(request.paramLong("topic_id", 0));
				int preview = request.paramInt("need_answer", 0) > 0 ? 3 : 0;
				JSONArray list = new JSONArray();
				for (JSONObject row : replies(topic.getLong("topic_id")))
					list.put(replyJson(row, request.userId(), preview));
				return page(request, "replies", list);
			}
		});
		markPath(routes, "game/topic/like", "topic", true);
		markPath(routes, "game/topic/like/delete", "topic", false);
		markPath(routes, "game/topic/favorite", "favorite", true);
		markPath(routes, "game/topic/favorite/delete", "favorite", false);
		routes.add("game/topic/delete", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				JSONObject row = shownTopic(request.paramLong("topic_id", 0));
				if (row.optLong("user_id") != request.userId())
					throw new ApiError(150106, "not your topic");
				row.put("deleted", true);
				return null;
			}
		});
		routes.add("topic/reply/like", true, new ReplyLike(true));
		routes.add("topic/reply/like/delete", true, new ReplyLike(false));
		routes.add("topic/reply/delete", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				JSONObject row = replyOf(request);
				if (row.optLong("user_id") != request.userId())
					throw new ApiError(150106, "not your reply");
				row.put("deleted", true);
				return null;
			}
		});
		routes.add("topic/reply/answer/list", false, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				JSONArray list = new JSONArray();
				for (JSONObject row : answersOf(shownReply(request.paramLong("reply_id", 0)).getLong("reply_id")))
					list.put(answerJson(row));
				return page(request, "answers", list);
			}
		});
		routes.add("topic/reply/answer/create", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				JSONObject reply = shownReply(request.paramLong("reply_id", 0));
				if (topics.get(reply.optLong("topic_id")).optBoolean("locked"))
					throw new ApiError(150109, "the topic is locked");
				long target = request.paramLong("target_reply_answer_id", 0);
				JSONObject targetRow = answers.get(target);
				if (target != 0 && (targetRow == null || targetRow.optLong("reply_id") != reply.getLong("reply_id")))
					throw new ApiError(150202, "no such answer");
				String content = request.require("content");
				return answerJson(addAnswer(reply.getLong("reply_id"), request.userId(), content, target));
			}
		});
		routes.add("topic/reply/answer/delete", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				JSONObject row = answers.get(request.paramLong("reply_answer_id", 0));
				if (row == null || row.optBoolean("deleted"))
					throw new ApiError(150202, "no such answer");
				if (row.optLong("user_id") != request.userId())
					throw new ApiError(150106, "not your answer");
				row.put("deleted", true);
				return null;
			}
		});
		routes.add("topic/reply/answer/detail", false, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				JSONObject row = answers.get(request.paramLong("reply_answer_id", 0));
				if (row == null || row.optBoolean("deleted"))
					throw new ApiError(150202, "no such answer");
				JSONObject reply = shownReply(row.optLong("reply_id"));
				JSONArray list = new JSONArray();
				for (JSONObject a : answersOf(reply.getLong("reply_id")))
					list.put(answerJson(a));
				return new JSONObject().put("reply", replyJson(reply, request.userId(), 0)).put("answers", list);
			}
		});
		routes.add("topic/vote", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				JSONObject row = shownTopic(request.paramLong("topic_id", 0));
				JSONObject vote = row.optJSONObject("vote");
				if (vote == null || row.optLong("end_time", Long.MAX_VALUE) <= now() || votesOf(row.getLong("topic_id")).containsKey(request.userId()))
					throw new ApiError(150103, "the vote is closed to you");
				ArrayList<Long> chosen = new ArrayList<Long>();
				for (String id : request.require("ids").split(",")) {
					long option = Long.parseLong(id.trim());
					if (optionIndex(vote, option) < 0 || chosen.contains(option))
						throw new ApiError(150103, "no such option: " + option);
					chosen.add(option);
				}
				if (chosen.size() > 1 && vote.optInt("type") != 2)
					throw new ApiError(150103, "one choice only");
				votesOf(row.getLong("topic_id")).put(request.userId(), chosen);
				return voteResult(row, request.userId());
			}
		});
		routes.add("message/report/create", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				report(request, request.paramInt("type", 0), request.paramLong("type_id", 0), request.require("rtype"), 0);
				return null;
			}
		});
		routes.add("game/manage/permission", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				community(request);
				JSONObject role = roles.get(request.userId());
				return role != null ? new JSONObject(role.toString())
						: new JSONObject().put("role", 0).put("permission", new JSONArray());
			}
		});
		manage(routes, "top", "topped", true);
		manage(routes, "untop", "topped", false);
		manage(routes, "lock", "locked", true);
		manage(routes, "unlock", "locked", false);
		manage(routes, "highlight", "highlighted", true);
		manage(routes, "unhighlight", "highlighted", false);
		routes.add("game/manage/topic/category", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				JSONObject row = managed(request, "topic_category");
				int category = request.paramInt("category", -1);
				boolean known = false;
				JSONArray categories = SdkServer.store().seed().optJSONObject("baseinfo").optJSONArray("categories");
				for (int i = 0; categories != null && i < categories.length(); i++)
					known |= categories.getJSONObject(i).optInt("id") == category;
				if (!known)
					throw new ApiError(10400, "no such category: " + category);
				row.put("category", category);
				return null;
			}
		});
		routes.add("game/manage/topic/hot/insert", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				int type = request.paramInt("type", 0);
				JSONObject row = managed(request, type == 3 ? "topic_insert_video" : type == 1 ? "topic_insert_image" : "topic_insert_topic");
				hotInserts.add(new JSONObject().put("topic_id", row.getLong("topic_id")).put("type", type));
				return null;
			}
		});
		routes.add("game/manage/topic/report", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				community(request);
				permit(request, "topic_report");
				JSONObject row = report(request, request.paramInt("type", 0), request.paramLong("type_id", 0), "", 1);
				row.put(row.has("topic_id") && !row.has("reply_id") ? "hidden" : "deleted", true);
				return null;
			}
		});
		routes.add("user/topic/list", false, new UserTopics("topics", false));
		routes.add("game/video/list", false, new UserTopics("videos", true));
		routes.add("user/notification/list", false, new Notifications(false));
		routes.add("user/notification/list/send", false, new Notifications(true));
		registerWriting(routes);
	}

	// ---- writing: topics, replies, video topics (the Qiniu SDK's form upload comes to the root, its upload host) ----

	/** video_id -> the video topic being made: {video_id, user_id, key, token, title, content, category, duration (s), url (once uploaded)} */
	private static final HashMap<Long, JSONObject> videoUploads = new HashMap<Long, JSONObject>();

	/** The uploaded images0..n of a request, kept and served back: their URLs in order. */
	private static JSONArray images(ApiRequest request) {
		JSONArray urls = new JSONArray();
		for (int i = 0; request.file("images" + i) != null; i++)
			urls.put(SdkServer.store().saveFile(request.file("images" + i).bytes, request.file("images" + i).extension()));
		return urls;
	}

	private static void registerWriting(Routes routes) {
		routes.add("topic/reply/create", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				JSONObject topic = shownTopic(request.paramLong("topic_id", 0));
				if (topic.optBoolean("locked"))
					throw new ApiError(150109, "the topic is locked");
				JSONArray images = images(request);
				if (request.param("content", "").trim().length() == 0 && images.length() == 0)
					throw new ApiError(10400, "missing parameter: content");
				JSONObject row = addReply(topic.getLong("topic_id"), request.userId(), request.param("content", ""), images);
				return new JSONObject().put("replies", new JSONArray().put(replyJson(row, request.userId(), 0)));
			}
		});
		routes.add("game/topic/create", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				JSONArray images = images(request);
				if (request.param("content", "").trim().length() == 0 && images.length() == 0)
					throw new ApiError(10400, "missing parameter: content");
				JSONObject row = addTopic(request.userId(), request.param("title"), request.param("content", ""),
						request.paramInt("category", 0), images);
				return topicJson(row, request.userId());
			}
		});
		// a video topic: the upload ticket, the file to Qiniu (the root), then the player's confirmation
		routes.add("game/video/create/qiniu", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				long id = SdkServer.store().nextId("video");
				// a Qiniu upload token: access key, signature, url-safe base64 of the put policy (scope, deadline)
				String policy = new JSONObject().put("scope", "videos:video-" + id)
						.put("deadline", System.currentTimeMillis() / 1000 + 3600).toString();
				JSONObject upload = new JSONObject().put("video_id", id).put("user_id", request.userId())
						.put("key", "video-" + id).put("token", "standin:" + java.util.UUID.randomUUID() + ":"
								+ java.util.Base64.getUrlEncoder().encodeToString(policy.getBytes("UTF-8")))
						.put("title", request.param("title")).put("content", request.param("content", ""))
						.put("category", request.paramInt("category", 0)).put("duration", request.paramLong("duration", 0));
				videoUploads.put(id, upload);
				// VideoModel reads its own keys from the answer's text too (videoId, urls)
				return new JSONObject().put("video_id", id).put("videoId", id).put("urls", new JSONArray())
						.put("source_data", new JSONObject().put("token", upload.get("token")).put("key", upload.get("key")));
			}
		});
		// Qiniu's form upload: a multipart POST of token, key and file (SdkServer answers it in Qiniu's form)
		routes.add("", false, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				for (JSONObject upload : videoUploads.values()) {
					if (upload.get("key").equals(request.param("key")) && upload.get("token").equals(request.param("token"))
							&& request.file("file") != null) {
						upload.put("url", SdkServer.store().saveFile(request.file("file").bytes, ".mp4"));
						return new JSONObject().put("key", upload.get("key"));
					}
				}
				throw new ApiError(401, "bad upload token");
			}
		});
		routes.add("game/video/confirm", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				JSONObject upload = videoUploads.get(request.paramLong("video_id", 0));
				if (upload == null || upload.optLong("user_id") != request.userId())
					throw new ApiError(150301, "no such video");
				videoUploads.remove(upload.getLong("video_id"));
				if (request.paramInt("confirm", 0) != 1 || !upload.has("url"))
					return new JSONObject().put("video_id", upload.get("video_id")).put("status", 0);
				// the player plays HLS: the uploaded file is served as a one-segment playlist
				long seconds = upload.optLong("duration");
				String playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:" + seconds + "\n#EXTINF:" + seconds + ",\n"
						+ upload.getString("url") + "\n#EXT-X-ENDLIST\n";
				String url = SdkServer.store().saveFile(playlist.getBytes("UTF-8"), ".m3u8");
				JSONObject row = addTopic(request.userId(), upload.optString("title", null), upload.optString("content"),
						upload.optInt("category"), null);
				row.put("video", new JSONObject().put("videoId", upload.get("video_id")).put("duration", seconds)
						.put("urls", new JSONArray().put(new JSONObject().put("url", url).put("qName", "SD"))));
				return new JSONObject().put("video_id", upload.get("video_id")).put("status", 1);
			}
		});
		routes.add("topic/play", false, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				JSONObject row = shownTopic(request.paramLong("topic_id", 0));
				row.put("play_count", row.optInt("play_count") + 1);
				return null;
			}
		});
	}

	// ---- handlers used more than once ----

	private static void markPath(Routes routes, String path, final String kind, final boolean add) {
		routes.add(path, true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				JSONObject row = shownTopic(request.paramLong("topic_id", 0));
				if (add && kind.equals("topic") && !mark(kind, row.getLong("topic_id")).contains(request.userId())) {
					MessageEndpoints.sendLike(row.optLong("user_id"), request.userId(), row.getLong("topic_id"), 0);
					ProfileEndpoints.like(request.userId(), row.optLong("user_id"));
				}
				setMark(kind, row.getLong("topic_id"), request.userId(), add);
				return new JSONObject().put("topics", new JSONArray());
			}
		});
	}

	private static class ReplyLike implements Handler {
		private final boolean add;

		ReplyLike(boolean add) {
			this.add = add;
		}

		public Object handle(ApiRequest request) throws Exception {
			JSONObject row = replyOf(request);
			if (add && !mark("reply", row.getLong("reply_id")).contains(request.userId())) {
				MessageEndpoints.sendLike(row.optLong("user_id"), request.userId(), row.optLong("topic_id"), row.getLong("reply_id"));
				ProfileEndpoints.like(request.userId(), row.optLong("user_id"));
			}
			setMark("reply", row.getLong("reply_id"), request.userId(), add);
			return null;
		}
	}

	private static void manage(Routes routes, final String action, final String flag, final boolean value) {
		routes.add("game/manage/topic/" + action, true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				managed(request, "topic_" + action).put(flag, value);
				return null;
			}
		});
	}

	/** user/topic/list and game/video/list: the user's topics (with a video only), newest first. */
	private static class UserTopics implements Handler {
		private final String key;
		private final boolean videos;

		UserTopics(String key, boolean videos) {
			this.key = key;
			this.videos = videos;
		}

		public Object handle(ApiRequest request) throws Exception {
			long userId = Long.parseLong(request.require("user_id"));
			JSONArray list = new JSONArray();
			for (JSONObject row : topics()) {
				if (row.optLong("user_id") == userId && (!videos || row.has("video")))
					list.put(topicJson(row, request.userId()));
			}
			JSONObject page = page(request, key, list);
			page.put("time", request.paramLong("time", 0));
			return page;
		}
	}

	/**
	 * user/notification/list (sent: /send): type 0 = a reply to the user's topic {topic, reply}; type 1 = an answer
	 * to the user's reply or answer {reply_answer, target_reply_answer (when it answers an answer), reply}. The
	 * user's own doings on their own things are no notifications. Newest first.
	 */
	private static class Notifications implements Handler {
		private final boolean sent;

		Notifications(boolean sent) {
			this.sent = sent;
		}

		public Object handle(ApiRequest request) throws Exception {
			long userId = Long.parseLong(request.require("user_id"));
			ArrayList<Object[]> found = new ArrayList<Object[]>();
			for (JSONObject reply : replies.values()) {
				JSONObject topic = topics.get(reply.optLong("topic_id"));
				if (reply.optBoolean("deleted") || topic == null || !shown(topic))
					continue;
				if (concerns(reply, topic, userId))
					found.add(new Object[] { reply.optLong("create_time"), new JSONObject().put("type", 0)
							.put("topic", topicJson(topic, request.userId())).put("reply", replyJson(reply, request.userId(), 0)) });
				for (JSONObject answer : answersOf(reply.getLong("reply_id"))) {
					JSONObject target = answers.get(answer.optLong("target_reply_answer_id"));
					if (!concerns(answer, target != null ? target : reply, userId))
						continue;
					JSONObject n = new JSONObject().put("type", 1).put("reply_answer", answerJson(answer))
							.put("reply", replyJson(reply, request.userId(), 0));
					if (target != null)
						n.put("target_reply_answer", answerJson(target));
					found.add(new Object[] { answer.optLong("create_time"), n });
				}
			}
			JSONArray list = new JSONArray();
			for (int i = found.size() - 1; i >= 0; i--)
				list.put(found.get(i)[1]);
			return page(request, "notifications", list);
		}

		private boolean concerns(JSONObject doing, JSONObject onWhat, long userId) {
			long actor = doing.optLong("user_id"), owner = onWhat.optLong("user_id");
			return actor != owner && (sent ? actor : owner) == userId;
		}
	}

	// ---- helpers ----

	private static void loadSeed() {
		JSONArray seed = SdkServer.store().seed().optJSONArray("topics");
		for (int i = 0; seed != null && i < seed.length(); i++) {
			JSONObject s = seed.optJSONObject(i);
			JSONObject row = addTopic(s.optLong("user_id"), s.optString("title"), s.optString("content"), s.optInt("category"),
					s.optJSONArray("images"));
			if (row.optLong("topic_id") != s.optLong("topic_id"))
				throw new IllegalStateException("seed topics must come first, numbered from 1: " + s);
			try {
				row.putOpt("vote", s.optJSONObject("vote")).putOpt("end_time", s.opt("end_time"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static boolean shown(JSONObject row) {
		return !row.optBoolean("deleted") && !row.optBoolean("hidden");
	}

	private static JSONObject shownTopic(long id) throws ApiError {
		JSONObject row = topics.get(id);
		if (row == null || !shown(row))
			throw new ApiError(150103, "the topic is gone");
		return row;
	}

	private static JSONObject shownReply(long id) throws ApiError {
		JSONObject row = replies.get(id);
		if (row == null || row.optBoolean("deleted") || !shown(topics.get(row.optLong("topic_id"))))
			throw new ApiError(150201, "the reply is gone");
		return row;
	}

	/** The reply of reply_id, which must be on the topic of topic_id. */
	private static JSONObject replyOf(ApiRequest request) throws ApiError {
		JSONObject row = shownReply(request.paramLong("reply_id", 0));
		if (row.optLong("topic_id") != request.paramLong("topic_id", 0))
			throw new ApiError(150201, "no such reply on this topic");
		return row;
	}

	private static List<JSONObject> answersOf(long replyId) {
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject row : answers.values()) {
			if (row.optLong("reply_id") == replyId && !row.optBoolean("deleted"))
				list.add(row);
		}
		return list;
	}

	private static LinkedHashSet<Long> mark(String kind, long id) {
		LinkedHashSet<Long> set = marks.get(kind + ":" + id);
		if (set == null) {
			set = new LinkedHashSet<Long>();
			marks.put(kind + ":" + id, set);
		}
		return set;
	}

	private static void setMark(String kind, long id, long userId, boolean add) {
		if (add)
			mark(kind, id).add(userId);
		else
			mark(kind, id).remove(userId);
	}

	/** The counters and flags of a topic (the keys of a game/topic/summaries item) put into t. */
	private static JSONObject summary(JSONObject t, JSONObject row, long viewer) throws Exception {
		long id = row.getLong("topic_id");
		t.put("like_count", mark("topic", id).size()).put("liked", mark("topic", id).contains(viewer) ? 1 : 0);
		t.put("favorite_count", mark("favorite", id).size()).put("favorited", mark("favorite", id).contains(viewer) ? 1 : 0);
		t.put("reply_count", replies(id).size()).put("view_count", row.optInt("view_count"));
		for (String flag : new String[] { "locked", "topped", "highlighted" })
			t.put(flag, row.optBoolean(flag) ? 1 : 0);
		return t;
	}

	private static LinkedHashMap<Long, List<Long>> votesOf(long topicId) {
		LinkedHashMap<Long, List<Long>> map = votes.get(topicId);
		if (map == null) {
			map = new LinkedHashMap<Long, List<Long>>();
			votes.put(topicId, map);
		}
		return map;
	}

	private static int optionIndex(JSONObject vote, long optionTopicId) {
		JSONArray options = vote.optJSONArray("options");
		for (int i = 0; options != null && i < options.length(); i++) {
			if (options.optJSONObject(i).optLong("topic_id") == optionTopicId)
				return i;
		}
		return -1;
	}

	/**
	 * VoteResult's keys: the options, the option topics still shown, each option's count and whether the viewer
	 * chose it. The client's VoteItem shows the counts when multi_select is set: it is 1 once the viewer has voted or
	 * the vote is over.
	 */
	private static JSONObject voteResult(JSONObject row, long viewer) throws Exception {
		JSONObject vote = row.getJSONObject("vote");
		JSONArray options = vote.optJSONArray("options");
		List<Long> chosen = votesOf(row.getLong("topic_id")).get(viewer);
		int[] counts = new int[options.length()];
		int total = 0;
		for (List<Long> ids : votesOf(row.getLong("topic_id")).values()) {
			for (Long id : ids) {
				counts[optionIndex(vote, id)]++;
				total++;
			}
		}
		JSONArray optionTopics = new JSONArray(), results = new JSONArray();
		for (int i = 0; i < options.length(); i++) {
			long id = options.getJSONObject(i).optLong("topic_id");
			JSONObject option = topics.get(id);
			if (option != null && shown(option))
				optionTopics.put(topicJson(option, viewer));
			results.put(new JSONObject().put("voted", chosen != null && chosen.contains(id) ? 1 : 0).put("count", counts[i]));
		}
		boolean over = row.optLong("end_time", Long.MAX_VALUE) <= now();
		return new JSONObject().put("type", vote.optInt("type", 1)).put("multi_select", chosen != null || over ? 1 : 0)
				.put("total", total).put("options", new JSONArray(options.toString())).put("topics", optionTopics)
				.put("results", results);
	}

	private static String join(List<Long> ids) {
		StringBuilder sb = new StringBuilder();
		for (Long id : ids)
			sb.append(sb.length() == 0 ? "" : ",").append(id);
		return sb.toString();
	}

	/** One page (cursor = the index of its first item, count) of a list answer, with has_more. */
	private static JSONObject page(ApiRequest request, String key, JSONArray all) throws Exception {
		int count = Math.max(1, request.paramInt("count", 20));
		int from = Math.max(0, request.paramInt("cursor", 0));
		JSONArray list = new JSONArray();
		for (int i = from; i < all.length() && i < from + count; i++)
			list.put(all.get(i));
		return new JSONObject().put(key, list).put("total", all.length()).put("has_more", from + count < all.length());
	}

	/** The row a report (type 1 topic, 3 reply) is about, after keeping the report. */
	private static JSONObject report(ApiRequest request, int type, long id, String reason, int moderator) throws Exception {
		JSONObject row = type == 1 ? shownTopic(id) : type == 3 ? shownReply(id) : null;
		if (row == null)
			throw new ApiError(10400, "bad report type: " + type);
		reports.add(new JSONObject().put("user_id", request.userId()).put("type", type).put("type_id", id)
				.put("rtype", reason).put("moderator", moderator));
		return row;
	}

	/** The community of a game/manage path is the game (AppConfig.appId = baseinfo game_id). */
	private static void community(ApiRequest request) throws Exception {
		String game = SdkServer.store().seed().optJSONObject("baseinfo").optString("game_id");
		if (!game.equals(request.require("community_id")))
			throw new ApiError(10400, "no such community: " + request.param("community_id"));
	}

	private static void permit(ApiRequest request, String permission) throws ApiError {
		JSONObject role = roles.get(request.userId());
		JSONArray granted = role == null ? null : role.optJSONArray("permission");
		for (int i = 0; granted != null && i < granted.length(); i++) {
			if (permission.equals(granted.optString(i)))
				return;
		}
		throw new ApiError(150107, "not allowed: " + permission);
	}

	/** The topic of a game/manage/topic path, once the community and the moderator's permission are checked. */
	private static JSONObject managed(ApiRequest request, String permission) throws Exception {
		community(request);
		permit(request, permission);
		return shownTopic(request.paramLong("topic_id", 0));
	}
}
