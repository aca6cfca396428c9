package com.elmetia.chat;

/**
 * The image or voice of a chat message.
 */
public class KTChatMedia {
	public static final int STATUS_DOWNLOAD_DEFAULT = 0;
	public static final int STATUS_DOWNLOADED = 1;

	/** local file; for a voice not downloaded yet the server url */
	public String path;
	public String largeImagePath;
	/** server url */
	public String url;
	/** voice length in ms */
	public long duration;
	public int status = STATUS_DOWNLOAD_DEFAULT;

	/**
	 * @return the voice length in whole seconds, 1..60
	 */
	public int getRoundTime() {
		int seconds = (int) ((duration + 500) / 1000);
		return Math.max(1, Math.min(60, seconds));
	}
}
