/*
 * Plays one video as a page with overlay controls, a quality picker, optional ads and promotion
 * pops. The constructor reads the video model, layers and topic data from params, and
 * onViewAttached wires the views, attaches the layers, picks the source URI and starts a polling
 * thread. Playback begins on the first pre-draw. Every 500 ms the thread applies pending seeks,
 * fixes the seek bar range and posts UI updates for the cover, loading spinner, ad and end state.
 * The play button drawable level holds the state that clicks and completion read: 0 paused, 1
 * playing, 2 finished.
 */
package com.elmetia.video.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.CountdownTimer;
import com.lanvotec.util.DensityUtil;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.PrefsHelper;
import com.elmetia.model.AppConfig;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreSdk;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ui.ControllerManager;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.model.UserModel;
import com.elmetia.model.VideoModel;
import com.elmetia.page.PageController;
import com.elmetia.promotion.PromotePosition;
import com.elmetia.promotion.PromotionManager;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.DateFormatter;
import com.elmetia.tools.PopHelper;
import com.elmetia.video.VideoShareHelper;
import com.elmetia.widget.ActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Registers itself as completion, click, touch and seek bar listener, so every event lands in the
 * shared fields below.
 */
public class KTVideoPlayer extends PageController implements
		MediaPlayer.OnCompletionListener, View.OnClickListener,
		View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Overlay views from params; each one is attached to this page and told whenever the controls
	 * show or hide.
	 */
	private ArrayList<VideoLayer> layers;
	protected KTVideoView player;
	private VideoModel videoInfo;
	private SeekBar seekBar;
	private TextView currentTimeText, remainingTimeText;
	private ImageView playButton;
	private ProgressBar loadingBar;
	/**
	 * Created on the first resetHideTimer call and reused after that.
	 */
	private CountdownTimer countTimer = null;
	/**
	 * Milliseconds from the player, set by the polling thread once it first sees a positive
	 * duration; stays 0 until then.
	 */
	private long duration;
	private View coverView;
	private TextView qualityText;
	private LinearLayout qualityList;
	private int topicId;
	private String topicContent;
	private View endView;

	private ViewGroup layerContainer;
	private View controlsView;
	private TopicActionBar topicActionBar;
	protected ActionButton likeWidget;
	/**
	 * Counts promotion pops that reported being shown; onFinish offers the back pop only while
	 * this is 0.
	 */
	private int popShownCount;

	private PromotePosition completedPop;
	private PromotePosition startPop;
	private PromotePosition pausePop;
	private PromotePosition backPop;
	ViewGroup overlayContainer;

	/**
	 * Position seen on the previous poll tick; an unchanged value means playback has stalled and
	 * the spinner shows. onHide resets it to 0.
	 */
	private long lastPosition;

	/**
	 * Seek targets waiting for a known duration; playUri inserts at index 0 and the polling thread
	 * removes the last element, so the oldest entry goes first. Vector methods are synchronized,
	 * which lets both threads share it.
	 */
	private Vector<Integer> seekQueue = new Vector<Integer>();
	/**
	 * Starts true; onHide sets it false so the next onShow reopens the stopped player and restores
	 * the seek bar position.
	 */
	private boolean pausedFlag = true;
	private UserModel creator;

	/**
	 * Written on the UI thread and read by the polling thread; gates progress updates and the
	 * auto-hide of the controls.
	 */
	private boolean playing;
	private boolean completed = false;
	/**
	 * Keeps the mid-video ad to one showing per pass; cleared when a seek starts and on replay.
	 */
	private boolean adShown;

	private AdHelper adHelper;

	/**
	 * The "KTVideo" and "layers" keys are read unconditionally; without "topicId", topicId stays 0
	 * and no topic view is reported on replay.
	 */
	public KTVideoPlayer(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		videoInfo = (VideoModel) params.get("KTVideo");
		layers = (ArrayList<VideoLayer>) params.get("layers");
		if (params.containsKey("topicId")) {
			topicId = (Integer) params.get("topicId");
		}
		if (params.containsKey("topicContent")) {
			topicContent = (String) params.get("topicContent");
		}
		if (params.containsKey("creator")) {
			creator = (UserModel) params.get("creator");
		}
	}

	@Override
	protected void onViewAttached(final Context context, final View view) {
		super.onViewAttached(context, view);

		if (CoreSdk.getInstance().getSoundStartListener() != null) {
			CoreSdk.getInstance().getSoundStartListener().onSoundStart();
		}

		// The view must be a KTVideoViewExo, or this cast throws.
		player = (KTVideoViewExo) view.findViewById(ResourceIds.ViewIds.video_view);
		seekBar = (SeekBar) view.findViewById(ResourceIds.ViewIds.seek_bar);
		currentTimeText = (TextView) view.findViewById(ResourceIds.ViewIds.current_time);
		remainingTimeText = (TextView) view.findViewById(ResourceIds.ViewIds.remaining_time);
		playButton = (ImageView) view.findViewById(ResourceIds.ViewIds.play_button);
		loadingBar = (ProgressBar) view.findViewById(ResourceIds.ViewIds.loading_bar);
		coverView = view.findViewById(ResourceIds.ViewIds.cover_view);
		qualityText = (TextView) view.findViewById(ResourceIds.ViewIds.quality_text);
		qualityList = (LinearLayout) view.findViewById(ResourceIds.ViewIds.quality_list);
		endView = view.findViewById(ResourceIds.ViewIds.end_view);

		completedPop = PromotionManager.getPosition("ad_video_completed_pop");
		startPop = PromotionManager.getPosition("ad_video_start_pop");
		pausePop = PromotionManager.getPosition("ad_video_pause_pop");
		backPop = PromotionManager.getPosition("ad_video_back_pop");

		layerContainer = (ViewGroup) view.findViewById(ResourceIds.ViewIds.layer_container);
		controlsView = view.findViewById(ResourceIds.ViewIds.controls_layout);

		// The ad helper exists only when ads are enabled; all later ad code checks it for null.
		if (AppConfig.videoAdEnabled) {
			adHelper = AdHelperFactory.create(getAppContext(), videoInfo.signType);
		}

		if (layers != null) {
			// If several layers are TopicActionBar instances, the last one is kept for the like
			// handling.
			for (VideoLayer layer : layers) {
				layer.attach(this, videoInfo);
				layerContainer.addView(layer.getView());
				if (layer instanceof TopicActionBar) {
					topicActionBar = (TopicActionBar) layer;
				}
			}
		}
		// The source is set before the listeners and the polling thread start reading the player.
		setupVideoSource();
		initListeners(view);
		// Removes itself on the first call, so playback starts exactly once; returning false
		// cancels that draw pass.
		view.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						view.getViewTreeObserver().removeOnPreDrawListener(
								this);
						getRootView().findViewById(ResourceIds.ViewIds.launch_mask).setVisibility(View.GONE);
						startPlayback();
						return false;
					}
				});
	}

	private void setupVideoSource() {
		// The pause and resume events come through handleNotification as onHide and onShow.
		NotificationCenter.addObserver(this, "kt.activity.pause");
		NotificationCenter.addObserver(this, "kt.activity.resume");
		NotificationCenter.addObserver(this, "kt_video_selected_ok");
		this.registerNotification("kt.activity.pause");
		this.registerNotification("kt.activity.resume");

		currentTimeText.setText("00:00");
		remainingTimeText.setText("-00:00");
		playButton.getDrawable().setLevel(0);
		int urlCount = videoInfo.urls.size();
		// Defaults to the last URL, e.g. index 2 for three URLs.
		int selIndex = urlCount - 1;
		// An explicit URI wins over the URL list and the stored quality choice.
		if (videoInfo.uri != null) {
			player.setVideoUri(videoInfo.uri);
		} else if (urlCount > 0) {
			// find last selected video size, if we have already select it
			SharedPreferences preference = PrefsHelper.getPreferences(getAppContext());
			if (preference.contains("video_urls_selectedIndex")) {
				selIndex = preference.getInt("video_urls_selectedIndex", selIndex);
				// Clamps a stored index to the list, e.g. stored 5 with three URLs gives 2.
				if (selIndex >= urlCount - 1) {
					selIndex = urlCount - 1;
				}
			}
			// An empty URL leaves the player without a source.
			if (!TextUtils.isEmpty(videoInfo.urls.get(selIndex).url)) {
				Uri uri = Uri.parse(videoInfo.urls.get(selIndex).url);
				if (uri != null) {
					player.setVideoUri(uri);
				}
			}
		}
		// The picker shows only when there is more than one quality to choose from.
		if (urlCount > 1) {
			qualityText.setVisibility(View.VISIBLE);
			qualityText.setText(videoInfo.urls.get(selIndex).qName);
			for (int index = 0; index < videoInfo.urls.size(); index++) {
				TextView text = new TextView(getAppContext());
				text.setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
						DensityUtil.dip2px(getAppContext(), 50),
						DensityUtil.dip2px(getAppContext(), 30));
				text.setLayoutParams(l);
				if (index > 0) {
					l.leftMargin = DensityUtil.dip2px(getAppContext(), 30);
				}
				text.setText(videoInfo.urls.get(index).qName);
				text.setTextSize(14);
				qualityList.addView(text);
				// Matches by display name, so with duplicate names the first match wins. It saves
				// that index for the next video and restarts playback on the new URL.
				text.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						TextView t = (TextView) v;
						String aryStr = qualityText.getText().toString();
						String n = t.getText().toString();
						if (!aryStr.equals(n)) {
							qualityText.setText(n);
							for (int i = 0; i < videoInfo.urls.size(); i++) {
								if (videoInfo.urls.get(i).qName.equals(n)) {
									SharedPreferences.Editor edit = PrefsHelper.getEditor(getAppContext());
									edit.putInt("video_urls_selectedIndex", i);
									PrefsHelper.commit(edit);
									playUri(Uri.parse(videoInfo.urls.get(i).url));
									break;
								}
							}
						}
						// The list closes whether or not the quality changed.
						qualityList.setVisibility(View.GONE);
					}

				});
			}
		} else {
			qualityText.setVisibility(View.GONE);
		}
	}

	private void startPlayback() {
		playing = true;
		playButton.getDrawable().setLevel(1);

		player.getView().requestFocus();
		player.start();
	}

	private void initListeners(View view) {
		view.setOnTouchListener(this);
		seekBar.setOnSeekBarChangeListener(this);
		playButton.setOnClickListener(this);
		qualityText.setOnClickListener(this);
		qualityList.setOnClickListener(this);

		player.setOnCompletionListener(this);
		view.findViewById(ResourceIds.ViewIds.center_play_button).setOnClickListener(this);
		view.findViewById(ResourceIds.ViewIds.like_layout).setOnClickListener(this);

		// Runs until the page is destroyed. UI changes are posted to the UI handler, and any
		// exception is printed without ending the loop.
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (;;) {
					if (isDestroyed()) {
						break;
					}
					try {
						if (player.getView().isEnabled()) {
							final long duration = player.getDuration();
							// 100 is the SeekBar's default max, so it marks a duration not yet
							// applied; once the max is the duration, this branch runs only for
							// queued seeks. Example: duration 120000 makes the max 120000.
							if ((seekBar.getMax() == 100 || seekQueue.size() > 0)
									&& duration > 0) {
								try {
									if (seekQueue.size() > 0) {
										// Takes one queued seek per tick.
										int progress = seekQueue.remove(seekQueue.size() - 1);
										player.seekTo(progress);
									} else {
										player.seekTo(seekBar.getProgress());
										seekBar.setMax((int) duration);
										KTVideoPlayer.this.duration = duration;
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							if (playing) {
								long currentPosition = player.getCurrentPosition();
								// The bar moves only while the controls are visible and the
								// position is positive.
								if (currentPosition > 0&&controlsView.getVisibility()==View.VISIBLE) {
									seekBar.setProgress((int) currentPosition);
									seekBar.setSecondaryProgress((int) player.getBufferPosition());
								}
								// Captured for the posted runnable, which compares it with
								// lastPosition on the UI thread.
								final long position = player.getCurrentPosition();
								getUiHandler().post(new Runnable() {
									public void run() {
										// Shows the ad once within 500 ms of the configured
										// position, e.g. showPosition 10000 gives 9500 to 10500;
										// the 1000 ms window is twice the poll interval.
										if (AppConfig.videoAdEnabled
												&& adHelper != null
												&& adHelper.getAd() != null
												&& !adShown
												&& player.getCurrentPosition() >= ImageConfig.videoAd.showPosition - 500
												&& player.getCurrentPosition() <= ImageConfig.videoAd.showPosition + 500) {
											overlayContainer = (ViewGroup) getRootView().findViewById(ResourceIds.ViewIds.overlay_container);
											VideoShareHelper.showAd(getAppContext(), adHelper, (View) player, overlayContainer, creator, true, topicContent);
											adShown = true;
										}
										// The cover stays up while the duration is unknown and
										// drops once the position moves on from a nonzero earlier
										// value.
										if (duration <= 0
												&& coverView.getVisibility() == View.GONE) {
											coverView.setVisibility(View.VISIBLE);
										} else if (lastPosition != 0
												&& lastPosition != position
												&& coverView.getVisibility() == View.VISIBLE) {
											coverView.setVisibility(View.GONE);
										}
										// Equal positions on two ticks count as buffering;
										// movement after a nonzero start hides the spinner.
										if (lastPosition == position) {
											if (loadingBar.getVisibility() == View.GONE) {
												loadingBar.setVisibility(View.VISIBLE);
											}
										} else if (lastPosition != 0
												&& loadingBar.getVisibility() == View.VISIBLE) {
											loadingBar.setVisibility(View.GONE);
										}
										// Reaching the recorded duration marks the video finished
										// without waiting for onCompletion.
										if (position != 0
												&& position == KTVideoPlayer.this.duration) {
											if (loadingBar.getVisibility() == View.VISIBLE) {
												loadingBar.setVisibility(View.GONE);
											}
											playing = false;
											playButton.getDrawable().setLevel(2);
										}
										lastPosition = position;
									}
								});
							} else {
								// When paused, hides a leftover spinner and brings the cover back
								// if no duration was ever known.
								getUiHandler().post(new Runnable() {
									public void run() {
										if (loadingBar.getVisibility() == View.VISIBLE) {
											loadingBar.setVisibility(View.GONE);
											if (duration <= 0) {
												coverView.setVisibility(View.VISIBLE);
											}
										}
									}
								});
							}
						}
						SystemClock.sleep(500L);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	@Override
	protected View createTitlebar(Context context) {
		return super.createTitlebar(context);
	}

	@Override
	protected void configure(PageOptions options) {
		super.configure(options);
		options.layoutRes = ResourceIds.LayoutIds.video_player;
	}

	@Override
	public void onHide(Context context) {
		// Acts only when this page is on top. The player is fully stopped, so pausedFlag=false
		// makes onShow reopen it, and lastPosition=0 restarts the cover and spinner logic.
		if (getControllerManager().peek() == this) {
			coverView.setVisibility(View.VISIBLE);
			playing = false;
			pausedFlag = false;
			player.pause();
			player.stopPlayback();
			playButton.getDrawable().setLevel(0);
			lastPosition = 0;
			ControllerManager.setVideoPlaying(false);
			super.onHide(context);
		}
	}

	@Override
	public void onShow(Context context) {
		// A reopened stream starts at 0, so this seeks back to the bar position, skipping values
		// of 1 or less.
		if (!pausedFlag) {
			player.reopen();
			player.setOnCompletionListener(this);
			int progress = seekBar.getProgress();
			if (progress > 1) {
				player.seekTo(progress);
			}
		}
		// If the hide timer is already running, this call cancels it and hides the controls
		// instead.
		resetHideTimer(5);
		ControllerManager.setVideoPlaying(true);
		// A visible end view means the video finished, so level 2 makes the next play click
		// restart from 0.
		if (endView.getVisibility() == View.VISIBLE) {
			playButton.getDrawable().setLevel(2);
		}
		super.onShow(context);
	}

	@Override
	public void onDestroy(Context context) {
		// Clearing playing first stops the polling thread posting position updates before the
		// player is released and nulled.
		playing = false;
		if (overlayContainer != null) {
			overlayContainer.removeAllViews();
		}
		if (adHelper != null) {
			adHelper.cancel(true);
		}
		adHelper = null;
		overlayContainer = null;
		if (topicActionBar != null) {
			NotificationCenter.removeObserver(topicActionBar);
		}
		player.stopPlayback();
		player.release();
		if (CoreSdk.getInstance().getSoundStopListener() != null) {
			CoreSdk.getInstance().getSoundStopListener().onSoundStop();
		}
		ControllerManager.setVideoPlaying(false);
		player = null;
		super.onDestroy(context);
	}

	@Override
	protected void handleNotification(Notification notification) {
		super.handleNotification(notification);
		if (notification.matches("kt.activity.pause")) {
			onHide(getAppContext());
		} else if (notification.matches("kt.activity.resume")) {
			onShow(getAppContext());
		} else if (notification.matches("kt_video_selected_ok")) {
			// Closes this page once a video selection is confirmed elsewhere.
			getControllerManager().pop(getAppContext());
		}
	}

	@Override
	public void onProgressChanged(SeekBar mSeekBar, int progress,
			boolean fromUser) {
		currentTimeText.setText(DateFormatter.formatDuration(progress));
		// Remaining time is duration minus progress, e.g. 90000 and 30000 give 60000, formatted
		// after a minus sign.
		remainingTimeText.setText("-" + DateFormatter.formatDuration((int) (duration - progress)));
	}

	@Override
	public void onStartTrackingTouch(SeekBar mSeekBar) {
		playButton.getDrawable().setLevel(1);
		// Clearing playing stops the polling thread from overwriting the bar while the user drags
		// it; the cancelled timer keeps the controls up.
		playing = false;
		if (countTimer != null) {
			countTimer.cancel();
		}
		adShown = false;
		if (adHelper != null) {
			adHelper.cancel(true);
		}
		endView.setVisibility(View.GONE);
	}

	@Override
	public void onStopTrackingTouch(SeekBar mSeekBar) {
		// Resumes playback from the dropped position and restarts the auto-hide countdown.
		player.seekTo(mSeekBar.getProgress());
		playing = true;
		playButton.getDrawable().setLevel(1);
		player.start();
		player.getView().requestFocus();
		resetHideTimer(5);
	}

	/** 视频播放器播放 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == playButton.getId() || id == ResourceIds.ViewIds.center_play_button) {
			if (playing) {
				// 如果正在播放，暂停视频
				player.pause();
				playButton.getDrawable().setLevel(0);
				playing = false;

				// The pause pop appears only for videos without a local path.
				if (TextUtils.isEmpty(videoInfo.path) && pausePop != null) {
					boolean ret = PopHelper.show(pausePop, getRootView(), "ad_video_pause_pop");
					if (ret) {
						popShownCount++;
					}
				}

			} else {
				// Level 2 means the video ended, so playback restarts at 0, the ad may show again
				// and a positive topicId is reported.
				if (playButton.getDrawable().getLevel() == 2) {
					// if we have finished playing earlier
					player.seekTo(0);
					adShown = false;
					if (topicId > 0) {
						PageUtils.reportTopicView(topicId);
					}
					endView.setVisibility(View.GONE);
				}
				playing = true;
				playButton.getDrawable().setLevel(1);
				player.start();
				resetHideTimer(5);
			}
		} else if (id == qualityText.getId()) {
			// Highlights the entry whose name matches the current quality label before showing the
			// list.
			toggleControls(View.GONE);
			String aryStr = qualityText.getText().toString();
			for (int i = 0; i < qualityList.getChildCount(); i++) {
				TextView t = (TextView) qualityList.getChildAt(i);
				String n = t.getText().toString();
				if (n.equals(aryStr)) {
					t.setBackgroundResource(ResourceIds.DrawableIds.quality_selected_bg);
					t.setTextColor(getAppContext().getResources().getColor(ResourceIds.ColorRes.quality_selected_text));
				} else {
					t.setBackgroundDrawable(null);
					t.setTextColor(getAppContext().getResources().getColor(ResourceIds.ColorRes.quality_normal_text));
				}
			}
			qualityList.setVisibility(View.VISIBLE);
		} else if (id == qualityList.getId()) {
			qualityList.setVisibility(View.GONE);
			resetHideTimer(5);
		} else if (id == ResourceIds.ViewIds.like_layout) {
			// Needs a TopicActionBar among the layers; nothing else sets topicActionBar.
			topicActionBar.toggleLike();
		}
	}

	/** 播放器播放 */
	private void playUri(Uri uri) {
		playing = false;
		player.stopPlayback();
		player.setVideoUri(uri);
		player.setOnCompletionListener(this);
		startPlayback();
		seekQueue.add(0, seekBar.getProgress());
		resetHideTimer(5);
	}

	/** 视频播放器完成操作 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Ignores completion callbacks that arrive before the recorded duration, e.g. position
		// 59000 with duration 60000; while duration is 0 it never returns early.
		if(player.getCurrentPosition()<duration){
			return;
		}
		playButton.getDrawable().setLevel(2);
		playing = false;
		seekBar.setProgress((int) duration);
		toggleControls(View.VISIBLE);
		completed = true;

		if (coverView.getVisibility() == View.VISIBLE) {
			coverView.setVisibility(View.GONE);
		}
		if (loadingBar.getVisibility() == View.VISIBLE) {
			loadingBar.setVisibility(View.GONE);
		}

		// Offers the like button on the end view only when the topic is not yet liked.
		if (topicActionBar != null) {
			if (topicActionBar.model.liked) {
				setLikeVisibility(View.GONE);
			} else {
				setLikeVisibility(View.VISIBLE);
			}
		} else {
			setLikeVisibility(View.GONE);
		}
		endView.setVisibility(View.VISIBLE);

		// The completed pop is counted only when PopHelper reports it was shown.
		if (TextUtils.isEmpty(videoInfo.path) && completedPop != null) {
			boolean ret = PopHelper.show(completedPop, getRootView(), "ad_video_completed_pop");
			if (ret) {
				popShownCount++;
			}
		}
	}

	/**
	 * Builds the like widget on the first VISIBLE call; that path reads topicActionBar and needs
	 * it set.
	 */
	private void setLikeVisibility(int visibility) {
		View likeView = endView.findViewById(ResourceIds.ViewIds.like_layout);
		if (visibility == View.GONE) {
			likeView.setVisibility(visibility);
		} else if (visibility == View.VISIBLE) {
			if (likeWidget == null) {
				likeWidget = new ActionButton(getAppContext(), likeView);
				likeWidget.getView().setBackgroundResource(ResourceIds.DrawableIds.like_button_bg);
				likeWidget.setIcon(ResourceIds.DrawableIds.like_icon);
			}
			likeView.setVisibility(visibility);
			likeWidget.setChecked(getAppContext(), topicActionBar.model.liked, false);
		}
	}

	protected void refreshLike(boolean playAnimation) {
		View likeView = endView.findViewById(ResourceIds.ViewIds.like_layout);
		// Updates only an existing, visible like widget.
		if (likeWidget != null && likeView.getVisibility() == View.VISIBLE) {
			likeWidget.setChecked(getAppContext(), topicActionBar.model.liked, playAnimation);
		}
	}

	@Override
	public void onFinish(Context context) {
		// The first back press may show the back pop and hide the video instead of leaving; once a
		// pop has been counted, the next press closes the page.
		if (popShownCount == 0 && TextUtils.isEmpty(videoInfo.path) && backPop != null) {
			boolean ret = PopHelper.show(backPop, getRootView(), "ad_video_back_pop");
			if (ret) {
				popShownCount++;
				onHide(getAppContext());
				return;
			}
		}
		if (PageUtils.widgetManager != null) {
			PageUtils.widgetManager.pop(getAppContext());
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (completed) {
			completed = false;
			toggleControls(View.GONE);
		} else {
			resetHideTimer(5);
		}
		// Returning false lets the touch continue to the other listeners.
		return false;
	}

	/**
	 * A single timer is reused, so later calls ignore the time argument. Each call flips the
	 * state: a running timer is cancelled and the controls hide, otherwise starting the timer
	 * shows them and its finish hides them while playing.
	 */
	private void resetHideTimer(int time) {
		if (countTimer == null) {
			countTimer = new CountdownTimer(time, 1);
			countTimer.setListener(new CountdownTimer.TimerListener() {// timer listener

				@Override
				public void onTick(CountdownTimer timer, int leftTime) {
				}

				@Override
				public void onTimerFinish(CountdownTimer timer) {
					if (playing) {
						toggleControls(View.GONE);
					}
				}

				@Override
				public void onTimerStart(CountdownTimer timer) {
					// show controls
					toggleControls(View.VISIBLE);
				}
			});
		}
		if (countTimer.isRunning()) {
			countTimer.cancel();
			toggleControls(View.GONE);
		} else {
			countTimer.start();
		}
	}

	private void toggleControls(int visibility) {
		KTLog.d("KTVideoPlayer", "toggleControlsVisiblity======="+visibility);
		// Skips when already in the requested state, so layers are not notified twice and
		// animations do not restart.
		if (controlsView.getVisibility() == visibility) {
			return;
		}

		KTLog.d("KTVideoPlayer", "toggleControlsVisiblity=====11=="+visibility);
		// dispatch layers UI distribution
		if (layers != null) {
			for (VideoLayer layer : layers) {
				layer.setControlsVisibility(visibility);
			}
		}

		switch (visibility) {
		case View.VISIBLE:
			KTLog.d("KTVideoPlayer", "toggleControlsVisiblity=====11=="+"VISIBLE");
			Animation showAnimation = AnimationUtils.loadAnimation(
					AppContext.getContext(), ResourceIds.AnimRes.controls_show);
			controlsView.startAnimation(showAnimation);
			controlsView.setVisibility(View.VISIBLE);
			break;
		case View.GONE:
			// GONE is applied when the hide animation ends, so the controls stay visible while
			// they fade out.
			KTLog.d("KTVideoPlayer", "toggleControlsVisiblity=====11=="+"GONE");
			Animation hideAnimation = AnimationUtils.loadAnimation(
					AppContext.getContext(), ResourceIds.AnimRes.controls_hide);
			hideAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					controlsView.setVisibility(View.GONE);
				}
			});
			controlsView.startAnimation(hideAnimation);
			break;
		default:
			break;
		}
	}

	/**
	 * Implemented by overlays stacked in the layer container; they get the page and model once,
	 * then every controls visibility change.
	 */
	public static interface VideoLayer {

		void setControlsVisibility(int visibility);

		void attach(PageController controller, VideoModel model);

		View getView();
	}
}
