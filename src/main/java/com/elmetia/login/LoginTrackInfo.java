package com.elmetia.login;

import android.content.Context;
import android.text.TextUtils;

import com.lanvotec.util.PrefsHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步登录（游戏接管登录）时记下的上一次登录方式，供“重新登录”使用
 */
public class LoginTrackInfo {
	private static final String PREF_KEY = "kt_login_track_info";

	/** 1 通用，2 用户名，3 SNS，4 游戏用户 id，5 手机，6 邮箱 **/
	public int loginType;
	public String gameUserId;
	public String username;
	/** 不保存（密码不写入 SharedPreferences） **/
	public String password;
	public String phoneNumber;
	public String regionCode;
	public String email;
	public String snsType;
	public String snsUserId;
	public String nickname;

	public void save(Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("login_type", loginType);
			json.put("login_user_id", gameUserId);
			json.put("username", username);
			json.put("phone_number", phoneNumber);
			json.put("phone_regioncode", regionCode);
			json.put("email", email);
			json.put("sns_type", snsType);
			json.put("sns_user_id", snsUserId);
			json.put("nickname", nickname);
		} catch (JSONException e) {
		}
		PrefsHelper.putString(context, PREF_KEY, json.toString());
	}

	public static LoginTrackInfo load(Context context) {
		String data = PrefsHelper.getPreferences(context).getString(PREF_KEY, null);
		if (TextUtils.isEmpty(data)) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(data);
			LoginTrackInfo info = new LoginTrackInfo();
			info.loginType = json.optInt("login_type");
			info.gameUserId = json.optString("login_user_id", null);
			info.username = json.optString("username", null);
			info.phoneNumber = json.optString("phone_number", null);
			info.regionCode = json.optString("phone_regioncode", null);
			info.email = json.optString("email", null);
			info.snsType = json.optString("sns_type", null);
			info.snsUserId = json.optString("sns_user_id", null);
			info.nickname = json.optString("nickname", null);
			return info;
		} catch (JSONException e) {
			return null;
		}
	}
}
