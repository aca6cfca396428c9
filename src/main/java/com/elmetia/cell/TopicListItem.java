package com.elmetia.cell;

import android.view.View;

import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.model.TopicModel;

/**
 * A topic in a user's topic list (favourites): the TopicCell row; a long press fires action 3 with the topic
 * (the owner may remove it from the list). Actions 0 author, 1 topic as TopicCell.
 */
public class TopicListItem extends TopicCell {

	public TopicListItem(ItemActionListener listener, TopicModel topic) {
		super(listener, topic);
	}

	@Override
	protected void bindListeners(Object holder) {
		super.bindListeners(holder);
		View.OnLongClickListener longClick = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				notifyAction(3, getModel());
				return true;
			}
		};
		TopicViewHolder h = (TopicViewHolder) holder;
		h.root.setOnLongClickListener(longClick);
		h.bodyLayout.setOnLongClickListener(longClick);
	}
}
