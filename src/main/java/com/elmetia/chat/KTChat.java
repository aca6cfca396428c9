/*
 * Runs the chat of the logged-in user on top of a per-user ChatStore, which store() loads and
 * replaces when the login changes. Sending stores the message first and then uploads it from a
 * single worker thread. Receiving is a poll loop on the main-thread Handler that fetches messages
 * newer than lastServerId every POLL_MILLIS while any chat is open. Results go out as
 * NotificationCenter notifications instead of return values, and worker results come back through
 * the Handler with a check that the store is still the one the work started with. The windows map
 * ties paging, sending, receiving and deleting together, and a logout notification stops
 * recording, playback and polling and drops the store.
 */
package com.elmetia.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.core.ApiUrls;
import com.elmetia.core.FeatureFlags;
import com.elmetia.error.NetRequestFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserModel;
import com.elmetia.open.KTError;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The chat client all chat screens go through. Results arrive as "kt.chat.*" notifications (payload in data).
 * Sending is a request to the SDK server (media uploaded multipart); receiving polls "chat/messages" while a
 * chat is open. Messages are kept in a local store (ChatStore): recordId local id, messageId server id.
 * Voice is recorded with MediaRecorder and played with MediaPlayer.
 */
public class KTChat {
	private static final String TAG = "KTChat";
	/**
	 * Messages added to a chat's window on its first load and on each older=true request.
	 */
	private static final int PAGE_SIZE = 20;
	/**
	 * Delay between two polls while at least one chat is open.
	 */
	private static final long POLL_MILLIS = 3000;
	/**
	 * Bound passed to BitmapUtil.optimizeBitmap for both width and height when an image is
	 * prepared for upload.
	 */
	private static final int MAX_IMAGE_SIZE = 1280;

	/**
	 * Bound to the main Looper, so polling, playback start, postLater and worker hand-backs all
	 * run on the main thread.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Created lazily by worker(); being single-threaded, uploads, downloads and poll conversions
	 * run one at a time in submission order.
	 */
	private static ExecutorService worker;
	private static ChatStore store;
	/**
	 * The last non-null Context given to store(); pollTask and the logout observer use it because
	 * they receive none.
	 */
	private static Context context;
	/** open chats: session key -> how many of its latest messages the chat shows */
	private static final HashMap<String, Integer> windows = new HashMap<String, Integer>();
	/**
	 * True while a poll is under way, so pollTask does not start a second one; a session-list
	 * request ignores it.
	 */
	private static boolean syncing;
	/**
	 * Sends still waiting for their answer; while above zero, apply() holds back the user's own
	 * messages that a poll returns.
	 */
	private static int sendsInFlight;

	/**
	 * At most one recording at a time: startTalk returns at once while this is set.
	 */
	private static MediaRecorder recorder;
	private static KTChatMessage talkingMessage;
	/**
	 * Wall-clock start of the recording, from which stopTalk derives media.duration.
	 */
	private static long talkStartTime;
	private static MediaPlayer player;
	private static KTChatMessage playingMessage;

