/*
 * A chat page for one-to-one user chats and group chats, with a message list, a text, emoji and
 * photo input area, and a hold-to-talk voice recorder. The constructor picks the target from the
 * params by chatType, and onViewAttached binds views and listeners; after that, two avatar loads
 * must finish before the first message request. Group chats opened with a gameCode first look up a
 * group id over the network and then wait for a groupinfo notification before the session starts.
 * Most later work arrives through handleNotification, which appends, updates or removes list rows
 * by record id, and through handleMessage, which runs the UI-thread steps of recording posted by
 * the touch listener, a one-second timer and a volume polling thread. The fields playQueue,
 * pendingTalkMessage, canSend, sendSuppressed and the static isTalking are shared by these paths,
 * and stopTalk resets the recording state after each attempt.
 */
package com.elmetia.chat.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.DensityUtil;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapCallback;
import com.elmetia.gallery.ImagePickerPage;
import com.elmetia.cell.ChatMessageCell;
import com.elmetia.cell.ChatMessageSelfCell;
import com.elmetia.chat.ChatSessionHelper;
import com.elmetia.chat.ChatWindow;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatGroup;
import com.elmetia.chat.KTChatMedia;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.chat.KTChatUser;
import com.elmetia.chat.api.ChatGroupRequest;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreSdk;
import com.elmetia.core.FeatureSupport;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.widget.Controller;
import com.elmetia.widget.ControllerManager;
import com.elmetia.core.ui.EmojiPanel;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PaginatedPage;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.friend.LoginPromptController;
import com.elmetia.ui.DialogUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.model.EmojiModel;
import com.elmetia.model.ImageModel;
import com.elmetia.model.ModelHolder;
import com.elmetia.model.UserModel;
import com.elmetia.open.ElmeTia;
import com.elmetia.callback.PhotoPickListener;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.EmojiTools;
import com.elmetia.tools.ImagePicker;
import com.elmetia.tools.SoundManager;
import com.elmetia.tools.StringFormatter;
import com.elmetia.avatar.AvatarCache;
import com.elmetia.account.UserProfilePage;
import com.elmetia.widget.ChatVolumeView;
import com.elmetia.widget.TouchListener;
import com.elmetia.widget.menu.ActionDialog;
import com.elmetia.widget.menu.ActionMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onItemAction receives the action codes for message rows; the cells built in toListItem and
 * toListItems are given this page as their first constructor argument.
 */
public class ChatController2 extends PaginatedPage implements ItemActionListener {
	public static long timestamp;
	/**
	 * Static, so one value is shared by every instance: startTalk sets it and stopTalk clears it.
	 * The volume polling thread loops while it is true, and onFinish ignores back presses while it
	 * is true.
	 */
	public static boolean isTalking;

	private KTChatTarget chatTarget;
	
	private ListView 		messageList;
	private ItemAdapter 	messageAdapter;
	private ControllerManager functionPanel;

	private KTChatUser currentUser;
	/**
	 * Set by the two avatar callbacks in hideFooter; whichever callback finds the other flag
	 * already set starts the message request.
	 */
	private boolean senderAvatarLoaded;
	private boolean targetAvatarLoaded;
	/**
	 * 1 selects a single-user chat, and the target is cast to KTChatUser throughout. 2 selects a
	 * group chat. Any other value leaves both the chat and the error layouts hidden.
	 */
	private int chatType;
	/**
	 * Time of the last accepted voice-play tap. A second tap within 400 ms of it is not played,
	 * and a stop action within 400 ms of it is ignored.
	 */
	private long lastPlayTime;
	/**
	 * Set whenever messages here are read, received, sent or deleted; onDestroy then posts
	 * kt.chat.session.content.changed with the target as data.
	 */
	private boolean sessionChanged;
	/**
	 * Path of the first image picked from the gallery; it is sent when the kt_image_preview_finish
	 * notification arrives.
	 */
	private String selectedImagePath;
	/**
	 * When non-null in a type 2 chat, the group target is not passed in but looked up through
	 * requestGroupInfo; it also switches onFinish to the press-twice exit.
	 */
	private String gameCode;
	/**
	 * Group id taken from the group-key response. A non-empty value makes setChatViewsClickable
	 * look up overlays under ChatWindow.rootView, blocks profile opening in action 103 and
	 * disables SoundManager when the gallery opens.
	 */
	private String groupId;
	/**
	 * True from a play-started notification (when a start listener exists) until play-stopped;
	 * onFinish uses it to call the sound-stop listener when leaving mid-playback.
	 */
	private boolean audioPlaying;
	/**
	 * Time of the previous back press in gameCode mode, compared against the 3000 ms window in
	 * onFinish.
	 */
	private long lastBackPressTime;

	TextView sendButtonText;
	ImageView voiceButton;
	EditText inputEditText;
	ScrollView functionScrollView;
	ImageView photoButton;
	ImageView galleryButton;
	RelativeLayout bottomBar;
	LinearLayout inputBar;
	FrameLayout functionPanelContainer;
	LinearLayout toolbar;
	
	ImageView emojiButton;
	TextView talkButton;
	ImageView functionButton;
	ImageView keyboardButton;
	ImageView emojiSwitchButton;
	ImageView emojiKeyboardButton;
	
	/**
	 * Background of the talk button, captured again on every touch event; startRecording darkens
	 * it and release clears its colour filter.
	 */
	Drawable talkButtonBackground;
	
	/**
	 * Recreated on every touch event and filled by setContrast when recording starts.
	 */
	ColorMatrix colorMatrix;
	/**
	 * 播放语音队列
	 */
	ArrayList<KTChatMessage> playQueue;
	/**
	 * 录音达到最长时长时暂存的语音消息
	 */
	KTChatMessage pendingTalkMessage;

	/**
	 * 录音时长低于此值视为过短
	 */
	private int shortTalkMillis = 1 * 1000;
	
	/**
	 * Activity 暂停标记
	 */
	private boolean isPaused = false;

	/**
	 * Delay in ms applied on a background thread before each playMessage call, which also gives a
	 * preceding stopPlay a moment to take effect.
	 */
	private int playDelayMillis = 200;
	
	/**
	 * Cleared when the emoji, function or voice controls take over the input area;
	 * flushPendingNotifications sets it back to true.
	 */
	private boolean keyboardVisible = true;
	
	/**
	 * 最长录音时长
	 */
	long maxTalkMillis = 60 * 1000;
	
	/**
	 * Seconds counter read by the recording timer. It starts at 1 and releaseTimer resets it to 1,
	 * so the timer reports 1 to 60 through message 8 and then switches to message 2 once it passes
	 * maxTalkMillis / 1000 = 60.
	 */
	int talkSecondsElapsed = 1;
	/**
	 * Press and release times of the talk button. A release less than shortTalkMillis (1000 ms)
	 * after the press counts as too short, for example 650 ms.
	 */
	private long touchDownTime = 0;
	private long touchUpTime = 0;
	/**
	 * Set by message 10 after a too-short recording so that a message 9 carrying the stopped
	 * recording is not sent; stopTalk clears it.
	 */
	private boolean sendSuppressed = false;
	/**
	 * Cleared while the finger is more than 50 px outside the talk button. sendOrStopMessage then
	 * deletes the recording instead of sending it, and resets this flag to true.
	 */
	private boolean canSend = true;
	/**
	 * Watches the activity content view's layout passes to switch the message list between
	 * stacking from the top and from the bottom as the visible window height changes.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener 	keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			Resources res = getAppContext().getResources();
			DisplayMetrics dMetrics = res.getDisplayMetrics();
			// 当前屏幕的实际高度
			int screenHeight = dMetrics.heightPixels;

			// 获取当前窗口实际的可见区域
			Rect r = new Rect();
			View contentView = ((Activity)getAppContext()).getWindow().findViewById(android.R.id.content);
			contentView.getWindowVisibleDisplayFrame(r);

			// A visible frame reaching the full screen height is treated as no soft keyboard. Rows
			// go back to stacking from the top, and the last row is selected so the newest message
			// stays in view.
			if(r.bottom == screenHeight) {
				if (messageList.isStackFromBottom()) {
					messageList.setStackFromBottom(false);
					if (null != messageAdapter && messageAdapter.getCount() > 0) {
						messageList.setSelection(messageAdapter.getCount()-1);
					}
				}
			} else {
				// With the window shortened and five or fewer rows (or no adapter yet), stacking
				// from the bottom keeps the short list against the input area.
				if (r.height() > 0 && (messageAdapter == null || (messageAdapter != null && messageAdapter.getCount() <= 5))) {
					messageList.setStackFromBottom(true);
				}
			}
		}
	};
	
	/**
	 * chatType is unboxed from params, so the map must hold an Integer under "chatType". Type 1,
	 * and type 2 without a gameCode, start the session at once. Type 2 with a gameCode leaves
	 * chatTarget null until the groupinfo success notification arrives.
	 */
	public ChatController2(Context context, Intent intent,HashMap<String,Object> params) {
		super(context, intent);
		
		chatType = (Integer)params.get("chatType");
		switch (chatType) {
		case 1:
			getOptionsCopy().hideGlobalClose = true;
			chatTarget = (KTChatTarget)params.get("target");
			initChatSession(context);
			break;
			
		case 2:
			getOptionsCopy().hideGlobalClose = false;
			gameCode = (String)params.get("gameCode");
			if(gameCode == null){
				chatTarget = (KTChatTarget)params.get("target");
				initChatSession(context);
			}
			break;
			
		default:
			break;
		}
	}
	
	@Override
	protected void configure(PageOptions options) {
		super.configure(options);
		options.layoutRes = ResourceIds.LayoutIds.chatPage;
	}
	
	/**
	 * Does nothing while chatTarget is null. Otherwise it registers the chat as current in
	 * ChatSessionHelper, creates the play queue, marks unread messages read (setting
	 * sessionChanged) and records the login user. It runs again when a group target arrives.
	 */
	private void initChatSession(Context context){
		if(chatTarget != null){
			ChatSessionHelper.setCurrentChatId(chatTarget.getId());
			playQueue = new ArrayList<KTChatMessage>();
			if (KTChat.unreadMessageCount(context, chatTarget) > 0) {
				KTChat.markMessagesAsRead(getAppContext(), chatTarget);
				sessionChanged = true;
			}
			currentUser = KTChat.currentLoginUser(getAppContext());
			ChatSessionHelper.setCurrentUser(LoginManager.getLoginUser(), currentUser);
		}
	}
	
