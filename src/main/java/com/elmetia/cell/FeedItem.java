/*
 * Shows one feed entry as a card with a cover image, the author's avatar and a line of emoji text.
 * createViewHolder looks up the card's views once and sizes the container from the screen width.
 * bindView fills that holder from the TopicModel each time the row is shown, and bindListeners
 * turns taps into item actions. recycle drops the model and releases both image loaders.
 */
package com.elmetia.cell;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanvotec.util.bitmap.BitmapCallback;
import com.elmetia.bitmap.BitmapManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.ScreenInfo;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.TopicModel;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.widget.HorizontalListView;
import com.elmetia.widget.KTEmojiText;

public class FeedItem extends ListItem{
	private ImageLoader avatarLoader;
	private TopicModel model;
	private ImageLoader thumbLoader;
	
	/**
	 * BitmapManager.init() runs before getImageConfig() so the loader gets a config to work with.
	 */
	public FeedItem(TopicModel model, ItemActionListener l){
		setActionListener(l);
		this.model = model;
		BitmapManager.init();
		thumbLoader = new ImageLoader(this, BitmapManager.getImageConfig());
	}
	
	
	@Override
	protected Object createViewHolder(View convertView){
		FeedHolder holder = new FeedHolder();
		holder.rootView = convertView;
		holder.coverImage = (ImageView)convertView.findViewById(ResourceIds.ViewIds.feed_cover_image);
		holder.placeholderView = (ImageView)convertView.findViewById(ResourceIds.ViewIds.feed_placeholder);
		holder.thumbImage = (ImageView)convertView.findViewById(ResourceIds.ViewIds.feed_avatar);
		holder.descText = (KTEmojiText)convertView.findViewById(ResourceIds.ViewIds.feed_text);
		holder.container = (RelativeLayout) convertView.findViewById(ResourceIds.ViewIds.feed_container);
		// The card keeps full height, but its width is overwritten just below.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		Resources r = AppContext.getContext().getResources();
		int margin = r.getDimensionPixelSize(ResourceIds.DimenIds.feed_margin);
		int width = ScreenInfo.screenRect.width();
		// The card gets half of the screen width left after three margins. For example, a 1080 px
		// screen with a 24 px margin gives (1080 - 72) / 2 = 504 px.
		params.width = (width - 3 * margin) / 2;
		holder.container.setLayoutParams(params);
		return holder;
	}
	
	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.feed_item;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void bindView(Object tag, boolean isScrolling){
		final FeedHolder viewHolder = (FeedHolder)tag;
		// After recycle() the model is null, so binding a recycled item leaves the views as they
		// are.
		if (this.model == null){
			return;
		}
		if (this.model.imageUrl != null && !"".equals(this.model.imageUrl)){
			viewHolder.placeholderView.setVisibility(View.GONE);
			final String coverKey = this.model.imageUrl;
			viewHolder.coverUrl = coverKey;
			// The holder may come from another row, so its old bitmap is cleared before the
			// asynchronous load starts.
			viewHolder.coverImage.setImageBitmap(null);
			BitmapManager.getImageConfig().load(StringFormatter.buildImageUrl(this.model.imageUrl, ImageConfig.coverSize, ImageConfig.coverSize), new BitmapCallback(){

				@Override
				public void onLoadFailed(String path) {
				}

				@Override
				public void onLoadComplete(String path, Bitmap bitmap) {
					// The holder may have been rebound to another URL by the time the load
					// finishes. The bitmap is only applied while coverUrl still matches the key
					// captured for this request.
					if (bitmap != null && coverKey.equals(viewHolder.coverUrl)){
						viewHolder.coverImage.setImageBitmap(bitmap);
					}
				}
			});
		}else{
			// Clearing coverUrl makes any cover load still in flight for this holder fail the
			// match above.
			viewHolder.coverUrl = null;
			viewHolder.coverImage.setImageBitmap(null);
			viewHolder.placeholderView.setVisibility(View.VISIBLE);
			viewHolder.coverImage.setBackgroundColor(0xff242424);
		}
		if (!TextUtils.isEmpty(this.model.author.headUrl)){
			// The loader is built once per item, on first bind, with the first holder's avatar
			// view. Later binds pass the current view into load().
			if (avatarLoader == null) {
				BitmapManager.init();
				avatarLoader = new ImageLoader(viewHolder.thumbImage, BitmapManager.getBitmapConfig());
				avatarLoader.setDefaultImage(ResourceIds.DrawableIds.default_avatar);
			}
			// The third argument is true only when the list is not scrolling.
			avatarLoader.load(StringFormatter.buildImageUrl(this.model.author.headUrl, ImageConfig.iconSize, ImageConfig.iconSize), viewHolder.thumbImage, !isScrolling);
		}else{
			viewHolder.thumbImage.setImageResource(ResourceIds.DrawableIds.default_avatar);
		}
		// The title takes priority, and the content is shown only when the title is null or empty.
		if (!TextUtils.isEmpty(this.model.title)){
			viewHolder.descText.setEmojiText(this.model.title);
		}else{
			viewHolder.descText.setEmojiText(this.model.content);
		}
	}
	
	/**
	 * Holds view lookups so they happen once per recycled view. coverUrl records which cover a
	 * pending load belongs to.
	 */
	static class FeedHolder{
		public View rootView;
		public ImageView coverImage;
		public ImageView placeholderView;
		public ImageView thumbImage;
		public KTEmojiText descText;
		public RelativeLayout container;
		public String coverUrl;
	}
	
	@Override
	protected void bindListeners(Object tag){
		final FeedHolder viewHolder = (FeedHolder)tag;
		viewHolder.thumbImage.setOnClickListener(new ThrottledClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				// Touch on HorizontalListView is turned off before the author is sent to the
				// listener under code 3001.
				HorizontalListView.setTouchEnabled(false);
				notifyAction(3001, FeedItem.this.model.author);
			}
		});
		viewHolder.coverImage.setOnClickListener(new ThrottledClickListener(){

			@Override
			public void onSingleClick(View v){
				// The whole topic model is sent to the listener under code 3002.
				notifyAction(3002, FeedItem.this.model);
			}
		});
	}
	
	@Override
	public String getKey(){
		// Returns no key for feed items.
		return null;
	}
	
	@Override
	public BaseModel getModel(){
		return this.model;
	}
	
	@Override
	public void recycle(){
		// Nulling the model makes later bindView calls return early. Each loader is released and
		// nulled, so repeated recycle calls skip them.
		model = null;
		if(avatarLoader != null){
			avatarLoader.release();
			avatarLoader = null;
		}
		if(thumbLoader != null){
			thumbLoader.release();
			thumbLoader = null;
		}
		super.recycle();
	}

}
