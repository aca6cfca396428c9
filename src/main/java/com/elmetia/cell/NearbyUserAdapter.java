/*
 * Builds a selectable row for a nearby user: avatar, gender icon, nickname with an optional
 * relation label, distance and a check box. The constructor stores the listener and model, creates
 * an image loader and, when the row starts selected, reports action 0 at once. bindView draws the
 * row from model, checked and disabled. bindListeners wires an avatar click that reports action 2
 * with the model, and a row click that toggles selection and reports 0 or 1 with the adapter
 * itself. onEvent action 1 sets disabled, which locks the row from the next bind on.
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
import com.elmetia.model.NearbyUserModel;
import com.elmetia.tools.StringFormatter;
import com.elmetia.res.ResourceIds.DrawableIds;
import com.elmetia.res.ResourceIds.LayoutIds;
import com.elmetia.res.ResourceIds.StringIds;
import com.elmetia.res.ResourceIds.ViewIds;
import com.lanvotec.util.bitmap.BitmapConfig;

import java.text.DecimalFormat;

public class NearbyUserAdapter extends ListItem {

	/**
	 * Public selection flag read by whoever holds the adapter; bindView copies it into the
	 * CheckBox and the row click keeps it equal to the box.
	 */
	public boolean checked;
	/**
	 * Set only by onEvent action 1 and never cleared in this class; once set, the row shows a
	 * locked, ticked box and the done label.
	 */
	private boolean disabled;
	public NearbyUserModel model;

	@Override
	protected Object createViewHolder(View item) {
		return createHolder(item);
	}

	public NearbyUserAdapter(ItemActionListener listener, NearbyUserModel model, boolean defaultChecked) {
		setActionListener(listener);
		this.model = model;
		BitmapManager.init();
		BitmapConfig config = BitmapManager.getBitmapConfig();
		imageLoader = new ImageLoader(this, config);
		imageLoader.setDefaultImage(DrawableIds.defaultAvatar);
		checked = defaultChecked;
		// setActionListener ran first, so this early report reaches the listener and a row created
		// pre-selected is counted without a click.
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

	static class NearbyUserHolder {
		ImageView avatar;
		ImageView genderIcon;
		TextView nameText;
		TextView relationText;
		TextView distanceText;
		TextView statusText;
		CheckBox checkBox;
		View itemView;
	}

	protected NearbyUserHolder createHolder(View item) {
		NearbyUserHolder holder = new NearbyUserHolder();
		holder.avatar = (ImageView) item.findViewById(ViewIds.avatar);
		holder.nameText = (TextView) item.findViewById(ViewIds.nickname);
		holder.relationText = (TextView) item.findViewById(ViewIds.relationText);
		holder.checkBox = (CheckBox) item.findViewById(ViewIds.checkBox);
		holder.genderIcon = (ImageView) item.findViewById(ViewIds.genderIcon);
		holder.statusText = (TextView) item.findViewById(ViewIds.statusText);
		holder.distanceText = (TextView) item.findViewById(ViewIds.distanceText);
		holder.itemView = item;
		return holder;
	}

	@Override
	protected void bindView(Object viewHolder, boolean isScrolling) {
		NearbyUserHolder holder = (NearbyUserHolder) viewHolder;

		// A disabled row draws a ticked, locked box but clears checked, so it looks done while no
		// longer counting as selected.
		if (disabled) {
			checked = false;
			holder.checkBox.setChecked(true);
			holder.checkBox.setEnabled(false);
		} else {
			holder.checkBox.setChecked(checked);
			holder.checkBox.setEnabled(true);
		}
		holder.checkBox.setVisibility(View.VISIBLE);
		// Rows with relation 1 keep their space but hide the box, and the row click handler
		// ignores them too.
		if (model != null && model.relation == 1) {
			holder.checkBox.setVisibility(View.INVISIBLE);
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
		// Starts from the male icon and then picks by gender: 2 shows the female icon, 1 the male
		// icon, and any other value hides the icon while keeping its space.
		int resId = DrawableIds.genderMaleIcon;
		holder.genderIcon.setImageResource(resId);
		holder.genderIcon.setVisibility(View.VISIBLE);
		if (model.gender == 2) {
			resId = DrawableIds.genderFemaleIcon;
			holder.genderIcon.setImageResource(resId);
		} else if (model.gender == 1) {
			resId = DrawableIds.genderMaleIcon;
			holder.genderIcon.setImageResource(resId);
		} else {
			holder.genderIcon.setVisibility(View.INVISIBLE);
		}
		// Relation 0 removes the relation text from the layout; any other value appends the label
		// in parentheses after the nickname.
		if (model.relation == 0) {
			holder.nameText.setText(model.nickname);
			holder.relationText.setVisibility(View.GONE);
		} else {
			holder.nameText.setText(model.nickname);
			holder.relationText.setVisibility(View.VISIBLE);
			holder.relationText.setText(" (" + AppContext.getContext().getString(StringIds.relationLabel) + ")");
		}

		// Distances under 1 are shown as 1 metre, and those under 1000 as the raw value in metres.
		// Larger distances are shown in kilometres with at most one decimal: 1234 gives 1.234 and
		// formats as 1.2, while 1000 gives 1.0 and formats as 1.
		if (model.distance < 1) {
			holder.distanceText.setText(StringFormatter.format(
					AppContext.getContext().getString(StringIds.distanceFormat), new Object[]{"1",
					AppContext.getContext().getString(StringIds.distanceUnitMeter)}));
		} else if (model.distance < 1000) {
			holder.distanceText.setText(StringFormatter.format(
					AppContext.getContext().getString(StringIds.distanceFormat), new Object[]{"" + model.distance,
					AppContext.getContext().getString(StringIds.distanceUnitMeter)}));
		} else {
			float dis = (float) (model.distance / 1000.0);
			DecimalFormat df = new DecimalFormat("#.#");
			holder.distanceText.setText(StringFormatter.format(
					AppContext.getContext().getString(StringIds.distanceFormat), new Object[]{df.format(dis),
					AppContext.getContext().getString(StringIds.distanceUnitKilometer)}));
		}
		holder.statusText.setText(disabled ? AppContext.getContext().getString(StringIds.requestDoneLabel) : null);
	}

	@Override
	protected void bindListeners(Object viewHolder){
		final NearbyUserHolder holder = (NearbyUserHolder) viewHolder;
		holder.avatar.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				notifyAction(2, model);
			}
		});

		// A row bound while disabled gets no click or touch handler, so taps on it do nothing.
		if (disabled) {
			holder.itemView.setOnClickListener(null);
			holder.itemView.setOnTouchListener(null);
		} else {
			disabled = false;

			holder.itemView.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onSingleClick(View v) {
					// Rechecked at click time because onEvent can disable the row after this
					// listener was attached.
					if (!disabled) {
						if (model.relation == 1) {
							return;
						}
						holder.checkBox.setEnabled(true);
						// The toggle follows the box as drawn. A ticked box is unticked and
						// reported as action 1, an empty one is ticked and reported as action 0,
						// and checked is kept equal to the box.
						boolean current = holder.checkBox.isChecked();
						if (current) {
	
							holder.checkBox.setChecked(false);
							checked = false;
							notifyAction(1, NearbyUserAdapter.this);
						} else {
							holder.checkBox.setChecked(true);
							checked = true;
							notifyAction(0, NearbyUserAdapter.this);
						}
					}
				}
			});
		}

	}

	@Override
	public void onEvent(int action, int result, Object object) {
		// Unlike CheckableItemAdapter, this does not call super.onEvent; only action 1 has any
		// effect.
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
		return LayoutIds.nearbyUserItem;
	}

}
