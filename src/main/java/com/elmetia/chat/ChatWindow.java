package com.elmetia.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.elmetia.chat.controller.ChatController2;
import com.elmetia.res.ResourceIds;
import com.elmetia.widget.ControllerManager;

import java.util.HashMap;

/**
 * The game's group-chat overlay: a full-screen dialog over the game's Activity holding its own page stack with
 * the group chat of a game (ChatController2, chatType 2). rootView also holds the overlays the voice recording
 * shows (contentOverlay, recordOverlay with the volumeView).
 */
public class ChatWindow {
	public static View rootView;

	private static Dialog dialog;
	private static ControllerManager manager;
	private static Activity owner;

	public static void open(final Activity activity, String gameCode) {
		if (dialog != null) {
			return;
		}
		owner = activity;
		manager = new ControllerManager(activity) {
			@Override
			protected void onDetach(Context context) {
				super.onDetach(context);
				close();
			}
		};
		rootView = activity.getLayoutInflater().inflate(ResourceIds.LayoutIds.chatWindow, null);
		((ViewGroup) rootView.findViewById(ResourceIds.ViewIds.chatWindowContent)).addView(manager.getView());
		dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
			@Override
			public void onBackPressed() {
				manager.popController(activity);
			}
		};
		dialog.setContentView(rootView);
		dialog.show();

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("chatType", 2);
		params.put("gameCode", gameCode);
		manager.push(activity, new ChatController2(activity, null, params), null, null);
	}

	public static void close() {
		if (dialog == null) {
			return;
		}
		Dialog d = dialog;
		ControllerManager m = manager;
		dialog = null;
		manager = null;
		m.release(owner);
		d.dismiss();
		rootView = null;
		owner = null;
	}
}
