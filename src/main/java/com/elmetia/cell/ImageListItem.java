/*
 * Shows a user's avatar as a list row with no click handling. The constructor binds an ImageLoader
 * to this item with the default avatar as its placeholder. bindView then either loads a
 * thumbnail-sized avatar url or sets the default avatar resource directly. Rows are keyed by the
 * user's id, and recycle clears the model before the base cleanup.
 */
package com.elmetia.cell;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lanvotec.util.bitmap.BitmapConfig;
import com.elmetia.bitmap.BitmapManager;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.core.BaseModel;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.UserModel;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;

public class ImageListItem extends ListItem {

	protected UserModel model;

	@Override
	protected Object createViewHolder(View view) {

		return createHolder(view);
	}

	public ImageListItem(UserModel userModel) {

		this.model = userModel;
		BitmapManager.init();
		BitmapConfig config = BitmapManager.getBitmapConfig();
		imageLoader = new ImageLoader(this, config);
		imageLoader.setDefaultImage(ResourceIds.DrawableIds.default_avatar);
	}

	@Override
	public BaseModel getModel() {

		return model;
	}

	@Override
	public String getKey() {

		return model.getId();
	}

	protected ViewHolder createHolder(View view) {
		ViewHolder holder = new ViewHolder();
		holder.picture = (ImageView) view
				.findViewById(ResourceIds.ViewIds.user_avatar);
		return holder;

	}

	static class ViewHolder {
		ImageView picture;
	}

	@Override
	protected void bindView(Object viewHolder, boolean isScrolling) {
		final ViewHolder holder = (ViewHolder) viewHolder;
		if (model != null && holder != null) {
			// headUrl is passed through StringFormatter.buildImageUrl with the thumbnail size for
			// both sides. An empty url skips the loader and sets the default avatar resource
			// instead.
			if (!TextUtils.isEmpty(model.headUrl)) {
				imageLoader.load(StringFormatter.buildImageUrl(model.headUrl,
						ImageConfig.thumbnailSize, ImageConfig.thumbnailSize),
						holder.picture, !isScrolling);
			} else {
				holder.picture.setImageResource(ResourceIds.DrawableIds.default_avatar);
			}
		}
	}

	@Override
	protected void bindListeners(Object viewHolder) {

	}

	@Override
	public void recycle() {

		model = null;
		super.recycle();
	}

	@Override
	protected int getLayoutId() {

		return ResourceIds.LayoutIds.image_list_item;
	}

}