	/**
	 * Names observed for the page's lifetime. The groupinfo, guild-logout and image-preview names
	 * are added later with NotificationCenter.addObserver, only when those flows start.
	 */
	@Override
	protected String[] getNotificationNames() {
		return new String[] { 
				"kt.chat.message.receive_success",
				"kt.chat.message.receive_failed",
				"kt.chat.message.send.success",
				"kt.chat.message.send.failed",
				"kt.chat.messages.get.success",
				"kt.chat.messages.get.failed",
				"kt.chat.messages.download.success",
				"kt.chat.messages.download.failed",
				"kt.chat.user.block.success",
				"kt.chat.user.block.failed",
				"kt.chat.userinfo.get.success",
				"kt.chat.userinfo.get.failed",
				"kt.chat.messages.load.success",
				"kt.chat.messages.load.failed",
				"kt.chat.user.logout.success",
				"kt.chat.talk.started",
				"kt.chat.talk.stopped",
				"kt.chat.talk.start.failed",
				"kt.chat.talk.stop.failed",
				"kt.chat.message.play.failed",			
				"kt.chat.message.play.started",
				"kt.chat.message.play.stopped",
				"kt.chat.message.play.updated",
				"kt.chat.message.play.stop.failed",
				"kt.chat.message.markasread.success",
				"kt.chat.talk.stop.time.over",
				"kt.activity.pause", "kt.activity.resume"};
	}
	
	/**
	 * Does nothing before chatTarget is set, as in a type 2 chat still looking up its group. A
	 * failed avatar load is passed on as a completion with a null bitmap, so a failure does not
	 * leave input blocked.
	 */
	private void hideFooter(){
		// 两个头像都加载完后再请求消息并放开输入
		if (chatTarget != null) {
			blockInput();
			// An empty avatar field leaves its URL null; a non-empty one is turned into a square
			// thumbnail URL of thumbnailSize.
			String senderAvatar = null, targetAvatar = null;
			if(!TextUtils.isEmpty(currentUser.avatar())){
				senderAvatar = StringFormatter.buildImageUrl(currentUser.avatar(), ImageConfig.thumbnailSize, ImageConfig.thumbnailSize);
			}
			if(!TextUtils.isEmpty(chatTarget.avatar())){
				targetAvatar = StringFormatter.buildImageUrl(chatTarget.avatar(), ImageConfig.thumbnailSize, ImageConfig.thumbnailSize);
			}
			
			AvatarCache.loadAvatar(getAppContext(), senderAvatar, new BitmapCallback() {
                @Override
                public void onLoadComplete(String url, Bitmap bitmap) {
                    senderAvatarLoaded = true;
                    if(targetAvatarLoaded){
                        KTChat.requestMessages(getAppContext(), chatTarget, false);
                        unblockInput();
                        showContainer();
                    }
                }
                
                @Override
                public void onLoadFailed(String url) {
                    // Routing failure into onLoadComplete still sets targetAvatarLoaded, so the
                    // other callback can go ahead.
                    onLoadComplete(url, null);
                }
            }, false);
			AvatarCache.loadAvatar(getAppContext(), targetAvatar, new BitmapCallback() {
                @Override
                public void onLoadComplete(String url, Bitmap bitmap) {
                    targetAvatarLoaded = true;
                    if(senderAvatarLoaded){
                        KTChat.requestMessages(getAppContext(), chatTarget, false);
                        unblockInput();
                        showContainer();
                    }
                }
                
                @Override
                public void onLoadFailed(String url) {
                    onLoadComplete(url, null);
                }
            }, false);
		}
	}
	
	
	/**
	 * Views must be bound before the listeners and the emoji panel, which both use inputEditText.
	 * The emoji panel is pushed into functionPanel, whose view onClick2 later places in the
	 * function panel container. Type 1 requests user info, whose success updates the blocked state
	 * and title; type 2 with a gameCode starts the group lookup.
	 */
	@Override
	protected void onViewAttached(Context context, View view) {
		super.onViewAttached(context, view);
		
		bindViews(view);
		bindListeners();

		Controller emojiController = new EmojiPanel(context, inputEditText, 2, 8);
		functionPanel = new ControllerManager(context);
		functionPanel.push(context, emojiController, null, null);
		
		switch (chatType) {
		case 1:
			KTChat.requestUserInfo(getAppContext(), (KTChatUser)chatTarget);
			break;
		case 2:
			if(gameCode != null){
				requestGroupInfo();
			}
			break;
			
		default:
			break;
		}
		
		hideFooter();
	}
	
	/**
	 * Without a login, or when any step of the response check fails, this ends in showError with
	 * the group-unavailable text; a failed request shows a toast and an error view without text.
	 * For example, the response {"chat_group_key":{"g1":"42"}} with gameCode "g1" gives groupId
	 * "42".
	 */
	private void requestGroupInfo(){
		if(gameCode != null){
			if(LoginManager.isLoggedIn()){
				blockInput();
				int requestId = ChatGroupRequest.requestGroupKey(gameCode, new KTNetRequestAdapter() {
					
					@Override
					public void onNetRequestComplete(KTNetRequest netRequest, boolean success, Object successResult, Object fullResult) {
						if (success) {
							JSONObject responseJson = (JSONObject)successResult;
							JSONObject groupKeyJson = responseJson.optJSONObject("chat_group_key");
							if(groupKeyJson != null && groupKeyJson.has(gameCode)){
								groupId = groupKeyJson.optString(gameCode);
								if(!TextUtils.isEmpty(groupId)){
									if(KTChat.isAvailable(AppContext.getContext())){
										// KTChat must be available and report login status 1; the
										// groupinfo observers are added just before the request so
										// that both reply notifications reach handleNotification.
										if (KTChat.loginStatus(AppContext.getContext()) == 1) {
											NotificationCenter.addObserver(ChatController2.this, "kt.chat.groupinfo.request.success");
											NotificationCenter.addObserver(ChatController2.this, "kt.chat.groupinfo.request.failed");
											KTChat.requestGroupInfo(getAppContext(), groupId, true);
										} else {
											showError(getAppContext().getResources().getString(ResourceIds.StringIds.groupChatUnavailable));
										}
									} else {
										showError(getAppContext().getResources().getString(ResourceIds.StringIds.groupChatUnavailable));
									}
								}else {
									showError(getAppContext().getResources().getString(ResourceIds.StringIds.groupChatUnavailable));
								}
							}else {
								showError(getAppContext().getResources().getString(ResourceIds.StringIds.groupChatUnavailable));	
							}
						}else {
							StringFormatter.showToast(ResourceIds.StringIds.requestFailed);
							showError(null);
						}
					}
				});
				addRequestTag(requestId);
			} else {
				showError(getAppContext().getResources().getString(ResourceIds.StringIds.groupChatUnavailable));
			}
		}
	}

	/**
	 * Reverses the error state: input is unblocked, the error layout is hidden, the chat layout is
	 * shown, and the title is rebuilt now that chatTarget holds the group.
	 */
	private void showGroupChat() {
		unblockInput();
		showContainer();
		View view = getRootView();
		view.findViewById(ResourceIds.ViewIds.errorLayout).setVisibility(View.GONE);
		view.findViewById(ResourceIds.ViewIds.chatLayout).setVisibility(View.VISIBLE);
		refreshTitlebar();
	}

	/**
	 * Swaps the chat layout for the error layout. A null or empty message hides the error text
	 * view rather than showing it blank.
	 */
	private void showError(String errorMsg) {
		unblockInput();
		showContainer();
		View view = getRootView();
		view.findViewById(ResourceIds.ViewIds.chatLayout).setVisibility(View.GONE);
		view.findViewById(ResourceIds.ViewIds.errorLayout).setVisibility(View.VISIBLE);
		TextView errorTextView = (TextView)view.findViewById(ResourceIds.ViewIds.errorText);
		if (TextUtils.isEmpty(errorMsg)) {
			errorTextView.setVisibility(View.GONE);
		}else {
			errorTextView.setVisibility(View.VISIBLE);
			errorTextView.setText(errorMsg);
		}
	}

