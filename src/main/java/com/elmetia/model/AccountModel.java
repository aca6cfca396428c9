/*
 * One saved account: the user plus a count of failed secure logins, serialized as {"user",
 * "fail_count"} by toJson and fromJSON. recordFailure and markLoggedIn change the count and store
 * it straight away through LoginRedirector.save. That method only updates accounts already in the
 * saved list.
 */
package com.elmetia.model;

import android.content.Context;

import com.elmetia.core.BaseModel;
import com.elmetia.login.LoginRedirector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备上保存的一个账号（SSO 账号列表的一项）
 */
public class AccountModel implements BaseModel, TopicSummaryModel {

	public UserModel user;

	/** 安全登录（选游戏）连续失败次数 **/
	public int failCount;

	public AccountModel() {
	}

	public AccountModel(UserModel user) {
		this.user = user;
	}

	@Override
	public String getId() {
		// With no user the id is null, which LoginRedirector.find never matches.
		return user != null ? user.userId : null;
	}

	public int getFailCount() {
		return failCount;
	}

	public void recordFailure(Context context) {
		failCount++;
		LoginRedirector.save(context, this);
	}

	public void markLoggedIn(Context context) {
		failCount = 0;
		LoginRedirector.save(context, this);
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// user must be set before this call, because user.toJson is called directly.
			json.put("user", user.toJson());
			json.put("fail_count", failCount);
		} catch (JSONException e) {
		}
		return json;
	}

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
		if (json == null)
			return;
		// readAll drops the entry when this leaves user null.
		user = UserModel.parse(json.optJSONObject("user"));
		failCount = json.optInt("fail_count");
	}
}
