package com.elmetia.core;

import android.content.Context;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.PrefsHelper;
import com.elmetia.core.api.GameApi;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.model.MessageModel;
import com.elmetia.model.Pagination;
import com.elmetia.model.ReplyStatistics;
import com.elmetia.tools.Tools;

/**
 * State of the logged-in session: whether it is active and whether friend requests wait (the friends badge).
 */
public class SessionManager {
	private static SessionManager instance;

	public static synchronized SessionManager getInstance() {
		if (instance == null) {
			instance = new SessionManager();
		}
		return instance;
	}

	/** A player logged in (active) or out: no mark of the last player's stays; the new player's state is fetched. */
	public void setActive(boolean active) {
		BitFlags.setFlag(~0, false);
		if (active) {
			fetchState();
		}
	}

	public void setHasNewRequests(boolean hasNewRequests) {
		BitFlags.setFlag(4, hasNewRequests);
	}

	/**
	 * Asks the server what came for the logged-in player and sets the badges: replies to her topics (8), likes of her
	 * topics and replies (16) since the last answer's time, friend requests beyond those she saw (4), an unread
	 * newest message (1). The pages clear them when seen.
	 */
	public void fetchState() {
		if (!LoginManager.isLoggedIn()) {
			return;
		}
		final Context context = AppContext.getContext();
		final String key = "kt_query_state_messages" + LoginManager.getLoginUser().userId;
		GameApi.getMessageState(PrefsHelper.getPreferences(context).getLong(key, 0), new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
				if (success) {
					ReplyStatistics state = (ReplyStatistics) successObj;
					PrefsHelper.commit(PrefsHelper.getEditor(context).putLong(key, state.getTime()));
					setNews(8, state.getTopicReplyCount());
					setNews(16, state.getTopicLikeCount() + state.getReplyLikeCount());
				}
			}
		});
		FriendApi.getFriendRequests(0, 1, 0L, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
				if (success) {
					setNews(4, ((Pagination) successObj).getTotalCount() - Tools.getFriendRequestCount(context));
				}
			}
		});
		GameApi.getMessageList(0, 1, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
				if (success && !((Pagination) successObj).getItems().isEmpty()) {
					setNews(1, "0".equals(((MessageModel) ((Pagination) successObj).getItems().get(0)).status) ? 1 : 0);
				}
			}
		});
	}

	/** count > 0: the flag is set (BitFlags tells the pages showing it). */
	private static void setNews(int flag, int count) {
		if (count > 0) {
			BitFlags.setFlag(flag, true);
		}
	}
}
