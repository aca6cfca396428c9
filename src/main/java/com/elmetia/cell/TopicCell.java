/*
 * Shows one topic in a feed: the author, the time, the title and content, images or a video cover,
 * an optional quote, and a view count. The constructor sets up three loaders: avatars, content
 * images capped at the content width, and video covers. createHolder looks up the views and hides
 * the video area when the video feature is off. bindView uses the decorateTitle flag to choose how
 * the title and content are filled, and shows the count row only for displayType 1 topics that
 * have stats. A tap on the avatar sends action 0 with the author, and a tap on the body sends
 * action 1 with the topic. recycle clears the topic and releases the avatar loader.
 */
package com.elmetia.cell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.util.DensityUtil;
import com.elmetia.bitmap.BitmapManager;
import com.elmetia.image.ImageLoader;
import com.elmetia.reply.TopicActions;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseModel;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ImageRequestQueue;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ScreenInfo;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.model.TopicModel;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.tools.Tools;
import com.elmetia.video.ui.VideoOptions;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTNoScrollGridView;
import com.elmetia.widget.TouchListener;

import java.util.Vector;

@SuppressLint("ResourceAsColor")
public class TopicCell extends ListItem {

	static class TopicViewHolder {
		View root;
		ImageView avatar;
		TextView nickname;
		TextView time;
		ImageView topicIcon;
		KTEmojiText titleText;
		KTEmojiText contentText;
		ImageView singleImage;
		KTNoScrollGridView imageGrid;

		LinearLayout bodyLayout;
		View videoLayout;
		ImageView coverImage;
		ImageView coverBadge;
		TextView statsLeft;
		TextView statsRight;

		ImageView playButton;

		View replyLayout;
		ImageView replyAvatar;

		TextView replyText;

		View countLayout;
		TextView countText;
	}

	/**
	 * Static, so every TopicCell shares it. bindView empties it before each use.
	 */
	private static StringBuffer tagBuilder = new StringBuffer(64);

	private TopicModel topic;

	private ImageLoader avatarLoader;

	private ImageRequestQueue imageQueue = new ImageRequestQueue();

	private ImageLoader videoLoader;

	private View.OnClickListener bodyClickListener;

	private Vector<ViewTreeObserver.OnPreDrawListener> preDrawListeners = new Vector<ViewTreeObserver.OnPreDrawListener>();

	@Override
	protected Object createViewHolder(View root) {
		return createHolder(root);
	}

	public TopicCell(ItemActionListener listener, TopicModel topic) {
		setActionListener(listener);
		this.topic = topic;
		this.avatarLoader = new ImageLoader(this,
				BitmapManager.getAvatarConfig());
		this.avatarLoader.setDefaultImage(ResourceIds.DrawableIds.default_avatar);
		// The inherited imageLoader loads topic images capped at ScreenInfo.contentWidth.
		this.imageLoader = new ImageLoader(this, BitmapManager.getImageConfig(),
				ScreenInfo.contentWidth);

		this.imageLoader.setDefaultImage(-1);

		// Loads video covers with no width argument. Its load is started through VideoOptions in
		// bindView.
		this.videoLoader = new ImageLoader(this, BitmapManager.getImageConfig());
	}

	/**
	 * Sets the inherited viewCreated flag after each call to the base getView, whether the view
	 * was new or reused.
	 */
	@Override
	public View getView(View recycledConvertView, boolean isScrolling) {

		View convertView = super.getView(recycledConvertView, isScrolling);

		viewCreated = true;

		return convertView;

	}

	protected TopicViewHolder createHolder(View root) {
		TopicViewHolder holder = new TopicViewHolder();
		holder.root = root;

		AppContext.getContext();

		holder.avatar = (ImageView) root
				.findViewById(ResourceIds.ViewIds.avatar);
		holder.nickname = (TextView) root
				.findViewById(ResourceIds.ViewIds.author_nickname);
		holder.time = (TextView) root.findViewById(ResourceIds.ViewIds.topic_time);
		holder.topicIcon = (ImageView) root
				.findViewById(ResourceIds.ViewIds.topic_icon);

		holder.titleText = (KTEmojiText) root
				.findViewById(ResourceIds.ViewIds.topic_title);
		holder.contentText = (KTEmojiText) root
				.findViewById(ResourceIds.ViewIds.topic_content);

		holder.singleImage = (ImageView) root
				.findViewById(ResourceIds.ViewIds.topic_single_image);
		holder.imageGrid = (KTNoScrollGridView) root
				.findViewById(ResourceIds.ViewIds.topic_image_grid);
		holder.bodyLayout = (LinearLayout) root
				.findViewById(ResourceIds.ViewIds.topic_body);
		holder.coverImage = (ImageView) root
				.findViewById(ResourceIds.ViewIds.video_cover);
		holder.coverBadge = (ImageView) root
				.findViewById(ResourceIds.ViewIds.video_cover_badge);

		holder.replyLayout = root
				.findViewById(ResourceIds.ViewIds.reply_layout);
		// Searched within replyLayout rather than from the root.
		holder.replyAvatar = (ImageView) holder.replyLayout
				.findViewById(ResourceIds.ViewIds.reply_avatar);
		holder.replyText = (TextView) root
				.findViewById(ResourceIds.ViewIds.reply_text);

		holder.countLayout = root.findViewById(ResourceIds.ViewIds.count_layout);
		holder.countText = (TextView) root
				.findViewById(ResourceIds.ViewIds.count_text);

		holder.videoLayout = root
				.findViewById(ResourceIds.ViewIds.video_layout);
		// This hides it only when the holder is built. bindView sets the visibility again from
		// topic.video on each bind.
		if (!FeatureFlags.videoFeature.isEnabled()) {
			holder.videoLayout.setVisibility(View.GONE);
		}

		holder.statsLeft = (TextView) root
				.findViewById(ResourceIds.ViewIds.video_stats_left);
		holder.statsRight = (TextView) root
				.findViewById(ResourceIds.ViewIds.video_stats_right);
		holder.playButton = (ImageView) root
				.findViewById(ResourceIds.ViewIds.video_play);

		return holder;
	}

