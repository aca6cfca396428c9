/*
 * Builds one list row showing an account's avatar, nickname and check box, where a click can only
 * select the row. createViewHolder finds the views once, bindListeners attaches the click handler,
 * and bindView fills the views from the model and the checked field. A click sets checked and
 * reports action 0 with the model, but the box itself is redrawn only at the next bindView. The
 * flag is cleared only by onEvent action 3, and recycle drops the model and the cached
 * placeholder.
 */
package com.elmetia.cell;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.bitmap.BitmapManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.AccountModel;
import com.elmetia.tools.StringFormatter;
import com.elmetia.res.ResourceIds.DrawableIds;
import com.elmetia.res.ResourceIds.LayoutIds;
import com.elmetia.res.ResourceIds.ViewIds;

public class CheckableItemAdapter extends ListItem {

	/**
	 * Caches the row's views so bindView does not look them up on every bind; itemView is the
	 * whole row and takes the click.
	 */
	static class CheckableItemHolder {
		ImageView avatar;
		TextView nameText;
		CheckBox checkBox;
		View itemView;
	}

	private Bitmap placeholderBitmap;
	private AccountModel model;
	/**
	 * Selection state is kept in the adapter rather than in the CheckBox, so a reused row view
	 * shows the right state when bindView copies it across.
	 */
	private boolean checked;

	@Override
	protected Object createViewHolder(View item) {
		return createHolder(item);
	}

	public CheckableItemAdapter(ItemActionListener listener, AccountModel model, boolean defaultChecked) {
		setActionListener(listener);
		this.model = model;
		// The loader is created only when the inherited field is still empty, so an existing
		// loader is kept; a new one gets the loading avatar as its default image.
		if (imageLoader == null) {
			imageLoader = new ImageLoader(this, BitmapManager.getBitmapConfig());
			imageLoader.setDefaultImage(DrawableIds.avatarLoading);
		}

		checked = defaultChecked;
	}

	@Override
	protected void bindListeners(Object viewHolder){
		final CheckableItemHolder holder = (CheckableItemHolder) viewHolder;
		holder.itemView.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				// The guard means repeated clicks on a selected row report action 0 only once;
				// nothing in this handler unselects.
				if (!checked) {
					checked = true;
					notifyAction(0, model);
				}
			}
		});
	}

	@Override
	protected void bindView(Object viewHolder, boolean isScrolling) {
		CheckableItemHolder holder = (CheckableItemHolder) viewHolder;

		if (model == null || holder == null) {
			return;
		}

		// With a head URL the large-size image is requested, passing true even while the list
		// scrolls. Without one, the bundled default avatar is decoded once and reused on later
		// binds until recycle.
		if (!TextUtils.isEmpty(model.user.headUrl)) {
			String headUrl = StringFormatter.buildImageUrl(model.user.headUrl, ImageConfig.LARGE_SIZE,
					ImageConfig.LARGE_SIZE);

			imageLoader.load(headUrl,holder.avatar, true);
		} else {
			if (placeholderBitmap == null) {
				placeholderBitmap = BitmapFactory.decodeResource(AppContext.getContext().getResources(),
						DrawableIds.defaultAvatar);
			}
			holder.avatar.setImageBitmap(placeholderBitmap);
		}
		holder.nameText.setText(model.user.nickname);
		holder.checkBox.setChecked(checked);

	}

	protected CheckableItemHolder createHolder(View mView) {
		CheckableItemHolder holder = new CheckableItemHolder();
		holder.avatar = (ImageView) mView.findViewById(ViewIds.avatar);
		holder.nameText = (TextView) mView.findViewById(ViewIds.nickname);
		holder.checkBox = (CheckBox) mView.findViewById(ViewIds.selectCheckBox);
		holder.itemView = mView;
		return holder;
	}

	@Override
	public BaseModel getModel() {
		return model.user;
	}

	@Override
	public String getKey() {
		return model.user.userId;
	}

	@Override
	public void recycle() {
		placeholderBitmap = null;
		model = null;
		super.recycle();
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.checkableItem;
	}

	@Override
	public void onEvent(int action, int result, Object object) {
		super.onEvent(action, result, object);
		switch (action) {
		// Action 3 is the only path that returns checked to false; the base handler runs first.
		case 3:
			checked = false;
			break;
		default:
			break;
		}
	}
}
