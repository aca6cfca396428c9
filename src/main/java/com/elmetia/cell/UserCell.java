/*
 * Displays one user's circular avatar as a list item. createViewHolder inflates the userCell
 * layout, looks up the avatar view and turns its border on. The first bindView builds one
 * ImageLoader from the avatar bitmap config and the default-avatar drawable, and later binds reuse
 * it. Each bind hands the model's head URL and the scrolling flag to PageUtils.loadAvatar. recycle
 * drops the model, so any bindView after that returns early.
 */
package com.elmetia.cell;

import android.view.View;

import com.lanvotec.util.bitmap.BitmapConfig;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.bitmap.BitmapManager;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.UserModel;
import com.elmetia.res.ResourceIds;
import com.elmetia.widget.KTCircleImageView;

public class UserCell extends ListItem {

	/**
	 * Caches the avatar view so bindView does not repeat the findViewById lookup.
	 */
	static class UserCellHolder {
		KTCircleImageView avatar;
	}

	protected UserModel model;
	/**
	 * Created on the first bindView and tied to the avatar view of the holder passed at that first
	 * bind.
	 */
	private ImageLoader avatarLoader;

	@Override
	protected Object createViewHolder(View view) {
		return createHolder(view);
	}

	public UserCell(UserModel model) {
		this.model = model;
	}

	@Override
	public BaseModel getModel() {
		return model;
	}

	protected UserCellHolder createHolder(View view) {
		UserCellHolder holder = new UserCellHolder();
		holder.avatar = (KTCircleImageView) view.findViewById(ResourceIds.ViewIds.avatarImage);
		holder.avatar.setBorderEnabled(true);
		return holder;
	}

	@Override
	protected void bindListeners(Object holder) {
	}

	@Override
	public String getKey() {
		return model.getId();
	}

	@Override
	protected void bindView(Object holder, boolean isListScrolling) {
		UserCellHolder _holder = (UserCellHolder) holder;
		// After recycle the model is null, and a null holder leaves nothing to bind, so both cases
		// skip loading.
		if (model == null || _holder == null) {
			return;
		}
		if (avatarLoader == null) {
			KTCircleImageView avatarImage = _holder.avatar;
			// BitmapManager.init runs before getAvatarConfig reads the avatar config.
			BitmapManager.init();
			BitmapConfig avatarConfig = BitmapManager.getAvatarConfig();
			avatarLoader = new ImageLoader(avatarImage, avatarConfig);
			avatarLoader.setDefaultImage(ResourceIds.DrawableIds.defaultAvatar);
		}
		PageUtils.loadAvatar(model.headUrl, avatarLoader, _holder.avatar, isListScrolling);
	}

	@Override
	public void recycle() {
		// Clears the model before the superclass recycle runs.
		model = null;
		super.recycle();
	}

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.userCell;
	}

}
