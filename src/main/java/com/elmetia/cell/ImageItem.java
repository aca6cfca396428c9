/*
 * Shows a user as an avatar-only list cell and reports avatar taps to the item's action listener
 * as action 0. Construction initialises BitmapManager and then takes its bitmap config for the
 * image loader. createViewHolder finds the avatar view, and bindView either loads the avatar from
 * the model's head URL or falls back to the bundled default. bindListeners attaches a click
 * handler that is created lazily and cached.
 */
package com.elmetia.cell;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.elmetia.core.AppContext;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.bitmap.BitmapManager;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.UserModel;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;

public class ImageItem extends ListItem {

	private UserModel model;
	private OnClickListener clickListener;

	public ImageItem(ItemActionListener action, UserModel model) {
		setActionListener(action);
		this.model = model;
		BitmapManager.init();
		imageLoader = new ImageLoader(this, BitmapManager.getBitmapConfig());
		imageLoader.setDefaultImage(ResourceIds.DrawableIds.default_avatar);
	}

	@Override
	public BaseModel getModel() {
		return model;
	}

	@Override
	public String getKey() {
		return model.userId;
	}

	static class ImageHolder {
		View itemView;
		ImageView avatar;
	}

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.image_item;
	}

	protected ImageHolder createViewHolder(View view) {
		ImageHolder holder = new ImageHolder();
		holder.itemView = view;
		holder.avatar = (ImageView) view.findViewById(ResourceIds.ViewIds.item_avatar);
		return holder;
	}

	@Override
	protected void bindView(Object object, boolean isScrolling) {
		ImageHolder holder = (ImageHolder) object;
		if (model == null) {
			return;
		}
		// The last argument to load is true only while the list is not scrolling.
		if (!TextUtils.isEmpty(model.headUrl)) {
			imageLoader.load(StringFormatter.buildImageUrl(model.headUrl,
					ImageConfig.avatarSize, ImageConfig.avatarSize),
					holder.avatar, isScrolling ? false : true);
		}
		else {
			// With no head URL, the default avatar bitmap is read from the application resources
			// and set directly. The cast requires that drawable to be a BitmapDrawable, otherwise
			// it throws ClassCastException.
			Context context = AppContext.getContext();
			Drawable drawable = context.getResources().getDrawable(ResourceIds.DrawableIds.default_avatar);
			Bitmap avatarBitmap = ((BitmapDrawable) drawable).getBitmap();
			holder.avatar.setImageBitmap(avatarBitmap);
		}

	}

	@Override
	protected void bindListeners(Object object) {
		ImageHolder holder = (ImageHolder) object;
		// Only the avatar gets a listener here; the row itself is not clickable through this item.
		holder.avatar.setOnClickListener(getClickListener());
	}

	private OnClickListener getClickListener() {
		// The listener is built on the first bind and cached, so repeated binds reuse one
		// instance.
		if (clickListener == null) {
			clickListener = new ThrottledClickListener() {
				public void onSingleClick(View v) {
					notifyAction(0,
							model);
				}
			};
		}
		return clickListener;
	}

	@Override
	public void recycle() {
		// Clearing the model makes any later bindView return without touching the views.
		model = null;
		super.recycle();
	}
}
