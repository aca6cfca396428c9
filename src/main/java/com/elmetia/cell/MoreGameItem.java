/*
 * Shows one game in a cross-promotion list as a row with its icon, name and description. Tapping
 * the icon or the more button opens the game's download URL. The constructor initialises
 * BitmapManager and creates the image loader with a placeholder image, so bindView can load
 * straight away. Both click listeners go through openMoreGames, which logs an analytics event with
 * the row position and then opens the URL. The holder extends the parent's RoundImageHolder with
 * the two text views and the button.
 */
package com.elmetia.cell;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.analytics.Analytics;
import com.elmetia.bitmap.BitmapManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.GameBrief;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.widget.TouchListener;

import java.util.HashMap;

public class MoreGameItem extends RoundImageItem{

	// the item position in list view
	private int position;
	
	@Override
	protected RoundImageHolder createViewHolder(View convertView){
		return findViews(convertView);
	}
	
	protected RoundImageHolder createRoundImageHolder(View convertView){
		return findViews(convertView);
	}
	
	public MoreGameItem(GameBrief model, int position){
		super(model);
		this.position = position;
		BitmapManager.init();
		imageLoader = new ImageLoader(this, BitmapManager.getBitmapConfig());
		imageLoader.setDefaultImage(ResourceIds.DrawableIds.placeholder_image);
	}

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.more_game_item;
	}
	
	protected MoreGameHolder findViews(View convertView){
		AppContext.getContext();
		MoreGameHolder holder = new MoreGameHolder();
		holder.image = (ImageView)convertView.findViewById(ResourceIds.ViewIds.game_icon);
		holder.titleView = (TextView)convertView.findViewById(ResourceIds.ViewIds.game_title);
		holder.subtitleView = (TextView)convertView.findViewById(ResourceIds.ViewIds.game_subtitle);
		holder.moreButton = (ImageView)convertView.findViewById(ResourceIds.ViewIds.game_more_button);
		return holder;
	}
	
	@Override
	protected void bindView(Object tag, boolean isScrolling){
		MoreGameHolder holder = (MoreGameHolder)tag;
		if (model == null || holder == null){return;}
		
		// A null or empty URL skips loading; otherwise the icon is requested as an iconSize square
		// and loads immediately only when the list is not scrolling.
		if (model.iconUrl != null && !"".equals(model.iconUrl)){
			imageLoader.load(StringFormatter.buildImageUrl(model.iconUrl, ImageConfig.iconSize, ImageConfig.iconSize), holder.image, !isScrolling);
		}
		
		// Concatenating with an empty string makes a null name or description show as the text
		// "null" rather than passing null to setText.
		holder.titleView.setText(""+model.name);
		holder.subtitleView.setText(""+model.description);
	}

	@Override
	protected void bindListeners(Object tag){
		MoreGameHolder holder = (MoreGameHolder)tag;
		if (holder == null){return;}
		
		holder.moreButton.setOnClickListener(new ThrottledClickListener(){
			
			@Override
			public void onSingleClick(View v){
				openMoreGames();
			}
		});
		holder.moreButton.setOnTouchListener(new TouchListener());
		
		// The icon opens the same download URL as the more button, so both taps log the same
		// event.
		holder.image.setOnClickListener(new ThrottledClickListener(){
			
			@Override
			public void onSingleClick(View v){
				openMoreGames();
			}
		});
	}
	
	public void openMoreGames(){
		if (model != null){
			// The event always records download as "browser", and at is the position as a string,
			// e.g. position 3 gives at="3".
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("download", "browser");
			map.put("at", ""+position);
			Analytics.logEvent(AppContext.getContext(), "elmetia_cross_promotion_more_game", map);
			
			// The event is logged before the URL is opened; a null model does neither.
			StringFormatter.openUrl(model.downloadUrl);
		}
	}
	
	/**
	 * Extends RoundImageHolder so it matches the return type of createViewHolder.
	 */
	class MoreGameHolder extends RoundImageHolder{
		TextView titleView;
		TextView subtitleView;
		ImageView moreButton;
	}

}
