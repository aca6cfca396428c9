/*
 * Shows a user who liked something: nickname, avatar, time of the like and an optional new badge,
 * with row taps reported as action 1. The constructor takes the time of the previous query and
 * whether the list belongs to the logged-in user. bindView compares the user's last like date with
 * that time to decide on the badge, but only when someone is logged in, this list belongs to them
 * and bit flag 16 is set. Views are looked up once per holder, and the click listener is created
 * once and reused.
 */
package com.elmetia.cell;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.BaseModel;
import com.elmetia.core.BitFlags;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.bitmap.BitmapManager;
import com.elmetia.image.ImageLoader;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserModel;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.tools.Tools;

public class UserItem extends ListItem {

	private UserModel model;
	/**
	 * Together with the login state and flag 16, this decides whether bindView touches the new
	 * badge at all.
	 */
	private boolean loginUser;
	/**
	 * Compared with model.lastLikeDate in bindView, so both values must use the same time scale.
	 */
	private long lastQueryTime;
	private OnClickListener clickListener;

	static class UserHolder {
		View itemView;
		ImageView avatar;
		ImageView newBadge;
		TextView nameText;
		TextView timeText;
	}

	public UserItem(UserModel model, ItemActionListener action, long lastQueryTime, boolean isLoginUser) {

		/**
		 * It is necessary for the differentiation for new badge display
		 */
		this.lastQueryTime = lastQueryTime;
		loginUser = isLoginUser;

		setActionListener(action);
		this.model = model;
		BitmapManager.init();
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

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.user_item;
	}

	@Override
	protected UserHolder createViewHolder(View view) {

		UserHolder viewHolder = new UserHolder();
		viewHolder.itemView = view;
		Context context = AppContext.getContext();
		viewHolder.newBadge = (ImageView) view.findViewById(ResourceIds.ViewIds.new_badge);
		viewHolder.avatar = (ImageView) view.findViewById(ResourceIds.ViewIds.user_avatar);
		viewHolder.nameText = (TextView) view.findViewById(ResourceIds.ViewIds.user_nickname);
		viewHolder.timeText = (TextView) view.findViewById(ResourceIds.ViewIds.like_time);
		return viewHolder;
	}

	@Override
	protected void bindView(Object object, boolean isScrolling) {

		UserHolder holder = (UserHolder) object;
		// A recycled item has a null model, so binding returns without changing the row.
		if (model == null) {
			return;
		}
		Context context = AppContext.getContext();
		holder.nameText.setText(model.nickname);
		// When this outer condition is false the badge's visibility is not set, so it keeps the
		// layout default or whatever an earlier bind left.
		if (LoginManager.isLoggedIn() && loginUser) {
			if (BitFlags.isSet(16)) {
				// A like counts as new only when it is strictly later than the last query. For
				// example, lastLikeDate 1000 against lastQueryTime 1000 gives 0, and the badge is
				// hidden.
				boolean isNew = (model.lastLikeDate - lastQueryTime) > 0;
				holder.newBadge.setVisibility(isNew ? View.VISIBLE : View.GONE);
			}
			else {
				holder.newBadge.setVisibility(View.GONE);
			}
		}
		// Tools.formatTime turns lastLikeTimeMs into display text, and the builder passes that
		// text through unchanged.
		holder.timeText.setText(new StringBuilder().append(Tools.formatTime(context, model.lastLikeTimeMs))
				.toString());

		// load image
		if (!TextUtils.isEmpty(model.headUrl)) {
			// Requests a square avatar of avatarSize; the last argument is true only while the
			// list is not scrolling.
			imageLoader.load(StringFormatter.buildImageUrl(model.headUrl, ImageConfig.avatarSize, ImageConfig.avatarSize),
					holder.avatar, isScrolling ? false : true);
		}
		else {
			// With no head URL the default avatar is set directly, so a reused row does not keep a
			// previous picture.
			holder.avatar.setImageResource(ResourceIds.DrawableIds.default_avatar);
		}
	}

	/**
	 * apply listeners
	 */
	@Override
	protected void bindListeners(Object object) {
		UserHolder holder = (UserHolder) object;
		// Only the row itself gets a listener, and it reports action 1 with the current model.
		holder.itemView.setOnClickListener(getClickListener());
	}

	private OnClickListener getClickListener() {
		// Built on the first bind and kept for later binds.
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
		model = null;
		super.recycle();
	}
}
