/*
 * Implements a chat target for one user: the id is userId, the avatar is headUrl, and the display
 * name is the nickname, or userId when the nickname is null.
 */
package com.elmetia.chat;

public class KTChatUser extends KTChatTarget {
	public String userId;
	public String nickname;
	public String headUrl;
	/** the logged-in user has blocked this user */
	public boolean isBlocked;

	public KTChatUser() {
	}

	@Override
	public String getId() {
		return userId;
	}

	@Override
	public String avatar() {
		return headUrl;
	}

	@Override
	public String displayName() {
		return nickname != null ? nickname : userId;
	}
}
