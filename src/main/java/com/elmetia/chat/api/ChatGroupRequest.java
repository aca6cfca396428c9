package com.elmetia.chat.api;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.core.ApiUrls;
import com.elmetia.error.NetRequestFactory;

public class ChatGroupRequest {

	/**
	 * The chat group of a game: the listener gets {"chat_group_key": {"&lt;gameCode&gt;": "&lt;groupId&gt;"}}.
	 */
	public static int requestGroupKey(String gameCode, KTNetRequestAdapter listener) {
		KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("chat/group/key"), true, listener);
		request.addParameter("game_code", gameCode);
		return NetRequestFactory.sendRequest(request);
	}
}
