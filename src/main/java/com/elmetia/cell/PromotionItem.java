/*
 * Shows one cross-promotion entry as a list row with an icon, a name and a description, and opens
 * its download URL on a tap. The base ListItem builds the holder, then binds data with bindView
 * and taps with bindListeners. Taps on the action view or the icon go through openPromotion, which
 * logs an analytics event tagged with the row index and then opens the URL. A single pre-draw
 * listener on the description sends code 110 with the promotion on every draw. That listener is
 * tracked with its view so it can be detached before rebinding and on recycle.
 */
package com.elmetia.cell;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.analytics.Analytics;
import com.elmetia.image.ImageLoader;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ImageRequestQueue;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.ScreenInfo;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.bitmap.BitmapManager;
import com.elmetia.model.PromotionModel;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.widget.TouchListener;

import java.util.HashMap;
import java.util.Vector;

public class PromotionItem extends ListItem {
	static class PromotionViewHolder {
		View root;
		ImageView icon;
		TextView titleText;
		TextView subtitleText;
		View actionView;
		LinearLayout actionContainer;

	}

	/**
	 * Row index in the list, set once in the constructor; it is sent only as the "row" analytics
	 * parameter.
	 */
	private int row;

	public PromotionItem(PromotionModel data, ItemActionListener listener, int row) {
		promotion = data;
		this.row = row;
		setActionListener(listener);
		imageLoader = new ImageLoader(this, BitmapManager.getImageConfig());
		binder = new ImageLoader(this, BitmapManager.getImageConfig(), ScreenInfo.contentWidth);
	}

	@Override
	protected Object createViewHolder(View view) {
		return buildViewHolder(view);
	}

	protected PromotionViewHolder buildViewHolder(View view) {
		PromotionViewHolder holder = new PromotionViewHolder();
		holder.root = view;
		holder.icon = (ImageView) view.findViewById(ResourceIds.ViewIds.promotionIcon);
		holder.titleText = (TextView) view.findViewById(ResourceIds.ViewIds.nameText);
		holder.subtitleText = (TextView) view.findViewById(ResourceIds.ViewIds.contentText);
		holder.actionView = view.findViewById(ResourceIds.ViewIds.actionView);
		holder.actionContainer = (LinearLayout) view.findViewById(ResourceIds.ViewIds.actionContainer);
		return holder;
	}

	@Override
	protected void bindView(Object object, boolean isScrolling) {
		PromotionViewHolder holder = (PromotionViewHolder) object;
		if (promotion == null || holder == null) {
			return;
		}
		// The icon is loaded only for a non-null, non-empty URL; otherwise no load is made and the
		// ImageView keeps what it showed.
		if (promotion.iconUrl != null && !"".equals(promotion.iconUrl)) {
			imageLoader.load(StringFormatter.buildImageUrl(promotion.iconUrl, ImageConfig.thumbnailSize, ImageConfig.thumbnailSize), holder.icon, !isScrolling);
		}
		holder.titleText.setText(promotion.name);
		holder.subtitleText.setText(promotion.description);
	}

	@Override
	protected void bindListeners(Object obj) {
		PromotionViewHolder holder = (PromotionViewHolder) obj;
		if (holder == null) {
			return;
		}
		// The action view and the icon share the same action, and each tap goes through a
		// ThrottledClickListener.
		holder.actionView.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				openPromotion();
			}
		});
		holder.icon.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				openPromotion();
			}
		});

		holder.actionView.setOnTouchListener(new TouchListener());
		// Clears any click handler that a reused view may still hold on the surrounding container.
		holder.actionContainer.setOnClickListener(null);

		{
			// Detaches the listener from the previous bind first, so at most one pre-draw listener
			// from this item is registered at a time.
			removePreDrawListeners();
			ViewTreeObserver vto = holder.subtitleText.getViewTreeObserver();
			ViewTreeObserver.OnPreDrawListener onPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {

				@Override
				public boolean onPreDraw() {
					notifyAction(110, promotion);
					return true;
				}

			};
			vto.addOnPreDrawListener(onPreDrawListener);
			preDrawListeners.add(onPreDrawListener);
			// The view is remembered so that removePreDrawListeners can find the same
			// ViewTreeObserver later.
			preDrawView = holder.subtitleText;
		}
	}

	/**
	 * Listeners are removed only while the observer is still alive, but the list and view
	 * reference are always cleared, so repeated calls do nothing.
	 */
	private void removePreDrawListeners() {
		if (preDrawView != null) {
			ViewTreeObserver vto = preDrawView.getViewTreeObserver();
			if (vto.isAlive()) {
				for (ViewTreeObserver.OnPreDrawListener l : preDrawListeners) {
					vto.removeOnPreDrawListener(l);
				}
			}
		}
		preDrawListeners.clear();
		preDrawView = null;
	}

	/**
	 * Does nothing after recycle, when promotion is null; otherwise it logs the event with the row
	 * number as a string, then opens the URL.
	 */
	public void openPromotion() {
		if (promotion != null) {
			HashMap<String, String> mapAt = new HashMap<String, String>();
			mapAt.put("download", "browser");
			mapAt.put("row", "" + row);
			Analytics.logEvent(AppContext.getContext(), "elmetia_cross_promotion_topic", mapAt);
			StringFormatter.openUrl(promotion.downloadUrl);
		}
	}

	@Override
	public void onEvent(int evtId, int dataId, Object data) {
	}

	@Override
	public BaseModel getModel() {
		return promotion;
	}

	@Override
	public String getKey() {
		return promotion.getId();
	}

	@Override
	public void recycle() {
		// Listeners are detached before promotion is cleared, so no draw callback can fire with
		// the item's promotion afterwards.
		removePreDrawListeners();
		promotion = null;
		super.recycle();
	}

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.promotionItem;
	}

	@Override
	protected boolean isValidHolder(Object holder) {
		return holder != null && holder instanceof PromotionViewHolder;
	}

	protected ImageLoader imageLoader;
	private PromotionModel promotion;
	private ImageRequestQueue imageRequests = new ImageRequestQueue();
	private Vector<ViewTreeObserver.OnPreDrawListener> preDrawListeners = new Vector<ViewTreeObserver.OnPreDrawListener>();
	private View preDrawView;

	@Override
	protected ImageLoader[] getImageLoaders() {
		return new ImageLoader[] { imageLoader };
	}
}
