/*
 * List cell that shows one promotion entry with its name, description, avatar and images, and
 * opens the entry's download address when the text area or avatar is tapped. createHolder looks up
 * the views, bindView fills them from item, and bindListeners wires the taps and a pre-draw hook
 * on the description text. expandState and preDrawListeners are shared with onEvent, which on
 * event type 4 passes them to PageUtils.bindExpandableText. That call decides how the description
 * is collapsed or expanded.
 */
package com.elmetia.cell;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.analytics.Analytics;
import com.elmetia.bitmap.BitmapManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ImageRequestQueue;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ScreenInfo;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.PromotionModel;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.widget.KTNoScrollGridView;
import com.elmetia.widget.TouchListener;

import java.util.HashMap;
import java.util.Vector;

public class CrossPromotionCell extends ListItem {
	private PromotionModel item;

	/**
	 * Loads only the avatar, using the bitmap config. It is the one loader returned by
	 * getImageLoaders, while the inherited binder set in the constructor loads the content images.
	 */
	protected ImageLoader imageLoader;
	/**
	 * Position reported in the download analytics event, sent as a decimal string.
	 */
	private int row;

	/**
	 * Holds the expanded flag that bindView reads to pick the line limit. The same object is
	 * passed to bindExpandableText in onEvent.
	 */
	private ImageRequestQueue expandState = new ImageRequestQueue();

	/**
	 * Keeps every pre-draw listener added in bindListeners so onEvent can hand them to
	 * bindExpandableText. Each bindListeners call adds one more entry.
	 */
	private Vector<ViewTreeObserver.OnPreDrawListener> preDrawListeners = new Vector<ViewTreeObserver.OnPreDrawListener>();

	@Override
	protected Object createViewHolder(View layout) {
		return createHolder(layout);
	}

	public CrossPromotionCell(PromotionModel item, ItemActionListener plistener, int row) {
		this.item = item;
		this.row = row;
		setActionListener(plistener);

		this.imageLoader = new ImageLoader(this, BitmapManager.getBitmapConfig());
		// Content images use the image config and are sized against ScreenInfo.contentWidth.
		this.binder = new ImageLoader(this, BitmapManager.getImageConfig(), ScreenInfo.contentWidth);
	}

	protected CrossPromotionHolder createHolder(View layout) {
		CrossPromotionHolder holder = new CrossPromotionHolder();
		holder.layout = layout;
		holder.title = (TextView) layout.findViewById(ResourceIds.ViewIds.promotionTitle);
		holder.nick = (TextView) layout.findViewById(ResourceIds.ViewIds.nickname);
		holder.text = (TextView) layout.findViewById(ResourceIds.ViewIds.content);

		holder.textLayout = layout.findViewById(ResourceIds.ViewIds.promotionTextLayout);
		holder.avatar = (ImageView) layout.findViewById(ResourceIds.ViewIds.avatar);
		holder.image = (ImageView) layout.findViewById(ResourceIds.ViewIds.image);
		holder.seeMoreLayout = (LinearLayout) layout.findViewById(ResourceIds.ViewIds.promotionSeeMoreLayout);
		holder.gridview = (KTNoScrollGridView) layout.findViewById(ResourceIds.ViewIds.promotionImageGrid);

		holder.imageList = new ImageView[5];

		return holder;
	}

	@Override
	protected void bindView(Object value, boolean isScrolling) {
		CrossPromotionHolder viewHolder = (CrossPromotionHolder) value;

		if (item != null && viewHolder != null) {

			viewHolder.nick.setText(item.name);
			viewHolder.text.setText(item.description);

			// The avatar is fetched only when an icon address is set and not empty. The last
			// argument is false while the list is scrolling.
			if (item.iconUrl != null && !"".equals(item.iconUrl)) {
				imageLoader.load(StringFormatter.buildImageUrl(item.iconUrl, ImageConfig.avatarSize, ImageConfig.avatarSize), viewHolder.avatar,
						!isScrolling);
			}

			PageUtils.bindImageViews(item.images, viewHolder.image, viewHolder.gridview, isScrolling,
					ScreenInfo.contentWidth, this.binder);

			// Collapsed text shows at most 10 lines. Once expandState.expanded is set, the limit
			// becomes Integer.MAX_VALUE, so there is in effect no limit.
			final int maxLine = expandState.expanded ? Integer.MAX_VALUE : 10;
			viewHolder.text.setMaxLines(maxLine);
		}
	}

	@Override
	protected void bindListeners(Object value) {
		CrossPromotionHolder viewHolder = (CrossPromotionHolder) value;
		if (viewHolder != null) {

			viewHolder.textLayout.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onSingleClick(View v) {
					onDownloadClicked();
				}
			});

			viewHolder.avatar.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onSingleClick(View v) {
					onDownloadClicked();
				}
			});
			viewHolder.textLayout.setOnTouchListener(new TouchListener());

			// Taps on the see-more area get no handler from this cell.
			viewHolder.seeMoreLayout.setOnClickListener(null);
			ViewTreeObserver vto = viewHolder.text.getViewTreeObserver();
			// Runs on every pre-draw pass of the text's view tree and sends action 110 with the
			// item. Returning true lets the draw go ahead.
			ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					CrossPromotionCell.this.notifyAction(110, item);
					return true;
				}
			};
			vto.addOnPreDrawListener(preDrawListener);
			preDrawListeners.add(preDrawListener);
		}

	}

	/**
	 * Logs the tap with source "browser" and the row, then opens item.downloadUrl. It does nothing
	 * once recycle has cleared item.
	 */
	public void onDownloadClicked() {
		if (item != null) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("download", "browser");
			map.put("row", row+"");
			Analytics.logEvent(AppContext.getContext(), "elmetia_cross_promotion_topic", map);
			StringFormatter.openUrl(item.downloadUrl);
		}
	}

	@Override
	public BaseModel getModel() {
		return item;
	}

	@Override
	public String getKey() {
		return item.getId();
	}

	@Override
	public void recycle() {
		// With item null, bindView, onDownloadClicked and onEvent all skip their work.
		item = null;
		super.recycle();
	}

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.promotionItem;
	}

	@Override
	protected boolean isValidHolder(Object value) {
		return value != null && value instanceof CrossPromotionHolder;
	}

	@Override
	public void onEvent(int type, int id, Object data) {
		// Only event type 4 is handled. For it, data must be the row's root view, carrying a
		// CrossPromotionHolder as its tag.
		switch (type) {
		case 4:
			if (item == null) {
				return;
			}

			View layout = (View) data;
			if (layout != null) {
				CrossPromotionHolder viewHolder = (CrossPromotionHolder) layout.getTag();
				if (viewHolder != null) {
					PageUtils.bindExpandableText(viewHolder.text, item.description, viewHolder.title, expandState,
							preDrawListeners);

				}
			}
			break;
		}
	}

	/**
	 * Views looked up once in createHolder, so binding does not repeat findViewById.
	 */
	static class CrossPromotionHolder {
		View layout;
		TextView title;
		TextView nick;
		TextView text;
		View textLayout;
		ImageView image;
		KTNoScrollGridView gridview;
		ImageView avatar;
		ImageView[] imageList;
		LinearLayout	seeMoreLayout;
	}

	@Override
	protected ImageLoader[] getImageLoaders() {
		return new ImageLoader[] { this.imageLoader };
	}
}
