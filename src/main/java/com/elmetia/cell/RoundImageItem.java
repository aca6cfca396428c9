/*
 * Shows a game entry as a single image with rounded corners. An anonymous ImageLoader subclass
 * rounds each loaded bitmap before passing it on to the normal loaded-image handling, so every
 * image this item loads arrives rounded. bindView starts a load only when the model has a
 * non-empty image URL. The item attaches no listeners and is keyed by the game's id.
 */
package com.elmetia.cell;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.bitmap.BitmapManager;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.GameBrief;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;

public class RoundImageItem extends ListItem {

	protected GameBrief model;

	public RoundImageItem(GameBrief model) {
		this.model = model;
		Context context = AppContext.getContext();
		BitmapManager.init();
		imageLoader = new ImageLoader(this, BitmapManager.getBitmapConfig()) {
			@Override
			protected void onImageLoaded(View view, Bitmap bitmap, String url) {
				// Corner radius 7 is passed to BitmapUtil, and the rounded copy, not the original
				// bitmap, goes on to the base handler.
				Bitmap rouredCornerBitmap = BitmapUtil.getRoundedCornerBitmap(bitmap, 7);
				super.onImageLoaded(view, rouredCornerBitmap, url);
			}
		};
		// The loader uses this as its placeholder image.
		imageLoader.setDefaultImage(ResourceIds.DrawableIds.default_image);
	}

	@Override
	public BaseModel getModel() {
		return model;
	}
	
	@Override
	public String getKey() {
		return model.getId();
	}

	static class RoundImageHolder {
		ImageView image;
	}

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.round_image_item;
	}

	protected RoundImageHolder createViewHolder(View view) {
		RoundImageHolder holder = new RoundImageHolder();
		holder.image = (ImageView) view.findViewById(ResourceIds.ViewIds.round_image);
		return holder;
	}

	@Override
	protected void bindView(Object object, boolean isScrolling) {
		RoundImageHolder holder = (RoundImageHolder) object;
		// Returns early when there is no model, so a recycled item leaves the view untouched.
		if (model == null || holder == null) {
			return;
		}
		// When the URL is null or empty no load is started, so the view keeps whatever it already
		// showed.
		if (model.imageUrl != null && !"".equals(model.imageUrl)) {
			imageLoader.load(StringFormatter.buildImageUrl(model.imageUrl,
					ImageConfig.avatarSize, ImageConfig.avatarSize),
					holder.image, isScrolling ? false : true);
		}
	}

	@Override
	protected void bindListeners(Object object) {}

	@Override
	public void recycle() {
		model = null;
		super.recycle();
	}
}
