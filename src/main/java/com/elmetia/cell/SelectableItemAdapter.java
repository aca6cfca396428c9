/*
 * Builds a selectable user row with avatar, gender icon, nickname, an optional username line,
 * status text and a check box. A row built pre-selected reports action 0 from the constructor.
 * bindView copies checked and disabled into the box, and onEvent action 1 disables the row.
 * Selection can be toggled from two places, the whole row and the box itself. Both keep checked in
 * step and report 0 on select and 1 on deselect, with the adapter as the object.
 */
package com.elmetia.cell;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.bitmap.BitmapManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.UserModel;
import com.elmetia.tools.StringFormatter;
import com.elmetia.res.ResourceIds.DrawableIds;
import com.elmetia.res.ResourceIds.LayoutIds;
import com.elmetia.res.ResourceIds.StringIds;
import com.elmetia.res.ResourceIds.ViewIds;
import com.lanvotec.util.bitmap.BitmapConfig;

public class SelectableItemAdapter extends ListItem {

	public boolean checked;
	private boolean disabled;
	public UserModel model;

	@Override
	protected Object createViewHolder(View item) {
		return createHolder(item);
	}


	public SelectableItemAdapter(ItemActionListener listener, UserModel model, boolean defaultChecked) {
		setActionListener(listener);
		this.model = model;
		BitmapManager.init();
		BitmapConfig config = BitmapManager.getBitmapConfig();
		imageLoader = new ImageLoader(this, config);
		imageLoader.setDefaultImage(DrawableIds.defaultAvatar);
		checked = defaultChecked;
		// setActionListener ran first, so this report reaches the listener and a row built
		// selected is counted without a click.
		if (defaultChecked) {
			notifyAction(0, this);
		}
	}

	@Override
	public BaseModel getModel() {
		return model;
	}

	@Override
	public String getKey() {
		return model.userId;
	}

	static class SelectableItemHolder {
		ImageView avatar;
		ImageView genderIcon;
		TextView nameText;
		TextView statusText;
		CheckBox checkBox;
		View itemView;
		TextView usernameText;
	}

	protected SelectableItemHolder createHolder(View item) {
		SelectableItemHolder holder = new SelectableItemHolder();
		holder.avatar = (ImageView) item.findViewById(ViewIds.avatar);
		holder.nameText = (TextView) item.findViewById(ViewIds.nickname);
		holder.usernameText = (TextView) item.findViewById(ViewIds.username);
		holder.checkBox = (CheckBox) item.findViewById(ViewIds.checkBox);
		holder.genderIcon = (ImageView) item.findViewById(ViewIds.genderIcon);
		holder.statusText = (TextView) item.findViewById(ViewIds.statusText);
		holder.itemView = item;
		return holder;
	}

	@Override
	protected void bindView(Object viewHolder, boolean isScrolling) {
		SelectableItemHolder holder = (SelectableItemHolder) viewHolder;

		// A disabled row shows a ticked box that cannot be clicked, while checked is cleared. An
		// enabled row only copies checked here and leaves enabled and clickable to bindListeners.
		if (disabled) {
			checked = false;
			holder.checkBox.setChecked(true);
			holder.checkBox.setEnabled(false);
			holder.checkBox.setClickable(false);
		} else {
			holder.checkBox.setChecked(checked);
		}
		if (model == null || holder == null) {
			return;
		}

		if (!TextUtils.isEmpty(model.headUrl)) {
			String headUrl = StringFormatter.buildImageUrl(model.headUrl, ImageConfig.thumbnailSize,ImageConfig.thumbnailSize);
			imageLoader.load(headUrl,holder.avatar,!isScrolling);
		} else {
			holder.avatar.setImageResource(DrawableIds.defaultAvatar);
		}

		// Gender 2 shows the female icon and 1 the male icon; any other value clears the image by
		// passing resource 0.
		if (model.gender == 2) {
			holder.genderIcon.setImageResource(DrawableIds.genderFemaleIcon);
		} else if (model.gender == 1) {
			holder.genderIcon.setImageResource(DrawableIds.genderMaleIcon);
		} else {
			holder.genderIcon.setImageResource(0);
		}

		holder.nameText.setText(model.nickname);
		// The username line joins the prefix string and the name with a tab, and is removed from
		// the layout when the name is empty.
		if (!TextUtils.isEmpty(model.username)) {
			holder.usernameText.setVisibility(View.VISIBLE);
			holder.usernameText.setText(AppContext.getContext().getString(StringIds.usernamePrefix) + '\t' + model.username);
		} else {
			holder.usernameText.setVisibility(View.GONE);
		}
		holder.statusText.setText(disabled ? AppContext.getContext().getString(StringIds.requestDoneLabel) : null);
	}

	@Override
	protected void bindListeners(Object viewHolder){
		final SelectableItemHolder holder = (SelectableItemHolder) viewHolder;
		holder.avatar.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				notifyAction(2, model);
			}
		});

		// A row bound while disabled loses its row click handler. Otherwise the box is made usable
		// again and the row click is attached.
		if (disabled) {
			holder.itemView.setOnClickListener(null);
		} else {
			holder.checkBox.setEnabled(true);
			holder.checkBox.setClickable(true);
			disabled = false;
			holder.itemView.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onSingleClick(View v) {
					if (!disabled) {
						holder.checkBox.setEnabled(true);
						holder.checkBox.setClickable(true);
						// The row click goes by what the box shows: it unticks a ticked box and
						// reports 1, or ticks an empty one and reports 0.
						boolean current = holder.checkBox.isChecked();

						if (current) {
							holder.checkBox.setChecked(false);
							checked = false;
							notifyAction(1, SelectableItemAdapter.this);
						} else {
							holder.checkBox.setChecked(true);
							checked = true;
							notifyAction(0, SelectableItemAdapter.this);

						}
					}
				}
			});
		}

		holder.checkBox.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View arg0) {
				if (!disabled) {
					holder.checkBox.setEnabled(true);
					holder.checkBox.setClickable(true);
					// This listener reads the checked field rather than the box, because a
					// CheckBox flips its own state before its click listener runs; the box is then
					// set from the field.
					if (checked) {
						holder.checkBox.setChecked(false);
						checked = false;
						notifyAction(1, SelectableItemAdapter.this);
					} else {
						holder.checkBox.setChecked(true);
						checked = true;
						notifyAction(0, SelectableItemAdapter.this);

					}
				}

			}
		});

	}

	/**
	 * Only action 1 matters, and it shows from the next bind on, though both click handlers also
	 * check disabled at click time.
	 */
	@Override
	public void onEvent(int action, int result, Object object) {
		switch (action) {
			case 1:
				disabled = true;
				break;
		}
	}

	@Override
	public void recycle() {
		model = null;
		super.recycle();

	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.selectableItem;
	}

}
