/*
 * Shows one signature choice in a list. It displays either the signature image, its icon and the
 * logged-in user's masked avatar, or an empty-state text when there is no signature or the id is
 * "default". getView builds a fresh view on every call and then runs createViewHolder, bindView
 * and bindListeners in that order. Selection is held in a flag that onEvent sets or clears, and
 * bindView reads it to show the check icon and choose the selected or normal background. recycle
 * releases the model's resources before dropping it.
 */
package com.elmetia.cell;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.KTLog;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserModel;
import com.elmetia.res.ResourceIds;
import com.elmetia.video.ui.SignatureModel;
import com.elmetia.widget.KTMaskableImageView;

public class SignatureItem extends ListItem {

	private boolean selected = false;
	protected SignatureModel model;
	/**
	 * This context is passed to SignatureViewHelper.bindAvatar; inflation uses the application
	 * context instead.
	 */
	private Context context;

	static class SignatureHolder {

		View root;
		ViewGroup container;
		ImageView signatureImage;
		KTMaskableImageView avatar;
		ImageView signatureIcon;
		TextView emptyText;
		ImageView checkIcon;
	}

	public SignatureItem(ItemActionListener action, SignatureModel model, Context context) {
		setActionListener(action);
		this.model = model;
		this.context = context;
	}

	/**
	 * convertView is ignored. Every call inflates a new layout and builds a new holder, so nothing
	 * from an earlier row is carried over.
	 */
	@Override
	public View getView(View convertView, boolean isScrolling) {
		View view;
		Context ctx = AppContext.getContext();
		LayoutInflater inflater = LayoutInflater.from(ctx);
		// With a null parent, the layout's root is inflated without parent layout params.
		view = inflater.inflate(getLayoutId(), null);
		SignatureHolder holder = createViewHolder(view);
		bindView(holder, isScrolling);
		bindListeners(holder);
		// Marks the item as having produced a view; the flag is inherited from ListItem.
		viewCreated = true;
		return view;
	}

	@Override
	public BaseModel getModel() {
		return model;
	}

	@Override
	public String getKey() {
		return model.getId();
	}

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.signature_item;
	}

	protected SignatureHolder createViewHolder(View view) {
		SignatureHolder viewHolder = new SignatureHolder();
		viewHolder.root = view.findViewById(ResourceIds.ViewIds.signature_item_root);
		viewHolder.container = (ViewGroup) view
				.findViewById(ResourceIds.ViewIds.signature_container);
		KTLog.d("KTVideoSignatureItem",
				"SignatureItem findSubView " + model.getId() + "," + view);
		viewHolder.signatureImage = (ImageView) view
				.findViewById(ResourceIds.ViewIds.signature_image);
		viewHolder.avatar = (KTMaskableImageView) view
				.findViewById(ResourceIds.ViewIds.signature_avatar);
		viewHolder.signatureIcon = (ImageView) view
				.findViewById(ResourceIds.ViewIds.signature_icon);
		viewHolder.emptyText = (TextView) view
				.findViewById(ResourceIds.ViewIds.signature_empty);
		viewHolder.checkIcon = (ImageView) view
				.findViewById(ResourceIds.ViewIds.signature_check);
		return viewHolder;
	}

	@Override
	protected void bindView(Object object, boolean isScrolling) {
		SignatureHolder holder = (SignatureHolder) object;
		// A null signature or the id "default" leads to the empty state. getId must not return
		// null here, because equals is called on it.
		if (model.getSignature() == null || model.getId().equals("default")) {
			KTLog.d("KTVideoSignatureItem",
					"SignatureItem no signature   " + model.getSignature() + ","
							+ model.getId());
			holder.container.setVisibility(View.GONE);
			holder.emptyText.setVisibility(View.VISIBLE);

		} else {
			KTLog.d("KTVideoSignatureItem",
					"SignatureItem show signature  " + model.getSignature() + ","
							+ model.getId());
			holder.container.setVisibility(View.VISIBLE);
			holder.emptyText.setVisibility(View.GONE);
			holder.signatureImage.setImageBitmap(model.getSignatureBitmap());
			holder.signatureIcon.setImageBitmap(model.getIconBitmap());
			// The avatar always shows the currently logged-in user, taken from LoginManager rather
			// than from the signature model, drawn with the model's avatar mask.
			UserModel usermodel = LoginManager.getLoginUser();
			com.elmetia.video.ui.SignatureViewHelper.bindAvatar(context, usermodel, holder.avatar, model.getAvatarMask());

		}

		// Selection drives both the check icon's state and visibility and the root background. A
		// change made by onEvent appears only when bindView runs again.
		holder.checkIcon.setSelected(selected);
		if (selected) {
			holder.checkIcon.setVisibility(View.VISIBLE);
			holder.root.setBackgroundResource(ResourceIds.DrawableIds.bg_signature_item_select);
		} else {
			holder.checkIcon.setVisibility(View.GONE);
			holder.root.setBackgroundResource(ResourceIds.DrawableIds.bg_signature_item_normal);
		}

	}

	/**
	 * apply listeners
	 */
	@Override
	protected void bindListeners(Object object) {
	}

	@Override
	public void onEvent(int event, int errCode, Object data) {
		switch (event) {
		// Event 2 selects and event 1 deselects; any other event code leaves the flag unchanged.
		case 2:
			selected = true;
			break;
		case 1:
			selected = false;
			break;
		}
	}

	@Override
	public void recycle() {
		if (model != null) {
			// release(true) runs only when a model is present, so a second recycle call skips it.
			model.release(true);
		}
		model = null;
		super.recycle();
	}

}
