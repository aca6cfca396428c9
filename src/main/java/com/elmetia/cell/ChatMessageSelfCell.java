package com.elmetia.cell;

import android.view.View;

import com.elmetia.chat.KTChatMessage;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.res.ResourceIds;

/**
 * A chat bubble of the user's own message (avatar on the right). Besides ChatMessageCell's content it shows the
 * send state: a progress while sending (status 3), a failed icon (status 4) that fires action 7 when tapped.
 * Events: 0 sent (data = the sent message), 1 send failed, 4 show the time, 8 voice message handed to send;
 * 102 / 201 / 202 as ChatMessageCell.
 */
public class ChatMessageSelfCell extends ChatMessageCell {

	private static final int STATUS_SENDING = 3;
	private static final int STATUS_FAILED = 4;

	public ChatMessageSelfCell(ItemActionListener listener, KTChatMessage message, boolean showTime) {
		super(listener, message, showTime);
	}

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.chatMessageSelfItem;
	}

	@Override
	public View getView(View convertView, boolean isScrolling) {
		View row = super.getView(convertView, isScrolling);
		bindSendState(row);
		return row;
	}

	@Override
	public void onEvent(int event, int arg, Object obj) {
		KTChatMessage sent = obj instanceof KTChatMessage ? (KTChatMessage) obj : null;
		switch (event) {
		case 0:
			if (message != null && sent != null) {
				message.messageId = sent.messageId;
				message.time = sent.time;
				message.status = sent.status;
			}
			break;
		case 1:
			if (message != null) {
				message.status = STATUS_FAILED;
			}
			break;
		case 4:
			displayTime = true;
			break;
		case 8:
			if (message != null && sent != null) {
				message.status = sent.status;
			}
			break;
		default:
			break;
		}
		super.onEvent(event, arg, obj);
		if (event == 202 && obj instanceof View) {
			bindSendState((View) obj);
		}
	}

	private void bindSendState(View row) {
		View progress = row.findViewById(ResourceIds.ViewIds.sendProgress);
		View failed = row.findViewById(ResourceIds.ViewIds.sendStatus);
		int status = message == null ? 0 : message.status;
		if (progress != null) {
			progress.setVisibility(status == STATUS_SENDING ? View.VISIBLE : View.GONE);
		}
		if (failed != null) {
			failed.setVisibility(status == STATUS_FAILED ? View.VISIBLE : View.GONE);
			failed.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onSingleClick(View v) {
					notifyAction(7, message);
				}
			});
		}
	}
}
