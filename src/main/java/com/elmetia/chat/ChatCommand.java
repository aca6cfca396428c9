package com.elmetia.chat;

/**
 * Commands carried by chat messages of type 4; ChatSessionHelper.parseCommand reads them.
 */
public class ChatCommand {

	/** a message to userId was removed */
	public static class ChatRemoveMessage {
		public String userId;
	}
}
