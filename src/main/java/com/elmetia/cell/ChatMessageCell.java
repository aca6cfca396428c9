/*
 * Renders one chat message as a list row and turns taps on it into numbered actions for the
 * ItemActionListener. The constructor fixes per-message state: the model wrapper, the image loader
 * and, for voice messages, the bubble width. createHolder caches the row's views once,
 * bindListeners wires them, and bindView fills them by message.type: 3 shows emoji text, 2 an
 * image, 4 a parsed command, 1 a voice bubble, and anything else an unsupported notice.
 * setVoicePlaying and startVoiceAnimation keep the voice AnimationDrawable and the message's
 * isPlaying flag in step, and onEvent lets outside code stop playback, swap the message or force a
 * rebind. The static ChatController2.timestamp is shared by every cell, so voice taps are
 * throttled across the whole list.
 */
package com.elmetia.cell;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvotec.util.DensityUtil;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapCallback;
import com.elmetia.avatar.AvatarCache;
import com.elmetia.bitmap.BitmapManager;
import com.elmetia.chat.ChatCommand.ChatRemoveMessage;
import com.elmetia.chat.ChatSessionHelper;
import com.elmetia.chat.KTChatGroup;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatUser;
import com.elmetia.chat.controller.ChatController2;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.ModelHolder;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.TouchListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageCell extends ListItem {
	/**
	 * Caches the row's child views so findViewById runs once per inflated row, in createHolder,
	 * rather than on every bind.
	 */
	static class ChatMessageHolder {
		ImageView avatar;
		TextView nicknameText;
		KTEmojiText contentText;
		LinearLayout textLayout;
		ImageView image;
		ImageView imageOverlay;
		LinearLayout imageLayout;
		TextView timeText;
		FrameLayout clickLayout;
		FrameLayout voiceLayout;
		TextView durationText;
		ImageView voiceIcon;
		ImageView unreadDot;
		RelativeLayout voiceContainer;
	}

	/**
	 * Created lazily from voiceIcon by initVoiceAnimation and null until then, which is why most
	 * callers null-check it.
	 */
	private AnimationDrawable voiceAnimation;
	boolean displayTime;
	/**
	 * Pixel width of the voice bubble, computed once in the constructor for type 1 messages and
	 * left at 0 otherwise.
	 */
	private float voiceWidth;
	/**
	 * Milliseconds since the last accepted voice tap anywhere in the list, recomputed on each tap;
	 * not the tap time itself.
	 */
	private long lastClickTime;
	private ModelHolder model;
	/**
	 * Null after recycle; onEvent 102 can replace it.
	 */
	KTChatMessage message;
	@Override
	protected Object createViewHolder(View view){
		return createHolder(view);
	}
	public ChatMessageCell(ItemActionListener listener, final KTChatMessage tm, boolean show) {
		setActionListener(listener);
		displayTime = show;
		message = tm;
		// The model's id is recordId, whereas getKey returns messageId.
		model = new ModelHolder(message) {
			
			@Override
			public String getId() {
				return tm.recordId;
			}
		};
		imageLoader = new ImageLoader(this, BitmapManager.getBitmapConfig());

		// The voice bubble grows linearly with the rounded duration: with min 80 px and max 200 px
		// the step is 2 px per second, so a 30-second clip gets 80 + 2 * 30 = 140 px and a
		// 60-second clip reaches the max.
		if (tm.type == 1) {
			float max = AppContext.getContext().getResources().getDimensionPixelSize(ResourceIds.DimenIds.voiceMaxWidth);
			float min = AppContext.getContext().getResources().getDimensionPixelSize(ResourceIds.DimenIds.voiceMinWidth);
			float divider = (max - min) / 60f;
			voiceWidth = min + divider * message.media.getRoundTime();
		}
	}

	protected ChatMessageHolder createHolder(View mView) {
		ChatMessageHolder holder = new ChatMessageHolder();
		holder.nicknameText = (TextView) mView.findViewById(ResourceIds.ViewIds.chatNickname);
		holder.contentText = (KTEmojiText) mView.findViewById(ResourceIds.ViewIds.chatContent);
		holder.avatar = (ImageView) mView.findViewById(ResourceIds.ViewIds.chatAvatar);
		holder.image = (ImageView) mView.findViewById(ResourceIds.ViewIds.chatImage);
		holder.textLayout = (LinearLayout) mView.findViewById(ResourceIds.ViewIds.chatTextLayout);
		holder.imageLayout = (LinearLayout) mView.findViewById(ResourceIds.ViewIds.chatImageLayout);
		holder.timeText = (TextView) mView.findViewById(ResourceIds.ViewIds.chatTime);
		holder.imageOverlay = (ImageView) mView.findViewById(ResourceIds.ViewIds.chatImageOverlay);
		holder.durationText = (TextView) mView.findViewById(ResourceIds.ViewIds.chatVoiceDuration);
		holder.voiceIcon = (ImageView) mView.findViewById(ResourceIds.ViewIds.chatVoiceIcon);
		holder.clickLayout = (FrameLayout) mView.findViewById(ResourceIds.ViewIds.chatVoiceClickLayout);
		holder.voiceLayout = (FrameLayout) mView.findViewById(ResourceIds.ViewIds.chatVoiceLayout);
		holder.voiceContainer = (RelativeLayout) mView.findViewById(ResourceIds.ViewIds.chatVoiceContainer);
		holder.unreadDot = (ImageView) mView.findViewById(ResourceIds.ViewIds.chatVoiceUnreadDot);
		return holder;
	}

	/**
	 * Loads the animation drawable into the icon, keeps a reference, then stops it at frame 0
	 * while keeping the current isPlaying value; runs on every voice bind, so a reused row starts
	 * from a stopped animation.
	 */
	private void initVoiceAnimation(ChatMessageHolder holder){
		holder.voiceIcon.setImageResource(ResourceIds.DrawableIds.chatVoiceAnimation);
		voiceAnimation = (AnimationDrawable) holder.voiceIcon.getDrawable();
		setVoicePlaying(message.isPlaying);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void bindListeners(final Object viewHolder) {
		final ChatMessageHolder holder = (ChatMessageHolder)viewHolder;
		holder.textLayout.setOnTouchListener(new TouchListener());
		holder.clickLayout.setOnTouchListener(new TouchListener());
		// A voice tap toggles playback: a running animation is stopped and action 16 is sent;
		// otherwise the unread dot is hidden, the animation started and action 15 sent.
		holder.clickLayout.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {

				// ignore clicks within 400 ms of the previous voice click
				lastClickTime = System.currentTimeMillis() - ChatController2.timestamp;
				if (lastClickTime >= 400) {
					// A tap can arrive before any bind has created the animation, so it is created
					// here first.
					if (voiceAnimation == null) {
						initVoiceAnimation(holder);
					}
					if (SysUtils.isNetworkAvailable(AppContext.getContext())) {
						if (voiceAnimation != null) {
							if (voiceAnimation.isRunning()) {
								setVoicePlaying(false);
								notifyAction(16, message);
							} else {
								holder.unreadDot.setVisibility(View.GONE);
								startVoiceAnimation();
								notifyAction(15, message);
							}
						}
						// The shared timestamp only moves on an accepted tap with network; an
						// offline tap shows the toast and leaves the 400 ms window as it was.
						ChatController2.timestamp = System.currentTimeMillis();
					} else {
						StringFormatter.showToast(ResourceIds.StringIds.networkUnavailable);
					}
				} 
			}
		});

		// All four content areas share one long-click listener.
		holder.imageLayout.setOnLongClickListener(longClickListener);
		holder.textLayout.setOnLongClickListener(longClickListener);
		holder.image.setOnLongClickListener(longClickListener);
		holder.clickLayout.setOnLongClickListener(longClickListener);
	}

	@Override
	protected void bindView(Object viewHolder, boolean isScrolling) {
		final ChatMessageHolder holder = (ChatMessageHolder) viewHolder;
		// The time header needs both the flag and a positive time; a time of 0 hides it.
		if (displayTime && message.time > 0) {
			holder.timeText.setVisibility(View.VISIBLE);
			holder.timeText.setText(Tools.formatTime(AppContext.getContext(), message.time));
		} else {
			holder.timeText.setVisibility(View.GONE);
		}
		// Clearing the tag stops a load started by an earlier bind of this reused view from
		// landing, because the group-branch callback only applies a bitmap whose URL still matches
		// the tag.
		holder.avatar.setTag(null);
		if (message.receiver instanceof KTChatUser) {
			// For a one-to-one receiver, an empty sender avatar becomes a null URL, and the avatar
			// is fetched synchronously with no tag or callback.
			String avatar = TextUtils.isEmpty(message.sender.avatar()) ? null :
				StringFormatter.buildImageUrl(message.sender.avatar(), ImageConfig.avatarSize, ImageConfig.avatarSize);
			Bitmap bmp = AvatarCache.getAvatar(AppContext.getContext(), avatar, true, false);
			holder.avatar.setImageBitmap(bmp);
			// One-to-one chats show no sender nickname.
			holder.nicknameText.setVisibility(View.GONE);
		} else if (message.receiver instanceof KTChatGroup) {
			holder.nicknameText.setVisibility(View.VISIBLE);
			// Group messages carry the sender's nickname and avatar URL as JSON in the extra
			// bytes.
			byte[] extra = message.getExtra();
			if (extra != null) {
				try {
					JSONObject jo = new JSONObject(new String(extra));
					holder.nicknameText.setText(jo.optString("sender_nickname"));
					String dataheadurl = jo.optString("sender_headurl");
					if (TextUtils.isEmpty(dataheadurl)) {
						Bitmap avatar = AvatarCache.getAvatar(AppContext.getContext(), null, true, false);
						holder.avatar.setImageBitmap(avatar);
					} else {
						dataheadurl = StringFormatter.buildImageUrl(dataheadurl, ImageConfig.avatarSize, ImageConfig.avatarSize);
						final String avatarUrl = dataheadurl;
						// Shows the default avatar at once and tags the view with the URL before
						// the asynchronous load, so the callback can tell whether the row still
						// shows this message.
						holder.avatar.setImageBitmap(AvatarCache.getAvatar(AppContext.getContext(), null, true, false));
						holder.avatar.setTag(avatarUrl);
						AvatarCache.loadAvatar(AppContext.getContext(), dataheadurl, new BitmapCallback() {

							@Override
							public void onLoadFailed(String path) {
							}

							@Override
							public void onLoadComplete(String path, Bitmap bitmap) {
								// The row may have been rebound to another message before the load
								// finishes; the tag check drops the stale bitmap.
								if (avatarUrl.equals(holder.avatar.getTag())) {
									holder.avatar.setImageBitmap(bitmap);
								}
							}
						}, false);
					}
				} catch (JSONException e) {
					// Malformed extra JSON is only logged; the nickname keeps whatever the view
					// showed before.
					e.printStackTrace();
				}
			} else {
				Bitmap avatar = AvatarCache.getAvatar(AppContext.getContext(), null, true, false);
				holder.avatar.setImageBitmap(avatar);
			}
		}

		// The branches set the voice, text and image areas' visibility because a reused view may
		// still show another type's layout.
		if (message.type == 3) {
			holder.clickLayout.setVisibility(View.GONE);
			holder.voiceContainer.setVisibility(View.GONE);
			holder.textLayout.setVisibility(View.VISIBLE);
			holder.contentText.setVisibility(View.VISIBLE);
			holder.contentText.setEmojiText(message.text);
			holder.imageLayout.setVisibility(View.GONE);
		} else if (message.type == 2) {
			holder.clickLayout.setVisibility(View.GONE);
			holder.voiceContainer.setVisibility(View.GONE);

			// Sizes the image from the file's own dimensions before loading it.
			setImageSize(holder);
			
			holder.textLayout.setVisibility(View.GONE);
			// Loads from the local media path at 240 x 240, passing false as the last argument
			// while the list scrolls.
			imageLoader.load(message.media.path, 240, 240, holder.image, !isScrolling);
			holder.imageLayout.setVisibility(View.VISIBLE);
			// Reads the message field at click time and sends it with action 100.
			holder.image.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onSingleClick(View v) {
					notifyAction(100, message);
				}
			});
		} else if (message.type == 4) {
			holder.clickLayout.setVisibility(View.GONE);
			// Only a ChatRemoveMessage whose userId equals the one-to-one receiver's id is
			// rendered, as the removed-message notice; any other command result only hides the
			// voice click area.
			Object parsedMessage = ChatSessionHelper.parseCommand(message);
			if (parsedMessage != null) {
				if (parsedMessage instanceof ChatRemoveMessage) {
					ChatRemoveMessage crm = (ChatRemoveMessage) parsedMessage;
					if (message.receiver instanceof KTChatUser && message.receiver.getId().equals(crm.userId)) {
						holder.voiceContainer.setVisibility(View.GONE);
						holder.textLayout.setVisibility(View.VISIBLE);
						holder.contentText.setVisibility(View.VISIBLE);
						holder.contentText.setText(AppContext.getContext().getString(ResourceIds.StringIds.chatMessageRemoved));
						holder.imageLayout.setVisibility(View.GONE);
					}
				}
			} 
		} else if (message.type == 1) {
			// The dot is hidden first, so outgoing voice messages never show it.
			holder.unreadDot.setVisibility(View.GONE);
			if (!ChatSessionHelper.isOutgoing(message)) {
				// unplayed voice messages younger than a week show the unread dot
				if ((System.currentTimeMillis() - message.time) < 1000 * 60 * 60 * 24 * 7 &&
						!ChatSessionHelper.getReadAudioIds().has(message.messageId)) {
					holder.unreadDot.setVisibility(View.VISIBLE);
				} else {
					holder.unreadDot.setVisibility(View.GONE);
				}
			}
			
			// Resets the animation before the playing check below decides whether to restart it.
			initVoiceAnimation(holder);
			holder.clickLayout.setVisibility(View.VISIBLE);
			holder.textLayout.setVisibility(View.GONE);
			holder.voiceContainer.setVisibility(View.VISIBLE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.contentText.setVisibility(View.GONE);
			// The duration shows as rounded seconds followed by a double quote, e.g. 12".
			holder.durationText.setText(message.media.getRoundTime() + "\"");
			// The bubble is right-aligned inside its frame and sized to voiceWidth from the
			// constructor.
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)holder.voiceLayout.getLayoutParams();
			lp.gravity = Gravity.RIGHT;
			lp.width = (int) voiceWidth;
			holder.voiceLayout.setLayoutParams(lp);
			// A message still marked playing restarts the animation after the reset above;
			// otherwise an idle animation is reset again to frame 0.
			if (message.isPlaying) {
				holder.unreadDot.setVisibility(View.GONE);
				startVoiceAnimation();
			} else {
				if (voiceAnimation != null) {
					if (!voiceAnimation.isRunning()) {
						setVoicePlaying(message.isPlaying);
					}
				}
			}	
		} else {
			holder.contentText.setVisibility(View.VISIBLE);
			// Any other type shows a fixed unsupported-message string in the content text.
			holder.contentText.setText(AppContext.getContext().getString(ResourceIds.StringIds.unsupportedMessage));
		}
	}

	/**
	 * Reads the file's pixel size with inJustDecodeBounds, so no pixels are decoded. A long side
	 * over 160 px is scaled to 160 dp with the ratio kept: 800 x 400 at density 2 gives maxBorder
	 * 320, ratio 2, so 320 x 160 px. A square over 160 becomes maxBorder square; anything smaller
	 * keeps its pixel numbers, reinterpreted as dp.
	 */
	private void setImageSize(final ChatMessageHolder holder){
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(message.media.path, o);
		int height = o.outHeight;
		int width = o.outWidth;
		int maxBorder = DensityUtil.dip2px(AppContext.getContext(), 160);
		
		// The same params object goes to both views, so the overlay always matches the image.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)holder.image.getLayoutParams();
		if (width > height) {
			if (width > 160) {
				float size = (float)width / height;
				float shortSide = maxBorder / size;
				lp.width = maxBorder;
				lp.height = (int)shortSide;
				holder.image.setLayoutParams(lp);
				holder.imageOverlay.setLayoutParams(lp);
				return;
			}
		} else if (width < height) {
			if (height  > 160) {
				float size = (float)height / width;
				float shortSide = maxBorder / size;
				lp.width = (int) shortSide;
				lp.height = maxBorder;
				holder.image.setLayoutParams(lp);
				holder.imageOverlay.setLayoutParams(lp);
				return;
			}
		} 

		if (width > 160) {
			lp.width = maxBorder;
			lp.height = maxBorder;
		} else {
			lp.width = DensityUtil.dip2px(AppContext.getContext(), width);
			lp.height = DensityUtil.dip2px(AppContext.getContext(), height);
		}
		holder.image.setLayoutParams(lp);
		holder.imageOverlay.setLayoutParams(lp);
	
	}
	
	@Override
	public BaseModel getModel() {
		return model;
	}

	@Override
	public String getKey() {
		return message.messageId;
	}
	
	@Override
	public void recycle() {
		// Stops the animation before dropping the message, since setVoicePlaying writes
		// message.isPlaying and would fail once message is null.
		if (voiceAnimation != null) {
			setVoicePlaying(false);
		}
		message = null;
		super.recycle();
	}
	
	
	@Override
	public void onEvent(int event, int arg, Object obj) {
		super.onEvent(event, arg, obj);
		switch (event) {
		case 102:
			message = (KTChatMessage) obj;
			break;
		case 201:
			if(voiceAnimation != null){
				if(voiceAnimation.isRunning()){
					setVoicePlaying(false);
				}
			}
			break;
		case 202:
			View view = (View) obj;
			if (view != null && message != null) {
				ChatMessageHolder holder = (ChatMessageHolder) view.getTag();
				if (holder != null) {
					this.bindView(holder, false);
				}
			}
			break;
		default:
			break;
		}
	}
		
	/**
	 * Records the flag but stops the animation and shows frame 0 even when passed true;
	 * startVoiceAnimation is what runs it. Requires voiceAnimation to be non-null.
	 */
	private void setVoicePlaying(boolean playing){
		message.isPlaying = playing;
		voiceAnimation.stop();
		voiceAnimation.selectDrawable(0);
	}
	/**
	 * Does nothing until initVoiceAnimation has created the drawable.
	 */
	private void startVoiceAnimation(){
		if (voiceAnimation != null) {
			voiceAnimation.start();
			message.isPlaying = true;
		}
	}

	/**
	 * A long press on any content area sends action 101; returning true consumes the press so a
	 * click does not also fire.
	 */
	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			notifyAction(101, message);
			return true;
		}
	};

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.chatMessageItem;
	}
	
	@Override
	protected boolean isValidHolder(Object holder){
		if(holder == null || !(holder instanceof ChatMessageHolder)){
			return false;
		}
		return true;
	}
}
