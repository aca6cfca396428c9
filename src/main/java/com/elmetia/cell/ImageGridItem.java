/*
 * Binds one post image into a square thumbnail cell and opens the image preview on tap. The
 * constructor builds a single loader with a placeholder, and bindView reuses it at every bind.
 * bindView forces the cell to size by size and requests a url built for those dimensions. On a
 * tap, the click handler builds the preview list, finds the start image by url and passes that
 * index with the list to PageUtils.
 */
package com.elmetia.cell;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.elmetia.bitmap.BitmapManager;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.ImageModel;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A square thumbnail in a post's image grid. A tap opens the image preview over all the post's images, starting at
 * this one (or at current, when given).
 */
public class ImageGridItem extends ListItem {

	private final ImageModel image;
	private final int size;
	/**
	 * When non-null, current chooses the start image by its url; otherwise image itself does.
	 */
	private final ImageModel current;
	/**
	 * all may be null; the click handler then previews a one-item list holding just image.
	 */
	private final ArrayList<ImageModel> all;

	public ImageGridItem(ImageModel image, int size, ImageModel current, ArrayList<ImageModel> all) {
		this.image = image;
		this.size = size;
		this.current = current;
		this.all = all;
		// The loader is tied to this item and starts with the placeholder drawable set below.
		imageLoader = new ImageLoader(this, BitmapManager.getBitmapConfig());
		imageLoader.setDefaultImage(ResourceIds.DrawableIds.image_placeholder);
	}

	public ImageModel getImage() {
		return image;
	}

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.imageGridItem;
	}

	@Override
	protected Object createViewHolder(View view) {
		// The holder is the thumbnail ImageView itself, which isValidHolder checks before a view
		// is reused.
		return view.findViewById(ResourceIds.ViewIds.imageGridThumb);
	}

	@Override
	protected boolean isValidHolder(Object holder) {
		return holder instanceof ImageView;
	}

	@Override
	protected void bindView(Object holder, boolean isScrolling) {
		ImageView thumb = (ImageView) holder;
		// Width and height are both size, so every tile is square whatever the image's own ratio.
		thumb.setLayoutParams(new AbsListView.LayoutParams(size, size));
		// The url asks for a size by size rendition, and the flag passed is the inverse of
		// isScrolling.
		imageLoader.load(StringFormatter.buildImageUrl(image.url, size, size), thumb, !isScrolling);
	}

	@Override
	protected void bindListeners(Object holder) {
		((ImageView) holder).setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				ArrayList<ImageModel> images = all;
				if (images == null) {
					images = new ArrayList<ImageModel>();
					images.add(image);
				}
				String start = (current != null ? current : image).url;
				// The position is the first entry whose url equals the start url, and it stays 0
				// when nothing matches or the start url is null. For example, with all = [a, b, c]
				// and current = b, the position is 1.
				int position = 0;
				for (int i = 0; i < images.size(); i++) {
					if (images.get(i).url != null && images.get(i).url.equals(start)) {
						position = i;
						break;
					}
				}
				Intent intent = new Intent();
				intent.putExtra("image_isPreview", true);
				intent.putExtra("image_postion", position);
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("image_urls", images);
				PageUtils.showImagePreview(intent, params, null);
			}
		});
	}

	@Override
	public String getKey() {
		// The key is the image url, so two cells showing the same url share a key.
		return image.url;
	}

	@Override
	public BaseModel getModel() {
		return image;
	}
}
