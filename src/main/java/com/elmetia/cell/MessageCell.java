/*
 * Shows one notification in a list: a new topic, a like on a topic, a like on a reply, or a reply.
 * The constructor builds two loaders, one for the sender's avatar and one for content images
 * capped at the compact content width. createHolder finds the views and adds nine fixed-size image
 * views to the image container. bindView uses model.type to choose the rows to show: the message's
 * own text and images, a two-line quoted reference, or both. The type label comes from a static
 * map shared by all cells. A tap on the avatar sends action 0 with the sender, and a tap on the
 * row sends action 1 with the topic.
 */
package com.elmetia.cell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetia.bitmap.BitmapManager;
import com.elmetia.image.ImageLoader;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ScreenInfo;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.model.MessageModel;
import com.elmetia.model.UserModel;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTNoScrollGridView;
import com.elmetia.widget.NoClickStateImageView;

import java.util.HashMap;
import java.util.List;

@SuppressLint("ResourceAsColor")
public class MessageCell extends ListItem {

	/**
	 * Holds the row's views so that a bind does not search the view tree again. gridImages holds
	 * the nine image views made in createHolder.
	 */
	class MessageViewHolder {

		View root;
		ImageView avatar;
		TextView title;
		TextView time;
		KTEmojiText referenceText;

		ViewGroup imageContainer;
		ImageView[] gridImages;
		ImageView singleImage;
		KTEmojiText contentText;
		TextView typeLabel;
		KTNoScrollGridView imageGrid;

		RelativeLayout referenceLayout;

	}

	/**
	 * Kept as well as the listener passed to setActionListener, and cleared in recycle.
	 */
	ItemActionListener listener;
	private MessageModel model;
	private ImageLoader avatarLoader;
	/**
	 * Created on first use by getItemClickListener and reused for every bind until recycle clears
	 * it.
	 */
	private View.OnClickListener itemClickListener;
	private ImageLoader imageBinder;

	@Override
	protected Object createViewHolder(View root) {
		return createHolder(root);
	}

	public MessageCell(ItemActionListener listener, MessageModel message) {
		setActionListener(listener);
		this.listener = listener;
		this.model = message;

		avatarLoader = new ImageLoader(this,
				BitmapManager.getAvatarConfig());
		avatarLoader.setDefaultImage(ResourceIds.DrawableIds.default_avatar);

		// Loads content images with a null bitmap config, capped at
		// ScreenInfo.compactContentWidth.
		imageBinder = new ImageLoader(this, null, ScreenInfo.compactContentWidth);
		imageBinder.setDefaultImage(-1);
	}

	protected MessageViewHolder createHolder(View root) {
		MessageViewHolder holder = new MessageViewHolder();
		holder.root = root;
		Context context = AppContext.getContext();

		holder.avatar = (ImageView) root
				.findViewById(ResourceIds.ViewIds.avatar);
		holder.title = (TextView) root
				.findViewById(ResourceIds.ViewIds.message_title);
		holder.time = (TextView) root.findViewById(ResourceIds.ViewIds.message_time);
		holder.referenceText = (KTEmojiText) root
				.findViewById(ResourceIds.ViewIds.message_reference_text);
		// Starts at two lines. bindView sets it to 1 for a topic title and back to 2 for topic
		// content.
		holder.referenceText.setMaxLines(2);
		holder.imageContainer = (ViewGroup) root
				.findViewById(ResourceIds.ViewIds.message_image_container);
		holder.singleImage = (ImageView) root
				.findViewById(ResourceIds.ViewIds.message_single_image);
		holder.contentText = (KTEmojiText) root
				.findViewById(ResourceIds.ViewIds.message_content);
		holder.typeLabel = (TextView) root.findViewById(ResourceIds.ViewIds.message_type_label);
		holder.referenceLayout = (RelativeLayout) root
				.findViewById(ResourceIds.ViewIds.message_reference_layout);

		holder.imageGrid = (KTNoScrollGridView) root
				.findViewById(ResourceIds.ViewIds.message_image_grid);

		// Each grid image is a square of this many pixels.
		int length = context.getResources().getDimensionPixelSize(
				ResourceIds.DimenIds.message_grid_image_size);
		holder.gridImages = new ImageView[9];
		// Each holder gets exactly nine image views, all added to imageContainer. If the size is
		// 80 px and the margin 4 px, each one takes 88 px across.
		for (int i = 0; i < 9; i++) {

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					length, length);
			NoClickStateImageView image = new NoClickStateImageView(
					context);
			image.setBackgroundResource(ResourceIds.DrawableIds.image_background);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);

