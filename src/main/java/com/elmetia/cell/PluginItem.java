/*
 * Renders one login option for an SNS type from the plugin's localized icon and name, and on tap
 * broadcasts a login request notification. The model's id is used in three places: as the sns type
 * for binding, as the request's data and as the list key.
 */
package com.elmetia.cell;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.model.PluginNameProvider;
import com.elmetia.res.ResourceIds;
import com.elmetia.widget.TouchListener;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.plugin.sns.KTSNS;

/**
 * A "log in with ..." button of the SNS login grid: the SNS plugin's login icon and name. A tap posts
 * "kt.snslogin.request" with data = the plugin (sns type) name; the login pages handle it.
 */
public class PluginItem extends ListItem {

	private final PluginNameProvider model;

	/**
	 * Keeps the root and its two child views so that bindView and bindListeners reach them without
	 * looking them up again.
	 */
	static class PluginHolder {
		View root;
		ImageView icon;
		TextView name;
	}

	public PluginItem(PluginNameProvider model) {
		this.model = model;
	}

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.pluginItem;
	}

	@Override
	protected Object createViewHolder(View view) {
		PluginHolder holder = new PluginHolder();
		holder.root = view;
		holder.icon = (ImageView) view.findViewById(ResourceIds.ViewIds.pluginIcon);
		holder.name = (TextView) view.findViewById(ResourceIds.ViewIds.pluginName);
		return holder;
	}

	@Override
	protected void bindView(Object holder, boolean isScrolling) {
		PluginHolder h = (PluginHolder) holder;
		// The icon and name are resolved through the application context on every bind, with the
		// icon at login size.
		Context context = AppContext.getContext();
		String snsType = model.getId();
		h.icon.setImageDrawable(KTSNS.localizedIcon(context, snsType, "size_login", null));
		h.name.setText(KTSNS.localizedName(context, snsType, null));
	}

	@Override
	protected void bindListeners(Object holder) {
		View root = ((PluginHolder) holder).root;
		// The root gets both this touch listener and the click listener below.
		root.setOnTouchListener(new TouchListener());
		root.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				Notification request = new Notification("kt.snslogin.request");
				// The request carries only the id string, and receivers read the sns type from
				// data.
				request.data = model.getId();
				NotificationCenter.post(request);
			}
		});
	}

	@Override
	public String getKey() {
		// Rows are keyed by sns type, so each type is expected to appear once in the grid.
		return model.getId();
	}

	@Override
	public BaseModel getModel() {
		return model;
	}
}
