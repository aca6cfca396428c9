/*
 * Tracks, in static fields shared by every instance, whether the friends flow is waiting for a
 * login; an instance only wraps the ControllerManager that restart starts the flow on.
 */
package com.elmetia.friend;

import com.elmetia.login.LoginManager;
import com.elmetia.widget.ControllerManager;

/**
 * 好友流程的登录状态：在登录提示页登录后，在同一页面栈上重新开始好友流程
 */
public class LoginState {
	/** 好友流程正等待用户登录 **/
	private static boolean pending;
	/** 好友页显示时直接转去“找好友”（SNS 好友），用过一次即复位 **/
	private static boolean snsEnabled;

	private final ControllerManager manager;

	private LoginState(ControllerManager manager) {
		this.manager = manager;
	}

	public static LoginState of(ControllerManager manager) {
		return new LoginState(manager);
	}

	public static boolean isSnsEnabled() {
		return snsEnabled;
	}

	public static void reset() {
		snsEnabled = false;
	}

	public static void clear() {
		pending = false;
	}

	public static void setPending(boolean waiting) {
		pending = waiting;
	}

	/**
	 * 重新开始好友流程：已登录显示好友页，未登录显示登录提示
	 */
	public void restart() {
		// Skipped while the user is still logged out with a prompt pending, so a second call
		// before login does nothing; after login, pending turns false and the flow starts.
		if (manager == null || (pending && !LoginManager.isLoggedIn())) {
			// 流程已在等待登录（正显示登录提示）
			return;
		}
		pending = !LoginManager.isLoggedIn();
		new FriendsFlowManager(manager, null).start();
	}
}
