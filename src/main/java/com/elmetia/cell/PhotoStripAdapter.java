/*
 * Builds one avatar tile for an authorized user as a padded list cell with no click handlers. The
 * constructor creates the avatar loader plus one more loader per authorized game, capped at three.
 * bindView shows the head image or a default avatar. recycle releases the per-game loaders before
 * the base cleanup.
 */
package com.elmetia.cell;

import android.view.View;
import android.widget.ImageView;

import com.elmetia.bitmap.BitmapManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.AuthorizedUser;
import com.elmetia.tools.StringFormatter;
import com.elmetia.res.ResourceIds.DimenIds;
import com.elmetia.res.ResourceIds.DrawableIds;
import com.elmetia.res.ResourceIds.LayoutIds;
import com.elmetia.res.ResourceIds.ViewIds;
import com.lanvotec.util.bitmap.BitmapConfig;

public class PhotoStripAdapter extends ListItem {

	protected AuthorizedUser model;

	@Override
	protected Object createViewHolder(View item) {
		return createHolder(item);
	}

	public PhotoStripAdapter(AuthorizedUser model) {
		this.model = model;

		BitmapManager.init();
		BitmapConfig config = BitmapManager.getBitmapConfig();
		imageLoader = new ImageLoader(this, config);
		// one loader per authorized game, at most three
		this.imageLoaders = new ImageLoader[model.getAuthorizedGames() == null ? 0 : model
				.getAuthorizedGames().size() > 3 ? 3 : model.getAuthorizedGames().size()];
		for (int i = 0; i < (model.getAuthorizedGames() == null ? 0 : model.getAuthorizedGames().size() > 3 ? 3 : model
				.getAuthorizedGames().size()); i++) {
			BitmapManager.init();
			BitmapConfig cfg = BitmapManager.getBitmapConfig();
			imageLoaders[i] = new ImageLoader(this, cfg);
		}
		imageLoader.setDefaultImage(DrawableIds.defaultAvatar);
	}

	@Override
	public BaseModel getModel() {
		return null;
	}

	@Override
	public String getKey() {
		return "";
	}

	protected class PhotoStripHolder {
		ImageView image;
	}

	private ImageLoader[] imageLoaders;

	protected PhotoStripHolder createHolder(View item) {
		PhotoStripHolder holder = new PhotoStripHolder();
		View layout = item.findViewById(ViewIds.container);
		// Right padding from the dimension resource adds space to the right of each tile; it is
		// applied once when the holder is made rather than on each bind.
		layout.setPadding(0, 0, AppContext.getContext().getResources().getDimensionPixelSize(DimenIds.stripItemPaddingRight), 0);
		holder.image = (ImageView) item.findViewById(ViewIds.avatar);

		return holder;
	}

	@Override
	protected void bindView(Object viewHolder, boolean isScrolling) {
		PhotoStripHolder holder = (PhotoStripHolder) viewHolder;

		if (model == null || holder == null) {
			return;
		}

		// Null and empty URLs both fall back to the default avatar. Otherwise a thumbnail-sized
		// URL is loaded, passing false as the third argument while the list is scrolling.
		if (model.getHeadUrl() == null || "".equals(model.getHeadUrl())) {
			holder.image.setImageResource(DrawableIds.defaultAvatar);
		} else {
			String headUrl = StringFormatter.buildImageUrl(model.getHeadUrl(), ImageConfig.thumbnailSize,ImageConfig.thumbnailSize);
			imageLoader.load(headUrl,holder.image,!isScrolling);
		}
	}

	@Override
	protected void bindListeners(Object holder){
		
	}
	
	@Override
	public void recycle() {
		model = null;

		// Each per-game loader is released and the array is then dropped, so a second recycle
		// skips this block.
		if (imageLoaders != null) {
			for (ImageLoader loader : imageLoaders) {
				loader.release();
			}
			imageLoaders = null;
		}
		super.recycle();
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.photoStripItem;
	}

}
