package com.elmetia.video.ui;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

/**
 * The view a KTVideoPlayer plays through. Times are in milliseconds; a duration not known yet is below 1.
 */
public interface KTVideoView {

	void setVideoUri(Uri uri);

	View getView();

	void start();

	void pause();

	/** stops and frees the player; reopen() prepares the same video again */
	void stopPlayback();

	void reopen();

	/** stops and forgets the video */
	void release();

	void seekTo(int positionMs);

	long getDuration();

	long getCurrentPosition();

	long getBufferPosition();

	/** told (with a null MediaPlayer) when the video played to its end */
	void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);
}
