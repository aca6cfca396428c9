package com.elmetia.chat;

/**
 * Someone a chat message goes to or comes from: a user or a group.
 */
public abstract class KTChatTarget {

	public abstract String getId();

	public abstract String avatar();

	public abstract String displayName();
}
