/*
 * Groups the callback interfaces the game implements for SDK account events. The three result
 * callbacks pass a success flag, the user and a KTError. The status listener passes only whether
 * the player is logged in and the user.
 */
package com.elmetia.open;

/**
 * The account callbacks the game implements.
 */
public class KTAccountManager {

	public interface KTLoginListener {
		void onLoginResult(boolean success, KTUser user, KTError error);
	}

	public interface KTGameUserLoginListener {
		void onLoginResult(boolean success, String gameUserId, KTUser user, KTError error);
	}

	public interface OnLoginStatusChangedListener {
		void onLoginStatusChanged(boolean loggedIn, KTUser user);
	}

	public interface OnSetNicknameListener {
		void onSetNicknameResult(boolean success, String nickname, KTUser user, KTError error);
	}
}
