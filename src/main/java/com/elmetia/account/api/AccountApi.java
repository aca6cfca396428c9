/*
 * Builds and sends the SDK's account and user requests. Each static method turns its arguments
 * into parameters of one KTNetRequest and returns the tag from NetRequestFactory.sendRequest. Most
 * go through post(), which resolves the path with ApiUrls.buildUrl and sets HTTP method code 1;
 * the lookups that call createRequest or createRequestWithCache directly keep the factory's own
 * method. Calls whose reply is a user go through sendUserRequest, so the reply is parsed into a
 * UserModel. The only shared state is userRequestTag, which getUserInfo writes and
 * getUserRequestTag reads; modifyProfile drops the cached user/info reply that getUserInfo may
 * have stored.
 */
package com.elmetia.account.api;

import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.ResponseCache;
import com.elmetia.core.ApiUrls;
import com.elmetia.error.NetRequestFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.model.GameListModel;
import com.elmetia.model.Pagination;
import com.elmetia.model.TextResult;
import com.elmetia.model.TopicModel;
import com.elmetia.model.UserModel;

/**
 * 账号接口：登录、注册、验证码、找回密码、资料修改、绑定
 */
public class AccountApi {

	/**
	 * Tag of the latest getUserInfo call. Each call overwrites it, so only the newest request can
	 * be looked up, and it stays 0 until the first call.
	 */
	private static int userRequestTag;

