/*
 * Shows one video as a square thumbnail cell with its duration, size in megabytes, an optional
 * check box and a mask for disabled entries. bindView sizes the cover and mask to a third of the
 * screen width in portrait or a quarter in landscape, then loads the thumbnail. When the check box
 * is shown, a selected cover is darkened through a colour matrix. Selection lives in the selected
 * flag, which only onEvent changes and bindView reads. Taps on an enabled cover or on a disabled
 * cell's mask report action 0, and a check box tap reports action 1.
 */
package com.elmetia.cell;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.ScreenInfo;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.bitmap.BitmapManager;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.VideoModel;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.DateFormatter;

public class VideoItem extends ListItem {

	private VideoModel model;
	/**
	 * Read by bindView only when showSelectView is true and a thumbnail source exists.
	 */
	private boolean selected;
	/**
	 * Fixed at construction. It decides whether the check box is visible and whether it receives a
	 * listener.
	 */
	private boolean showSelectView;

	static class VideoHolder {

		View itemView;
		ImageView cover;
		ImageView overlay;
		ImageView checkBox;
		TextView durationText;
		TextView sizeText;
	}

	public VideoItem(ItemActionListener action, VideoModel model, boolean showSelectView) {
		setActionListener(action);
		this.model = model;
		this.showSelectView = showSelectView;
		BitmapManager.init();
		imageLoader = new ImageLoader(this, BitmapManager.getBitmapConfig());
		imageLoader.setDefaultImage(ResourceIds.DrawableIds.default_video_thumbnail);
	}

	@Override
	public BaseModel getModel() {
		return model;
	}