	@Override
	@SuppressLint("ResourceAsColor")
	protected void bindView(Object holder, boolean isScrolling) {
		TopicViewHolder viewHolder = (TopicViewHolder) holder;

		if (this.topic == null || viewHolder == null) {
			return;
		}

		Context context = AppContext.getContext();
		// The topic icon is hidden on every bind.
		viewHolder.topicIcon.setVisibility(View.GONE);
		// An anonymous topic shows a bracketed label instead of its time.
		if (topic.anonymous) {
			tagBuilder.delete(0, tagBuilder.length());
			tagBuilder.append('[');
			tagBuilder.append(
					context.getString(ResourceIds.StringIds.topic_time_label));
			tagBuilder.append(']');
			viewHolder.time.setText(tagBuilder.toString());
		}
		else {
			// The seconds value is multiplied by 1000L so the multiplication is done in long. For
			// example, 1,700,000,000 × 1000 is far above the int maximum of 2,147,483,647.
			viewHolder.time.setText(String.valueOf(Tools.formatTime(context,
					topic.createTime * 1000L)));
		}

		// Here setRecommendedContent fills whichever view carries the title text. The title is
		// preferred when it is non-blank. title and content must be non-null, because trim is
		// called on them directly.
		if (topic.decorateTitle) {
			if (!TextUtils.isEmpty(topic.title.trim())) {
				viewHolder.titleText.setVisibility(View.VISIBLE);
				TopicActions.setRecommendedContent(viewHolder.titleText, topic,
						false);
				if (TextUtils.isEmpty(topic.content.trim())) {
					viewHolder.contentText.setText("");
					viewHolder.contentText.setVisibility(View.GONE);
				}
				else {
					viewHolder.contentText.setVisibility(View.VISIBLE);
					viewHolder.contentText.setEmojiText(topic.content.trim());
				}
			}
			else {
				viewHolder.titleText.setVisibility(View.GONE);
				viewHolder.contentText.setVisibility(View.VISIBLE);
				TopicActions.setRecommendedContent(viewHolder.contentText, topic,
						false);
			}
		}
		else {
			// Plain path: the title and the content are each shown only if they are non-blank
			// after trimming. Otherwise they are cleared and hidden, so a reused row keeps no old
			// text.
			if (TextUtils.isEmpty(topic.title.trim())) {
				viewHolder.titleText.setText("");
				viewHolder.titleText.setVisibility(View.GONE);
			}
			else {
				viewHolder.titleText.setVisibility(View.VISIBLE);
				viewHolder.titleText.setEmojiText(topic.title.trim());
			}

			if (TextUtils.isEmpty(topic.content.trim())) {

				viewHolder.contentText.setText("");
				viewHolder.contentText.setVisibility(View.GONE);
			}
			else {
				viewHolder.contentText.setVisibility(View.VISIBLE);
				viewHolder.contentText.setEmojiText(topic.content.trim());
			}
		}

		// Without an author, the nickname, avatar and author tag are not rebound.
		if (topic.author != null) {
			TopicActions.bindAuthorTag(context, viewHolder.bodyLayout,
					topic.author);
			viewHolder.nickname.setText(topic.author.nickname);

			PageUtils.loadAvatar(topic.author.headUrl, avatarLoader,
					viewHolder.avatar, isScrolling);
		}

		// For a video, both image views are hidden, and the video area and play button are shown.
		if (topic.video != null) {
			viewHolder.singleImage.setVisibility(View.GONE);
			viewHolder.imageGrid.setVisibility(View.GONE);
			viewHolder.videoLayout.setVisibility(View.VISIBLE);
			viewHolder.playButton.setVisibility(View.VISIBLE);

			VideoOptions optinos = new VideoOptions();
			// The video is 80% of the content width with a 1.67 ratio. A content width of 1000 px
			// gives a width of 800.
			optinos.width = (int) (ScreenInfo.contentWidth * 0.8);
			optinos.aspectRatio = 1.67;
			optinos.video = topic.video;
			optinos.topic = topic;
			optinos.root = viewHolder.videoLayout;
			optinos.isScrolling = isScrolling;
			optinos.imageLoader = videoLoader;

			PageUtils.bindVideoView(optinos);
		}
		else {
			viewHolder.videoLayout.setVisibility(View.GONE);
		}

		// Runs in every case, after the video branch, with this topic's image list.
		PageUtils.bindImageViews(topic.images,
				viewHolder.singleImage, viewHolder.imageGrid, isScrolling,
				ScreenInfo.contentWidth, imageLoader);

		if (topic.quote != null) {
			viewHolder.replyLayout.setVisibility(View.VISIBLE);
			// A quote with an image gets 8 dp padding on each side. The default icon resets the
			// padding to 0 so reused rows do not keep it.
			if (!TextUtils.isEmpty(topic.quote.imageUrl)) {
				viewHolder.replyAvatar.setPadding(
						DensityUtil.dip2px(AppContext.getContext(), 8.0F), 
						DensityUtil.dip2px(AppContext.getContext(), 8.0F), 
						DensityUtil.dip2px(AppContext.getContext(), 8.0F), 
						DensityUtil.dip2px(AppContext.getContext(), 8.0F));
				avatarLoader.load(StringFormatter
						.buildImageUrl(topic.quote.imageUrl, ImageConfig.avatarSize, ImageConfig.avatarSize), viewHolder.replyAvatar,
						!isScrolling);
			}
			else {
				viewHolder.replyAvatar.setPadding(0, 0, 0, 0);
				viewHolder.replyAvatar.setImageResource(ResourceIds.DrawableIds.reply_default_icon);
			}

			viewHolder.replyText.setText(context
					.getString(ResourceIds.StringIds.reply_hint));
		}
		else {
			viewHolder.replyLayout.setVisibility(View.GONE);
		}

		// The count row is shown only when displayType is 1 and stats exist with a count above
		// zero.
		if (topic.displayType == 1) {
			if (topic.stats != null && topic.stats.count > 0) {
				// The top margin is 4 dp when a quote row sits above it and 12 dp when there is
				// none.
				if (topic.quote != null) {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(
							0,
							DensityUtil.dip2px(AppContext.getContext(), 4.0F),
							0,
							0);
					viewHolder.countLayout.setLayoutParams(params);
				}
				else {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(
							0,
							DensityUtil.dip2px(AppContext.getContext(), 12.0F),
							0,
							0);
					viewHolder.countLayout.setLayoutParams(params);
				}
				viewHolder.countLayout.setVisibility(View.VISIBLE);
				// Shows topic.views, formatted by formatNumber with an argument of 3, inside the
				// count_format string.
				viewHolder.countText.setText(StringFormatter.format(
						context.getString(ResourceIds.StringIds.count_format),
						new Object[] { StringFormatter.formatNumber("" + topic.views, 3) }));
			}
			else {
				viewHolder.countLayout.setVisibility(View.GONE);
			}
		}
		else {
			viewHolder.countLayout.setVisibility(View.GONE);
		}

	}

