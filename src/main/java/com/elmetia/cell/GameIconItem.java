/*
 * Shows one game's icon as a rounded image in a list row. The holder finds the image view in the
 * inflated layout and gives it a 4 dp corner radius, and binding loads the model's icon URL, sized
 * to ImageConfig.iconSize, into that view. The image loader is created on the first bind, after
 * BitmapManager.init, around the first holder's image view, and later binds reuse it. recycle
 * drops the model, so any later bindView returns early.
 */
package com.elmetia.cell;

import android.text.TextUtils;
import android.view.View;

import com.lanvotec.util.DensityUtil;
import com.elmetia.bitmap.BitmapManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.GameBrief;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.widget.KTRoundRectImageView;

@SuppressWarnings("deprecation")
public class GameIconItem extends ListItem{
	protected GameBrief model;
	
	@Override
	protected Object createViewHolder(View convertView){
		return createHolder(convertView);
	}
	
	public GameIconItem(GameBrief model){
		this.model = model;
	}
	
	@Override
	public BaseModel getModel(){
		return model;
	}

	@Override
	public String getKey(){
		// Keys the item by the game id, so two items for the same game share a key.
		return model.getId();
	}
	
	protected GameIconHolder createHolder(View convertView){
		GameIconHolder holder = new GameIconHolder();
		holder.imageView = (KTRoundRectImageView)convertView.findViewById(ResourceIds.ViewIds.round_image);
		// Converts 4 dp to pixels so the corner radius scales with screen density.
		holder.imageView.setCornerRadius((float)DensityUtil.dip2px(AppContext.getContext(), 4));
		return holder;
	}
	
	@Override
	protected void bindView(Object tag, boolean isScrolling){
		GameIconHolder holder = (GameIconHolder)tag;
		if (model == null || holder == null){return;}
		
		if (imageLoader == null){
			BitmapManager.init();
			imageLoader = new ImageLoader(holder.imageView, BitmapManager.getBitmapConfig());
			imageLoader.setDefaultImage(ResourceIds.DrawableIds.placeholder_image);
		}
		// Null or empty icon URLs skip loading; otherwise the URL is built with iconSize as both
		// width and height, and !isScrolling tells the loader whether the list has stopped
		// scrolling.
		if (!TextUtils.isEmpty(model.iconUrl)){
			imageLoader.load(StringFormatter.buildImageUrl(model.iconUrl, ImageConfig.iconSize, ImageConfig.iconSize), holder.imageView, !isScrolling);
		}
	}

	@Override
	protected void bindListeners(Object tag){
	}
	
	@Override
	public void recycle(){
		// Clearing the model before the base recycle makes later bindView calls return without
		// touching the views.
		model = null;
		super.recycle();
	}

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.round_image_item;
	}
	
	static class GameIconHolder{
		KTRoundRectImageView imageView;
	}

}
