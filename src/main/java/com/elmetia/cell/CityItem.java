/*
 * Shows one user as a list row with avatar, nickname and like count, and reports taps back through
 * the item's action listener. The constructor stores the model and builds an image loader whose
 * fallback is the default avatar. createViewHolder looks up the row's views once, bindView fills
 * them from the model, and bindListeners attaches a click handler that is created once and then
 * reused. recycle drops both the model and the loader.
 */
package com.elmetia.cell;

import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.BaseModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.bitmap.BitmapManager;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.UserModel;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;

public class CityItem extends ListItem {

	private UserModel model;
	private OnClickListener clickListener;

	public CityItem(ItemActionListener action, UserModel model, int rank) {
		setActionListener(action);
		this.model = model;
		imageLoader = new ImageLoader(this, BitmapManager.getBitmapConfig());
		imageLoader.setDefaultImage(ResourceIds.DrawableIds.default_avatar);
	}

	@Override
	public BaseModel getModel() {
		return model;
	}
	
	@Override
	public String getKey() {
		return model.userId;
	}

	static class CityHolder {
		View itemView;
		ImageView avatar;
		TextView nameText;
		TextView countText;
	}

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.city_item;
	}

	protected CityHolder createViewHolder(View view) {
		CityHolder holder = new CityHolder();
		holder.itemView = view;
		holder.avatar = (ImageView) view.findViewById(ResourceIds.ViewIds.item_avatar);
		holder.nameText = (TextView) view.findViewById(ResourceIds.ViewIds.item_nickname);
		holder.countText = (TextView) view.findViewById(ResourceIds.ViewIds.liked_count);
		return holder;
	}

	@Override
	protected void bindView(Object object, boolean isScrolling) {
		CityHolder holder = (CityHolder) object;
		if (model == null) {
			return;
		}
		String city = model.city;
		if (city != null && "".equals(city)) {}

		// Concatenating with an empty string turns the count into its decimal text, so setText
		// receives a CharSequence; for example, 42 becomes "42".
		holder.countText.setText(model.beLikedCount + "");
		holder.nameText.setText(model.nickname);
		if (!TextUtils.isEmpty(model.headUrl)) {
			// The head URL is rewritten to request a square image of avatarSize on each side. The
			// last argument is true only while the list is not scrolling.
			imageLoader.load(StringFormatter.buildImageUrl(model.headUrl, ImageConfig.avatarSize, ImageConfig.avatarSize),
					holder.avatar, isScrolling ? false : true);
		}
		else {
			// With no head URL the default avatar is set directly, so a reused row never keeps the
			// previous user's picture.
			holder.avatar.setImageResource(ResourceIds.DrawableIds.default_avatar);
		}

	}

	@Override
	protected void bindListeners(Object object) {
		CityHolder holder = (CityHolder) object;
		// The avatar and the whole row share one listener, so a tap on either sends action 1 with
		// this model.
		OnClickListener listener = getClickListener();
		holder.avatar.setOnClickListener(listener);
		holder.itemView.setOnClickListener(listener);
	}

	private OnClickListener getClickListener() {
		// The listener is built on the first bind and cached, so later binds reuse the same
		// instance.
		if (clickListener == null) {
			clickListener = new ThrottledClickListener() {
				public void onSingleClick(View v) {
					notifyAction(1,
							model);
				}
			};
		}
		return clickListener;
	}

	@Override
	public void recycle() {
		// Once the model is cleared, any later bindView returns early, so the released loader is
		// never used again.
		model = null;
		if (imageLoader != null) {
			imageLoader.release();
			imageLoader = null;
		}
		super.recycle();
	}
}
