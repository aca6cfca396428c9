/*
 * Builds a friend row showing the avatar, nickname, a fixed subtitle and an action button.
 * bindView fills the views and copes with an entry that has no user by showing the default avatar
 * and no name. bindListeners wires three gestures to the listener: the action button reports
 * action 1 with the entry, the avatar reports action 3 with its user, and a long press on the row
 * reports action 4 with the entry.
 */
package com.elmetia.cell;

import android.view.View;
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
import com.elmetia.model.FriendEntry;
import com.elmetia.tools.StringFormatter;
import com.elmetia.res.ResourceIds.DrawableIds;
import com.elmetia.res.ResourceIds.LayoutIds;
import com.elmetia.res.ResourceIds.StringIds;
import com.elmetia.res.ResourceIds.ViewIds;
import com.lanvotec.util.bitmap.BitmapConfig;

public class UserItemAdapter extends ListItem {
    protected FriendEntry model;

    @Override
    protected Object createViewHolder(View item) {
        return createHolder(item);
    }

    /**
     * The parameter order here is model then listener, the reverse of the other row adapters; the
     * loader gets the default avatar as its default image.
     */
    public UserItemAdapter(FriendEntry model, ItemActionListener listener) {
        setActionListener(listener);
        this.model = model;
        BitmapManager.init();
        BitmapConfig config = BitmapManager.getBitmapConfig();
        imageLoader = new ImageLoader(this, config);
        imageLoader.setDefaultImage(DrawableIds.defaultAvatar);
    }

    @Override
    public BaseModel getModel() {
        return model;
    }

    @Override
    public String getKey() {
        return model.getId();
    }

    static class UserItemHolder {
        ImageView avatar;
        TextView nameText;
        TextView subtitleText;
        TextView actionText;
        View itemView;
    }

    protected UserItemHolder createHolder(View item) {
        UserItemHolder holder = new UserItemHolder();
        holder.avatar = (ImageView) item.findViewById(ViewIds.avatar);
        holder.nameText = (TextView) item.findViewById(ViewIds.nickname);
        holder.subtitleText = (TextView) item.findViewById(ViewIds.subtitle);
        holder.actionText = (TextView) item.findViewById(ViewIds.actionButton);
        // The action button is made visible once per created view, so bindView never needs to
        // touch it.
        holder.actionText.setVisibility(View.VISIBLE);
        holder.itemView = item;
        return holder;
    }

    @Override
    protected void bindView(Object viewHolder, boolean isScrolling) {
        UserItemHolder holder = (UserItemHolder) viewHolder;
        if (model == null || holder == null) {
            return;
        }

        // A missing user and a blank URL both show the default avatar. Otherwise a thumbnail-sized
        // URL is loaded, passing false as the third argument while the list scrolls.
        if (model.user == null || StringFormatter.isBlank(model.user.headUrl)) {
            holder.avatar.setImageResource(DrawableIds.defaultAvatar);
        } else {
            String url = StringFormatter.buildImageUrl(model.user.headUrl, ImageConfig.thumbnailSize, ImageConfig.thumbnailSize);
            imageLoader.load(url, holder.avatar, !isScrolling);
        }
        holder.nameText.setText(model.user == null ? null : model.user.nickname);
        // Passes a string resource id, so the TextView looks up the text itself.
        holder.subtitleText.setText(StringIds.userSubtitle);

        AppContext.getContext();
    }

    /**
     * Named long-click handler; returning false reports the long press as not consumed.
     */
    private class InnerLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            notifyAction(4, model);
            return false;
        }

    }

    @Override
    protected void bindListeners(Object holder) {
        UserItemHolder h = (UserItemHolder) holder;
        h.actionText.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
                notifyAction(1, model);
			}
		});

        h.avatar.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				// Sends the nested user rather than the whole entry, unlike the button and
				// long-press actions.
				notifyAction(3, model.user);
			}
		});
        h.itemView.setOnLongClickListener(new InnerLongClickListener());
    }

    @Override
    public void recycle() {
        model = null;
        super.recycle();
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.userItem;
    }
}