	/**
	 * Runs after bindViews, so the touch listener set here replaces the TouchListener that
	 * bindViews gave the talk button. It ends by registering the layout listener, which onDestroy
	 * removes.
	 */
	private void bindListeners(){
		// Press starts recording, release, cancel or outside ends it, and move switches between
		// the send and cancel states. Returning true keeps the button receiving the rest of the
		// gesture.
		talkButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int viewWidth,viewHeight,touchX,touchY;
				 {
					viewWidth = v.getWidth();
					viewHeight = v.getHeight();
					touchX = (int) event.getX();
					touchY = (int) event.getY();
				}
				talkButtonBackground = v.getBackground();
				int action = event.getAction();
				colorMatrix = new ColorMatrix();
				switch (action) {
					case MotionEvent.ACTION_DOWN:
                        touchDownTime = System.currentTimeMillis();
						((TextView)v).setText(AppContext.getContext().getResources().getString(ResourceIds.StringIds.releaseToSend));
						startTalk(v);
						if (volumeView != null) {
							volumeView.setState(0);
						}
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_OUTSIDE:
						if (talkButtonBackground != null) {
							talkButtonBackground.setColorFilter(null);
						}
						v.invalidate();
                        touchUpTime = System.currentTimeMillis();
                        // Nothing is finished unless setChatViewsClickable found a record overlay.
                        // A hold under 1000 ms posts message 10, which discards the recording with
                        // a short notice. A longer hold stops recording and posts message 9
                        // without a message object, which sends pendingTalkMessage if a time-over
                        // notification stored one.
                        if (recordOverlay != null) {
                            if (touchUpTime - touchDownTime < shortTalkMillis) {
                                Message msgTmp = new Message();
                                msgTmp.what = 10;
                                msgTmp.obj = talkButtonBackground;
                                getUiHandler().sendMessage(msgTmp);
                            } else {
                                KTChat.stopTalk(getAppContext());
                                getUiHandler().sendEmptyMessage(9);
                            }
                        }
						break;
					case MotionEvent.ACTION_MOVE:
						if (volumeView != null) {
							// Touch positions are relative to the button, so the finger must leave
							// it by more than 50 px on some side (for example x = -60) for release
							// to cancel.
							if ((touchX < -50 || touchX > viewWidth + 50)||(touchY < -50 || touchY > viewHeight + 50)) {
								volumeView.setState(1);
								talkButton.setText(AppContext.getContext().getResources().getString(ResourceIds.StringIds.releaseToCancel));
								canSend= false;
							} else {
								volumeView.setState(0);
								talkButton.setText(AppContext.getContext().getResources().getString(ResourceIds.StringIds.releaseToSend));
								canSend = true;
							}
						}
						break;
				}
				return true;
			}
		});
		
		inputEditText.addTextChangedListener(new TextWatcher() {
					
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				
			}
					
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				if(!keyboardVisible){
				}
			}
					
			@Override
			public void afterTextChanged(Editable s) {
				// Typing while the voice input bar is shown resets the bottom area to text mode.
				// The send button replaces the voice button whenever the field holds text.
				if(inputBar.getVisibility() == View.VISIBLE){
					flushPendingNotifications();
				}
				if (inputEditText.getText().toString().length() == 0) {
					sendButtonText.setVisibility(View.GONE);
					voiceButton.setVisibility(View.VISIBLE);
				}else {
					sendButtonText.setVisibility(View.VISIBLE);
					voiceButton.setVisibility(View.GONE);	
				}
				
			}
		});
				
		inputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On gaining focus the field is made focusable again, including in touch mode, and
				// focus is requested both normally and from touch.
				if(hasFocus){
					inputEditText.setFocusable(true);
					inputEditText.setFocusableInTouchMode(true);
					inputEditText.requestFocus();
					inputEditText.requestFocusFromTouch();
				}
			}
		});
		
		registerKeyboardListener();
	}
	
	/**
	 * Looks up every view the page uses. The gallery and photo buttons are hidden when
	 * FeatureSupport reports flags 2048 and 4096 unsupported. It then picks the first layout: type
	 * 1 and plain type 2 show the chat, type 2 with a gameCode shows the error layout until the
	 * group is found, and other types show neither.
	 */
	private void bindViews(View view){
		messageList = (ListView)view.findViewById(ResourceIds.ViewIds.messageList);
		sendButtonText = (TextView)view.findViewById(ResourceIds.ViewIds.sendButton);
		sendButtonText.setOnTouchListener(new TouchListener());
		voiceButton = (ImageView)view.findViewById(ResourceIds.ViewIds.voiceButton);
		inputEditText = (EditText)view.findViewById(ResourceIds.ViewIds.inputEdit);
		functionScrollView = (ScrollView)view.findViewById(ResourceIds.ViewIds.inputScroll);
		bottomBar = (RelativeLayout)view.findViewById(ResourceIds.ViewIds.bottomBar);
		inputBar = (LinearLayout)view.findViewById(ResourceIds.ViewIds.inputBar);
		functionPanelContainer = (FrameLayout)view.findViewById(ResourceIds.ViewIds.functionPanelContainer);
		emojiButton = (ImageView)view.findViewById(ResourceIds.ViewIds.emojiButton);
		toolbar = (LinearLayout)view.findViewById(ResourceIds.ViewIds.toolbar);
		talkButton = (TextView)view.findViewById(ResourceIds.ViewIds.talkButton);
		functionButton = (ImageView)view.findViewById(ResourceIds.ViewIds.functionButton);
		photoButton = (ImageView)view.findViewById(ResourceIds.ViewIds.photoButton);
		galleryButton = (ImageView)view.findViewById(ResourceIds.ViewIds.galleryButton);
		keyboardButton = (ImageView)view.findViewById(ResourceIds.ViewIds.keyboardButton);
		emojiSwitchButton = (ImageView)view.findViewById(ResourceIds.ViewIds.emojiSwitchButton);
		emojiKeyboardButton = (ImageView)view.findViewById(ResourceIds.ViewIds.emojiKeyboardButton);
		talkButton.setOnTouchListener(new TouchListener());
		if(!FeatureSupport.isSupported(2048L)){
			galleryButton.setVisibility(View.GONE);
		}
		if(!FeatureSupport.isSupported(4096L)){
			photoButton.setVisibility(View.GONE);
		}
		
		Display display = ((Activity)getAppContext()).getWindowManager().getDefaultDisplay();
		int w = display.getWidth();
		int h = display.getHeight();

		// The ratios are compared exactly with 1.5, so only displays such as 480x320 or 320x480
		// match. Then, in portrait and with a non-empty groupId, the chat layout gets the
		// chatBottomMargin dimension as its bottom margin.
		float pScale = (float) w / h;
		float LScale = (float) h / w;
		if ((pScale == 1.5 || LScale == 1.5) && !TextUtils.isEmpty(groupId)) {
			RelativeLayout chatLayout = (RelativeLayout) view.findViewById(ResourceIds.ViewIds.chatLayout);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) chatLayout.getLayoutParams();
			if(AppContext.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				layoutParams.bottomMargin = getAppContext().getResources().getDimensionPixelSize(ResourceIds.DimenIds.chatBottomMargin);
			}
		}
		
		switch (chatType) {
		case 1:
			view.findViewById(ResourceIds.ViewIds.errorLayout).setVisibility(View.GONE);
			view.findViewById(ResourceIds.ViewIds.chatLayout).setVisibility(View.VISIBLE);
			break;
		case 2:
			if(gameCode != null){
				view.findViewById(ResourceIds.ViewIds.errorLayout).setVisibility(View.VISIBLE);
				view.findViewById(ResourceIds.ViewIds.chatLayout).setVisibility(View.GONE);
			}else{
				view.findViewById(ResourceIds.ViewIds.errorLayout).setVisibility(View.GONE);
				view.findViewById(ResourceIds.ViewIds.chatLayout).setVisibility(View.VISIBLE);
			}
			break;

		default:
			view.findViewById(ResourceIds.ViewIds.errorLayout).setVisibility(View.GONE);
			view.findViewById(ResourceIds.ViewIds.chatLayout).setVisibility(View.GONE);
			break;
		}
	}
	
	/**
	 * The listener is added to the activity content view rather than this page's view, so
	 * onDestroy must remove it from the same view.
	 */
	private void registerKeyboardListener(){ 
		View contentView = ((Activity)getAppContext()).getWindow().findViewById(android.R.id.content);
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
	}
	
	/**
	 * A time header is shown for the first row, and when the message is more than 300000 ms (five
	 * minutes) after the last row's message; for example, 10:00:00 then 10:06:00 differ by 360000
	 * ms. A message with time 0 or less gets a header only if the list is empty. Outgoing messages
	 * get the current user as sender and become self cells, and incoming ones in a type 1 chat get
	 * the target as sender.
	 */
	private ListItem toListItem(KTChatMessage newMessage) {
		boolean showTime = false;
		if (messageAdapter == null || messageAdapter.getCount() == 0) {
			showTime = true;
		}
		
		if(!showTime && newMessage.time > 0){
			ListItem lastItem = (ListItem)messageAdapter.getItem(messageAdapter.getCount()-1);
			KTChatMessage lastMessage = (KTChatMessage)((ModelHolder)lastItem.getModel()).getModel();
			if(lastMessage != null){
				if((newMessage.time - lastMessage.time) > (5 * 60 * 1000)){
					showTime = true;
				}
			}
		}
		
		ListItem item = null;
		if (ChatSessionHelper.isOutgoing(newMessage)) {
			newMessage.sender = currentUser;
			newMessage.receiver = chatTarget;
			item = new ChatMessageSelfCell(this, newMessage, showTime);
		} else {
			switch (chatType) {
			case 1:
				newMessage.sender = chatTarget;
				newMessage.receiver = currentUser;
				break;
				
			default:
				break;
			}
			
			item = new ChatMessageCell(this, newMessage, showTime);
		}
		return item;
	}

	/**
	 * The key "delete" works as backspace, "dummy" and empty keys insert nothing, and any other
	 * key is converted by EmojiTools and inserted at the cursor.
	 */
	private void insertEmoji(EmojiModel emoji) {
		DensityUtil.hideKeyboard(inputEditText);
		int curPosition = inputEditText.getSelectionStart();
		String emojiKey = emoji.key;

		if ("delete".equals(emojiKey)) {
			String Text = inputEditText.getText().toString();
			String lastTwoAscii = null;
			if (curPosition > 0) {
				String lastAscii = Text.substring(curPosition-1, curPosition);
				if (curPosition >= 2) {
					lastTwoAscii = Text.substring(curPosition-2, curPosition);
				}
				
				//去掉Emoji
				Pattern patten = Pattern.compile("[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]|\u2b55\ufe0f",
						Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
				// Deletes one char unless the last char alone does not match but the last two do,
				// as with an emoji stored as a surrogate pair. For example, "a" plus a two-char
				// emoji with the cursor after it loses both chars, while "ab" loses only "b".
				// Symbols in U+2600 to U+27FF are single chars and match alone.
				if (patten.matcher(lastAscii).find() || lastTwoAscii == null || !patten.matcher(lastTwoAscii).find()) {
					inputEditText.getText().delete(curPosition-1, curPosition);
				}else {
					inputEditText.getText().delete(curPosition - 2, curPosition);
				}
			}
		} else if(!"dummy".equals(emojiKey) && !TextUtils.isEmpty(emojiKey)){
			CharSequence emojaString = EmojiTools.getEmoji(getAppContext(), (CharSequence) emojiKey);
			inputEditText.getText().insert(curPosition, emojaString);
		}
		
	}
	
	/**
	 * Same header and sender rules as toListItem, except that the five-minute gap is measured
	 * against the previous message in this batch and the first message of the batch always gets a
	 * header. A null list gives an empty result.
	 */
	private ArrayList<ListItem> toListItems(ArrayList<KTChatMessage> models) {
		int len = models == null ? 0 : models.size();
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		for (int i = 0; i < len; i++) {
			KTChatMessage tm = models.get(i);
			boolean ifOutgoing = false,ifShowTime = i==0?true:false;
			if(!ifShowTime){
				if((tm.time - models.get(i-1).time) > (5 * 60 * 1000)){
					ifShowTime = true;
				}
			}
			ifOutgoing = ChatSessionHelper.isOutgoing(tm);
			
			if (ifOutgoing) {
				tm.sender = currentUser;
				tm.receiver = chatTarget;
				ChatMessageSelfCell item = new ChatMessageSelfCell(this, tm, ifShowTime);
				items.add(item);
			} else {
				switch (chatType) {
				case 1:
					tm.receiver = currentUser;
					tm.sender = chatTarget;
					break;

				default:
					break;
				}
				
				ChatMessageCell item = new ChatMessageCell(this, tm,ifShowTime);
				items.add(item);
			}
		}
		return items;
	}
	
	/**
	 * before = true inserts the batch at position 0 for older messages from a refresh; otherwise
	 * the batch is appended. The first call creates the adapter and selects its last row. Whether
	 * the list was at its last row is measured before the change.
	 */
	private void refreshList(ArrayList<ListItem> addItems,boolean before) {
		if (messageList == null){
			return;
		}
		
		int lastVisiblePosition = messageList.getLastVisiblePosition();
		boolean autoScrollDown = (lastVisiblePosition == (messageAdapter == null ? 0 : messageAdapter
				.getCount() - 1));
		if (autoScrollDown) {
			messageList.setSelection(messageAdapter.getCount()-1);
			messageList.smoothScrollToPosition(messageAdapter.getCount()-1);
		}
		if (messageAdapter == null) {
			messageAdapter = new ItemAdapter(getAppContext(), messageList,addItems);
			messageList.setAdapter(messageAdapter);
			messageAdapter.notifyDataSetChanged();
			messageList.setSelection(messageAdapter.getCount()-1);
		} else if(before){
			messageAdapter.insertItems(addItems, 0);
			messageAdapter.notifyDataSetChanged();
		}else{
			messageAdapter.addItems(addItems);
			messageAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * @param item
     * @param scrollDown
	 */
	private void appendItem(ListItem item,boolean scrollDown) {
		if (messageList == null) {
			return;
		}
		// scrollDown = true forces a scroll to the new row. Otherwise the list follows only if its
		// last row was visible before the append, so a reader scrolled up is left in place.
		boolean autoScrollDown = true;
		if(!scrollDown){
			int lastVisiblePosition = messageList.getLastVisiblePosition();
			autoScrollDown = (lastVisiblePosition == (messageAdapter == null ? 0 : messageAdapter
					.getCount() - 1));
		}
		
		if (messageAdapter == null) {
			ArrayList<ListItem> items = new ArrayList<ListItem>();
			items.add(item);
			messageAdapter = new ItemAdapter(getAppContext(), messageList,items);
			messageList.setAdapter(messageAdapter);
			messageAdapter.notifyDataSetChanged();
		} else{
			messageAdapter.addItem(item);
			messageAdapter.notifyDataSetChanged();
		}
		
		if (autoScrollDown) {
			messageList.setSelection(messageAdapter.getCount()-1);
			messageList.smoothScrollToPosition(messageAdapter.getCount()-1);
		}
	}
	
	/**
	 * Shows a confirm dialog naming the target. Only the confirm button calls KTChat.blockUser,
	 * whose result arrives as the block success or failed notification.
	 */
	private void confirmBlockUser(final KTChatTarget target) {
		String template = AppContext.getContext().getString(ResourceIds.StringIds.blockUserConfirm);
		String message = StringFormatter.format(template, new Object[]{target.displayName()});
		
		DialogUtils.showConfirmDialogByIds(
				getAppContext(),
				AppContext.getContext().getString(ResourceIds.StringIds.blockUserTitle),
				message,
				ResourceIds.StringIds.confirm,
				ResourceIds.StringIds.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						KTChat.blockUser(getAppContext(), (KTChatUser)target);
					}
				},
				true);
	}
	
	/**
	 * Type 1 gets the user title with the more menu, type 2 gets the group title, and other types
	 * get default toolbar options.
	 */
	@Override
	protected View createTitlebar(Context context) {
		ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
		switch (chatType) {
		case 1:
			configureUserTitle(options);
			break;
			
		case 2:
			configureTitle(options);
			break;
        default:
            break;
		}
		
		return ToolbarFactory.inflateToolbar(context, this, options);
	}
	
	/**
	 * Uses the generic group-chat string while the group target is not yet known. The back button
	 * is shown only when there is no gameCode.
	 */
	private void configureTitle(ToolbarFactory.ToolbarOptions options){
		if(chatTarget != null){
			options.titleText = chatTarget.displayName();
		}else{
			options.titleText = AppContext.getContext().getString(ResourceIds.StringIds.groupChat);
		}
		if(gameCode == null){
			options.showBackButton = true;
		}
	}
	
	/**
	 * Uses the blocked-user template when the target is blocked. The more button opens a popup
	 * anchored at the title bar's right edge with profile and block entries; block is dropped when
	 * the target is already blocked. The profile page and the popup are shown only if this page is
	 * not destroyed.
	 */
	private void configureUserTitle(ToolbarFactory.ToolbarOptions options) {
		if (((KTChatUser)chatTarget).isBlocked) {
			String template = AppContext.getContext().getString(ResourceIds.StringIds.blockedUserTitle);
			options.titleText = StringFormatter.format(template, new Object[]{chatTarget.displayName()});
		}else {
			options.titleText = chatTarget.displayName();
		}

		options.showBackButton = true;
		options.addButton(ResourceIds.DrawableIds.moreButton, new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                DensityUtil.hideKeyboard(getRootView());
                Activity act = (Activity) AppContext.getContext();
                MenuInflater mi = act.getMenuInflater();
                Menu menu = new ActionMenu(act);
                mi.inflate(ResourceIds.MenuIds.userChatMenu, menu);

                if (((KTChatUser) chatTarget).isBlocked) {
                    menu.removeItem(ResourceIds.ViewIds.menuBlock);
                }

                PopupMenuHelper.MenuOptions options = new PopupMenuHelper.MenuOptions();
                View anchor = getTitlebar();
                options.anchorView = anchor;
                options.offsetX = anchor.getWidth();
                options.listener = new ActionDialog.ActionListener() {
                    @Override
                    public void onDismiss(ActionDialog dialog) {
                    }

                    @Override
                    public void onItemChosen(ActionDialog dialog, MenuItem item) {
                        // 打开小弹框前，停止播放语音
                        KTChat.stopPlay(getAppContext());
                        int id = item.getItemId();

                        if (id == ResourceIds.ViewIds.menuProfile) {
                            Context context = AppContext.getContext();
                            UserModel user = new UserModel();
                            user.userId = chatTarget.getId();

                            HashMap<String, Object> params = new HashMap<String, Object>();
                            params.put("model", user);
                            UserProfilePage profileController = new UserProfilePage(context, null, params);
                            if (!isDestroyed()) {
                                pushController(context, profileController);
                            }
                        } else if (id == ResourceIds.ViewIds.menuBlock) {
                            confirmBlockUser(chatTarget);
                        }
                    }
                };

                options.menu = menu;
                if (!isDestroyed()) {
                    showPopupMenu(options);
                }
            }
        });
	}
	
	/**
	 * Acts only when the function panel is hidden: it anchors the bottom bar to the parent bottom
	 * and hides the voice input bar.
	 */
	public void resetInputLayout() {
		if (functionPanelContainer.getVisibility() == View.GONE) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			bottomBar.setLayoutParams(layoutParams);
			inputBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Anchors the bottom bar to the parent bottom and hides the function panel container, whatever
	 * the current state is.
	 */
	public void applyStatusBarMargin() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        bottomBar.setLayoutParams(layoutParams);
        functionPanelContainer.setVisibility(View.GONE);
	}
	
	/**
	 * Handles the ids listed in getClickableIds. The voice and function buttons move the bottom
	 * bar above the input bar or the function panel; ALIGN_PARENT_BOTTOM is cleared with 0 first
	 * so it does not compete with ABOVE. The emoji button brings in the talk and keyboard buttons,
	 * and the three keyboard-style buttons return to text mode.
	 */
	@Override
	public void onClick2(View v) {
		int id = v.getId();
		final Activity activity = (Activity) AppContext.getContext();
		if(id == ResourceIds.ViewIds.voiceButton){
			flushPendingNotifications();
			keyboardVisible = false;
			emojiKeyboardButton.setVisibility(View.VISIBLE);
			toolbar.setVisibility(View.GONE);
			DensityUtil.hideKeyboard(getRootView());
			RelativeLayout.LayoutParams paramKeyboard = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
			paramKeyboard.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			paramKeyboard.addRule(RelativeLayout.ABOVE, ResourceIds.ViewIds.inputBar);
			bottomBar.setLayoutParams(paramKeyboard);
			inputBar.setVisibility(View.VISIBLE);
			functionPanelContainer.setVisibility(View.GONE);
		}
		//文字输入界面发送按钮
		else if(id == ResourceIds.ViewIds.sendButton){
			resetInputLayout();
			sendTextMessage();
		}
		else if(id == ResourceIds.ViewIds.photoButton){
			// Taking a photo needs mounted external storage; otherwise only a toast is shown.
			boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			if(sdCardExist){
				flushPendingNotifications();
				openImagePicker(activity,null);
			}else{
				StringFormatter.showToast(ResourceIds.StringIds.noSdCard);
			}
		}
		else if(id == ResourceIds.ViewIds.galleryButton){
			// Only the first picked image is previewed and remembered. The observer added here
			// makes handleNotification send it once the preview finishes. In group mode
			// SoundManager is disabled as the gallery opens.
			ImagePicker.pickImages((Activity)getAppContext(),false,new ImagePicker.PickCallback() {
				
				@Override
				public void onImagesPicked(byte fromType, ArrayList<ImageModel> picked) {
					NotificationCenter.addObserver(ChatController2.this, "kt_image_preview_finish");
					PageUtils.previewImageSource(getAppContext().getContentResolver(), picked.get(0).uri);
					selectedImagePath = picked.get(0).path;
				}
			});

			if(!TextUtils.isEmpty(groupId)){
				SoundManager.setEnabled(false);
			}
		}
		else if(id == ResourceIds.ViewIds.emojiButton){

			flushPendingNotifications();
			DensityUtil.hideKeyboard(getRootView());
			emojiButton.setVisibility(View.GONE);
			talkButton.setVisibility(View.VISIBLE);
			functionScrollView.setVisibility(View.GONE);
			keyboardButton.setVisibility(View.VISIBLE);
			keyboardVisible = false;
		}
		//点击功能按钮
		else if(id == ResourceIds.ViewIds.functionButton){
			flushPendingNotifications();
			functionButton.setVisibility(View.GONE);
			emojiSwitchButton.setVisibility(View.VISIBLE);
			keyboardVisible = false;
			DensityUtil.hideKeyboard(getRootView());
			functionPanelContainer.setVisibility(View.VISIBLE);
			functionPanelContainer.removeAllViews();
			functionPanelContainer.addView(functionPanel.getView());
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,0);
			layoutParams.addRule(RelativeLayout.ABOVE, ResourceIds.ViewIds.functionPanelContainer);
			bottomBar.setLayoutParams(layoutParams);
			inputBar.setVisibility(View.GONE);
		}else if(id == ResourceIds.ViewIds.keyboardButton || id == ResourceIds.ViewIds.emojiSwitchButton || id == ResourceIds.ViewIds.emojiKeyboardButton){
			flushPendingNotifications();
			DensityUtil.hideKeyboard(getAppContext());
		}
		
	}
		
	/**
	 * 恢复文字输入状态时设置按钮显示状态
	 */
	public void flushPendingNotifications() {
		// Called before most input-mode switches in onClick2, and when text changes while the
		// voice bar is shown, so each switch starts from the text layout. The final two calls
		// leave the bottom bar at the parent bottom with both panels hidden.
		keyboardVisible = true;
		functionScrollView.setVisibility(View.VISIBLE);
		inputEditText.setFocusable(true);
		inputEditText.setFocusableInTouchMode(true);
		inputEditText.requestFocus();
		keyboardButton.setVisibility(View.GONE);
		emojiSwitchButton.setVisibility(View.GONE);
		emojiKeyboardButton.setVisibility(View.GONE);
		talkButton.setVisibility(View.GONE);
		emojiButton.setVisibility(View.VISIBLE);
		functionButton.setVisibility(View.VISIBLE);
		toolbar.setVisibility(View.VISIBLE);
		sendButtonText.setVisibility(View.GONE);
		voiceButton.setVisibility(View.VISIBLE);
		resetInputLayout();
		applyStatusBarMargin();
	}
	
	/**
	 * Opens the picker limited to one image. Its listener restores the input layout and sends each
	 * returned image that has a path.
	 */
	public void openImagePicker(Activity activity,String sdPath){
		HashMap<String,Object> params = new HashMap<String, Object>();
		params.put("imageMaxCount", 1);
		params.put("photoRequestListener", new PhotoPickListener() {

			@Override
			public void onImagesPicked(ArrayList<ImageModel> images) {
				resetInputLayout();
				if(images != null){
					sendImages(images);

				}
			}
		});

		ImagePickerPage controller = new ImagePickerPage(AppContext.getContext(), null, params);
		present(controller);
	}
	
	/**
	 * Prefers the large image path and falls back to media.path; an empty result does nothing. An
	 * existing file opens in the preview page. A missing file is downloaded when ifDownload is
	 * true, and the download-success handler calls back here with ifDownload false, so a second
	 * miss does not download again.
	 */
	private void openImage(KTChatMessage message,boolean ifDownload){
		String path = message.media.largeImagePath;
		if(TextUtils.isEmpty(path)){
			path = message.media.path;
		}
		
		if(!TextUtils.isEmpty(path)){
			File f = new File(path);
			if(f.exists()){
				ImageModel image = new ImageModel();
				image.path=path;
				Intent intent = new Intent();
				HashMap<String,Object> params = new HashMap<String, Object>();
				intent.putExtra("image_isPreview", true);
				params.put("image_single_url", image);
				PageUtils.showImagePreview(intent, params, ChatController2.this);
			}else {
				if(ifDownload){
					blockInput();
					KTChat.downloadMessage(getAppContext(), message);
				}
			}
		}
	}
	
	/**
	 * Takes media.path first, the reverse of openImage. An existing file is played on the executor
	 * after playDelayMillis (200 ms). Before playing, its id is added to the read-audio set if the
	 * message is less than 7*24*60*60*1000 = 604800000 ms old, a value that stays within int
	 * range. A missing file is downloaded, and playback resumes in the download-success handler.
	 */
	private void playAudio(final KTChatMessage message,boolean ifDownload){
		String path =  message.media.path;
		if(TextUtils.isEmpty(path)){
			path = message.media.largeImagePath;
		}
		
		if(!TextUtils.isEmpty(path)){
			File f = new File(path);
			if(f.exists()){
				StringFormatter.getExecutor().execute(new Runnable() {

					@Override
					public void run() {
						try {
							Thread.sleep(playDelayMillis);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						String id = message.messageId;
						JSONObject readAudioIds = ChatSessionHelper.getReadAudioIds();
						if(!readAudioIds.has(id)){
							if ((System.currentTimeMillis() - message.time) < 7 * 24 * 60 * 60 *1000) {
								try {
									readAudioIds.put(id, message.time);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						KTChat.playMessage(getAppContext(), message);
					}
				});
			}else{
				if(ifDownload){
					blockInput();
					KTChat.downloadMessage(getAppContext(), message);
				}
			}
		}
	}

	/**
	 * Copy is offered only for type 3 messages, the type sendTextMessage uses for text. Delete
	 * stops playback, deletes the message, removes its row and, for incoming messages, drops its
	 * id from the read-audio set. The popup is offset to the middle of the row view; a 600x120 row
	 * gives offsets 300 and -60.
	 */
	private void showMessageMenu(Object obj,ListItem item){
		final KTChatMessage msg = (KTChatMessage)obj;
		Activity act = (Activity)AppContext.getContext();
		MenuInflater mi = act.getMenuInflater();
		Menu menu = new ActionMenu(act);
		mi.inflate(ResourceIds.MenuIds.messageMenu, menu);

		if(msg.type != 3){
			menu.removeItem(ResourceIds.ViewIds.menuCopy);
		}
		final ListItem finalItem = item;
		PopupMenuHelper.MenuOptions options = new PopupMenuHelper.MenuOptions();
		options.menu = menu;
		View v = PageUtils.findViewForItem(messageList, item);
		options.anchorView = v;				
		options.gravity = 1;
		options.offsetX = (v.getWidth()/2);
		options.offsetY = -(v.getHeight()/2);
		options.listener = new ActionDialog.ActionListener() {					
			@Override
			public void onDismiss(ActionDialog dialog) {
			}
			@Override
			public void onItemChosen(ActionDialog dialog, MenuItem item) {
				if(item.getItemId() == ResourceIds.ViewIds.menuCopy){
					copyToClipboard(msg.text);
				}else if(item.getItemId() == ResourceIds.ViewIds.menuDelete){
					KTChat.stopPlay(getAppContext());
					KTChat.deleteMessage(getAppContext(), msg);
					if(messageList != null){
						messageAdapter.removeItem(finalItem);
						messageAdapter.notifyDataSetChanged();
					}
					if(!ChatSessionHelper.isOutgoing(msg)){
						JSONObject readAudioIds = ChatSessionHelper.getReadAudioIds();
						String id = msg.messageId;
						if(readAudioIds.has(id)){
							readAudioIds.remove(id);
						}
					}
				}

			}
		};

		showPopupMenu(options);
	}
	
	/**
	 * Empty text is not copied; non-empty text goes to the text ClipboardManager from the platform
	 * clipboard service.
	 */
	protected void copyToClipboard(String text) {
		if (text.length() > 0) {
			ClipboardManager cm = (ClipboardManager)AppContext.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setText(text);
		}
	}

	@Override
	protected void getManager() {
		
	}
	
	@Override
	protected int[] getClickableIds() {
		return new int[]{
			ResourceIds.ViewIds.voiceButton,
			ResourceIds.ViewIds.sendButton,
			ResourceIds.ViewIds.photoButton,
			ResourceIds.ViewIds.galleryButton,
			ResourceIds.ViewIds.keyboardButton,
			ResourceIds.ViewIds.emojiSwitchButton,
			ResourceIds.ViewIds.emojiKeyboardButton,
			ResourceIds.ViewIds.emojiButton,
			ResourceIds.ViewIds.functionButton};
	}
	
	/**
	 * Stops playback and clears the current chat id before deactivating the session. If
	 * sessionChanged was set, the session-changed notification is posted before the layout
	 * listener is removed and the base class is destroyed.
	 */
	@Override
	public void onDestroy(Context context) {
		KTChat.stopPlay(getAppContext());
		ChatSessionHelper.setCurrentChatId(null);
		KTChat.deactivateSession(context, chatTarget);
		if (sessionChanged) {
			Notification notification = new Notification("kt.chat.session.content.changed");
			notification.data = chatTarget;
			NotificationCenter.post(notification);
		}
		
		View contentView = ((Activity)getAppContext()).getWindow().findViewById(android.R.id.content);
		contentView.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
		super.onDestroy(context);
	}
	
	/**
	 * Sends one image message for each model with a non-null path; a null list sends nothing.
	 */
	private void sendImages(ArrayList<ImageModel> images){
		if(images != null ){
			for (ImageModel imageUrl : images) {
				if (imageUrl.path != null) {
					sendImageMessage(imageUrl.path);
				}
			}
		}
	}
		
	/**
	 * Builds a type 2 message with status 3 whose media path and large path are both the local
	 * file. The current input text goes along as its text, and the field is then cleared. The
	 * extra JSON carries the sender nickname and avatar URL, encoded with the platform default
	 * charset. The new row is appended with a forced scroll.
	 */
	private void sendImageMessage(String path) {
		scrollToBottom(true);
		String msgText = inputEditText.getText().toString();
		KTChatMessage message = new KTChatMessage();
		message.text = msgText;
		message.receiver = chatTarget;
		message.sender = currentUser;
		message.type = 2;
		message.status = 3;
		JSONObject extraJson = new JSONObject();
		UserModel curLoginUser = LoginManager.getLoginUser();
		try {
			extraJson.putOpt("sender_nickname", curLoginUser.nickname);
			extraJson.putOpt("sender_headurl", curLoginUser.headUrl);
			message.setExtra(extraJson.toString().getBytes());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		KTChatMedia media = new KTChatMedia();
		media.path = path;
		media.largeImagePath = path;
		message.media = media;
		KTChat.sendMessage(getAppContext(), message);
		inputEditText.setText("");
		appendItem(toListItem(message), true);
	}
	
	/**
	 * Text over 500 chars is cut to the first 500, so 620 chars become 500. The message is built
	 * like an image message but with type 3 and no media.
	 */
	private void sendTextMessage() {
		scrollToBottom(true);
		String msgText = inputEditText.getText().toString();
		if(msgText.length() > 500){
			msgText = msgText.substring(0,500);
		}
		KTChatMessage message = new KTChatMessage();
		message.text = msgText;
		message.receiver = chatTarget;
		message.sender = currentUser;
		message.type = 3;
		message.status = 3;
		JSONObject extraJson = new JSONObject();
		UserModel curLoginUser = LoginManager.getLoginUser();
		try {
			extraJson.putOpt("sender_nickname", curLoginUser.nickname);
			extraJson.putOpt("sender_headurl", curLoginUser.headUrl);
			message.setExtra(extraJson.toString().getBytes());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		KTChat.sendMessage(getAppContext(), message);
		inputEditText.setText("");
		appendItem(toListItem(message), true);
	}
	
	@Override
	public void handleNotification(Notification notification) {
		// Any received message counts as a session change, even one for another chat. A user
		// message is shown only if it came from the target, and a group message only if it was
		// addressed to this group; shown messages are marked read.
		if (notification.matches("kt.chat.message.receive_success")) {
			sessionChanged = true;
			KTChatMessage message = (KTChatMessage)notification.data;
			KTChatTarget receiver = message.receiver;
			if (receiver instanceof KTChatUser) {
				if (message.sender.getId().equals(chatTarget.getId())) {
					message.sender = chatTarget;
					message.receiver = currentUser;
					appendItem(toListItem((KTChatMessage) notification.data), false);
					KTChat.markMessageAsRead(getAppContext(), message);
					sessionChanged = true;
				}
			}else if (receiver instanceof KTChatGroup) {
				if (receiver.getId().equals(chatTarget.getId())) {
					appendItem(toListItem((KTChatMessage) notification.data), false);
					KTChat.markMessageAsRead(getAppContext(), message);
					sessionChanged = true;
				}
			}
		} else if (notification.matches("kt.chat.message.send.success")) {
			KTLog.d("KTChatController", "KTChatController.sendMessageSuccess");
			sessionChanged = true;
			KTChatMessage msg = (KTChatMessage) notification.data;
			String recordId = msg.recordId;
			if(messageAdapter != null){
				ListItem item = messageAdapter.findItemByRecordId(recordId);
				if (item != null) {
					item.onEvent(0, 0, notification.data);

					int index = messageAdapter.indexOfRecordId(msg.recordId);
					if(index > 0){
						ListItem lastItem = (ListItem)messageAdapter.getItem(index-1);
						KTChatMessage lastMessage = (KTChatMessage)((ModelHolder)lastItem.getModel()).getModel();
						if(lastMessage != null){
							if((msg.time - lastMessage.time) > (5 * 60 * 1000)){
								item.onEvent(4, notification.code, notification.data);
							}
						}
					}
					KTLog.d("KTChatController", "KTChatController.refreshItem");
					item.onEvent(202, 0, PageUtils.findViewForItem(messageList, item));
				}
			}
		} else if (notification.matches("kt.chat.message.send.failed")) {
			sessionChanged = true;
			KTChatMessage msg = (KTChatMessage)notification.data;
			String recordId = msg.recordId;
			ListItem item = messageAdapter.findItemByRecordId(recordId);
			if (item != null) {
				item.onEvent(1, notification.code, notification.data);
				item.onEvent(202, notification.code, PageUtils.findViewForItem(messageList, item));
			}
		} else if (notification.matches("kt.chat.messages.load.success")) {
			getPullRefreshView().onRefreshComplete();
			ArrayList<KTChatMessage> messages = (ArrayList<KTChatMessage>) notification.data;
			
			if (messages == null || messages.isEmpty()) {
				return;
			}
			for (KTChatMessage msg : messages) {
				if (ChatSessionHelper.isOutgoing(msg)) {
					ChatSessionHelper.setCurrentUser(LoginManager.getLoginUser(), (KTChatUser)msg.sender);
				}else {
					switch (chatType) {
					case 1:
						msg.sender = chatTarget;
						break;

					default:
						break;
					}
					if(msg.status == 1){
						KTChat.markMessageAsRead(getAppContext(), msg);
						sessionChanged = true;
					}
				}
			}
			
			// Removes from the end of the loaded list as many messages as the adapter already
			// holds, then inserts the rest at the top. With 20 rows shown and 35 messages loaded,
			// the 15 oldest are prepended.
			if(messageAdapter != null && messageAdapter.getCount() > 0){
					for (int i = messageAdapter.getCount(); i > 0; i--) {
						if (messages.size()!=0) {
							messages.remove(messages.size()-1);
						}
					}
				scrollToBottom(false);
			}
			refreshList(toListItems(messages),true);
			
		} else if (notification.matches("kt.chat.messages.load.failed")) {
			getPullRefreshView().onRefreshComplete();
		} else if(notification.matches("kt.chat.messages.get.success")){
			// A completed fetch is followed by a local request whose result comes back as load
			// success.
			KTChat.requestMessages(getAppContext(), chatTarget, false);
		} else if (notification.matches("kt.chat.messages.download.success")) {
			// Type 2 downloads open the image without another download. Any other type is added to
			// the read-audio set if less than seven days old, then played.
			unblockInput();
			KTChatMessage downMsg = (KTChatMessage)notification.data;
			if(downMsg.type == 2){
				openImage(downMsg,false);
			}else{
				
				String id = downMsg.messageId;
				JSONObject readAudioIds = ChatSessionHelper.getReadAudioIds();
				if(!readAudioIds.has(id)){
					if ((System.currentTimeMillis() - downMsg.time) < 7 * 24 * 60 * 60 *1000) {
						try {
							readAudioIds.put(id, downMsg.time);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				KTChat.playMessage(getAppContext(), downMsg);
			}
		} else if (notification.matches("kt.chat.messages.download.failed")) {
			unblockInput();
		}	else if (notification.matches("kt.chat.user.block.success")) {
			unblockInput();
			((KTChatUser)chatTarget).isBlocked = true;
			refreshTitlebar();
		}	else if (notification.matches("kt.chat.user.block.failed")) {
			unblockInput();
			StringFormatter.showToast(ResourceIds.StringIds.blockUserFailed);
		}	else if (notification.matches("kt.chat.userinfo.get.success")) {
			unblockInput();
			KTChatUser user = (KTChatUser)notification.data;
			if (user.userId.equals(((KTChatUser)chatTarget).userId)) {
				((KTChatUser)chatTarget).isBlocked = user.isBlocked;
				refreshTitlebar();
			}
		}	else if (notification.matches("kt.chat.userinfo.get.failed")) {
			unblockInput();
		}	else if (notification.matches("kt.chat.user.logout.success")) {
			// Resets any recording in progress before pushing the login prompt.
			stopTalk();
			LoginPromptController controller = new LoginPromptController(getAppContext(), new Intent());
			pushController(getAppContext(), controller);
		} else if (notification.matches("kt.chat.talk.stopped")) {
            // Sorts the stopped recording by duration. At least 60000 ms is kept as
            // pendingTalkMessage. Over 1000 ms and under 60000 ms posts message 9 carrying it.
            // 1000 ms or less, for example 800 ms, is not sent.
            long len = ((KTChatMessage)notification.data).media.duration;
            if( len >= maxTalkMillis){
                pendingTalkMessage = (KTChatMessage)notification.data;

            }else if(len < maxTalkMillis && len > shortTalkMillis){
                Message msgTmp = new Message();
                msgTmp.what = 9;
                msgTmp.obj = notification.data;
		        getUiHandler().sendMessage(msgTmp);
				
				ElmeTia.OnSoundStopListener oss = CoreSdk.getInstance().getSoundStopListener();
				if(oss != null){
					oss.onSoundStop();
				}
            }else if(CoreSdk.getInstance().getSoundStopListener() != null){
				CoreSdk.getInstance().getSoundStopListener().onSoundStop(); // too short: dropped, the game's sound comes back
            }
			
		} else if (notification.matches("kt.chat.talk.started")) {
			//录音时暂停游戏声音
			ElmeTia.OnSoundStartListener oss = CoreSdk.getInstance().getSoundStartListener();
			if(oss != null){
				oss.onSoundStart();
			}
			// Starts a one-second timer with no initial delay. While talkSecondsElapsed is at most
			// 60 it posts message 8 with the count; after that it posts message 2. Starting at 1,
			// the first tick shows 1 and the 61st tick switches to message 2; releaseTimer cancels
			// it.
			volumeTimer = new Timer();
			volumeTimerTask = new TimerTask() {
				public void run() {
					Message msgTmp = new Message();
					if (talkSecondsElapsed > (maxTalkMillis / 1000)) {
                        msgTmp.what = 2;
					}else{
						msgTmp.what = 8;
						msgTmp.arg1 = talkSecondsElapsed;
						msgTmp.obj = talkButtonBackground;
					}
					getUiHandler().sendMessage(msgTmp);
					talkSecondsElapsed++;
				}
			};
			volumeTimer.schedule(volumeTimerTask, 0, 1000);
			
		}else if(notification.matches("kt.chat.talk.start.failed")){
			// Restores outside sound, reports the failure, and stops both the recorder and the
			// local recording state.
			ElmeTia.OnSoundStopListener oss = CoreSdk.getInstance().getSoundStopListener();
			if(oss != null){
				oss.onSoundStop();
			}
			StringFormatter.showToast(getAppContext().getResources().getString(ResourceIds.StringIds.talkStartFailed));
			KTChat.stopTalk(getAppContext());
			stopTalk();
		}else if(notification.matches("kt.chat.message.play.failed")){
			// Refreshes the failed row and removes it from the queue; if that throws, the queue is
			// cleared instead.
			ElmeTia.OnSoundStopListener oss = CoreSdk.getInstance().getSoundStopListener();
			if(oss != null){
				oss.onSoundStop();
			}
			
			try {
				refreshPlayingItem((KTChatMessage)notification.data);
				playQueue.remove(notification.data);
			} catch (Exception e) {
				playQueue.clear();
				e.printStackTrace();
			}
		}else if(notification.matches("kt.chat.message.play.started")){
			ElmeTia.OnSoundStartListener oss = CoreSdk.getInstance().getSoundStartListener();
			if(oss != null){
				// audioPlaying is set only when a start listener is registered, so onFinish calls
				// the stop listener only in that case.
				audioPlaying = true;
				oss.onSoundStart();
			}
		} else if (notification.matches("kt.chat.message.play.stopped")) {
			// Keeps only the newest queued message and refreshes the rows of the others; with a
			// single entry, it refreshes that row and empties the queue. For example, [A, B]
			// refreshes A and leaves [B].
			if(playQueue.size()>1){
				for (int i = 0; i < playQueue.size(); i++) {
					if(playQueue.size() - 1 == i){
						continue; 
					}
					refreshPlayingItem(playQueue.get(i));
				}
				KTChatMessage playingMsg = playQueue.get(playQueue.size()-1);
				playQueue.clear();
				playQueue.add(playingMsg);
			}else if(playQueue.size() == 1){
				refreshPlayingItem(playQueue.remove(0));
			}

			ElmeTia.OnSoundStopListener oss = CoreSdk.getInstance().getSoundStopListener();
			if(oss != null){
				audioPlaying = false;
				oss.onSoundStop();
			}
		} else if (notification.matches("kt.chat.message.play.updated") || notification.matches("kt.chat.message.play.stop.failed")) {
		} else if (notification.matches("kt.chat.talk.stop.failed")) {
			// A recording whose stop failed is stopped again and deleted, and outside sound is
			// restored.
			KTChatMessage dMsg = (KTChatMessage)notification.data;
			KTChat.stopTalk(getAppContext());
			KTChat.deleteMessage(getAppContext(), dMsg);
			ElmeTia.OnSoundStopListener oss = CoreSdk.getInstance().getSoundStopListener();
			if (oss != null) {
				oss.onSoundStop();
			}
		}else if (notification.matches("kt.chat.message.markasread.success")) {
			// Only type 1 messages are handled: the status becomes 2 and the matching row gets
			// events 102 and 202.
			if(messageAdapter != null){
				KTChatMessage msg = (KTChatMessage)notification.data;
				if(msg != null && msg.type == 1){
					msg.status = 2;
					String recordId = msg.recordId;
					
					ListItem item = messageAdapter.findItemByRecordId(recordId);
					if (item != null) {
						item.onEvent(102, 0, notification.data);
						item.onEvent(202, 0, PageUtils.findViewForItem(messageList, item));
					}
				}
			}
		} else if (notification.matches("kt.chat.talk.stop.time.over")) {
			// Kept until a release posts message 9 without an object, which then sends it.
			pendingTalkMessage = (KTChatMessage)notification.data;
		}else if(notification.matches("kt.activity.pause")){
			// While paused, a recording finished through message 9 is deleted instead of sent.
			isPaused = true;
			KTChat.stopPlay(getAppContext());
		}else if(notification.matches("kt.activity.resume")){
			isPaused = false;
		}else if(notification.matches("kt.chat.groupinfo.request.success")){
			// Accepts only the group matching groupId. It becomes chatTarget, starts the session,
			// the avatar-gated message load and the chat layout, and begins observing the
			// guild-logout notification.
			KTChatGroup chatGroup = (KTChatGroup)notification.data;
			if((groupId != null) && TextUtils.equals(chatGroup.getId(), groupId)){
				chatTarget = chatGroup;

				NotificationCenter.addObserver(ChatController2.this, "kt.indle.guild.user.logout");
				
				initChatSession(getAppContext());
				hideFooter();
				showGroupChat();
			}
		}else if(notification.matches("kt.chat.groupinfo.request.failed")){
			KTChatGroup chatGroup = (KTChatGroup)notification.data;
			if((groupId != null) && TextUtils.equals(chatGroup.getId(), groupId)){
				showError(getAppContext().getResources().getString(ResourceIds.StringIds.groupChatUnavailable));	
			}
		}else if(notification.matches("kt.indle.guild.user.logout")){
			showError(getAppContext().getResources().getString(ResourceIds.StringIds.groupChatUnavailable));	
		}else if(notification.matches("kt_image_preview_finish")){
			// Sends the gallery image remembered in onClick2 once its preview closes.
			sendImageMessage(selectedImagePath);
		}
	}
	
	/**
	 * Sends event 201 with the message and event 202 with the row view to the row with the same
	 * record id. A null message, no adapter or no matching row does nothing.
	 */
	private void refreshPlayingItem(KTChatMessage playingMessage) {
		if (playingMessage == null) {
			return;
		}
		if (messageAdapter == null) {
			return;
		}
		String recordId = playingMessage.recordId;
		ListItem item = messageAdapter.findItemByRecordId(recordId);
		if (item != null) {
			item.onEvent(201, 0, playingMessage);
			item.onEvent(202, 0, PageUtils.findViewForItem(messageList, item));
		}
	}
	
	/**
	 * The row is appended before sending; after sendMessage it is looked up by record id for
	 * events 8 and 202. A recording cancelled by dragging out (canSend false) is stopped and
	 * deleted instead. canSend is reset either way for the next recording.
	 */
	private void sendOrStopMessage(KTChatMessage msg){
		if(canSend){
			appendItem(toListItem(msg), true);

			JSONObject extraJson = new JSONObject();
			UserModel curLoginUser = LoginManager.getLoginUser();
			try {
				extraJson.putOpt("sender_nickname", curLoginUser.nickname);
				extraJson.putOpt("sender_headurl", curLoginUser.headUrl);
				msg.setExtra(extraJson.toString().getBytes());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			KTChat.sendMessage(getAppContext(), msg);
			
			String id = msg.recordId;
			if(messageAdapter != null){
				ListItem item = messageAdapter.findItemByRecordId(id);
				if (item != null) {
					item.onEvent(8, 0, msg);
					item.onEvent(202, 0, PageUtils.findViewForItem(messageList, item));
				}
			}
		}else{
			KTChat.stopTalk(getAppContext());
			KTChat.deleteMessage(getAppContext(), msg);
		}
		canSend = true;
	}
	
	@Override
	public void onItemAction(ListItem item, int action, Object obj) {
		// Action codes from message rows: 2 and 100 open an image, 3 and 101 show the message
		// menu, 7 the failed-message menu, 15 and 16 play and stop voice, 103 opens the sender's
		// profile, and 1000 inserts an emoji.
		switch (action) {
		case 2:
		case 100:
			KTChatMessage	ktChatMessage = (KTChatMessage)obj;
			openImage(ktChatMessage, true);
			break;
		case 3:
		case 101:
			showMessageMenu(obj, item);
			break;
		case 7: {
			final KTChatMessage msg = (KTChatMessage)obj;
			final ListItem item2 = item;
			
			PopupMenuHelper.MenuOptions options = new PopupMenuHelper.MenuOptions();
			// The failed-message menu is anchored at the row's send-status view.
			options.menuResId = ResourceIds.MenuIds.failedMessageMenu;
			View v = PageUtils.findViewForItem(messageList, item2);
			View clicked = v.findViewById(ResourceIds.ViewIds.sendStatus);
			options.anchorView = clicked;
			options.gravity = 53;
			options.listener = new ActionDialog.ActionListener() {
				@Override
				public void onDismiss(ActionDialog dialog) {
				}
				@Override
				public void onItemChosen(final ActionDialog dialog, final MenuItem item) {
					int id = item.getItemId();
					if(id ==  ResourceIds.ViewIds.menuDeleteFailed){
						KTChat.stopPlay(getAppContext());
						KTChat.deleteMessage(getAppContext(), msg);
						messageAdapter.removeItem(item2);
						sessionChanged = true;

					//重发消息id变化，删除后直接发送消息
					}else if (id ==  ResourceIds.ViewIds.menuResend){
						// Type 1 messages keep their stored copy and ids. Other types are deleted
						// and have messageId and recordId cleared before re-sending. The old row
						// is removed by record id before the new one is appended.
						if (msg.type != 1) {
							KTChat.deleteMessage(getAppContext(), msg);
						}
						
						messageAdapter.removeByRecordId(msg.recordId);

						if (msg.type != 1) {
							msg.messageId = null;
							msg.recordId = null;
						}
						
						appendItem(toListItem(msg), true);

						KTChat.sendMessage(getAppContext(), msg);
					}
					if(messageList != null){
						messageAdapter.notifyDataSetChanged();
					}
				}
			};

			showPopupMenu(options);
			break;
		}
		case 15: {
			// Every tap is queued. A tap while an earlier entry is queued stops current playback,
			// and if it comes within 400 ms of the last accepted tap only its row is refreshed;
			// taps at 0 and 300 ms play nothing new for the second. Otherwise the newest queued
			// message plays: the user's own after a 200 ms delay, others according to their
			// download state.
			final KTChatMessage ktChatMsgTemp = (KTChatMessage)obj;
			long mediaDiffTime = System.currentTimeMillis() - lastPlayTime;
			playQueue.add(ktChatMsgTemp);
			if(playQueue.size() > 1){
				KTChat.stopPlay(getAppContext());
				if(mediaDiffTime < 400){
					refreshPlayingItem(ktChatMsgTemp);
					break;
				}
			}
			lastPlayTime = System.currentTimeMillis();
			final KTChatMessage playingMsg = playQueue.get(playQueue.size()-1);
			String senderId = playingMsg.sender.getId();
			String userId = LoginManager.getLoginUser().getId();
			
			if(userId.equals(senderId)){
				StringFormatter.getExecutor().execute(new Runnable() {
					
					@Override
					public void run() {
						try {
							Thread.sleep(playDelayMillis);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						KTChat.playMessage(getAppContext(), playingMsg);
					}
				});
			} else {
				// Audio not yet downloaded goes through playAudio with download allowed and is
				// marked read if its status is 1. Downloaded audio is added to the read-audio set
				// if less than seven days old, then played after the delay.
				int msgType = playingMsg.media.status;
				if (msgType == playingMsg.media.STATUS_DOWNLOAD_DEFAULT) {
					playAudio(playingMsg, true);
					if(playingMsg.status == 1){
						KTChat.markMessageAsRead(AppContext.getContext(), playingMsg);
						sessionChanged = true;
					}
				} else if (msgType == playingMsg.media.STATUS_DOWNLOADED) {
					StringFormatter.getExecutor().execute(new Runnable() {
						@Override
						public void run() {
						try {
							Thread.sleep(playDelayMillis);

							JSONObject audioReadIds = ChatSessionHelper.getReadAudioIds();
							String id = playingMsg.messageId;
							if(!audioReadIds.has(id)){
								if ((System.currentTimeMillis() - playingMsg.time) < (7 * 24 * 60 * 60 * 1000)) {
										audioReadIds.put(id, playingMsg.time);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						KTChat.playMessage(getAppContext(), playingMsg);
						}
					});
				}
			}

			break;
		}
		case 16:
			// A stop within 400 ms of the last play tap is ignored; a later one stops playback and
			// empties the queue.
			if(System.currentTimeMillis() - lastPlayTime > 400){
				KTChat.stopPlay(getAppContext());
				playQueue.clear();
			}
			break;
		case 103: {
			// Profiles open only outside group mode (groupId null) and only for a non-empty sender
			// id.
			String senderId = ((KTChatMessage)obj).sender.getId();
			if(groupId == null && !TextUtils.isEmpty(senderId)){
				HashMap<String,Object> params = new HashMap<String, Object>();
				UserModel model = new UserModel();
				model.userId = senderId;
				params.put("model", model);
				UserProfilePage controller = new UserProfilePage(getAppContext(), null, params);
				present(controller);
			}
			break;
		}
		case 1000:
			insertEmoji((EmojiModel)obj);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onFinish(Context context) {
		// Back is ignored while recording. Leaving during playback first calls the sound-stop
		// listener. Without a gameCode the page resets the input layout and closes normally. With
		// one, a second press within 3000 ms closes ChatWindow: presses at 0 s and 2.5 s close it,
		// while 0 s and 4 s show the hint twice.
		if (isTalking) {
			return;
		}
		
		if(audioPlaying){
			audioPlaying = false;
			ElmeTia.OnSoundStopListener oss = CoreSdk.getInstance().getSoundStopListener();
			if(oss != null){
				oss.onSoundStop();
			}
		}
		if(TextUtils.isEmpty(gameCode)){
			resetInputLayout();
			super.onFinish(context);
		}else{
			if(System.currentTimeMillis() - lastBackPressTime < 3 * 1000){
				ChatWindow.close();
			}else{
				StringFormatter.showToast(ResourceIds.StringIds.pressAgainToExit);
			}
			lastBackPressTime = System.currentTimeMillis();
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Runs on the UI handler: 1 volume level, 2 and 8 seconds display, 5 image send, 9
		// finishing a recording, 10 a too-short recording, 15 starting a recording. Every message
		// is also passed to the base class.
		switch (msg.what) {
		case 1:
			if(volumeView != null){
				volumeView.setPower(KTChat.talkingPower(getAppContext()));
			}
			
			break;

		case 2:
			if (volumeView != null) {
				volumeView.setSeconds((int) (maxTalkMillis / 1000));
			}
			break;

		case 5:
			sendImageMessage((String)msg.obj);
			break;

		case 8:
			int time = msg.arg1;
			if (volumeView != null) {
				volumeView.setSeconds(time);
			}
			break;
			
		// msg.obj holds a stopped recording from the talk.stopped branch; without it
		// pendingTalkMessage is used. No network or a paused activity deletes the recording.
		// Otherwise it is sent unless sendSuppressed is set, and stopTalk then resets the state.
		case 9:
			if(!SysUtils.isNetworkAvailable(AppContext.getContext())){
				StringFormatter.showToast(ResourceIds.StringIds.networkUnavailable);
				stopTalk();
				if(msg.obj != null){
					KTChat.deleteMessage(getAppContext(), (KTChatMessage)msg.obj);
				}else{
					KTChat.deleteMessage(getAppContext(), pendingTalkMessage);
					ElmeTia.OnSoundStopListener oss = CoreSdk.getInstance().getSoundStopListener();
					if(oss != null){
						oss.onSoundStop();
					}
				}
			}else if(isPaused){
				isPaused = false;
				stopTalk();
				if(msg.obj != null){
					KTChat.deleteMessage(getAppContext(), (KTChatMessage)msg.obj);
				}else{
					KTChat.deleteMessage(getAppContext(), pendingTalkMessage);
					ElmeTia.OnSoundStopListener oss = CoreSdk.getInstance().getSoundStopListener();
					if(oss != null){
						oss.onSoundStop();
					}
				}
			}else{
				if(msg.obj != null){
					if(!sendSuppressed){
						KTChatMessage stm = (KTChatMessage)msg.obj;
						sendOrStopMessage(stm);
					}
				}else if (pendingTalkMessage != null) {
					sendOrStopMessage(pendingTalkMessage);
					ElmeTia.OnSoundStopListener oss = CoreSdk.getInstance().getSoundStopListener();
					if(oss != null){
						oss.onSoundStop();
					}
				}
				stopTalk();
			}

			break;
		case 10:
			// Stops the recorder at once. With a volume view, it suppresses sending, shows state 2
			// with 2 seconds, and posts an empty message 9 after 2000 ms whose stopTalk clears the
			// suppression.
			KTChat.stopTalk(getAppContext());
			if (volumeView != null) {
				sendSuppressed = true;
				volumeView.setState(2);
				volumeView.setSeconds(2);
				Drawable background = (Drawable)msg.obj;
				Message msgTmp = new Message();
                msgTmp.what = 9;
		        getUiHandler().sendMessageDelayed(msgTmp, 2000);
			}
			break;
		case 15:
			// Starts recording to the current target, capped at maxTalkMillis (60000 ms).
			KTChat.startTalk(getAppContext(), chatTarget, 0, true, (int) maxTalkMillis);
			break;
		default:
			break;
		}
		
		return super.handleMessage(msg);
	}
	
	@Override
	public void onRefresh() {
		KTLog.v("KTChatController", "TopicList refresh...");
		super.onRefresh();
		DensityUtil.hideKeyboard(getRootView());

		KTChat.requestMessages(getAppContext(), chatTarget, true);
	}

	private void scrollToBottom(boolean addNew) {
	}

	@Override
	public void onHide(Context context) {
		super.onHide(context);
	}
	
	@Override
	public void onShow(Context context) {
		super.onShow(context);
	}
	
	@SuppressLint("NewApi")
	public void startTalk(View v){
		if(!SysUtils.isNetworkAvailable(AppContext.getContext())){
			StringFormatter.showToast(ResourceIds.StringIds.networkUnavailable);
			stopTalk();
		}else{
			isTalking = true;
			KTChat.stopPlay(getAppContext());
			setChatViewsClickable(false);
			startRecording(v);
		}
	}
	/**
	 * Resets all recording state and drops the overlay and volume view references, which
	 * setChatViewsClickable looks up again for the next recording.
	 */
	private void stopTalk(){
		setChatViewsClickable(true);
        talkButton.setText(getAppContext().getResources().getString(ResourceIds.StringIds.holdToTalk));
        releaseTimer();
        isTalking = false;
        recordOverlay = null;
        pendingTalkMessage = null;
        sendSuppressed = false;
        volumeView = null;
	}

	/**
	 * Darkens the talk button and posts message 15 to start recording on the UI thread. A
	 * background thread then posts message 1 every 60 ms or so while isTalking is true, refreshing
	 * the volume view about 16 times a second.
	 */
	public void startRecording(View v){
		setContrast(colorMatrix,0.3888889f);
		if (talkButtonBackground != null) {
			talkButtonBackground.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		}
		v.invalidate();
		getUiHandler().sendEmptyMessage(15);
		//录音时定时刷新音量
        StringFormatter.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                while (isTalking) {
                    try {
                        getUiHandler().sendEmptyMessage(1);
                        Thread.sleep(60);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
	}
	/**
	 * Created on the talk-started notification and cancelled by releaseTimer.
	 */
	private Timer volumeTimer;
	private TimerTask volumeTimerTask;
	/**
	 * Taken from the record overlay by setChatViewsClickable; while it is null, volume, seconds
	 * and state updates are skipped.
	 */
	private ChatVolumeView volumeView;
	/**
	 * Cancels the seconds timer and resets the counter and the press and release times for the
	 * next recording.
	 */
	private void releaseTimer() {
		if (volumeTimer != null) {
			volumeTimer.cancel();
			volumeTimer = null;
		}
		if (volumeTimerTask != null) {
			volumeTimerTask = null;
		}
		talkSecondsElapsed = 1;
		touchDownTime = 0;
		touchUpTime=0;

	}
	
	/**
	 * Fills a 4x5 matrix with unit gain on each channel and translate added to red, green and
	 * blue. For 0.3888889 the scale is 1.3888889, and translate is (0.5 * -1.3888889 + 0.5) * 255,
	 * about -49.6, so each channel drops by about 50 and the button looks darker.
	 */
	private void setContrast(ColorMatrix cm, float contrast) {
		float scale = contrast + 1.f;
		float translate = (.5f * -scale + .5f) * 255.f;
		cm.set(new float[] { 1, 0, 0, 0, translate, 0, 1, 0, 0,
				translate, 0, 0, 1, 0, translate, 0, 0, 0, 1, 0

		});
	}

	/**
	 * Set by setChatViewsClickable; the release branch of the touch handler finishes a recording
	 * only while this is non-null.
	 */
	View recordOverlay;
	/**
	 * In group mode the overlays are looked up under ChatWindow.rootView. Otherwise they are
	 * looked up under the current root view, where the navigation bar and each root tab child are
	 * also made clickable or not. Both branches refresh recordOverlay and volumeView.
	 */
	public void setChatViewsClickable(boolean enable){
		if(!TextUtils.isEmpty(groupId)){
			View contentView = ChatWindow.rootView;
			if(contentView != null){
				View opaque = contentView.findViewById(ResourceIds.ViewIds.contentOverlay);
				recordOverlay = contentView.findViewById(ResourceIds.ViewIds.recordOverlay);
				if(enable){
					recordOverlay.setVisibility(View.GONE);
					opaque.setVisibility(View.GONE);
				}else{
					recordOverlay.setVisibility(View.VISIBLE);
					opaque.setVisibility(View.VISIBLE);
				}
				volumeView = (ChatVolumeView) recordOverlay.findViewById(ResourceIds.ViewIds.volumeView);
			}
		}else {
			View contentView = com.elmetia.core.ui.ControllerManager.getCurrentRootView();
			if(contentView != null){
				contentView.findViewById(ResourceIds.ViewIds.navigationBar).setClickable(enable);
				ViewGroup rootTab = (ViewGroup) contentView.findViewById(ResourceIds.ViewIds.rootTab);
				int childCount = rootTab.getChildCount();
				for (int i = 0; i < childCount; i++) {
					rootTab.getChildAt(i).setClickable(enable);
				}
				View opaque = contentView.findViewById(ResourceIds.ViewIds.contentOverlay);
				recordOverlay = contentView.findViewById(ResourceIds.ViewIds.recordOverlay);
				if(recordOverlay != null){
					if(enable){
						recordOverlay.setVisibility(View.GONE);
						opaque.setVisibility(View.GONE);
					}else{
						recordOverlay.setVisibility(View.VISIBLE);
						opaque.setVisibility(View.VISIBLE);
					}
					volumeView = (ChatVolumeView) recordOverlay.findViewById(ResourceIds.ViewIds.volumeView);
				}
			}
		}

	}
	
	@Override
	protected boolean isFullScreen() {
		return false;
	}
	
	@Override
	protected ListView getListView() {
		return messageList;
	}
}