			int padding = context.getResources().getDimensionPixelSize(
					ResourceIds.DimenIds.message_grid_image_margin);
			params.setMargins(padding, padding, padding, padding);

			image.setLayoutParams(params);
			holder.imageContainer.addView(image);
			holder.gridImages[i] = image;
		}

		return holder;
	}

	@Override
	@SuppressLint("ResourceAsColor")
	protected void bindView(Object holder, boolean isScrolling) {

		MessageViewHolder viewHolder = (MessageViewHolder) holder;
		// The model is null after recycle, so nothing is bound.
		if (viewHolder == null || model == null) {
			return;
		}

		Context context = AppContext.getContext();
		viewHolder.title.setText(model.sender.nickname);
		// Caps the sender name at message_title_max_width so that a long nickname cannot push the
		// time aside.
		viewHolder.title
				.setMaxWidth(AppContext
						.getContext()
						.getResources()
						.getDimensionPixelSize(
								ResourceIds.DimenIds.message_title_max_width));

		if (!TextUtils.isEmpty(model.sender.headUrl)) {
			// Square avatarSize request. The loader is told the list is idle only when isScrolling
			// is false.
			avatarLoader.load(StringFormatter
					.buildImageUrl(model.sender.headUrl, ImageConfig.avatarSize, ImageConfig.avatarSize), viewHolder.avatar,
					!isScrolling);
		}
		else {
			// The placeholder is set directly so a reused row does not show another sender's face.
			viewHolder.avatar
					.setImageResource(ResourceIds.DrawableIds.default_avatar);
		}

		// The time is in seconds and is scaled to milliseconds before formatting, so 60 becomes
		// 60000.
		viewHolder.time.setText(""
				+ Tools.formatTime(context, Long.valueOf(model.time) * 1000));

		// 标签的显示
		bindTypeLabel(context, viewHolder, model.type);

		// Types other than these four get no branch, and the rows keep whatever visibility an
		// earlier bind left.
		if ("topic".equals(model.type)) {
			setRowVisibility(viewHolder, View.VISIBLE, View.GONE);
			if (model.topic != null) {
				// The title is used only if it is non-blank after trimming. A title of spaces
				// falls back to the content.
				if (!TextUtils.isEmpty(model.topic.title)
						&& !TextUtils.isEmpty(model.topic.title.trim())) {
					bindTextAndImages(context, viewHolder, model.topic.title,
							model.topic.images, isScrolling);
				}
				else {
					bindTextAndImages(context, viewHolder, model.topic.content,
							model.topic.images, isScrolling);
				}
			}
			else {
				// With no topic, a placeholder string is shown and null is passed for the images.
				bindTextAndImages(
						context,
						viewHolder,
						context.getString(ResourceIds.StringIds.content_unavailable),
						null, isScrolling);
			}
		}
		else if ("like_topic".equals(model.type)) {
			// Only the quoted reference is shown. It gets one line for a title and two lines for
			// content.
			setRowVisibility(viewHolder, View.GONE, View.VISIBLE);
			if (model.topic != null) {

				if (!TextUtils.isEmpty(model.topic.title)
						&& !TextUtils.isEmpty(model.topic.title.trim())) {
					// The line count is set on every bind because row views are reused.
					viewHolder.referenceText.setMaxLines(1);
					bindReferencedText(context, viewHolder,
							model.topic.title, model.topic.author.nickname);
				}
				else {
					viewHolder.referenceText.setMaxLines(2);
					bindReferencedText(context, viewHolder,
							model.topic.content, model.topic.author.nickname);
				}
			}
			else {
				// With no topic the author nickname is not read, so null is passed as the source.
				bindReferencedText(context, viewHolder,
						context.getString(ResourceIds.StringIds.content_unavailable),
						null);
			}
		}
		else if ("like_reply".equals(model.type)) {
			// Only the quoted reply is shown. Its line count is not set here, so it stays at the
			// last value used.
			setRowVisibility(viewHolder, View.GONE, View.VISIBLE);
			if (model.reply != null) {
				bindReferencedText(context, viewHolder, model.reply.content,
						model.reply.author.nickname);
			}
			else {
				bindReferencedText(context, viewHolder,
						context.getString(ResourceIds.StringIds.content_unavailable),
						null);
			}
		}
		else if ("reply".equals(model.type)) {
			// Both rows are shown: the reference quotes the topic and the own row shows the reply
			// text and images.
			setRowVisibility(viewHolder, View.VISIBLE, View.VISIBLE);
			if (model.topic != null) {
				if (!TextUtils.isEmpty(model.topic.title)
						&& !TextUtils.isEmpty(model.topic.title.trim())) {
					viewHolder.referenceText.setMaxLines(1);
					bindReferencedText(context, viewHolder,
							model.topic.title, model.topic.author.nickname);
				}
				else {
					viewHolder.referenceText.setMaxLines(2);
					bindReferencedText(context, viewHolder,
							model.topic.content, model.topic.author.nickname);
				}
			}
			else {
				bindReferencedText(context, viewHolder,
						context.getString(ResourceIds.StringIds.content_unavailable),
						null);
			}

			if (model.reply != null) {
				bindTextAndImages(context, viewHolder,
						model.reply.content, model.reply.images, isScrolling);
			}
			else {
				bindTextAndImages(
						context,
						viewHolder,
						context.getString(ResourceIds.StringIds.content_unavailable),
						null, isScrolling);
			}
		}

	}

	/**
	 * Shared by all MessageCell instances and filled on the first bind with strings from the
	 * context.
	 */
	private static HashMap<String, String> typeLabels;

	private synchronized void bindTypeLabel(Context context,
			MessageViewHolder holder, String type) {

		if (typeLabels == null) {
			// Sized for the four type keys put below.
			typeLabels = new HashMap<String, String>(4);
			typeLabels.put("topic", context
					.getString(ResourceIds.StringIds.message_type_topic));
			typeLabels.put("like_topic",
					context.getString(ResourceIds.StringIds.message_type_like_topic));

			typeLabels.put("reply",
					context.getString(ResourceIds.StringIds.message_type_reply));
			typeLabels.put("like_reply",
					context.getString(ResourceIds.StringIds.message_type_like_reply));
		}

		// Made visible on every bind. setText gets the mapped string, or null for a type with no
		// entry.
		holder.typeLabel.setVisibility(View.VISIBLE);
		holder.typeLabel.setText(typeLabels.get(type));
	}

	/**
	 * top controls the content text, the image grid and the single image. bottom controls only the
	 * reference text. imageContainer is not changed.
	 */
	private void setRowVisibility(MessageViewHolder holder, int top,
			int bottom) {
		holder.contentText.setVisibility(top);
		holder.imageGrid.setVisibility(top);
		holder.singleImage.setVisibility(top);
		holder.referenceText.setVisibility(bottom);
	}

	private void bindTextAndImages(Context context,
			MessageViewHolder holder, String text, List<String> images,
			boolean isScrolling) {

		// The text is set first. PageUtils.bindImageViews then gets the list, the single image
		// view, the grid, the scroll state, the width cap and imageBinder.
		holder.contentText.setEmojiText(text);

		PageUtils.bindImageViews(images,
				holder.singleImage, holder.imageGrid, isScrolling,
				ScreenInfo.compactContentWidth, imageBinder);

	}

	private static void bindReferencedText(Context context,
			MessageViewHolder holder, String text, String from) {

		StringBuilder message = new StringBuilder();

		// Empty or null text becomes the empty_content string in square brackets. Any other text
		// is used as it is.
		if (TextUtils.isEmpty(text)) {
			message.append('[').append(
					context.getString(ResourceIds.StringIds.empty_content))
					.append(']');
			message.toString();
		}
		else {
			message.append(text);
		}

		holder.referenceText.setEmojiText(message);
	}

	@Override
	protected void bindListeners(Object holder) {
		MessageViewHolder viewHolder = (MessageViewHolder) holder;

		if (viewHolder == null) {
			return;
		}
		// Sends action 0 with the sender read from the model at click time.
		viewHolder.avatar.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onSingleClick(View v) {

				UserModel from = model.sender;
				notifyAction(0, from);
			}
		});

		// Reuses the single cached listener, so rebinding does not create a new one.
		viewHolder.root.setOnClickListener(getItemClickListener());
	}

	@Override
	public BaseModel getModel() {
		return model;
	}

	@Override
	public String getKey() {
		// The key is the model id as a string and depends on the model still being set.
		return String.valueOf(model.getId());
	}

	private View.OnClickListener getItemClickListener() {
		if (itemClickListener == null) {
			itemClickListener = new ThrottledClickListener() {

				@Override
				public void onSingleClick(View v) {
					// Action 1 carries the topic, which can be null for notifications that have
					// none.
					Object data = model.topic;
					notifyAction(1, data);
				}
			};
		}
		return itemClickListener;
	}

	@Override
	public void recycle() {
		// Clears the cached listener and the model before the base recycle. Later binds then
		// return early.
		itemClickListener = null;
		listener = null;
		model = null;
		super.recycle();
	}

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.message_item;
	}

	@Override
	protected ImageLoader[] getImageLoaders() {
		// Both loaders of this cell are handed to the base class.
		return new ImageLoader[] { avatarLoader, imageBinder };
	}

}