	@Override
	public String getKey() {
		// Items are keyed by the video's originalId.
		return model.originalId;
	}

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.video_item;
	}

	@Override
	protected VideoHolder createViewHolder(View view) {
		VideoHolder holder = new VideoHolder();
		holder.itemView = view;
		holder.cover = (ImageView) view.findViewById(ResourceIds.ViewIds.video_cover);
		holder.checkBox = (ImageView) view.findViewById(ResourceIds.ViewIds.video_checkbox);
		holder.durationText = (TextView) view.findViewById(ResourceIds.ViewIds.video_duration);
		holder.sizeText = (TextView) view.findViewById(ResourceIds.ViewIds.video_size);
		holder.overlay = (ImageView) view.findViewById(ResourceIds.ViewIds.video_overlay);
		return holder;
	}

	@Override
	protected void bindView(Object object, boolean isScrolling) {
		final VideoHolder holder = (VideoHolder) object;
		String formaVideotTime = DateFormatter.formatDuration(model.duration);
		holder.durationText.setText(formaVideotTime);
		// Bytes become megabytes rounded to one decimal place. For example, 3,670,016 bytes is 3.5
		// MB; times 10 gives 35, which rounds to 35 and divides back to 3.5, so the label reads
		// "3.5M".
		double d = Math.round(model.size / 1024.0 / 1024.0 * 10) / 10.0;
		holder.sizeText.setText(d + "M");

		// The column count is 3 by default and becomes 4 in landscape.
		int w = 3;
		Context context = AppContext.getContext();
		int ori = context.getResources().getConfiguration().orientation;
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			w = 4;
		}
		// The cell edge is the screen width divided by the column count; for example, a
		// 1080-pixel-wide screen gives 360 in portrait and 270 in landscape.
		int sz = (int) (ScreenInfo.screenRect.width() / w + 0.5);
		LayoutParams params = holder.cover.getLayoutParams();
		params.width = sz;
		params.height = sz;

		// The overlay gets the same square size as the cover, so the mask lies exactly over the
		// thumbnail.
		LayoutParams overlayParams = holder.overlay.getLayoutParams();
		overlayParams.width = sz;
		overlayParams.height = sz;

		// Without a thumbnail source, the bundled default image is shown and the check box follows
		// showSelectView, but no colour filter is applied.
		if (model == null || model.getThumbnailSource() == null) {
			if (showSelectView) {
				holder.checkBox.setVisibility(View.VISIBLE);
			}
			else {
				holder.checkBox.setVisibility(View.GONE);
			}
			// The cast requires the default image resource to be a BitmapDrawable.
			Drawable drawable = context.getResources().getDrawable(ResourceIds.DrawableIds.default_image);
			Bitmap avatarBitmap = ((BitmapDrawable) drawable).getBitmap();
			holder.cover.setImageBitmap(avatarBitmap);
		}
		else {
			if (!showSelectView) {
				holder.checkBox.setVisibility(View.GONE);
				// The thumbnail is loaded at videoThumbnailSize in both dimensions; the last
				// argument is true only while the list is not scrolling.
				imageLoader.load(model.getThumbnailSource(), ImageConfig.videoThumbnailSize,
						ImageConfig.videoThumbnailSize, holder.cover, isScrolling ? false : true);
			}
			else {
				holder.checkBox.setVisibility(View.VISIBLE);
				imageLoader.load(model.getThumbnailSource(), ImageConfig.videoThumbnailSize,
						ImageConfig.videoThumbnailSize, holder.cover, isScrolling ? false : true);

				// A selected cover gets the darkening matrix. An unselected one has its filter
				// cleared, so a reused view loses any earlier darkening.
				if (selected) {
					applyColorMatrix(holder.cover, new ColorMatrix());
				}
				else {
					applyColorMatrix(holder.cover, null);
				}
				holder.checkBox.setSelected(selected);
			}
		}

		// set mask if disabled
		if (model.enabled) {
			holder.overlay.setVisibility(View.GONE);
		}
		else {
			holder.overlay.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Works on the drawable the ImageView holds at call time. With a null matrix the filter is
	 * removed; otherwise cm is overwritten with a fixed matrix.
	 */
	private void applyColorMatrix(ImageView view, ColorMatrix cm) {
		Drawable drawable = view.getDrawable();
		if (cm == null) {
			drawable.setColorFilter(null);
		}
		else {
			// b works out to about -49.6, from 0.5 × (1 − 1.389) × 255.
			final float b = 0.5f * (1 - 1 / 0.72f) * 255;
			// In ColorMatrix's 4×5 row order this keeps each channel as it is and adds b to red,
			// green and blue. Every colour therefore drops by about 50 of 255, while alpha is
			// unchanged.
			cm.set(new float[] {
					1, 0, 0, 0, b, 0, 1, 0, 0,
					b, 0, 0, 1, 0, b, 0, 0, 0, 1, 0
			});
			drawable.setColorFilter(new ColorMatrixColorFilter(cm));
		}

		// Asks the drawable to redraw, so the filter change appears without a rebind.
		drawable.invalidateSelf();
	}

	/**
	 * apply listeners
	 */
	@Override
	protected void bindListeners(Object object) {
		final VideoHolder viewHolder = (VideoHolder) object;
		if (model.enabled) {
			viewHolder.cover.setOnClickListener(new ThrottledClickListener() {

				public void onSingleClick(View v) {
					notifyAction(0,
							model);
				}
			});

			if (showSelectView) {
				// Unlike the cover, the check box uses a plain OnClickListener. It unticks the box
				// at once and reports action 1; the selected flag changes only later, through
				// onEvent.
				viewHolder.checkBox.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						viewHolder.checkBox.setSelected(false);
						notifyAction(1,
								model);
					}
				});
			}
		}
		else {
			// Disabled cells take taps on the mask instead, still reporting action 0 with the
			// model.
			viewHolder.overlay.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onSingleClick(View v) {
					notifyAction(0,
							model);
				}
			});
		}
	}

	@Override
	public void onEvent(int event, int errCode, Object data) {
		// Event 3 selects and event 2 clears; other codes are ignored, and the view changes only
		// at the next bindView.
		switch (event) {
		case 2:
			selected = false;
			break;
		case 3:
			selected = true;
			break;
		}
	}

	@Override
	public void recycle() {
		super.recycle();
	}
}
