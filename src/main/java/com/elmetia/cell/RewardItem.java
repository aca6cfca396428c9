/*
 * Shows a KTRewardItem as an icon, loaded at the configured icon size over a placeholder, and a
 * name x value label. No listeners are set. The reward is also the item's model, and its id is the
 * item's key.
 */
package com.elmetia.cell;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.bitmap.BitmapManager;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.image.ImageLoader;
import com.elmetia.open.KTRewardItem;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;

/** A reward (rewards list, redemption result): its icon and "name x value". No actions. */
public class RewardItem extends ListItem {

	private final KTRewardItem reward;

	static class RewardHolder {
		ImageView icon;
		TextView text;
	}

	public RewardItem(KTRewardItem reward) {
		this.reward = reward;
		imageLoader = new ImageLoader(this, BitmapManager.getBitmapConfig());
		imageLoader.setDefaultImage(ResourceIds.DrawableIds.rewardPlaceholder);
	}

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.rewardItem;
	}

	@Override
	protected Object createViewHolder(View view) {
		RewardHolder holder = new RewardHolder();
		holder.icon = (ImageView) view.findViewById(ResourceIds.ViewIds.rewardItemIcon);
		holder.text = (TextView) view.findViewById(ResourceIds.ViewIds.rewardItemText);
		return holder;
	}

	@Override
	protected void bindView(Object holder, boolean isScrolling) {
		RewardHolder h = (RewardHolder) holder;
		String icon = reward.getIcon();
		// A null icon is passed to the loader as a null url instead of being formatted into one.
		imageLoader.load(icon == null ? null : StringFormatter.buildImageUrl(icon, ImageConfig.iconSize, ImageConfig.iconSize),
				h.icon, !isScrolling);
		// For example, a reward named Coin with value 5 shows Coin x 5.
		h.text.setText(reward.getName() + " x " + reward.getValue());
	}

	@Override
	public String getKey() {
		return reward.getId();
	}

	@Override
	public BaseModel getModel() {
		return reward;
	}
}
