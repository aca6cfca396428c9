/*
 * Shows one user as a list row with an avatar and a nickname, and reports a tap on the row to the
 * action listener. The constructor keeps the user and sets up an image loader for avatars.
 * createViewHolder finds the two views in the friend_item layout once per row view. bindView then
 * fills them from the stored user. recycle drops the user before the base class recycles the rest.
 */
package com.elmetia.cell;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapConfig;
import com.elmetia.bitmap.BitmapManager;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.UserModel;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;

public class FriendListItem extends ListItem {

	protected UserModel user;

	@Override
	protected Object createViewHolder(View root) {
		return createHolder(root);
	}

	public FriendListItem(ItemActionListener listener, UserModel user) {
		setActionListener(listener);
		this.user = user;

		// Runs before the avatar config is read, so every avatar load this item makes uses that
		// config.
		BitmapManager.init();
		BitmapConfig config = BitmapManager.getAvatarConfig();

		// Stored in the imageLoader field inherited from ListItem.
		this.imageLoader = new ImageLoader(this, config);
		this.imageLoader.setDefaultImage(ResourceIds.DrawableIds.default_avatar);
	}

	@Override
	public BaseModel getModel() {
		return null;
	}

	@Override
	public String getKey() {
		return "";
	}

	static class ViewHolder {
		View root;
		ImageView avatar;
		TextView nickname;
	}

	protected ViewHolder createHolder(View root) {
		ViewHolder viewHolder = new ViewHolder();

		viewHolder.avatar = (ImageView) root
				.findViewById(ResourceIds.ViewIds.avatar);
		viewHolder.nickname = (TextView) root
				.findViewById(ResourceIds.ViewIds.nickname);

		viewHolder.root = root;

		return viewHolder;
	}

	@Override
	protected void bindView(Object holder, boolean isScrolling) {
		ViewHolder viewHolder = (ViewHolder) holder;

		// After recycle the user is null, so the views are left as they are.
		if (this.user == null || viewHolder == null) {
			return;
		}

		if (!TextUtils.isEmpty(user.headUrl)) {
			// Asks for a square image of avatarSize on each side. The last argument is true only
			// while the list is not scrolling.
			imageLoader.load(StringFormatter
					.buildImageUrl(user.headUrl, ImageConfig.avatarSize, ImageConfig.avatarSize),
					viewHolder.avatar, !isScrolling);
		}
		else {
			// With no head URL the placeholder is set directly, so a reused row view does not keep
			// the previous user's avatar.
			viewHolder.avatar.setImageResource(ResourceIds.DrawableIds.default_avatar);
		}
		viewHolder.nickname.setText(user.nickname);

	}

	@Override
	protected void bindListeners(Object holder) {
		final ViewHolder viewHolder = (ViewHolder) holder;
		viewHolder.root.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onSingleClick(View v) {

				// Sends action code 1 with the user field as it is at click time, which is null
				// after recycle.
				notifyAction(1, user);
			}
		});

	}

	@Override
	public void recycle() {
		user = null;
		super.recycle();
	}

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.friend_item;
	}
}
