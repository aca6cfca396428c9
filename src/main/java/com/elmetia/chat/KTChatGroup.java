/*
 * A group chat target identified by groupId, whose display name falls back to groupId when name is
 * null.
 */
package com.elmetia.chat;

public class KTChatGroup extends KTChatTarget {
	public String groupId;
	public String name;
	public String iconUrl;

	public KTChatGroup() {
	}

	@Override
	public String getId() {
		return groupId;
	}

	@Override
	public String avatar() {
		return iconUrl;
	}

	@Override
	public String displayName() {
		return name != null ? name : groupId;
	}
}
