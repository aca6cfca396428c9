/*
 * Renders a user row with an avatar, a nickname and a gender badge. The constructor keeps the
 * listener and user, and creates the ImageLoader only while the inherited field is unset. bindView
 * loads the avatar thumbnail or draws a circular default, sets the nickname and picks the badge
 * from the gender code. Avatar taps report action 1 and row taps report action 2, both carrying
 * the user, and recycle drops the user before the base cleanup.
 */
package com.elmetia.cell;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapConfig;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.bitmap.BitmapManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.UserModel;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;

public class UserItem2 extends ListItem {

	protected UserModel user;

	@Override
	protected Object createViewHolder(View view) {

		return createHolder(view);
	}

	public UserItem2(ItemActionListener listener, UserModel user) {

		setActionListener(listener);
		this.user = user;
		if (imageLoader == null) {
			BitmapManager.init();
			BitmapConfig config = BitmapManager.getBitmapConfig();
			imageLoader = new ImageLoader(this, config);
			imageLoader.setDefaultImage(ResourceIds.DrawableIds.default_avatar);
		}
	}

	@Override
	public BaseModel getModel() {

		return null;
	}

	@Override
	public String getKey() {

		return user.userId;
	}

	protected ViewHolder createHolder(View view) {
		ViewHolder holder = new ViewHolder();
		holder.avatar = (ImageView) view
				.findViewById(ResourceIds.ViewIds.user_avatar);
		holder.badge = (ImageView) view
				.findViewById(ResourceIds.ViewIds.user_gender);
		holder.nameText = (TextView) view
				.findViewById(ResourceIds.ViewIds.user_nickname);
		holder.root = view;
		return holder;
	}

	static class ViewHolder {
		ImageView avatar;
		ImageView badge;
		TextView nameText;
		View root;
	}

	@Override
	protected void bindView(Object viewHolder, boolean isScrolling) {
		ViewHolder holder = (ViewHolder) viewHolder;
		if (user != null && holder != null) {
			if (!TextUtils.isEmpty(user.headUrl)) {
				imageLoader.load(StringFormatter.buildImageUrl(user.headUrl,
						ImageConfig.thumbnailSize, ImageConfig.thumbnailSize),
						holder.avatar, !isScrolling);
			} else {
				// Without a head url the default avatar is decoded and cropped to a circle on
				// every bind, instead of going through the loader's placeholder.
				Bitmap bmp = BitmapFactory.decodeResource(AppContext
						.getContext().getResources(),
						ResourceIds.DrawableIds.default_avatar);
				bmp = BitmapUtil.createCircleBitmap(bmp);
				holder.avatar.setImageBitmap(bmp);
			}
			holder.nameText.setText(user.nickname);

			// Gender 2 shows the female icon and 1 the male icon. Any other value sets resource 0,
			// which leaves the badge with no image.
			if (user.gender == 2) {
				holder.badge
						.setImageResource(ResourceIds.DrawableIds.gender_female);
			} else if (user.gender == 1) {
				holder.badge
						.setImageResource(ResourceIds.DrawableIds.gender_male);
			} else {
				holder.badge.setImageResource(0);
			}
		}

	}

	@Override
	protected void bindListeners(Object viewHolder) {
		ViewHolder holder = (ViewHolder) viewHolder;
		// The avatar's own listener takes taps on it, so those report action 1 while taps
		// elsewhere on the row report action 2.
		holder.avatar.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				notifyAction(1, user);
			}
		});
		holder.root.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				notifyAction(2, user);
			}
		});
	}

	@Override
	public void recycle() {

		user = null;
		super.recycle();
	}

	@Override
	protected int getLayoutId() {

		return ResourceIds.LayoutIds.user_item;
	}
}
