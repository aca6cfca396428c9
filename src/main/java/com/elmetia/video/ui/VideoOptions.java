package com.elmetia.video.ui;

import android.view.View;

import com.elmetia.image.ImageLoader;
import com.elmetia.model.TopicModel;
import com.elmetia.model.VideoModel;

/**
 * How a video thumbnail is bound into a cell (PageUtils.bindVideoView).
 */
public class VideoOptions {

	/** the video block of the cell (holds the thumbnail, duration and play views) */
	public View root;
	/** the incompatible notice keeps the cell's width */
	public boolean fillWidth;
	/** the topic of the video; null for a local video */
	public TopicModel topic;
	public VideoModel video;
	/** width of the thumbnail in px; its height is width / aspectRatio */
	public int width;
	public double aspectRatio = 1.67;
	public ImageLoader imageLoader;
	public boolean isScrolling;
}
