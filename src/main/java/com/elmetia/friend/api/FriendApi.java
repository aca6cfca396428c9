/*
 * Builds and sends the friend-related server requests. Each public method creates a request, adds
 * its parameters and names the type the reply is parsed into. It returns the int tag from
 * NetRequestFactory.sendRequest, which the pages pass to addRequestTag, and the reply goes to the
 * given listener. Most user lists go through sendUsers, which parses the reply's users array as
 * UserModel.
 */
package com.elmetia.friend.api;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.core.ApiUrls;
import com.elmetia.error.NetRequestFactory;
import com.elmetia.model.BatchResult;
import com.elmetia.model.ChatRequest;
import com.elmetia.model.FriendEntry;
import com.elmetia.model.FriendStateModel;
import com.elmetia.model.GameBrief;
import com.elmetia.model.NearbyUserModel;
import com.elmetia.model.Pagination;
import com.elmetia.model.TopicWithLastReply;
import com.elmetia.model.UserModel;

/**
 * 好友接口：好友列表、好友请求、找好友
 */
public class FriendApi {

	private static KTNetRequest get(String path, KTNetRequestAdapter listener) {
		// Both helpers pass true to createRequest; post differs only by setHttpMethod(1).
		return NetRequestFactory.createRequest(ApiUrls.buildUrl(path), true, listener);
	}

