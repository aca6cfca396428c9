/*
 * List cell for one picked image in a grid. It makes the image square and one column wide, shows
 * either the model's bitmap alone or a thumbnail loaded from its path, and reports taps to the
 * action listener. bindView picks between the two modes from model.path. bindListeners sends
 * action 0 for the delete button and action 1 for the image.
 */
package com.elmetia.cell;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanvotec.util.DensityUtil;
import com.elmetia.bitmap.BitmapManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.ScreenInfo;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.ImageModel;
import com.elmetia.reply.ImagePickerController;
import com.elmetia.res.ResourceIds;
import com.elmetia.widget.StateImageView;

public class ImageCell extends ListItem {
	private ImageModel model;

	@Override
	protected Object createViewHolder(View layout) {
		return createHolder(layout);
	}

	public ImageCell(ItemActionListener plistener, ImageModel model) {
		setActionListener(plistener);
		this.model = model;
		// Bitmap config is used for the thumbnail loads made in bindView.
		this.binder = new ImageLoader(this, BitmapManager.getBitmapConfig());
	}

	@Override
	public BaseModel getModel() {
		return model;
	}

	@Override
	public String getKey() {
		return null;
	}

	protected ImageHolder createHolder(View layout) {
		ImageHolder viewholder = new ImageHolder();
		viewholder.layout = layout;
		viewholder.image = (ImageView) layout.findViewById(ResourceIds.ViewIds.pickedImage);
		viewholder.delete = (StateImageView) layout.findViewById(ResourceIds.ViewIds.deleteImage);
		return viewholder;
	}

	@Override
	protected void bindView(Object value, boolean isScrolling) {
		ImageHolder viewholder = (ImageHolder) value;

		ViewGroup.LayoutParams layoutParams = viewholder.image.getLayoutParams();
		// Takes the screen width minus the DensityUtil.dip2px result for 24, splits it by column
		// count, adds 0.5 and subtracts 5, and the int cast truncates the result. Example: 1080
		// wide, dip2px giving 72 and 4 columns gives 1008 / 4 = 252, then 252.5 - 5 = 247.5, which
		// truncates to 247.
		int realImageWidth=(int) (((ScreenInfo.screenRect.width() - DensityUtil.dip2px(AppContext.getContext(), 24.0f)) / ImagePickerController.columnCount)+0.5-5);

		// Width and height are set equal, so every cell is square.
		layoutParams.width=realImageWidth;
		layoutParams.height=realImageWidth;

		viewholder.image.setImageBitmap(model.bitmap);
		// With no path, the stored bitmap is stretched to fill the view and the delete button is
		// hidden, so this entry cannot send action 0.
		if(model.path==null){
			viewholder.image.setScaleType(ImageView.ScaleType.FIT_XY);
			viewholder.delete.setVisibility(View.GONE);
		}else{
			viewholder.delete.setVisibility(View.VISIBLE);
			viewholder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);

			// The bitmap set above stays visible until this thumbnail load replaces it. The last
			// argument is false while the list is scrolling.
			binder.load(model.path, ImageConfig.thumbnailSize, ImageConfig.thumbnailSize, viewholder.image, !isScrolling);
		}
	}

	@Override
	protected void bindListeners(Object value) {
		ImageHolder viewholder = (ImageHolder) value;
		viewholder.delete.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onSingleClick(View v) {
				notifyAction(0, model);
			}
		});

		viewholder.image.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				notifyAction(1, model);
			}
		});
	}

	@Override
	public void recycle() {
		model = null;
		super.recycle();
	}

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.pickedImageItem;
	}

	static class ImageHolder {
		View layout;
		ImageView image;
		StateImageView delete;
	}
}
