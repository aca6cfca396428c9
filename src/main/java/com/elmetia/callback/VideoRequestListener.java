package com.elmetia.callback;

import com.elmetia.model.VideoModel;

import java.util.ArrayList;

/**
 * Receives the videos chosen on the video picker page (video.ui.VideoPickerController).
 */
public interface VideoRequestListener {

	void onVideosSelected(ArrayList<VideoModel> videos);
}