	private static KTNetRequest post(String path, KTNetRequestAdapter listener) {
		KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl(path), true, listener);
		request.setHttpMethod(1);
		return request;
	}

	private static int sendUsers(KTNetRequest request) {
		// Names the reply key and element type, so callers such as FriendPickPage can cast the
		// success object to Pagination and read getItems.
		request.setSuccessObject(new Pagination("users", UserModel.class));
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * 好友列表
	 * @param userId 为 null 时是当前用户的好友
	 */
	public static int getFriendList(String userId, KTNetRequestAdapter listener) {
		KTNetRequest request = get("friend/list", listener);
		// Without a userId no user_id parameter is sent, which lists the current user's friends.
		if (userId != null) {
			request.addParameter("user_id", userId);
		}
		return sendUsers(request);
	}

	/**
	 * 收到的好友请求
	 */
	public static int getFriendRequests(int pageIndex, int pageSize, long time, KTNetRequestAdapter listener) {
		KTNetRequest request = get("friend/request/list", listener);
		request.addParameter("pageindex", pageIndex);
		request.addParameter("pagesize", pageSize);
		request.addParameter("time", time);
		// Request entries are parsed from the reply's requests key as FriendEntry.
		request.setSuccessObject(new Pagination("requests", FriendEntry.class));
		return NetRequestFactory.sendRequest(request);
	}

	public static int acceptFriendRequest(String requestId, KTNetRequestAdapter listener) {
		KTNetRequest request = post("friend/request/accept", listener);
		request.addParameter("request_id", requestId);
		// Accepting returns a ChatRequest, while deny and denyall set no success type.
		request.setSuccessClass(ChatRequest.class);
		return NetRequestFactory.sendRequest(request);
	}

	public static int rejectFriendRequest(String requestId, KTNetRequestAdapter listener) {
		KTNetRequest request = post("friend/request/deny", listener);
		request.addParameter("request_id", requestId);
		return NetRequestFactory.sendRequest(request);
	}

	public static int clearFriendRequests(KTNetRequestAdapter listener) {
		return NetRequestFactory.sendRequest(post("friend/request/denyall", listener));
	}

	/**
	 * 向一个或多个用户发出好友请求
	 * @param userIds 以逗号分隔的用户 id
	 */
	public static int addFriends(String userIds, KTNetRequestAdapter listener) {
		KTNetRequest request = post("friend/request", listener);
		// userIds is one comma-joined string, e.g. "12,34", so one call covers every selected
		// user; the reply parses as BatchResult.
		request.addParameter("user_ids", userIds);
		request.setSuccessClass(BatchResult.class);
		return NetRequestFactory.sendRequest(request);
	}

	public static int deleteFriend(String userId, KTNetRequestAdapter listener) {
		KTNetRequest request = post("friend/remove", listener);
		request.addParameter("target_user_id", userId);
		return NetRequestFactory.sendRequest(request);
	}

	public static int getFriendState(String userId, String targetUserId, KTNetRequestAdapter listener) {
		KTNetRequest request = get("friend/show", listener);
		request.addParameter("user_id", userId);
		request.addParameter("target_user_id", targetUserId);
		// The reply is parsed as FriendStateModel.
		request.setSuccessClass(FriendStateModel.class);
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * 用户玩过的游戏
	 */
	public static int getGames(NetRequestFactory.RequestOptions options, String userId, KTNetRequestAdapter listener) {
		// Unlike get, this passes false and the caller's cache options to createRequestWithCache;
		// getActiveUsers builds its request the same way.
		KTNetRequest request = NetRequestFactory.createRequestWithCache(ApiUrls.buildUrl("user/games"), false, options, listener);
		request.addParameter("user_id", userId);
		request.setSuccessObject(new Pagination("games", GameBrief.class));
		return NetRequestFactory.sendRequest(request);
	}

	public static int searchUsers(String keyword, String pageIndex, String pageSize, String time, KTNetRequestAdapter listener) {
		KTNetRequest request = get("friend/search", listener);
		request.addParameter("keyword", keyword);
		// The paging values arrive as strings here, unlike getFriendRequests, which takes ints.
		request.addParameter("pageindex", pageIndex);
		request.addParameter("pagesize", pageSize);
		request.addParameter("time", time);
		return sendUsers(request);
	}

	/**
	 * 推荐的好友
	 */
	public static int getSuggestions(String count, KTNetRequestAdapter listener) {
		KTNetRequest request = get("friend/suggest", listener);
		request.addParameter("count", count);
		return sendUsers(request);
	}

	/**
	 * 查出 SNS 好友中已注册的用户
	 * @param snsUserIds 以逗号分隔的 SNS 用户 id
	 */
	public static int lookupSnsFriends(String snsType, String snsUserIds, KTNetRequestAdapter listener) {
		KTNetRequest request = get("friend/sns/lookup", listener);
		request.addParameter("sns_type", snsType);
		request.addParameter("sns_user_ids", snsUserIds);
		return sendUsers(request);
	}

	/**
	 * 上报自己的位置并取附近的玩家（由近到远）
	 */
	public static int getNearbyUsers(double latitude, double longitude, KTNetRequestAdapter listener) {
		KTNetRequest request = post("friend/nearby", listener);
		// Coordinates are sent as decimal text, e.g. 31.5 becomes "31.5".
		request.addParameter("latitude", String.valueOf(latitude));
		request.addParameter("longitude", String.valueOf(longitude));
		// Parsed as NearbyUserModel rather than UserModel, which is why this skips sendUsers and
		// LocationPage casts its rows to NearbyUserModel.
		request.setSuccessObject(new Pagination("users", NearbyUserModel.class));
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * 查出通讯录中已注册的用户
	 * @param phoneNumbers 以逗号分隔的手机号
	 */
	public static int matchContacts(String phoneNumbers, KTNetRequestAdapter listener) {
		KTNetRequest request = post("friend/contacts", listener);
		// Sent by POST with the comma-joined, digits-only list that ContactsFriendsPage builds.
		request.addParameter("phone_numbers", phoneNumbers);
		return sendUsers(request);
	}

	/**
	 * 好友们的话题
	 */
	public static int loadTopics(int cursor, int count, KTNetRequestAdapter listener) {
		KTNetRequest request = get("friend/topic/list", listener);
		request.addParameter("cursor", cursor);
		request.addParameter("count", count);
		// Unlike the other lists, topics are paged by cursor and count and parse as
		// TopicWithLastReply.
		request.setSuccessObject(new Pagination("topics", TopicWithLastReply.class));
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * 活跃玩家
	 */
	public static int getActiveUsers(NetRequestFactory.RequestOptions options, int count, KTNetRequestAdapter listener) {
		KTNetRequest request = NetRequestFactory.createRequestWithCache(ApiUrls.buildUrl("friend/active"), false, options, listener);
		request.addParameter("count", count);
		return sendUsers(request);
	}
}
