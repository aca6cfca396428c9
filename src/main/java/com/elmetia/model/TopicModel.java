/*
 * Parses a full topic from one JSON object and holds its content, counters, moderation flags, vote
 * data and reward. fromJSON fills the inherited FeedModel fields and its own fields, and passes
 * counters and flags to applyCounters. TopicSummary.applyTo later calls applyCounters again to
 * refresh an existing topic. Nested parts (video, reward, related topics, vote info, vote result,
 * quote) are created only when their JSON object is present. ReplyModel, PromotionModel and
 * VoteResult share the helpers stringList and topicList.
 */
package com.elmetia.model;

import com.elmetia.core.BaseModel;
import com.elmetia.open.KTRewardItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A community topic (post): text, images or a video, counters, the reader's like/favorite state,
 * moderation flags, an optional vote and an optional share reward.
 */
public class TopicModel extends FeedModel {

	public String title;
	public int category;
	public boolean anonymous;
	/** the title is drawn with the "recommended" badge */
	public boolean decorateTitle;
	/** cover image */
	public String imageUrl;
	public VideoModel video;

	public int likeCount;
	public boolean liked;
	public int favoriteCount;
	public boolean favorited;
	public int replyCount;
	public int views;
	public ArrayList<ReplyModel> replies;

	public boolean locked;
	public boolean top;
	public boolean highlighted;
	private boolean hidden;

	public Reward reward;
	public String shareUrl;
	public String shareTag;
	public String shareExtra;
	public Related related;

	/** 0 no vote, 1 open, 2 ended */
	public int voteStatus;
	public VoteInfo voteInfo;
	public int voteCount;
	public String votedOption;
	public VoteResult voteResult;

	/**
	 * Created up front, unlike the other nested parts. fromJSON only sets count when "stats" is
	 * present, so count otherwise stays 0.
	 */
	public Stats stats = new Stats();
	/** 1 = show the view count */
	public int displayType;
	public Quote quote;

	public TopicModel() {
	}

	public static class Reward {
		public ArrayList<KTRewardItem> items = new ArrayList<KTRewardItem>();
		/** seconds */
		public long endTime;

		/**
		 * Returns null for a missing reward object, so reward stays null on topics without one.
		 */
		static Reward parse(JSONObject json) {
			if (json == null)
				return null;
			Reward r = new Reward();
			JSONArray arr = json.optJSONArray("items");
			int len = arr == null ? 0 : arr.length();
			for (int i = 0; i < len; i++) {
				JSONObject o = arr.optJSONObject(i);
				// Non-object items are skipped, so items can be shorter than the array.
				if (o != null)
					r.items.add(KTRewardItem.createFromJSON(o));
			}
			r.endTime = json.optLong("end_time");
			return r;
		}
	}

	public static class Related {
		public ArrayList<TopicModel> topics;
	}

	public static class VoteInfo {
		/** end time, seconds */
		public long time;
	}

	public static class Stats {
		public int count;
	}

	public static class Quote {
		public String imageUrl;
	}

	/** Fresh counters and flags of one topic (items of game/topic/summaries). */
	public static class TopicSummary implements BaseModel, TopicSummaryModel {
		public long topicId;
		/**
		 * The whole summary object is kept, so applyTo can later copy only the keys it actually
		 * contains.
		 */
		private JSONObject json;

		@Override
		public String getId() {
			return String.valueOf(topicId);
		}

		@Override
		public void fromJSON(JSONObject json, String jsonStr) {
			if (json == null)
				return;
			this.json = json;
			topicId = json.optLong("topic_id");
		}

