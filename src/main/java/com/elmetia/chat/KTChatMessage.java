package com.elmetia.chat;

/**
 * One chat message. type: 1 voice, 2 image, 3 text, 4 command.
 * status: 1 received unread, 2 read / sent, 3 sending, 4 send failed.
 */
public class KTChatMessage {
	public String text;
	/** local id, set by KTChat.sendMessage or when stored */
	public String recordId;
	/** server id */
	public String messageId;
	public KTChatTarget sender;
	public KTChatTarget receiver;
	public int type;
	public int status;
	/** ms */
	public long time;
	public KTChatMedia media;
	public boolean isPlaying;

	private byte[] extra;

	public void setExtra(byte[] extra) {
		this.extra = extra;
	}

	public byte[] getExtra() {
		return extra;
	}
}
