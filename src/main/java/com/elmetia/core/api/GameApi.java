/*
 * Static request builders for the game service. Each method turns an ApiUrls path into a
 * KTNetRequest through NetRequestFactory, adds its parameters, and may set HTTP method 1 and the
 * success class or success object for the reply. It then returns the int from
 * NetRequestFactory.sendRequest. The class holds no state, so calls can be made in any order, and
 * results reach the caller only through the KTNetRequestAdapter passed in. The second argument to
 * createRequest is true only for getMessageState, deleteMessage, emptyMessages and requestReward.
 */
package com.elmetia.core.api;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.core.ApiUrls;
import com.elmetia.error.NetRequestFactory;
import com.elmetia.error.NetRequestFactory.RequestOptions;
import com.elmetia.model.AuthorizedUser;
import com.elmetia.model.GameBrief;
import com.elmetia.model.MessageModel;
import com.elmetia.model.Pagination;
import com.elmetia.model.ReplyStatistics;
import com.elmetia.model.RewardModel;
import com.elmetia.open.KTRewardItem;
import com.elmetia.data.model.MainPageModel;
import com.elmetia.data.model.MessageBodyPagination;
import com.elmetia.data.model.RewardPagination;

public class GameApi {
	/**
	 * 获取游戏信息
	 */
	public static int getBaseInfo(KTNetRequestAdapter listener) {
		KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/general/baseinfo"), false, listener);
		// getBaseInfo is the only method here that puts an extra on the request; it carries this
		// named boolean flag.
		request.putExtra("skip-ktenabled-check", true);
		return NetRequestFactory.sendRequest(request);
	}	
	/**
	 * 获取数据更新状态
	 */
	public static int getMessageState(long time, KTNetRequestAdapter listener) {
		KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("query/state/messages"), true, listener);
		// The timestamp is passed through unchanged as a long parameter.
		request.addParameter("time", time);
		request.setSuccessClass(ReplyStatistics.class);
		return NetRequestFactory.sendRequest(request);
	}
	
	/**
	 * 获取主页数据
	 */
	public static int getMainPage(RequestOptions cacheOptions, KTNetRequestAdapter listener) {
		// Unlike the other calls, this one is built by createRequestWithCache with the caller's
		// RequestOptions, and its path goes through buildVersionedUrl with argument 3, as in
		// shareContent.
		KTNetRequest request = NetRequestFactory.createRequestWithCache(ApiUrls.buildVersionedUrl("game/mainpage", 3), false, cacheOptions, listener);
		request.setSuccessClass(MainPageModel.class);
		return NetRequestFactory.sendRequest(request);
	}
	
	/**
	 * 获取游戏商店内容
	 */
	public static int getStoreContent(KTNetRequestAdapter listener) {
		KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/store/content"), false, listener);
		// The reply is read as a Pagination under the key "games" with GameBrief items;
		// getRandomUsers uses the same type under "users".
		request.setSuccessObject(new Pagination("games", GameBrief.class));
		return NetRequestFactory.sendRequest(request);
	}	
	
	/**
	 * 上报分享（typeData 不会发送）
	 */
	public static int shareContent(int type, String typeId, String typeData, KTNetRequestAdapter listener) {
		KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildVersionedUrl("game/share/shared", 3), false, listener);
		request.addParameter("type", type);
		request.addParameter("type_id", typeId);
		// setHttpMethod(1) is called by each method that reports or changes something (share,
		// promotion, delete, empty, reward, read, startup, statistics, click); the query methods
		// keep whatever method createRequest gives.
		request.setHttpMethod(1);
		request.setSuccessClass(RewardModel.class);
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * 上报推广消息
	 * @param messageId 消息id
	 */
	public static int readPromotion(String messageId, KTNetRequestAdapter listener) {
		KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/message/promotion"), false, listener);
		request.addParameter("msg_id", messageId);
		request.setHttpMethod(1);
		return NetRequestFactory.sendRequest(request);
	}
	
	/**
	 * 获取消息列表
	 * @param last_msg_id 已有的最后一条消息的消息id
	 */
	public static int getMessageList(int last_msg_id, int pagesize, KTNetRequestAdapter listener) {
		KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/msgbox/list"), false, listener);
		// Ints are sent as strings built by concatenation, so last_msg_id 0 and pagesize 20 go out
		// as "0" and "20"; other methods pass ints such as type, count and game_id directly.
		request.addParameter("last_msg_id", "" + last_msg_id);
		request.addParameter("pagesize", "" + pagesize);
		// getMessageList and getLatestMessages read their replies into the same
		// MessageBodyPagination shape, keyed "contents" with MessageModel items.
		request.setSuccessObject(new MessageBodyPagination("contents", MessageModel.class));
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * @param last_msg_id 最后一条消息的消息id
	 */
	public static int getLatestMessages(String last_msg_id, KTNetRequestAdapter listener) {
		KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/msgbox/latest"), false, listener);
		// Here the id is already a String, so the concatenation only changes null: a null id is
		// sent as the text "null".
		request.addParameter("last_msg_id", "" + last_msg_id);
		request.setSuccessObject(new MessageBodyPagination("contents", MessageModel.class));
		return NetRequestFactory.sendRequest(request);
	}
	
	/**
	 * 删除消息
	 * @param msgId 消息id
	 */
	public static int deleteMessage(String msgId, KTNetRequestAdapter listener) {
		KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/msgbox/delete"), true, listener);
		request.addParameter("msg_id", msgId);
		request.setHttpMethod(1);
		return NetRequestFactory.sendRequest(request);
	}
	
	/**
	 * 清空收件箱
	 */
	public static int emptyMessages(KTNetRequestAdapter listener) {
		// No parameters are added; the path alone selects the action.
		KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/msgbox/empty"), true, listener);
		request.setHttpMethod(1);
		return NetRequestFactory.sendRequest(request);
	}
	
	/**
	 * 领取奖励
	 * @param msg_id 消息id
	 */
	public static int requestReward(String msg_id, KTNetRequestAdapter listener) {
		KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/rewards/request"), true, listener);
		request.addParameter("msg_id", msg_id);
		request.setHttpMethod(1);
		// The reply is read as a RewardPagination of KTRewardItem under "contents"; readMessages
		// reads its reply in the same way.
		request.setSuccessObject(new RewardPagination("contents", KTRewardItem.class));
		return NetRequestFactory.sendRequest(request);
	}
	
	/**
	 * 批量阅读
	 */
	public static int readMessages(String msg_ids, KTNetRequestAdapter listener) {
		KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/msgbox/read"), false, listener);
		// msg_ids is sent as one string exactly as given, because this method does no splitting or
		// joining, so the caller must format the id list.
		request.addParameter("msg_ids", msg_ids);
		request.setHttpMethod(1);
		request.setSuccessObject(new RewardPagination("contents", KTRewardItem.class));
		return NetRequestFactory.sendRequest(request);
	}
	
	/**
	 * 上传启动情况
	 */
	public static int uploadStartup(KTNetRequestAdapter listener) {
		KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/startup/upload"), false, listener);
		request.setHttpMethod(1);
		return NetRequestFactory.sendRequest(request);
	}
	
	/**
	 * game_id is added as an int and app_version and data as strings, with no checks or encoding
	 * here.
	 */
	public static int uploadStatistics(int game_id, String app_version, String data, KTNetRequestAdapter listener) {
		KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/statistics/upload"), false, listener);
		request.addParameter("game_id", game_id);
		request.addParameter("app_version", app_version);
		request.addParameter("data", data);
		request.setHttpMethod(1);
		return NetRequestFactory.sendRequest(request);
	}
	
	public static int getRandomUsers(int count, KTNetRequestAdapter listener) {
		KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/user/randomlist"), false, listener);
		request.addParameter("count", count);
		// count is forwarded unchecked, and the reply is read as a Pagination of AuthorizedUser
		// under "users".
		request.setSuccessObject(new Pagination("users", AuthorizedUser.class));
		return NetRequestFactory.sendRequest(request);
	}
	
	/**
	 * 统计msgClick
	 */
	public static int clickMessage(String msg_id, KTNetRequestAdapter listener) {
		// Like readPromotion, deleteMessage, emptyMessages and the upload calls, this sets no
		// success class or object.
		KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/msgbox/click"), false, listener);
		request.addParameter("msg_id", msg_id);
		request.setHttpMethod(1);
		return NetRequestFactory.sendRequest(request);
	}
}