		/**
		 * Does nothing when topic is null or when no non-null object has been parsed yet.
		 */
		public void applyTo(TopicModel topic) {
			if (topic == null || json == null)
				return;
			topic.applyCounters(json);
		}
	}

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
		if (json == null)
			return;
		id = json.optLong("topic_id");
		title = json.optString("title");
		content = json.optString("content");
		category = json.optInt("category");
		createTime = json.optLong("create_time");
		JSONObject user = json.optJSONObject("user");
		if (user != null)
			author = UserModel.parse(user);
		anonymous = json.optInt("anonymous") > 0;
		decorateTitle = json.optInt("recommended") > 0;
		images = stringList(json.optJSONArray("images"));
		imageUrl = json.optString("cover_url");
		JSONObject v = json.optJSONObject("video");
		if (v != null) {
			video = new VideoModel();
			video.fromJSON(v, v.toString());
			// The video takes the topic's creation time as its timestamp.
			video.timestamp = createTime;
		}
		// Counters and flags go through the same code as summaries. On a fresh object, each
		// missing key keeps its default of 0 or false.
		applyCounters(json);
		hidden = json.optInt("hidden") > 0;
		JSONArray arr = json.optJSONArray("replies");
		if (arr != null) {
			replies = new ArrayList<ReplyModel>();
			for (int i = 0; i < arr.length(); i++) {
				ReplyModel r = new ReplyModel();
				// A non-object element gives a blank ReplyModel, because its fromJSON returns at
				// once on null; the blank reply is still added.
				r.fromJSON(arr.optJSONObject(i), null);
				replies.add(r);
			}
		}
		reward = Reward.parse(json.optJSONObject("reward"));
		shareUrl = json.optString("share_url");
		shareTag = json.optString("share_tag");
		shareExtra = json.optString("share_extra");
		JSONObject rel = json.optJSONObject("related");
		if (rel != null) {
			related = new Related();
			// Related topics are parsed by the same fromJSON, one TopicModel per element.
			related.topics = topicList(rel.optJSONArray("topics"));
		}
		voteStatus = json.optInt("vote_status");
		JSONObject vi = json.optJSONObject("vote_info");
		if (vi != null) {
			voteInfo = new VoteInfo();
			voteInfo.time = vi.optLong("time");
		}
		voteCount = json.optInt("vote_count");
		votedOption = json.optString("voted_option");
		JSONObject vr = json.optJSONObject("vote_result");
		if (vr != null) {
			voteResult = new VoteResult();
			voteResult.fromJSON(vr, null);
		}
		JSONObject st = json.optJSONObject("stats");
		// Only the count is read from "stats".
		if (st != null)
			stats.count = st.optInt("count");
		displayType = json.optInt("display_type");
		JSONObject q = json.optJSONObject("quote");
		if (q != null) {
			quote = new Quote();
			quote.imageUrl = q.optString("image_url");
		}
	}

	/** Counters and flags, shared by the full object and its summary. */
	void applyCounters(JSONObject json) {
		// Each key falls back to the field's current value, so a partial object overwrites only
		// what it carries. For example, {"like_count":5} sets likeCount to 5 and leaves liked,
		// replyCount and the other fields unchanged.
		likeCount = json.optInt("like_count", likeCount);
		// Booleans pass through 1/0: the current value becomes 1 or 0 as the default, and any
		// positive number reads as true.
		liked = json.optInt("liked", liked ? 1 : 0) > 0;
		favoriteCount = json.optInt("favorite_count", favoriteCount);
		favorited = json.optInt("favorited", favorited ? 1 : 0) > 0;
		replyCount = json.optInt("reply_count", replyCount);
		views = json.optInt("view_count", views);
		locked = json.optInt("locked", locked ? 1 : 0) > 0;
		highlighted = json.optInt("highlighted", highlighted ? 1 : 0) > 0;
		// The JSON key is "topped", not "top".
		top = json.optInt("topped", top ? 1 : 0) > 0;
	}

	static ArrayList<String> stringList(JSONArray arr) {
		ArrayList<String> list = new ArrayList<String>();
		int len = arr == null ? 0 : arr.length();
		for (int i = 0; i < len; i++) {
			String s = arr.optString(i);
			// Empty strings are dropped, and a missing array returns an empty list, never null.
			if (s != null && s.length() > 0)
				list.add(s);
		}
		return list;
	}

	static ArrayList<TopicModel> topicList(JSONArray arr) {
		ArrayList<TopicModel> list = new ArrayList<TopicModel>();
		int len = arr == null ? 0 : arr.length();
		for (int i = 0; i < len; i++) {
			TopicModel t = new TopicModel();
			// A non-object element yields a blank TopicModel, which is still added.
			t.fromJSON(arr.optJSONObject(i), null);
			list.add(t);
		}
		return list;
	}

	public boolean isReplyEnabled() {
		// Only the lock decides this; hidden and other flags are not checked.
		return !locked;
	}

	public boolean isHidden() {
		return hidden;
	}

	@Override
	public String getSubtitle() {
		return title;
	}

	@Override
	public VideoModel getVideo() {
		return video;
	}

	@Override
	public boolean isEmpty() {
		// A topic counts as empty only when it is hidden, whatever its content.
		return hidden;
	}
}
