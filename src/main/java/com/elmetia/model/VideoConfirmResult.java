/*
 * Reads the video confirmation answer: a numeric video id and a status, both zero when missing.
 */
package com.elmetia.model;

import com.elmetia.core.BaseModel;

import org.json.JSONObject;

/**
 * Answer of game/video/confirm.
 */
public class VideoConfirmResult implements BaseModel, TopicSummaryModel {

	public int videoId;
	public int status;

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
		if (json == null)
			return;
		videoId = json.optInt("video_id");
		status = json.optInt("status");
	}

	@Override
	public String getId() {
		// The id is the video id as text; for example, video_id 42 gives "42".
		return String.valueOf(videoId);
	}
}
