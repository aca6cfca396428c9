/*
 * Renders one Collection model as a list row with a cover image, title, description, counts line
 * and badge, and reports taps as action 1. The constructor initialises BitmapManager before taking
 * its config for the image loader. createHolder caches the views and fixes the cover's
 * proportions, bindView fills them from the model, and bindListeners attaches one shared click
 * listener. recycle drops the model, after which bindView returns without touching the views.
 */
package com.elmetia.cell;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapConfig;
import com.elmetia.bitmap.BitmapManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.Collection;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.TouchListener;

@SuppressLint("ResourceAsColor")
public class ProductInfoCell extends ListItem {
	static class ProductInfoHolder {
		View itemView;
		ImageView cover;
		ImageView badge;
		KTEmojiText titleText;
		KTEmojiText subtitleText;
		TextView priceText;
	}
	private Collection model;
	/**
	 * Built lazily in getClickListener and shared by the cover and the whole row.
	 */
	private View.OnClickListener clickListener;

	@Override
	protected Object createViewHolder(View view){
		return createHolder(view);
	}
	public ProductInfoCell(ItemActionListener listener, Collection m) {
		setActionListener(listener);
		model = m;
		// init runs before getBitmapConfig, so the config is read after setup.
		BitmapManager.init();
		BitmapConfig config = BitmapManager.getBitmapConfig();
		imageLoader = new ImageLoader(this, config);
	}
	
	@Override
	public View getView(View view, boolean isScrolling) {
		// Marks the view as created only after the base class has produced it.
		View v = super.getView(view, isScrolling);
		viewCreated = true;
		return v;
	}
	
	protected ProductInfoHolder createHolder(View view) {
		ProductInfoHolder holder = new ProductInfoHolder();
		holder.itemView = view;
		holder.cover = (ImageView) view.findViewById(ResourceIds.ViewIds.collectionCover);
		holder.badge = (ImageView) view.findViewById(ResourceIds.ViewIds.collectionBadge);
		
		holder.titleText = (KTEmojiText) view.findViewById(ResourceIds.ViewIds.collectionTitle);
		holder.subtitleText = (KTEmojiText) view.findViewById(ResourceIds.ViewIds.collectionSummary);
		holder.priceText = (TextView) view.findViewById(ResourceIds.ViewIds.collectionCounts);
		AppContext.getContext().getResources();
		
		// cover keeps a 14:9 aspect ratio
		ViewGroup.LayoutParams lp = holder.cover.getLayoutParams();
		// Integer arithmetic from the layout height: 90 px high gives 90 * 14 / 9 = 140 px wide.
		// It depends on the layout giving the cover a fixed pixel height.
		lp.width = lp.height * 14/9;
		holder.cover.setLayoutParams(lp);
		return holder;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	protected void bindView(final Object obj, boolean isScrolling) {
		ProductInfoHolder holder = (ProductInfoHolder) obj;
		// model is null after recycle, so a late bind does nothing.
		if (model == null || holder == null) {
			return;
		}
		
		// Whitespace-only text counts as empty: the text is cleared and the view hidden, so a
		// reused row shows nothing stale; the description below follows the same rule.
		if (TextUtils.isEmpty(model.title.trim())) {
			holder.titleText.setText("");
			holder.titleText.setVisibility(View.GONE);
		} else {
		    holder.titleText.setVisibility(View.VISIBLE);
		    holder.titleText.setEmojiText(model.title.trim());
		}
		
		if (TextUtils.isEmpty(model.description.trim())) {
			holder.subtitleText.setText("");
			holder.subtitleText.setVisibility(View.GONE);
		} else {
			holder.subtitleText.setVisibility(View.VISIBLE);
		    holder.subtitleText.setEmojiText(model.description.trim());
		}
		
		// Without a cover URL the loader is still called, with null, instead of skipping the view.
		if (!TextUtils.isEmpty(model.coverUrl)) {
			imageLoader.load(StringFormatter.buildImageUrl(model.coverUrl, 
					ImageConfig.coverSize, ImageConfig.coverSize), holder.cover, !isScrolling);
		} else {
			imageLoader.load(null, holder.cover, !isScrolling);
		}

		// Made visible first because a reused row may have hidden it. Both counts zero hides the
		// line; a single zero shows only the other count with its label; two non-zero counts give
		// primary label, count, a middle dot, then secondary label and count.
		holder.priceText.setVisibility(View.VISIBLE);
		if (model.primaryCount == 0 && model.secondaryCount ==0) {
			holder.priceText.setVisibility(View.GONE);
		} else if (model.primaryCount == 0) {
			holder.priceText.setText(AppContext.getContext().getString(ResourceIds.StringIds.secondaryCountLabel) + " " + Tools.formatCount(model.secondaryCount));
		} else if (model.secondaryCount == 0) {
			holder.priceText.setText(AppContext.getContext().getString(ResourceIds.StringIds.primaryCountLabel) + " " +Tools.formatCount(model.primaryCount));
		} else {
			holder.priceText.setText(AppContext.getContext().getString(ResourceIds.StringIds.primaryCountLabel) + " " 
					+ Tools.formatCount(model.primaryCount) + " · " 
					+ AppContext.getContext().getString(ResourceIds.StringIds.secondaryCountLabel) + " " 
					+ Tools.formatCount(model.secondaryCount));
		}
		
		// The badge shows only when hasBadge is set and is hidden otherwise, so reuse never leaves
		// it stale.
		if (model.hasBadge) {
			holder.badge.setVisibility(View.VISIBLE);
		} else {
			holder.badge.setVisibility(View.GONE);
		}
		
	}

	@Override
	protected void bindListeners(Object object) {
		ProductInfoHolder holder = (ProductInfoHolder)object;
		if (holder != null) {
			holder.cover.setOnClickListener(getClickListener());
			holder.itemView.setOnClickListener(getClickListener());
			holder.itemView.setOnTouchListener(new TouchListener());
		}
	}
	
	@Override
	public BaseModel getModel() {
		return model;
	}

	@Override
	public String getKey() {
		return String.valueOf(model.getId());
	}
	
	/**
	 * Created once per cell; the throttled listener sends action 1 with the current model field.
	 */
	private View.OnClickListener getClickListener() {
		if(clickListener == null) {
			clickListener = new ThrottledClickListener() {
				@Override
				public void onSingleClick(View v) {
					notifyAction(1, model);
				}
			};
		}
		
		return clickListener;
	}

	
	/**
	 * Ignores every event and, unlike ChatMessageCell, does not call super.onEvent.
	 */
	@Override
	public void onEvent(int event, int arg, Object obj) {
		
	}

	@Override
	public void recycle() {
		// Clearing the model makes later bindView calls return early.
		model = null;
		super.recycle();
	}
	
	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.collectionItem;
	}
	
	@Override
	protected boolean isValidHolder(Object holder){
		if(holder == null || !(holder instanceof ProductInfoHolder)){
			return false;
		}
		return true;
	}
}
