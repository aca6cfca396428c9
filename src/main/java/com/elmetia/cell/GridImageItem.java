/*
 * Shows one image as a square grid cell with an optional check mark. The constructor builds an
 * ImageLoader bound to this item from the shared BitmapManager config, with a placeholder image.
 * bindView sizes the cell and loads the thumbnail or a default bitmap, and when selection is shown
 * it darkens selected images. onEvent flips the selected flag that the next bindView reads, and
 * taps on the photo or check mark report actions 0 and 1 with the model.
 */
package com.elmetia.cell;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanvotec.util.bitmap.BitmapConfig;
import com.elmetia.bitmap.BitmapManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.ScreenInfo;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.ImageModel;
import com.elmetia.res.ResourceIds;

public class GridImageItem extends ListItem {

	private ImageModel model;
	private boolean showSelectView;
	/**
	 * Set only through onEvent and read only in bindView, so a change shows once the cell is bound
	 * again.
	 */
	private boolean selected;

	@Override
	protected Object createViewHolder(View view) {

		return createHolder(view);
	}

	public GridImageItem(ItemActionListener listener, ImageModel model,
			boolean showSelectView) {

		setActionListener(listener);
		this.showSelectView = showSelectView;
		this.model = model;
		BitmapManager.init();
		BitmapConfig config = BitmapManager.getBitmapConfig();
		imageLoader = new ImageLoader(this, config);
		imageLoader.setDefaultImage(ResourceIds.DrawableIds.image_placeholder);
	}

	@Override
	public BaseModel getModel() {

		return model;
	}

	@Override
	public String getKey() {

		return model.id;
	}

	protected ViewHolder createHolder(View view) {

		ViewHolder viewHolder = new ViewHolder();
		viewHolder.root = view;
		viewHolder.photo = (ImageView) view
				.findViewById(ResourceIds.ViewIds.grid_image);
		viewHolder.checkMark = (ImageView) view
				.findViewById(ResourceIds.ViewIds.grid_image_check);
		return viewHolder;
	}

	static class ViewHolder {

		View root;
		ImageView photo;
		ImageView checkMark;
	}

	@Override
	protected void bindView(Object obj, boolean isScrolling) {

		final ViewHolder holder = (ViewHolder) obj;
		// Three columns in portrait, four in landscape. The +0.5 is added after integer division,
		// so the width is the plain quotient: 1080/4 gives 270 and 1000/3 gives 333.
		int gridViewColumns = 3;
		if (AppContext.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			gridViewColumns = 4;
		} else {
			gridViewColumns = 3;
		}
		ViewGroup.LayoutParams layoutParams = holder.photo.getLayoutParams();
		int w = layoutParams.width = (int) (ScreenInfo.screenRect.width()
				/ gridViewColumns + 0.5);

		// Height equals width, so every cell is square.
		layoutParams.height = w;

		// With no model or an empty url the default_image resource is shown directly, and the cast
		// below needs that resource to be a BitmapDrawable.
		if (model == null || TextUtils.isEmpty(model.url)) {
			if (showSelectView) {
				holder.checkMark.setVisibility(View.VISIBLE);
			} else {
				holder.checkMark.setVisibility(View.GONE);
			}
			Context mContext = AppContext.getContext();
			Drawable defaultdrawable = mContext.getResources().getDrawable(
					ResourceIds.DrawableIds.default_image);
			BitmapDrawable bd = (BitmapDrawable) defaultdrawable;
			Bitmap bm = bd.getBitmap();
			holder.photo.setImageBitmap(bm);
		} else {
			if (!showSelectView) {
				holder.checkMark.setVisibility(View.GONE);
				imageLoader.load(model.url, ImageConfig.thumbnailSize,
						ImageConfig.thumbnailSize, holder.photo, !isScrolling);
			} else {
				holder.checkMark.setVisibility(View.VISIBLE);
				imageLoader.load(model.url, ImageConfig.thumbnailSize,
						ImageConfig.thumbnailSize, holder.photo, !isScrolling);
				// The filter goes on whatever drawable the ImageView holds just after load is
				// called. A null matrix clears any filter left on the view by an earlier binding.
				if (selected == true) {
					ColorMatrix cm = new ColorMatrix();
					applyGrayFilter(holder.photo, cm);
				} else {
					applyGrayFilter(holder.photo, null);
				}
				holder.checkMark.setSelected(selected);
			}
		}

	}

	private void applyGrayFilter(ImageView image, ColorMatrix cm) {

		Drawable d = image.getDrawable();

		if (null == cm) {
			d.setColorFilter(null);
		} else {
			// Darken the image by shifting each color channel down
			float scale = 1f + (1f / 0.72f - 1f);
			float translate = (-0.5f * scale + 0.5f) * 255f;
			cm.set(new float[] { 1, 0, 0, 0, translate, 0, 1, 0, 0, translate,
					0, 0, 1, 0, translate, 0, 0, 0, 1, 0 });
			d.setColorFilter(new ColorMatrixColorFilter(cm));
		}
		d.invalidateSelf();
	}

	@Override
	protected void bindListeners(Object obj) {

		final ViewHolder holder = (ViewHolder) obj;
		holder.photo.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onSingleClick(View v) {

				notifyAction(0, model);
			}
		});

		if (showSelectView) {
			holder.checkMark.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only the mark's look is cleared here; the selected flag itself changes only
					// when onEvent arrives.
					holder.checkMark.setSelected(false);
					notifyAction(1,
							GridImageItem.this.model);
				}
			});
		}
	}

	@Override
	public void onEvent(int event, int arg, Object obj) {

		// Event 3 selects and event 2 deselects; any other event leaves the flag as it is.
		switch (event) {
		case 3:
			selected = true;
			break;
		case 2:
			selected = false;
			break;
		}
	}

	@Override
	public void recycle() {

		super.recycle();
	}

	@Override
	protected int getLayoutId() {

		return ResourceIds.LayoutIds.grid_image_item;
	}

}