	/**
	 * Common builder: it makes the full URL from the path, passes needsLogin on to the factory and
	 * sets method code 1, which every request built here shares.
	 */
	private static KTNetRequest post(String path, boolean needsLogin, KTNetRequestAdapter listener) {
		KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl(path), needsLogin, listener);
		request.setHttpMethod(1);
		return request;
	}

	/**
	 * Sets UserModel as the success class so the listener's success model is parsed as a user,
	 * then sends. The tag returned here is what the public methods hand back.
	 */
	private static int sendUserRequest(KTNetRequest request) {
		request.setSuccessClass(UserModel.class);
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * 用户名（或邮箱）+密码登录
	 */
	public static int loginWithUsername(String username, String password, KTNetRequestAdapter listener) {
		// needsLogin is false because this call is what obtains the user; the reply goes through
		// sendUserRequest as a UserModel.
		KTNetRequest request = post("account/login", false, listener);
		request.addParameter("username", username);
		request.addParameter("password", password);
		return sendUserRequest(request);
	}

	public static int registerWithUsername(String username, String password, KTNetRequestAdapter listener) {
		KTNetRequest request = post("account/register", false, listener);
		request.addParameter("username", username);
		request.addParameter("password", password);
		return sendUserRequest(request);
	}

	public static int registerWithEmail(String email, String password, KTNetRequestAdapter listener) {
		KTNetRequest request = post("account/register/email", false, listener);
		request.addParameter("email", email);
		request.addParameter("password", password);
		return sendUserRequest(request);
	}

	/**
	 * 手机号+密码登录
	 */
	public static int loginWithPhone(String regionCode, String phoneNumber, String password, KTNetRequestAdapter listener) {
		KTNetRequest request = post("account/login/phone", false, listener);
		request.addParameter("phone_regioncode", regionCode);
		request.addParameter("phone_number", phoneNumber);
		request.addParameter("password", password);
		return sendUserRequest(request);
	}

	/**
	 * 手机号+短信验证码注册（已注册则登录）
	 */
	public static int loginWithPhoneCode(String regionCode, String phoneNumber, String password, String code, KTNetRequestAdapter listener) {
		// Posts to account/register/phone, not a login path; the register-or-login behaviour in
		// the javadoc is decided by the server. The code is one obtained through requestVerifyCode
		// with type 0.
		KTNetRequest request = post("account/register/phone", false, listener);
		request.addParameter("phone_regioncode", regionCode);
		request.addParameter("phone_number", phoneNumber);
		request.addParameter("password", password);
		request.addParameter("code", code);
		return sendUserRequest(request);
	}

	/**
	 * 发送短信验证码
	 * @param type 0 注册，1 绑定手机，2 重设密码
	 */
	public static int requestVerifyCode(String regionCode, String phoneNumber, int type, KTNetRequestAdapter listener) {
		// No success class is set here, unlike the login calls, and type is sent as an int with
		// the meanings listed above.
		KTNetRequest request = post("account/code/send", false, listener);
		request.addParameter("phone_regioncode", regionCode);
		request.addParameter("phone_number", phoneNumber);
		request.addParameter("type", type);
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * 凭短信验证码重设密码
	 */
	public static int resetPasswordByPhone(String regionCode, String phoneNumber, String password, String code, KTNetRequestAdapter listener) {
		// Also sent without a success class; the code is one requested through requestVerifyCode
		// with type 2.
		KTNetRequest request = post("account/password/reset/phone", false, listener);
		request.addParameter("phone_regioncode", regionCode);
		request.addParameter("phone_number", phoneNumber);
		request.addParameter("password", password);
		request.addParameter("code", code);
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * 发送重设密码邮件
	 */
	public static int resetPassword(String email, KTNetRequestAdapter listener) {
		// Only the email parameter is sent, needsLogin is false and no success class is set.
		KTNetRequest request = post("account/password/reset", false, listener);
		request.addParameter("email", email);
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * 以游戏内的用户 id 登录，首次使用时建号
	 */
	public static int loginWithGameUserId(String gameUserId, KTNetRequestAdapter listener) {
		// The game's user id goes as login_user_id, and the reply is parsed as a UserModel like
		// the other logins.
		KTNetRequest request = post("account/login/game", false, listener);
		request.addParameter("login_user_id", gameUserId);
		return sendUserRequest(request);
	}

	public static int loginWithSns(String snsType, String snsUserId, KTNetRequestAdapter listener) {
		KTNetRequest request = post("account/login/sns", false, listener);
		request.addParameter("sns_type", snsType);
		request.addParameter("sns_user_id", snsUserId);
		return sendUserRequest(request);
	}

	public static int registerWithSns(String snsType, String snsUserId, String nickname, KTNetRequestAdapter listener) {
		KTNetRequest request = post("account/register/sns", false, listener);
		request.addParameter("sns_type", snsType);
		request.addParameter("sns_user_id", snsUserId);
		request.addParameter("nickname", nickname);
		return sendUserRequest(request);
	}

	public static int bindSns(String snsType, String snsUserId, KTNetRequestAdapter listener) {
		// needsLogin is true here, while loginWithSns and registerWithSns send false; the reply is
		// still parsed as a UserModel.
		KTNetRequest request = post("account/sns/bind", true, listener);
		request.addParameter("sns_type", snsType);
		request.addParameter("sns_user_id", snsUserId);
		return sendUserRequest(request);
	}

	/**
	 * 安全登录：取该账号玩过的游戏及干扰项
	 */
	public static int fetchGameList(String platformLoginCode, KTNetRequestAdapter listener) {
		// Built with createRequest rather than post(), so method code 1 is not set. The reply is
		// parsed as a GameListModel, and the game chosen from it is then sent through
		// loginWithPlatformCode.
		KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("account/platform/games"), false, listener);
		request.addParameter("platform_login_code", platformLoginCode);
		request.setSuccessClass(GameListModel.class);
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * 安全登录：提交选中的游戏
	 */
	public static int loginWithPlatformCode(String platformLoginCode, String token, int index, KTNetRequestAdapter listener) {
		// Sends the same platform_login_code as fetchGameList, together with the token and the
		// index of the chosen game; the reply is a UserModel.
		KTNetRequest request = post("account/login/platform", false, listener);
		request.addParameter("platform_login_code", platformLoginCode);
		request.addParameter("token", token);
		request.addParameter("index", index);
		return sendUserRequest(request);
	}

	/**
	 * 修改资料（昵称、性别、城市、生日），可同时上传头像
	 */
	public static int modifyProfile(UserModel user, byte[] avatar, KTNetRequestAdapter listener) {
		// The inline adapter is the request's first listener and reacts only to success, by
		// invalidating the cached user/info reply. The caller's listener is attached after it with
		// addListener.
		KTNetRequest request = post("account/profile/update", true, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object successModel, Object failureModel) {
				if (success)
					ResponseCache.invalidate(ApiUrls.buildUrl("user/info")); // the own profile read before the change
			}
		});
		request.addListener(listener);
		// user must be non-null. TextUtils.isEmpty treats null and "" alike, so an unset nickname,
		// city or birthday is left out of the request rather than sent blank, while gender is
		// always sent.
		if (!TextUtils.isEmpty(user.nickname)) {
			request.addParameter("nickname", user.nickname);
		}
		request.addParameter("gender", user.gender);
		if (!TextUtils.isEmpty(user.city)) {
			request.addParameter("city", user.city);
		}
		if (!TextUtils.isEmpty(user.birthday)) {
			request.addParameter("birthday", user.birthday);
		}
		// The avatar bytes go as a file part only when given; null sends no file part.
		if (avatar != null) {
			request.addFile("avatar", avatar);
		}
		return sendUserRequest(request);
	}

	/**
	 * 设置帐号（只能设置一次）
	 */
	public static int updateUsername(UserModel user, KTNetRequestAdapter listener) {
		KTNetRequest request = post("account/username/update", true, listener);
		// Reads user.newUsername, not another field, so the caller must put the wanted name there.
		request.addParameter("newusername", user.newUsername);
		return sendUserRequest(request);
	}

	public static int changePassword(String oldPassword, String newPassword, KTNetRequestAdapter listener) {
		// Unlike setPassword, which parses its reply as a UserModel, this call sets no success
		// class.
		KTNetRequest request = post("account/password/change", true, listener);
		request.addParameter("old_password", oldPassword);
		request.addParameter("new_password", newPassword);
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * 首次设置密码
	 */
	public static int setPassword(String password, KTNetRequestAdapter listener) {
		KTNetRequest request = post("account/password/set", true, listener);
		request.addParameter("password", password);
		return sendUserRequest(request);
	}

	/**
	 * 邮箱能否绑定：{"result": -1 已被占用，1 可直接绑定，2 需同时设置密码}
	 */
	public static int checkEmailStatus(String email, KTNetRequestAdapter listener) {
		// Built with createRequest, so without method code 1, but with needsLogin true. The result
		// value decides whether bindEmail is called with or without a password.
		KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("account/email/check"), true, listener);
		request.addParameter("email", email);
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * 绑定邮箱（已绑定未验证时重发验证邮件）：{"result": 1}
	 */
	public static int bindEmail(String email, String password, KTNetRequestAdapter listener) {
		KTNetRequest request = post("account/email/bind", true, listener);
		request.addParameter("email", email);
		// password is left out when null or empty, the case where checkEmailStatus reported 1.
		if (!TextUtils.isEmpty(password)) {
			request.addParameter("password", password);
		}
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * 重发验证邮件：{"result": 1}
	 */
	public static int sendVerifyEmail(String email, KTNetRequestAdapter listener) {
		// Sent with needsLogin true and no success class.
		KTNetRequest request = post("account/email/verify", true, listener);
		request.addParameter("email", email);
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * 手机号能否绑定：{"result": -1 已被占用，1 只需验证码，2 还需设置密码}
	 */
	public static int checkPhoneBinding(String phoneNumber, String regionCode, KTNetRequestAdapter listener) {
		// Parameter order here and in bindPhone is phoneNumber before regionCode, the reverse of
		// the login and code calls.
		KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("account/phone/check"), true, listener);
		request.addParameter("phone_number", phoneNumber);
		request.addParameter("phone_regioncode", regionCode);
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * 绑定手机：{"result": 1}
	 */
	public static int bindPhone(String phoneNumber, String regionCode, String password, String code, KTNetRequestAdapter listener) {
		KTNetRequest request = post("account/phone/bind", true, listener);
		request.addParameter("phone_number", phoneNumber);
		request.addParameter("phone_regioncode", regionCode);
		// code is one requested through requestVerifyCode with type 1. password is added only when
		// non-empty, matching result 2 of checkPhoneBinding.
		request.addParameter("code", code);
		if (!TextUtils.isEmpty(password)) {
			request.addParameter("password", password);
		}
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * 用户资料（可缓存）；登录时带上 token，本人可得到完整资料
	 */
	public static int getUserInfo(NetRequestFactory.RequestOptions options, String userId, KTNetRequestAdapter listener) {
		// isLoggedIn is read at call time and decides whether the token goes along. options is
		// passed on to createRequestWithCache, and this URL is the one modifyProfile invalidates.
		KTNetRequest request = NetRequestFactory.createRequestWithCache(ApiUrls.buildUrl("user/info"), LoginManager.isLoggedIn(), options, listener);
		request.addParameter("user_id", userId);
		// Stored as well as returned, so getUserRequestTag can give the tag to code that does not
		// hold the return value.
		userRequestTag = sendUserRequest(request);
		return userRequestTag;
	}

	/**
	 * 最近一次用户资料请求的 tag（用于取消）
	 */
	public static int getUserRequestTag() {
		return userRequestTag;
	}

	/**
	 * 赞过该用户的人
	 */
	public static int queryUserLikes(String userId, String lastId, int pageIndex, int pageSize, KTNetRequestAdapter listener) {
		// No login needed. Both last_id and pageindex are sent, and the reply is read through a
		// Pagination built with the key "users" and UserModel.
		KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("user/likes"), false, listener);
		request.addParameter("user_id", userId);
		request.addParameter("last_id", lastId);
		request.addParameter("pageindex", pageIndex);
		request.addParameter("pagesize", pageSize);
		request.setSuccessObject(new Pagination("users", UserModel.class));
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * 用户收藏的话题
	 */
	public static int listUserTopics(String userId, int pageIndex, int pageSize, KTNetRequestAdapter listener) {
		KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("user/favorites"), false, listener);
		request.addParameter("user_id", userId);
		request.addParameter("pageindex", pageIndex);
		request.addParameter("pagesize", pageSize);
		// Same paging as queryUserLikes but without last_id, built with the key "topics" and
		// TopicModel.
		request.setSuccessObject(new Pagination("topics", TopicModel.class));
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * 用户协议与隐私条款
	 */
	public static int fetchBindingPage(KTNetRequestAdapter listener) {
		KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("account/terms"), false, listener);
		// Reply parsed as a TextResult; the request has no parameters and needs no login.
		request.setSuccessClass(TextResult.class);
		return NetRequestFactory.sendRequest(request);
	}
}
