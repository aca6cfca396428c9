/*
 * Holds one topic or reply draft and converts it to and from the JSON that DraftFactory stores.
 * toJSON writes each image as its path, or as its content URI when it has no path, and writes the
 * video through VideoModel's own JSON. fromJSON reverses this: strings starting with "content:"
 * become URI images, and all others become path images.
 */
package com.elmetia.community;

import android.graphics.Bitmap;
import android.net.Uri;

import com.elmetia.core.BaseModel;
import com.elmetia.model.ImageModel;
import com.elmetia.model.VideoModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A topic or reply being written, posted, or waiting in the drafts box (kept by DraftFactory).
 */
public class Draft implements BaseModel {

	public static final int TYPE_TOPIC = 0;
	public static final int TYPE_REPLY = 1;

	public String id;
	/** TYPE_TOPIC or TYPE_REPLY */
	public int type;
	/** the topic a reply answers */
	public long topicId;
	public int category;
	public String title;
	public String content;
	/** 0 saved / not sent, 1 posting */
	public int status;
	public ArrayList<ImageModel> images;
	public VideoModel video;
	/** ms, last change */
	public long time;

	Draft() {
		time = System.currentTimeMillis();
		// The id is the creation millis, a dash, and nanoTime modulo 1000. For example, time 5000
		// and a nanoTime ending in 417 give "5000-417".
		id = String.valueOf(time) + "-" + System.nanoTime() % 1000;
	}

	/**
	 * Adds an image by its file path; the bitmap (e.g. a screenshot already in memory) may be null.
	 */
	public void addImage(Bitmap bitmap, String path, boolean fromScreenshot) {
		if (images == null)
			images = new ArrayList<ImageModel>();
		ImageModel image = new ImageModel();
		image.bitmap = bitmap;
		image.path = path;
		// url and id also take the path, so an image added by path is identified by its file path.
		image.url = path;
		image.id = path;
		image.selected = fromScreenshot;
		images.add(image);
	}

	JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("type", type);
		json.put("topic_id", topicId);
		json.put("category", category);
		// A null title or content is written as an empty string, so after a reload it comes back
		// as "" rather than null.
		json.put("title", title == null ? "" : title);
		json.put("content", content == null ? "" : content);
		json.put("status", status);
		json.put("time", time);
		JSONArray arr = new JSONArray();
		if (images != null) {
			for (ImageModel image : images) {
				// An image with neither a path nor a uri, such as a bitmap held only in memory, is
				// left out, so it does not survive a save and reload.
				if (image.path != null)
					arr.put(image.path);
				else if (image.uri != null)
					arr.put(image.uri.toString());
			}
		}
		json.put("images", arr);
		if (video != null && video.toJson() != null)
			json.put("video", video.toJson());
		return json;
	}

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
		if (json == null)
			return;
		id = json.optString("id", id);
		type = json.optInt("type");
		topicId = json.optLong("topic_id");
		category = json.optInt("category");
		title = json.optString("title");
		content = json.optString("content");
		status = json.optInt("status");
		time = json.optLong("time", time);
		// The images are rebuilt from scratch. addImage creates the list on first use, so with no
		// stored images the field stays null.
		images = null;
		JSONArray arr = json.optJSONArray("images");
		for (int i = 0; arr != null && i < arr.length(); i++) {
			String source = arr.optString(i);
			if (source.startsWith("content:")) {
				addImage(null, null, false);
				// images.get(i) is the image just added, because the list was reset above and each
				// array entry adds exactly one image.
				images.get(i).uri = Uri.parse(source);
				images.get(i).id = source;
			} else {
				addImage(null, source, false);
			}
		}
		// The video is replaced only when the JSON has one; otherwise the current video is kept.
		String videoJson = json.optString("video", null);
		if (videoJson != null) {
			video = new VideoModel();
			video.fromJSON(null, videoJson);
		}
	}

	@Override
	public String getId() {
		return id;
	}
}
