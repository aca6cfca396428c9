/*
 * Provides an overlay for choosing a video, with a back button, a select button and a top bar that
 * animates in and out. Its view is inflated when the object is created, from AppContext's context.
 * attach() wires both buttons to the page controller and stores the video that a select tap will
 * post. Both taps are ignored while the controller reports blocked input. A select tap marks its
 * button selected and broadcasts a "kt_video_selected_ok" notification carrying that video.
 */
package com.elmetia.video.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.core.AppContext;
import com.elmetia.model.VideoModel;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;

public class VideoSelectLayer implements KTVideoPlayer.VideoLayer {

	/**
	 * Inflated at construction, so AppContext must already have a context when this layer is
	 * built.
	 */
	private View	layerView	= View.inflate(AppContext.getContext(), ResourceIds.LayoutIds.videoSelectLayer, null);
	/**
	 * Read when the select tap happens, so the video from the latest attach() is the one posted.
	 */
	private VideoModel selectedVideo;

	@Override
	public void attach(final PageController controller, VideoModel video) {
		// A view keeps only one click listener, so attaching again replaces the earlier listeners.
		bindClickListeners(layerView, controller);
		this.selectedVideo = video;
	}

	@Override
	public View getView() {
		return layerView;
	}

	private void bindClickListeners(View layer, final PageController controller) {
		final Context context = AppContext.getContext();
		layer.findViewById(ResourceIds.ViewIds.layerBackButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!controller.isInputBlocked()) {
							controller.onFinish(context);
						}
					}
				});
		final ImageView selectOk = (ImageView) layer.findViewById(ResourceIds.ViewIds.layerSelectButton);
		selectOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!controller.isInputBlocked()) {
					selectOk.setSelected(true);
				    Notification notification = new Notification("kt_video_selected_ok");
					notification.data = selectedVideo;
					NotificationCenter.post(notification);
				}
			}
		});
	}

	@Override
	public void setControlsVisibility(int visibility) {
		View topView = layerView.findViewById(ResourceIds.ViewIds.layerTopBar);
		// Values other than VISIBLE and GONE, such as INVISIBLE, change nothing.
		switch (visibility) {
		case View.VISIBLE:
			Animation animationShow = AnimationUtils.loadAnimation(AppContext.getContext(), ResourceIds.AnimRes.topBarShow);
			topView.startAnimation(animationShow);
			// The layer is shown at once while the top bar slides in over it.
			layerView.setVisibility(View.VISIBLE);
			break;
		case View.GONE:
			Animation animationClose =  AnimationUtils.loadAnimation(AppContext.getContext(), ResourceIds.AnimRes.topBarHide);
			animationClose.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Hiding waits for the end of the animation, so the top bar stays visible
					// while it slides out.
					layerView.setVisibility(View.GONE);
				}
			});
			topView.startAnimation(animationClose);
			break;
		default:
			break;
		}
	}
}
