/*
 * Turns the home page's JSON answer into lists of topics, images, videos, collections and games,
 * plus a more-collections mark. The getters return the held lists themselves. fromJSON fills them;
 * until then each list is empty and the mark is false.
 */
package com.elmetia.data.model;

import com.elmetia.core.BaseModel;
import com.elmetia.model.Collection;
import com.elmetia.model.GameBrief;
import com.elmetia.model.TopicModel;
import com.elmetia.model.TopicSummaryModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The home page's sections (game/mainpage): featured topics, images, videos, collections and promoted games.
 */
public class MainPageModel implements BaseModel, TopicSummaryModel {

	private ArrayList<TopicModel> topics = new ArrayList<TopicModel>();
	private ArrayList<TopicModel> images = new ArrayList<TopicModel>();
	private ArrayList<TopicModel> videos = new ArrayList<TopicModel>();
	private ArrayList<Collection> collections = new ArrayList<Collection>();
	private boolean moreCollections;
	private ArrayList<GameBrief> games = new ArrayList<GameBrief>();

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
		// A null object changes nothing, so the sections keep what they hold.
		if (json == null)
			return;
		// Each call gives these three sections new lists that replace earlier content, while
		// collections and games below are added to the lists already held.
		topics = topics(json.optJSONArray("topics"));
		images = topics(json.optJSONArray("images"));
		videos = topics(json.optJSONArray("videos"));
		JSONArray arr = json.optJSONArray("collections");
		for (int i = 0; arr != null && i < arr.length(); i++) {
			Collection c = new Collection();
			c.fromJSON(arr.optJSONObject(i), null);
			collections.add(c);
		}
		// optInt gives 0 when the key is missing or not a number, so only a positive value such as
		// 1 sets the mark.
		moreCollections = json.optInt("has_more_collections") > 0;
		arr = json.optJSONArray("games");
		for (int i = 0; arr != null && i < arr.length(); i++) {
			GameBrief g = new GameBrief();
			g.fromJSON(arr.optJSONObject(i), null);
			games.add(g);
		}
	}

	private static ArrayList<TopicModel> topics(JSONArray arr) {
		ArrayList<TopicModel> list = new ArrayList<TopicModel>();
		// A null array yields an empty list, and each index yields one TopicModel.
		for (int i = 0; arr != null && i < arr.length(); i++) {
			TopicModel t = new TopicModel();
			t.fromJSON(arr.optJSONObject(i), null);
			list.add(t);
		}
		return list;
	}

	public ArrayList<TopicModel> getTopics() {
		return topics;
	}

	public ArrayList<TopicModel> getImages() {
		return images;
	}

	public ArrayList<TopicModel> getVideos() {
		return videos;
	}

	public ArrayList<Collection> getCollections() {
		return collections;
	}

	public boolean hasMoreCollections() {
		return moreCollections;
	}

	public ArrayList<GameBrief> getGames() {
		return games;
	}

	@Override
	public String getId() {
		// There is no id, so ItemAdapter.indexOfRecordId never matches a row holding this model.
		return null;
	}
}
