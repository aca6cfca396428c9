package com.elmetia.feed.cell;

import com.elmetia.core.BaseModel;
import com.elmetia.model.TopicSummaryModel;
import com.elmetia.model.UserModel;
import com.elmetia.model.VideoModel;

import java.util.List;

/**
 * What a FeedCell row shows: who did what and when, its text and media, and the content it refers to.
 */
public interface FeedItem extends BaseModel, TopicSummaryModel {

	/** the content this item replies to, or null */
	FeedItem getTarget();

	String getSubtitle();

	String getSummary();

	List<String> getImages();

	/**
	 * The "who" of the row; getCreatedTime is the "when", in seconds.
	 */
	UserModel getUser();

	/** seconds */
	long getCreatedTime();

	VideoModel getVideo();

	/** the content was deleted */
	boolean isEmpty();
}
