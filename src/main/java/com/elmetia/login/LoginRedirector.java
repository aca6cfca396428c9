/*
 * Keeps the device's saved accounts as one JSON array in preferences. Each public method reads the
 * whole list with readAll, changes it and writes it all back with writeAll, so no list is held
 * between calls. saveAccount adds or refreshes an account from a logged-in user. save replaces an
 * entry that already exists, and AccountModel uses it to store its fail count. getAccounts filters
 * out accounts with too many failures, and redirect deletes one account.
 */
package com.elmetia.login;

import android.content.Context;
import android.text.TextUtils;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.PrefsHelper;
import com.elmetia.model.AccountModel;
import com.elmetia.model.UserModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 本机保存过的账号（SSO）。有账号时登录先显示账号列表，用户选出玩过的游戏即可安全登录
 */
public class LoginRedirector {
	private static final String PREF_KEY = "kt_sso_accounts";
	/** 安全登录失败这么多次后不再列出该账号 **/
	private static final int MAX_FAILURES = 2;

	/**
	 * 启动时检查：恢复的登录用户也在账号列表中
	 */
	public static void check(Context context) {
		UserModel user = LoginManager.getLoginUser();
		if (user != null) {
			saveAccount(context, user);
		}
	}

	/**
	 * 保存（或更新）一个账号；只有带 platform_login_code 的账号能安全登录
	 */
	public static void saveAccount(Context context, UserModel user) {
		if (user == null || TextUtils.isEmpty(user.userId) || TextUtils.isEmpty(user.platformLoginCode)) {
			return;
		}
		UserModel stored = user.copy();
		// The token is cleared on the stored entry, so no user token is written to preferences.
		stored.userToken = null;
		ArrayList<AccountModel> accounts = readAll(context);
		AccountModel account = find(accounts, user.userId);
		if (account == null) {
			account = new AccountModel(stored);
			// A new account goes to index 0, so the latest addition lists first. An existing
			// account keeps its position and its fail count; only its user is replaced.
			accounts.add(0, account);
		} else {
			account.user = stored;
		}
		writeAll(context, accounts);
	}

	public static void save(Context context, AccountModel account) {
		ArrayList<AccountModel> accounts = readAll(context);
		AccountModel old = find(accounts, account.getId());
		// Only an account already in the list is replaced, in its old position. An unknown id is
		// ignored and nothing is written.
		if (old != null) {
			accounts.set(accounts.indexOf(old), account);
			writeAll(context, accounts);
		}
	}

	/**
	 * @param usableOnly 只返回还能安全登录的账号
	 * @return 账号列表，没有时为 null
	 */
	public static ArrayList<AccountModel> getAccounts(Context context, boolean usableOnly) {
		ArrayList<AccountModel> accounts = readAll(context);
		ArrayList<AccountModel> result = new ArrayList<AccountModel>();
		for (AccountModel account : accounts) {
			// With MAX_FAILURES at 2, an account with failCount 0 or 1 is kept. At 2 or more it is
			// left out, but only when usableOnly is true.
			if (!usableOnly || account.getFailCount() < MAX_FAILURES) {
				result.add(account);
			}
		}
		// Callers get null, not an empty list, when no account qualifies.
		return result.isEmpty() ? null : result;
	}

	/**
	 * 服务器上已不存在的账号（错误 150109）：从列表删除
	 */
	public static void redirect(Context context, String userId) {
		ArrayList<AccountModel> accounts = readAll(context);
		AccountModel account = find(accounts, userId);
		if (account != null) {
			accounts.remove(account);
			writeAll(context, accounts);
		}
		// Posted even when the id was not in the list.
		NotificationCenter.post("kt.sso.deleted");
	}

	private static AccountModel find(ArrayList<AccountModel> accounts, String userId) {
		for (AccountModel account : accounts) {
			// Entries without a user id never match, and the first match wins.
			if (account.getId() != null && account.getId().equals(userId)) {
				return account;
			}
		}
		return null;
	}

	private static ArrayList<AccountModel> readAll(Context context) {
		ArrayList<AccountModel> accounts = new ArrayList<AccountModel>();
		String data = PrefsHelper.getPreferences(context).getString(PREF_KEY, null);
		// If the stored text is not a JSON array, the result is an empty list. Items whose user
		// parses to null are skipped.
		if (!TextUtils.isEmpty(data)) {
			try {
				JSONArray list = new JSONArray(data);
				for (int i = 0; i < list.length(); i++) {
					AccountModel account = new AccountModel();
					account.fromJSON(list.optJSONObject(i), null);
					if (account.user != null) {
						accounts.add(account);
					}
				}
			} catch (JSONException e) {
			}
		}
		return accounts;
	}

	private static void writeAll(Context context, ArrayList<AccountModel> accounts) {
		JSONArray list = new JSONArray();
		for (AccountModel account : accounts) {
			list.put(account.toJson());
		}
		// Overwrites the previous value with the full list.
		PrefsHelper.putString(context, PREF_KEY, list.toString());
	}
}