	/**
	 * Runs on "kt.logout" and resets all per-user state, so the next store() call builds a fresh
	 * store for whoever logs in.
	 */
	private static final Observer logoutObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			stopTalk(context);
			stopPlay(context);
			windows.clear();
			store = null;
			syncing = false;
			// Removing the queued poll ends the loop, because pollTask reschedules itself only
			// from inside run().
			handler.removeCallbacks(pollTask);
			NotificationCenter.post("kt.chat.user.logout.success");
		}
	};

	static {
		// Registered once when the class loads, so a logout is seen even if no chat screen is
		// open.
		NotificationCenter.addObserver(logoutObserver, "kt.logout");
	}

	private static final Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			// Returning without rescheduling ends the loop once every chat is deactivated or
			// nobody is logged in; requestMessages starts it again.
			if (windows.isEmpty() || store(context) == null) {
				return;
			}
			sync(context, false);
			handler.postDelayed(this, POLL_MILLIS);
		}
	};

	public static boolean isAvailable(Context ctx) {
		// The Context is not used; availability depends only on the feature flag.
		return FeatureFlags.chatEnabled;
	}

	/**
	 * @return 1 when a user is logged in (chat uses the app login), else 0
	 */
	public static int loginStatus(Context ctx) {
		return LoginManager.isLoggedIn() ? 1 : 0;
	}

	public static KTChatUser currentLoginUser(Context ctx) {
		// Calling store() also refreshes self from the current login user, or switches stores if
		// the user changed.
		ChatStore s = store(ctx);
		return s != null ? s.self : null;
	}

	public static void requestSessionList(Context ctx) {
		if (store(ctx) == null) {
			// Goes through postLater so that, like a network answer, the failure arrives after
			// this call has returned.
			postLater("kt.chat.sessionlist.get.failed", LoginManager.createUnauthorizedError(), NetRequestFactory.ERROR_NOT_LOGGED_IN);
			return;
		}
		// list=true makes sync run even while a poll is under way and post the session list when
		// it ends.
		sync(ctx, true);
	}

	public static int unreadMessageCount(Context ctx, KTChatTarget target) {
		ChatStore s = store(ctx);
		int count = 0;
		if (s != null && target != null) {
			for (KTChatMessage m : s.messagesOf(target)) {
				// Status 1 is an unread incoming message: fromServer gives incoming messages 1,
				// and the mark-as-read methods move them to 2.
				if (m.status == 1) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Posts kt.chat.messages.load.success with the latest messages of the chat, oldest first: 20 at first, 20 more
	 * with each older=true. older=false also opens the chat: it is polled until deactivateSession.
	 */
	public static void requestMessages(Context ctx, KTChatTarget target, boolean older) {
		ChatStore s = store(ctx);
		if (s == null || target == null) {
			postLater("kt.chat.messages.load.failed", null, 0);
			return;
		}
		String key = ChatStore.keyOf(target);
		Integer window = windows.get(key);
		// A first request opens a window of 20, older=true widens it by 20, and a repeated
		// older=false keeps it. With 50 stored messages: 20 gives subList(30, 50), then 40 gives
		// subList(10, 50), then 60 gives subList(0, 50) because Math.max clamps to 0.
		window = window == null ? PAGE_SIZE : (older ? window + PAGE_SIZE : window);
		windows.put(key, window);
		ArrayList<KTChatMessage> all = s.messagesOf(target);
		postLater("kt.chat.messages.load.success",
				new ArrayList<KTChatMessage>(all.subList(Math.max(0, all.size() - window), all.size())), 0);
		if (!older) {
			// Removing before posting keeps one poll chain even when several chats are opened one
			// after another.
			handler.removeCallbacks(pollTask);
			handler.post(pollTask);
		}
	}

	/**
	 * The chat with target was closed: it is no longer polled.
	 */
	public static void deactivateSession(Context ctx, KTChatTarget target) {
		if (target != null) {
			// Polling itself stops at the next pollTask run, and only if no other chat is still
			// open.
			windows.remove(ChatStore.keyOf(target));
		}
	}

	public static void markMessagesAsRead(Context ctx, KTChatTarget target) {
		ChatStore s = store(ctx);
		if (s != null && target != null) {
			for (KTChatMessage m : s.messagesOf(target)) {
				if (m.status == 1) {
					// Only unread messages change; messages in other states keep their status. No
					// notification is posted, unlike markMessageAsRead.
					m.status = 2;
				}
			}
			s.save();
		}
	}

	public static void markMessageAsRead(Context ctx, KTChatMessage msg) {
		ChatStore s = store(ctx);
		if (s == null || msg == null) {
			return;
		}
		if (msg.status == 1) {
			msg.status = 2;
		}
		s.save();
		postLater("kt.chat.message.markasread.success", msg, 0);
	}

	/**
	 * Stores the message (recordId, time and status 3 are set before this returns) and sends it; then
	 * kt.chat.message.send.success (status 2, messageId) or kt.chat.message.send.failed (status 4, code = the error code).
	 */
	public static void sendMessage(final Context ctx, final KTChatMessage msg) {
		final ChatStore s = store(ctx);
		msg.time = System.currentTimeMillis();
		// Status 3 means sending; the message list shows a progress for it until the answer sets 2
		// (sent) or 4 (failed).
		msg.status = 3;
		if (s == null || msg.receiver == null) {
			if (msg.recordId == null) {
				// Gives a message that never reached the store an id that is at least non-null,
				// based on the send time.
				msg.recordId = "unsent-" + msg.time;
			}
			msg.status = 4;
			postLater("kt.chat.message.send.failed", msg, NetRequestFactory.ERROR_NOT_LOGGED_IN);
			return;
		}
		// Set before storing so isOutgoing and the store treat the message as the user's own.
		msg.sender = s.self;
		// A resend of a failed message is already stored; it is removed and added again at the
		// end, so it moves to the newest position.
		boolean known = s.remove(msg);
		s.add(msg.receiver, msg);
		Integer window = windows.get(ChatStore.keyOf(msg.receiver));
		// Only a new message widens the open chat's window by one, so the messages shown before
		// stay in view. A resent message only moved inside the list, so its window stays the same.
		if (window != null && !known) {
			windows.put(ChatStore.keyOf(msg.receiver), window + 1);
		}
		s.save();
		sendsInFlight++;
		final KTNetRequestAdapter listener = new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
				// Decremented on every answer, success or failure, including the failure simulated
				// when reading the media throws.
				sendsInFlight--;
				JSONObject json = success && result instanceof JSONObject
						? ((JSONObject) result).optJSONObject("message") : null;
				if (json != null) {
					msg.messageId = json.optString("message_id");
					msg.time = json.optLong("time", msg.time);
					if (msg.media != null) {
						msg.media.url = json.optString("media_url", null);
						msg.media.status = KTChatMedia.STATUS_DOWNLOADED;
					}
					msg.status = 2;
				} else {
					msg.status = 4;
				}
				// If the user logged out or changed while the request ran, the old store is not
				// saved; the message object is still updated and posted.
				if (store == s) {
					s.save();
				}
				post(json != null ? "kt.chat.message.send.success" : "kt.chat.message.send.failed", msg,
						json != null ? 0 : errorCode(error));
			}
		};
		final KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("chat/send"), true, listener);
		request.setHttpMethod(1);
		request.setContentType("multipart/form-data");
		// The server tells groups and single users apart by to_type: 2 for a group, 1 for a user.
		request.addParameter("to_type", msg.receiver instanceof KTChatGroup ? 2 : 1);
		request.addParameter("to_id", msg.receiver.getId());
		request.addParameter("type", msg.type);
		if (msg.text != null) {
			request.addParameter("text", msg.text);
		}
		if (msg.getExtra() != null) {
			request.addParameter("extra", new String(msg.getExtra()));
		}
		if (msg.media != null) {
			request.addParameter("duration", msg.media.duration);
		}
		// the media is read (and an image scaled down) off the main thread
		worker().execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Running here keeps file reading and image scaling off the main thread; the
					// request is sent only after the file part is added.
					byte[] data = msg.media != null ? mediaBytes(msg) : null;
					if (data != null) {
						request.addFile("media", data);
					}
					NetRequestFactory.sendRequest(request);
				} catch (RuntimeException e) {
					KTLog.e(TAG, "send: " + e);
					// A failure in the worker is reported through the same listener on the main
					// thread, so the status, sendsInFlight and the failed notification follow the
					// normal path.
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onNetRequestComplete(request, false, null, null);
						}
					});
				}
			}
		});
	}

	/**
	 * Fetches the media of a message: kt.chat.messages.download.success (media.path = the local file) / .failed.
	 */
	public static void downloadMessage(final Context ctx, final KTChatMessage msg) {
		final ChatStore s = store(ctx);
		// A message without media has nothing to fetch; the failure is posted later, like a
		// network failure.
		if (s == null || msg.media == null) {
			postLater("kt.chat.messages.download.failed", msg, 0);
			return;
		}
		worker().execute(new Runnable() {
			@Override
			public void run() {
				final boolean ok = download(ctx, msg);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A download finished after a logout or user change is not saved into the
						// old store, but the notification is still posted.
						if (ok && store == s) {
							s.save();
						}
						post(ok ? "kt.chat.messages.download.success" : "kt.chat.messages.download.failed", msg, 0);
					}
				});
			}
		});
	}

	public static void playMessage(final Context ctx, final KTChatMessage msg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Stops any current playback first, which posts play.stopped for that message, so
				// only one voice message plays at a time.
				stopPlay(ctx);
				// Persists the played-message ids, which the chat screens update in
				// ChatSessionHelper before asking for playback.
				ChatSessionHelper.saveReadAudioIds();
				String path = msg.media != null ? msg.media.path : null;
				// An incoming voice message keeps its URL in path until downloadMessage stores a
				// local file, so it fails here until it is downloaded.
				if (path == null || !new File(path).exists()) {
					post("kt.chat.message.play.failed", msg, 0);
					return;
				}
				final MediaPlayer mp = new MediaPlayer();
				try {
					mp.setDataSource(path);
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer p) {
							// The player == mp check ignores callbacks from a player that stopPlay
							// or a newer playMessage call has already released.
							if (player == mp) {
								stopPlay(ctx);
							}
						}
					});
					mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer p, int what, int extra) {
							if (player == mp) {
								releasePlayer();
								post("kt.chat.message.play.failed", msg, what);
							}
							// Returning true marks the error as handled, so MediaPlayer does not
							// also call onCompletion for it.
							return true;
						}
					});
					mp.prepare();
					mp.start();
					// The fields are set only after start succeeds, so a failed start leaves no
					// half-set player for stopPlay to release.
					player = mp;
					playingMessage = msg;
					msg.isPlaying = true;
					post("kt.chat.message.play.started", msg, 0);
				} catch (Exception e) {
					KTLog.e(TAG, "play: " + e);
					mp.release();
					post("kt.chat.message.play.failed", msg, 0);
				}
			}
		});
	}

	public static void stopPlay(Context ctx) {
		if (player != null) {
			KTChatMessage msg = playingMessage;
			try {
				player.stop();
			} catch (IllegalStateException e) {
				KTLog.e(TAG, "stopPlay: " + e);
			}
			releasePlayer();
			post("kt.chat.message.play.stopped", msg, 0);
		}
	}

	/**
	 * Starts recording a voice message to target: kt.chat.talk.started / kt.chat.talk.start.failed (msg).
	 * @param encoding 0 = AMR narrow band (the only one)
	 * @param stopAtMax stop by itself after maxMillis and post kt.chat.talk.stop.time.over (msg)
	 */
	public static void startTalk(final Context ctx, KTChatTarget target, int encoding, boolean stopAtMax, final int maxMillis) {
		ChatStore s = store(ctx);
		// A second call while recording does nothing and posts nothing.
		if (recorder != null) {
			return;
		}
		final KTChatMessage msg = new KTChatMessage();
		msg.type = 1;
		msg.status = 3;
		msg.sender = s != null ? s.self : null;
		msg.receiver = target;
		msg.media = new KTChatMedia();
		msg.media.status = KTChatMedia.STATUS_DOWNLOADED;
		if (s == null) {
			// The failure carries the message built above, so listeners receive the same kind of
			// payload as on success.
			post("kt.chat.talk.start.failed", msg, NetRequestFactory.ERROR_NOT_LOGGED_IN);
			return;
		}
		msg.media.path = new File(ChatStore.mediaDir(ctx), "voice_" + System.currentTimeMillis() + ".amr").getPath();
		MediaRecorder r = new MediaRecorder();
		try {
			r.setAudioSource(MediaRecorder.AudioSource.MIC);
			r.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			r.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			r.setOutputFile(msg.media.path);
			if (stopAtMax) {
				// With setMaxDuration, MediaRecorder stops itself when the limit is reached and
				// reports it through onInfo, handled below.
				r.setMaxDuration(maxMillis);
				r.setOnInfoListener(new MediaRecorder.OnInfoListener() {
					@Override
					public void onInfo(MediaRecorder mr, int what, int extra) {
						// The talkingMessage check ignores the event once this recording has
						// already been stopped or replaced.
						if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && talkingMessage == msg) {
							releaseRecorder();
							// The duration is set to the limit itself, since the recording ran for
							// exactly maxMillis.
							msg.media.duration = maxMillis;
							post("kt.chat.talk.stop.time.over", msg, 0);
						}
					}
				});
			}
			r.prepare();
			r.start();
		} catch (Exception e) {
			KTLog.e(TAG, "startTalk: " + e);
			// prepare or start failed, so the recorder is released here; recorder and
			// talkingMessage stay null.
			r.release();
			post("kt.chat.talk.start.failed", msg, 0);
			return;
		}
		recorder = r;
		talkingMessage = msg;
		talkStartTime = System.currentTimeMillis();
		post("kt.chat.talk.started", msg, 0);
	}

	/**
	 * Stops recording: kt.chat.talk.stopped (msg, media.duration in ms) or kt.chat.talk.stop.failed (msg).
	 */
	public static void stopTalk(Context ctx) {
		if (recorder == null) {
			return;
		}
		KTChatMessage msg = talkingMessage;
		// Measured by the wall clock from startTalk, in milliseconds.
		msg.media.duration = System.currentTimeMillis() - talkStartTime;
		boolean ok = true;
		try {
			// MediaRecorder.stop throws a RuntimeException when nothing valid was recorded, for
			// example when stop follows start almost at once; the unusable file is then deleted.
			recorder.stop();
		} catch (RuntimeException e) {
			ok = false;
			new File(msg.media.path).delete();
		}
		releaseRecorder();
		post(ok ? "kt.chat.talk.stopped" : "kt.chat.talk.stop.failed", msg, 0);
	}

	/**
	 * @return the loudness of the recording, 0..100
	 */
	public static int talkingPower(Context ctx) {
		MediaRecorder r = recorder;
		if (r == null) {
			return 0;
		}
		try {
			// getMaxAmplitude returns up to 32767 since the last call, scaled here to a
			// percentage: 16384 gives 1638400 / 32767 = 50. Calling this often, for example from a
			// level meter, gives the peak of each interval.
			return Math.min(100, r.getMaxAmplitude() * 100 / 32767);
		} catch (IllegalStateException e) {
			// getMaxAmplitude throws IllegalStateException if the recorder was released between
			// the null check and the call.
			return 0;
		}
	}

	/**
	 * Removes a message from the store (and its file when it is ours); the server hides it for this user.
	 */
	public static void deleteMessage(Context ctx, KTChatMessage msg) {
		ChatStore s = store(ctx);
		if (s == null || msg == null) {
			return;
		}
		// Only a message that was actually in the store shrinks its chat's window by one, which
		// keeps the rest of the visible range unchanged.
		if (s.remove(msg) && msg.receiver != null) {
			boolean own = msg.sender != null && s.userId.equals(msg.sender.getId());
			// Same session rule as apply(): the user's own messages and group messages belong to
			// the receiver, other direct messages to the sender.
			KTChatTarget session = own || msg.receiver instanceof KTChatGroup ? msg.receiver : msg.sender;
			Integer window = session != null ? windows.get(ChatStore.keyOf(session)) : null;
			if (window != null && window > 0) {
				windows.put(ChatStore.keyOf(session), window - 1);
			}
		}
		if (msg.media != null && msg.media.path != null
				&& ChatStore.mediaDir(ctx).equals(new File(msg.media.path).getParentFile())) {
			new File(msg.media.path).delete();
		}
		s.save();
		// A message without a server id never reached the server, so only the local copy is
		// removed. The request has no listener, so its result is not reported.
		if (!TextUtils.isEmpty(msg.messageId)) {
			KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("chat/delete"), true, null);
			request.setHttpMethod(1);
			request.addParameter("message_id", msg.messageId);
			NetRequestFactory.sendRequest(request);
		}
	}

	public static void blockUser(final Context ctx, final KTChatUser user) {
		KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("chat/block"), true, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
				if (success) {
					user.isBlocked = true;
					ChatStore s = store(ctx);
					if (s != null) {
						// Updates the stored copy of the user so the blocked flag shows across
						// screens.
						s.putTarget(user);
						s.save();
					}
				}
				post(success ? "kt.chat.user.block.success" : "kt.chat.user.block.failed", user, errorCode(error));
			}
		});
		request.setHttpMethod(1);
		request.addParameter("user_id", user.userId);
		NetRequestFactory.sendRequest(request);
	}

	public static void requestUserInfo(final Context ctx, KTChatUser user) {
		KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("chat/user/info"), true, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
				JSONObject json = success && result instanceof JSONObject ? ((JSONObject) result).optJSONObject("user") : null;
				if (json == null) {
					// On failure the payload is the error object itself, not the user that was
					// asked about.
					post("kt.chat.userinfo.get.failed", error, errorCode(error));
					return;
				}
				KTChatUser info = new KTChatUser();
				info.userId = json.optString("user_id");
				info.nickname = json.optString("nickname", null);
				info.headUrl = json.optString("head_url", null);
				info.isBlocked = json.optInt("is_blocked") > 0;
				ChatStore s = store(ctx);
				if (s != null) {
					s.putTarget(info);
				}
				post("kt.chat.userinfo.get.success", info, 0);
			}
		});
		request.addParameter("user_id", user.userId);
		NetRequestFactory.sendRequest(request);
	}

	/**
	 * @param join receive the group's messages from now on
	 */
	public static void requestGroupInfo(final Context ctx, final String groupId, boolean join) {
		KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("chat/group/info"), true, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
				JSONObject json = success && result instanceof JSONObject ? ((JSONObject) result).optJSONObject("group") : null;
				KTChatGroup group = new KTChatGroup();
				group.groupId = groupId;
				if (json == null) {
					post("kt.chat.groupinfo.request.failed", group, errorCode(error));
					return;
				}
				group.name = json.optString("name", null);
				group.iconUrl = json.optString("icon_url", null);
				ChatStore s = store(ctx);
				// With a store, the payload is the value putTarget returns; without one it is the
				// group built from the response.
				post("kt.chat.groupinfo.request.success", s != null ? s.putTarget(group) : group, 0);
			}
		});
		request.addParameter("group_id", groupId);
		request.addParameter("join", join ? 1 : 0);
		NetRequestFactory.sendRequest(request);
	}

	/**
	 * @return the store of the logged-in user (loaded when the user changed), or null when nobody is logged in
	 */
	private static ChatStore store(Context ctx) {
		UserModel user = LoginManager.getLoginUser();
		if (user == null || user.userId == null) {
			// Nobody logged in: callers treat null as the not-logged-in case.
			return null;
		}
		if (ctx != null) {
			context = ctx;
		}
		// A different login user gets a fresh store and the open windows are cleared, because they
		// belong to the previous user's chats.
		if (store == null || !store.userId.equals(user.userId)) {
			KTChatUser self = new KTChatUser();
			ChatTargetHelper.fill(user, self);
			windows.clear();
			store = new ChatStore(context, self);
		} else {
			// Same user: self is refreshed in place, so messages that point at store.self see the
			// new profile data.
			ChatTargetHelper.fill(user, store.self);
		}
		return store;
	}

	/**
	 * Fetches the messages the server has after the last one seen; incoming ones are stored and posted in order
	 * (images are downloaded first). With list, posts the session list afterwards.
	 */
	private static void sync(final Context ctx, final boolean list) {
		final ChatStore s = store(ctx);
		// A poll while another one runs is skipped; a session-list request still runs so it can
		// post its result.
		if (syncing && !list) {
			return;
		}
		syncing = true;
		KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("chat/messages"), true, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
				JSONArray array = success && result instanceof JSONObject ? ((JSONObject) result).optJSONArray("messages") : null;
				// An answer meant for a store that is gone (logout or user switch) is dropped, and
				// syncing is cleared so polling can go on.
				if (array == null || store != s) {
					syncing = false;
					if (list) {
						post("kt.chat.sessionlist.get.failed", error, errorCode(error));
					}
					return;
				}
				final ArrayList<JSONObject> incoming = new ArrayList<JSONObject>();
				for (int i = 0; i < array.length(); i++) {
					incoming.add(array.optJSONObject(i));
				}
				worker().execute(new Runnable() {
					@Override
					public void run() {
						final ArrayList<KTChatMessage> messages = new ArrayList<KTChatMessage>();
						for (JSONObject json : incoming) {
							KTChatMessage m = fromServer(s, json);
							// Incoming images are downloaded before they are posted, so the list
							// can show them at once; voice messages wait for downloadMessage.
							if (m.type == 2 && !s.userId.equals(json.optString("from_id"))) {
								download(ctx, m);
							}
							messages.add(m);
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								syncing = false;
								// The conversion ran on the worker, so the store is checked again
								// on the main thread before messages are applied.
								if (store == s) {
									apply(s, messages);
								}
								if (list) {
									post("kt.chat.sessionlist.get.success", s.sessions(), 0);
								}
							}
						});
					}
				});
			}
		});
		// The server returns only messages after this id, so each poll fetches just the new part.
		request.addParameter("since", String.valueOf(s.lastServerId));
		NetRequestFactory.sendRequest(request);
	}

	/**
	 * Stores the messages of a poll and posts kt.chat.message.receive_success for each incoming one, then
	 * kt.chat.messages.get.success. Own messages are held back while a send is in flight (its answer gives the id).
	 */
	private static void apply(ChatStore s, ArrayList<KTChatMessage> messages) {
		boolean held = false;
		ArrayList<KTChatMessage> received = new ArrayList<KTChatMessage>();
		for (KTChatMessage m : messages) {
			// Skips messages the store already has, including ones a previous poll stored after
			// lastServerId was held back.
			if (s.containsMessageId(m.messageId)) {
				continue;
			}
			boolean own = m.sender == s.self;
			// An own message seen before its send answer arrives is skipped, because sendMessage
			// will set its messageId from the answer and storing it here would add it twice.
			if (own && sendsInFlight > 0) {
				held = true;
				continue;
			}
			// After the first held-back message, lastServerId stops advancing, so the next poll
			// asks again from before it; messages stored meanwhile are then skipped as duplicates.
			if (!held) {
				s.lastServerId = Math.max(s.lastServerId, Long.parseLong(m.messageId));
			}
			KTChatTarget session = own || m.receiver instanceof KTChatGroup ? m.receiver : m.sender;
			s.add(session, m);
			Integer window = windows.get(ChatStore.keyOf(session));
			if (window != null) {
				// An open chat's window grows by one per new message, so the same older messages
				// stay in view.
				windows.put(ChatStore.keyOf(session), window + 1);
			}
			if (!own) {
				received.add(m);
			}
		}
		// One save for the whole batch, before any notification, so listeners that read the store
		// see every new message.
		s.save();
		for (KTChatMessage m : received) {
			post("kt.chat.message.receive_success", m, 0);
		}
		if (!received.isEmpty()) {
			post("kt.chat.messages.get.success", received, 0);
		}
	}

	private static KTChatMessage fromServer(ChatStore s, JSONObject json) {
		KTChatMessage m = new KTChatMessage();
		m.messageId = json.optString("message_id");
		m.type = json.optInt("type");
		m.text = json.optString("text", null);
		m.time = json.optLong("time");
		String extra = json.optString("extra", null);
		if (!TextUtils.isEmpty(extra)) {
			m.setExtra(extra.getBytes());
		}
		String url = json.optString("media_url", null);
		if (!TextUtils.isEmpty(url)) {
			m.media = new KTChatMedia();
			m.media.url = url;
			// Until the media is downloaded, path holds the URL too; download() and playMessage
			// tell the two apart.
			m.media.path = url;
			m.media.duration = json.optLong("duration");
		}
		String fromId = json.optString("from_id");
		boolean own = s.userId.equals(fromId);
		KTChatUser from = new KTChatUser();
		from.userId = fromId;
		from.nickname = json.optString("from_nickname", null);
		from.headUrl = json.optString("from_head_url", null);
		KTChatTarget target;
		// to_type 2 is a group, matching the value sendMessage sends.
		if (json.optInt("to_type") == 2) {
			KTChatGroup group = new KTChatGroup();
			group.groupId = json.optString("to_id");
			group.name = json.optString("to_name", null);
			group.iconUrl = json.optString("to_avatar", null);
			target = group;
		} else if (own) {
			KTChatUser to = new KTChatUser();
			to.userId = json.optString("to_id");
			to.nickname = json.optString("to_name", null);
			to.headUrl = json.optString("to_avatar", null);
			target = to;
		} else {
			// A direct message from someone else belongs to the sender's chat, so the sender is
			// also the target.
			target = from;
		}
		if (own) {
			m.sender = s.self;
			m.receiver = target;
			m.status = 2;
		} else {
			// In a group the sender is the member who wrote and the group is the receiver; in a
			// direct chat the receiver is the logged-in user.
			m.sender = target instanceof KTChatGroup ? from : target;
			m.receiver = target instanceof KTChatGroup ? target : s.self;
			m.status = 1;
		}
		return m;
	}

	/**
	 * Fetches the media of msg into the chat media folder (worker thread). Images: path and largeImagePath.
	 */
	private static boolean download(Context ctx, KTChatMessage msg) {
		String url = msg.media.url != null ? msg.media.url : msg.media.path;
		// A path that is already local does not start with http and is not fetched again.
		if (url == null || !url.startsWith("http")) {
			return false;
		}
		// Named after the server id, so downloading the same message again overwrites one file;
		// images get .jpg and everything else .amr.
		File file = new File(ChatStore.mediaDir(ctx), "msg_" + msg.messageId + (msg.type == 2 ? ".jpg" : ".amr"));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// A non-200 answer is turned into an IOException so the catch below deletes the file
			// and returns false.
			if (connection.getResponseCode() != 200) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
		} catch (IOException e) {
			KTLog.e(TAG, "download " + url + ": " + e);
			// Removes the partly written file so a failed download leaves no broken media behind.
			file.delete();
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		msg.media.path = file.getPath();
		if (msg.type == 2) {
			msg.media.largeImagePath = file.getPath();
		}
		msg.media.status = KTChatMedia.STATUS_DOWNLOADED;
		return true;
	}

	/**
	 * The bytes to upload for a message's media: images are scaled down to MAX_IMAGE_SIZE as JPEG.
	 */
	private static byte[] mediaBytes(KTChatMessage msg) {
		String path = msg.media.path;
		if (path == null || !new File(path).exists()) {
			return null;
		}
		if (msg.type == 2) {
			Bitmap bitmap = BitmapUtil.optimizeBitmap(path, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);
			// If scaling fails, the original file bytes are uploaded as they are.
			if (bitmap != null) {
				return BitmapUtil.bitmapToJpeg(bitmap);
			}
		}
		try {
			return ChatStore.readFile(new File(path));
		} catch (IOException e) {
			KTLog.e(TAG, "read " + path + ": " + e);
			return null;
		}
	}

	private static void releasePlayer() {
		// Clears the flag first so the list stops showing the message as playing.
		if (playingMessage != null) {
			playingMessage.isPlaying = false;
		}
		player.release();
		player = null;
		playingMessage = null;
	}

	private static void releaseRecorder() {
		recorder.release();
		recorder = null;
		talkingMessage = null;
	}

	private static synchronized ExecutorService worker() {
		if (worker == null) {
			worker = Executors.newSingleThreadExecutor();
		}
		return worker;
	}

	private static int errorCode(Object error) {
		// Errors that are not KTError, and null, give code 0.
		return error instanceof KTError ? ((KTError) error).code : 0;
	}

	private static void post(String name, Object data, int code) {
		// Posts directly on the calling thread; postLater below defers the same post to the main
		// Handler.
		Notification notification = new Notification(name);
		notification.data = data;
		notification.code = code;
		NotificationCenter.post(notification);
	}

	private static void postLater(final String name, final Object data, final int value) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				post(name, data, value);
			}
		});
	}
}