	@Override
	protected void bindListeners(Object holder) {
		TopicViewHolder viewHolder = (TopicViewHolder) holder;

		if (viewHolder != null) {
			viewHolder.avatar.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onSingleClick(View v) {
					notifyAction(0, topic.author);
				}

			});

			viewHolder.bodyLayout.setOnClickListener(getBodyClickListener());

			// A TouchListener is set on the body along with the cached click listener.
			viewHolder.bodyLayout.setOnTouchListener(new TouchListener());
		}
	}

	@Override
	public BaseModel getModel() {
		return topic;
	}

	@Override
	public String getKey() {
		return String.valueOf(topic.getId());
	}

	/**
	 * Created once and reused. It sends action 1 with the topic field as it is at click time.
	 */
	private View.OnClickListener getBodyClickListener() {
		if (bodyClickListener == null) {
			bodyClickListener = new ThrottledClickListener() {

				@Override
				public void onSingleClick(View v) {
					notifyAction(1, topic);
				}
			};
		}
		return bodyClickListener;
	}

	/**
	 * All events are ignored.
	 */
	@Override
	public void onEvent(int type, int code, Object data) {

	}

	@Override
	public void recycle() {
		topic = null;

		// Released and cleared once. The null check keeps a second recycle from calling release
		// again.
		if (avatarLoader != null) {
			avatarLoader.release();
			avatarLoader = null;
		}

		super.recycle();
	}

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.topic_item;
	}

	@Override
	protected boolean isValidHolder(Object holder) {
		// Accepts only TopicViewHolder instances.
		return holder != null && holder instanceof TopicViewHolder;
	}

	@Override
	protected ImageLoader[] getImageLoaders() {
		return new ImageLoader[] { avatarLoader, videoLoader };
	}

}
