/*
 * Extends the TopicCell row by filling its reply area from the topic's last reply and making the
 * single-image view report the first image url. Each override calls the parent first, so these
 * steps add to what TopicCell has already bound and wired.
 */
package com.elmetia.cell;

import android.text.TextUtils;
import android.view.View;

import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.model.ReplyModel;
import com.elmetia.model.TopicModel;
import com.elmetia.model.TopicWithLastReply;

/**
 * A friend's topic in the friends' feed: the topic row of TopicCell plus the topic's last reply under it.
 * Actions: 0 author (UserModel), 1 topic (TopicModel), 2 the topic's first image (its url).
 */
public class TopicItem extends TopicCell {

	/**
	 * May be null, in which case the reply area is left as the parent bound it.
	 */
	private final ReplyModel lastReply;

	public TopicItem(ItemActionListener listener, TopicWithLastReply model) {
		super(listener, model.topic);
		this.lastReply = model.lastReply;
	}

	@Override
	protected void bindView(Object holder, boolean isScrolling) {
		super.bindView(holder, isScrolling);
		TopicViewHolder h = (TopicViewHolder) holder;
		// The reply area is shown only when the reply has an author and the layout has that area.
		// Otherwise this method leaves its visibility untouched.
		if (lastReply != null && lastReply.author != null && h.replyLayout != null) {
			h.replyLayout.setVisibility(View.VISIBLE);
			PageUtils.loadAvatar(lastReply.author.headUrl, imageLoader, h.replyAvatar, isScrolling);
			h.replyText.setText(lastReply.author.nickname + ": "
					+ (TextUtils.isEmpty(lastReply.content) ? "" : lastReply.content.trim()));
		}
	}

	@Override
	protected void bindListeners(Object holder) {
		super.bindListeners(holder);
		TopicViewHolder h = (TopicViewHolder) holder;
		TopicModel topic = (TopicModel) getModel();
		// Only a topic with at least one image gets this listener, and the url is captured when
		// listeners are bound.
		if (topic != null && topic.images != null && !topic.images.isEmpty()) {
			final String url = topic.images.get(0);
			h.singleImage.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onSingleClick(View v) {
					notifyAction(2, url);
				}
			});
		}
	}
}
