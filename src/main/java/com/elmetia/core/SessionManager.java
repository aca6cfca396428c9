package com.elmetia.core;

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

	public void setActive(boolean active) {
		if (!active) {
			setHasNewRequests(false);
		}
	}

	public void setHasNewRequests(boolean hasNewRequests) {
		BitFlags.setFlag(4, hasNewRequests);
	}
}
