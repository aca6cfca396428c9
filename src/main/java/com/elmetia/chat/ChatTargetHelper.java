/*
 * Copies a UserModel's id, nickname and avatar url onto a chat user.
 */
package com.elmetia.chat;

import com.elmetia.model.UserModel;

public class ChatTargetHelper {

	public static void fill(UserModel from, KTChatUser to) {
		to.userId = from.userId;
		to.nickname = from.nickname;
		to.headUrl = from.headUrl;
	}
}
