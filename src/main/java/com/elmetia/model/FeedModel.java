package com.elmetia.model;

import com.elmetia.feed.cell.FeedItem;

import java.util.ArrayList;
import java.util.List;

/**
 * What a topic, a reply and an answer share as a {@link FeedItem}: id, author, text, images and time.
 * No target, subtitle or video unless the model says otherwise.
 */
public abstract class FeedModel implements FeedItem {

	public long id;
	public String content;
	public UserModel author;
	/** seconds */
	public long createTime;
	public ArrayList<String> images;

	@Override
	public String getId() {
		return String.valueOf(id);
	}

	@Override
	public FeedItem getTarget() {
		return null;
	}

	@Override
	public String getSubtitle() {
		return null;
	}

	@Override
	public String getSummary() {
		return content;
	}

	@Override
	public List<String> getImages() {
		return images;
	}

	@Override
	public UserModel getUser() {
		return author;
	}

	@Override
	public long getCreatedTime() {
		return createTime;
	}

	@Override
	public VideoModel getVideo() {
		return null;
	}
}
