/*
 * Shows a user found through a social-network account. A row holds the app avatar and nickname,
 * the social-network nickname and a follow button. Avatar taps go to the action listener as action
 * 2 and follow taps as action 1. The followed flag starts false and is set only by onEvent with
 * event 1. After that, bindView disables the button and switches its label, and bindListeners
 * removes its handler, so the row must be rebound before a follow shows.
 */
package com.elmetia.cell;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.plugin.sns.KTSNSUser;
import com.elmetia.core.AppContext;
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

public class SnsUserItem extends ListItem {

	private UserModel model;
	private KTSNSUser snsUser;

	/**
	 * Starts false, and nothing in this class sets it back to false once event 1 has set it.
	 */
	private boolean followed;

	public SnsUserItem(ItemActionListener action, UserModel model, KTSNSUser snsUser) {
		setActionListener(action);
		this.model = model;
		this.snsUser = snsUser;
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

	static class SnsUserHolder {
		ImageView avatar;
		TextView nameText;
		TextView nicknameText;
		TextView actionButton;
	}

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.sns_user_item;
	}

	protected SnsUserHolder createViewHolder(View view) {
		SnsUserHolder holder = new SnsUserHolder();
		holder.avatar = (ImageView) view.findViewById(ResourceIds.ViewIds.user_avatar);
		holder.nameText = (TextView) view.findViewById(ResourceIds.ViewIds.user_nickname);
		holder.nicknameText = (TextView) view.findViewById(ResourceIds.ViewIds.sns_nickname);
		holder.actionButton = (TextView) view.findViewById(ResourceIds.ViewIds.follow_button);
		return holder;
	}

	@Override
	protected void bindView(Object object, boolean isScrolling) {
		SnsUserHolder holder = (SnsUserHolder) object;
		// Returns early when the item has been recycled or no holder was given.
		if (model == null || holder == null) {
			return;
		}
		// The application context is used only to look up the button's label text.
		Context context = AppContext.getContext();
		if (!TextUtils.isEmpty(model.headUrl)) {
			imageLoader.load(StringFormatter.buildImageUrl(model.headUrl, ImageConfig.avatarSize, ImageConfig.avatarSize),
					holder.avatar, isScrolling ? false : true);
		}
		else {
			holder.avatar.setImageResource(ResourceIds.DrawableIds.default_avatar);
		}
		holder.nameText.setText(model.nickname);
		// snsUser must be non-null here, since unlike model it is not checked above.
		holder.nicknameText.setText(snsUser.getNickname());
		// The button is enabled only while not followed; after event 1 and a rebind it shows the
		// followed label and is disabled.
		holder.actionButton.setEnabled(followed ? false : true);
		holder.actionButton.setText(context.getText(followed ? ResourceIds.StringIds.followed : ResourceIds.StringIds.follow));
	}

	@Override
	protected void bindListeners(Object object) {
		SnsUserHolder holder = (SnsUserHolder) object;
		// A new listener is created on every bind rather than cached.
		holder.avatar.setOnClickListener(new ThrottledClickListener() {
			public void onSingleClick(View v) {
				notifyAction(2, SnsUserItem.this.model);
			}
		});

		if (!followed) {
			holder.actionButton.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onSingleClick(View v) {
					notifyAction(1, SnsUserItem.this.model);
				}
			});
		}
		else {
			// Clearing the listener stops a reused button from still sending follow actions once
			// the user is followed.
			holder.actionButton.setOnClickListener(null);
		}
	}

	@Override
	public void recycle() {
		model = null;
		snsUser = null;
		super.recycle();
	}

	@Override
	public void onEvent(int event, int errCode, Object data) {
		// Only event 1 has an effect; every other code falls to the default branch and changes
		// nothing.
		switch (event) {
		case 1:
			followed = true;
			break;
		default:
			break;
		}
	}

}
