/*
 * Renders one feed entry as a list row whose layout depends on an integer type given at
 * construction. The constructor prepares the image loaders. createViewHolder caches the child
 * views and sets per-type visibility once. bindView then fills them from the model on each bind,
 * and bindListeners reports clicks back through notifyAction with codes 1 to 3. recycle drops the
 * model, after which bindView returns early and the click handlers do nothing.
 */
package com.elmetia.feed.cell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapConfig;
import com.elmetia.core.AppContext;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.ListItem;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ScreenInfo;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.bitmap.BitmapManager;
import com.elmetia.image.ImageLoader;
import com.elmetia.reply.TopicActions;
import com.elmetia.model.TopicModel;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.tools.Tools;
import com.elmetia.video.ui.VideoOptions;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTNoScrollGridView;

import java.util.List;

@SuppressLint("ResourceAsColor")
public class FeedCell extends ListItem {

	static class FeedCellHolder {
		View rootView;
		ImageView avatar;
		TextView titleView;
		TextView timeView;
		TextView actionView;
		KTEmojiText summaryText;
		KTEmojiText contentText;
		ImageView imageView;
		KTNoScrollGridView gridView;
		View videoView;
		View extraView;
		KTEmojiText replyText;
	}

	private FeedItem model;
	private int type;
	private ImageLoader gridLoader;
	private ImageLoader videoLoader;

	/**
	 * Builds a grid loader sized to the content width with default image -1, and an avatar loader
	 * that uses the shared bitmap config. The video loader is created only when the video flag is
	 * on and the model already has a video; otherwise it stays null.
	 */
	public FeedCell(ItemActionListener l, FeedItem v, int t) {
		setActionListener(l);
		model = v;
		type = t;
		gridLoader = new ImageLoader(this, null, ScreenInfo.contentWidth);
		gridLoader.setDefaultImage(-1);

		BitmapManager.init();
		BitmapConfig config = BitmapManager.getBitmapConfig();
		imageLoader = new ImageLoader(this, config);
		imageLoader.setDefaultImage(ResourceIds.DrawableIds.defaultAvatar);

		if (FeatureFlags.videoFeature.isEnabled()) {
			if (model.getVideo() != null) {
				BitmapManager.init();
				config = BitmapManager.getBitmapConfig();
				videoLoader = new ImageLoader(this, config);
			}
		}
	}

	@Override
	public View getView(View convertView, boolean scrolling) {
		// viewCreated is set only after the base class has returned the view.
		convertView = super.getView(convertView, scrolling);
		viewCreated = true;
		return convertView;
	}

	protected FeedCellHolder createHolder(View convertView) {
		FeedCellHolder holder = new FeedCellHolder();
		holder.rootView = convertView;
		holder.avatar = (ImageView) convertView
				.findViewById(ResourceIds.ViewIds.feedAvatar);
		holder.titleView = (TextView) convertView
				.findViewById(ResourceIds.ViewIds.feedUserName);
		holder.timeView = (TextView) convertView
				.findViewById(ResourceIds.ViewIds.feedTime);
		holder.actionView = (TextView) convertView
				.findViewById(ResourceIds.ViewIds.feedAction);
		holder.summaryText = (KTEmojiText) convertView
				.findViewById(ResourceIds.ViewIds.feedSummary);
		holder.contentText = (KTEmojiText) convertView
				.findViewById(ResourceIds.ViewIds.feedContent);
		// This one-line limit lasts only until binding: bindView sets two lines for every type
		// except 3, so a type 2 row ends up with two lines.
		if (type == 3 || type == 2) {
			holder.contentText.setMaxLines(1);
		}
		holder.imageView = (ImageView) convertView
				.findViewById(ResourceIds.ViewIds.feedImage);
		holder.gridView = (KTNoScrollGridView) convertView
				.findViewById(ResourceIds.ViewIds.feedImageGrid);
		holder.replyText = (KTEmojiText) convertView
				.findViewById(ResourceIds.ViewIds.feedReply);
		// 类型3和类型2显示被回复的内容
		if (type == 3 || type == 2) {
			holder.replyText.setVisibility(View.VISIBLE);
			holder.replyText.setMaxLines(type == 3 ? 1 : 2);
		} else {
			holder.replyText.setVisibility(View.GONE);
		}
		// The type decides this starting visibility; bindView overrides it whenever the video flag
		// is on.
		holder.videoView = convertView.findViewById(ResourceIds.ViewIds.feedVideo);
		// 视频入口只在类型1且功能开关开启时显示
		holder.videoView
				.setVisibility((type == 1 && FeatureFlags.videoFeature
						.isEnabled()) ? View.VISIBLE : View.GONE);
		holder.extraView = convertView.findViewById(ResourceIds.ViewIds.feedExtra);
		holder.extraView.setVisibility(type == 4 ? View.VISIBLE
				: View.GONE);
		return holder;
	}

	@Override
	@SuppressLint("ResourceAsColor")
	protected void bindView(Object tag, boolean scrolling) {
		// The early return covers a recycled cell, whose model is null, so nothing is drawn from
		// stale data.
		FeedCellHolder holder = (FeedCellHolder) tag;
		Context mContext = AppContext.getContext();
		if (model == null || holder == null) {
			return;
		}
		// An empty model is drawn as a placeholder: no avatar URL, "..." as the name and a blank
		// time.
		String imageUrl = model.isEmpty() ? null : model.getUser().headUrl;
		PageUtils.loadAvatar(imageUrl, imageLoader, holder.avatar, scrolling);
		holder.titleView.setText(model.isEmpty() ? "..." : model.getUser().nickname);
		// The created time is multiplied by 1000L as a long, so seconds become milliseconds
		// without int overflow; for example, 90 becomes 90000.
		holder.timeView
				.setText(model.isEmpty() ? ""
						: String.valueOf(Tools.formatTime(mContext, model.getCreatedTime() * 1000L)));

		if (!TextUtils.isEmpty(model.getSubtitle())) {
			holder.summaryText.setVisibility(View.VISIBLE);
			holder.summaryText.setMaxLines(1);
			holder.summaryText.setEmojiText(model.getSubtitle().trim());
		} else {
			holder.summaryText.setVisibility(View.GONE);
		}
		// Any type outside 1 to 4, or type 2 without a target, leaves s null, which TextView shows
		// as empty text.
		String s = null;
		switch (type) {
		case 3:
			s = AppContext.getContext().getString(ResourceIds.StringIds.feedActionLiked);
			break;
		case 2:
			if (model != null && model.getTarget() != null) {
				String fmt = AppContext.getContext().getString(
						ResourceIds.StringIds.feedActionRepliedTo);
				String name = model.getTarget().getUser().nickname;
				s = StringFormatter.format(fmt, new Object[] { name });
			}
			break;
		case 4:
		case 1:
			s = AppContext.getContext().getString(ResourceIds.StringIds.feedActionPosted);
			break;
		}
		holder.actionView.setText(s);
		if (model.isEmpty()) {
			holder.contentText.setEmojiText(AppContext.getContext().getResources()
					.getString(ResourceIds.StringIds.feedContentUnavailable));
		} else {
			holder.contentText.setVisibility(View.VISIBLE);
			List<String> images = model.getImages();
			// For type 3 the content line shows, in order of preference, the trimmed summary, then
			// the bracketed image tag (only when there are images and no video), and otherwise
			// empty text.
			if (type == 3) {
				holder.summaryText.setVisibility(View.GONE);
				if (!TextUtils.isEmpty(model.getSummary())) { // 有文字优先显示文字
					holder.contentText.setEmojiText(model.getSummary().trim());
				} else {
					if (images != null && !images.isEmpty()
							&& model.getVideo() == null) {
						StringBuilder sb = new StringBuilder();
						sb.append('[')
								.append(AppContext.getContext().getString(
										ResourceIds.StringIds.feedImageTag)).append(']')
								.toString();
						holder.contentText.setEmojiText(sb);
					} else {
						holder.contentText.setEmojiText("");
					}
				}
			} else {
				// Max lines and bold are reset on every bind because holders are reused across
				// rows.
				holder.contentText.setMaxLines(2);
				holder.contentText.getPaint().setFakeBoldText(false);
				holder.contentText.setEmojiText(model.getSummary() == null ? ""
						: model.getSummary().trim());
			}
		}

		// The exact class comparison means subclasses of TopicModel do not get the
		// recommended-title decoration.
		if (model.getClass() == TopicModel.class) {
			TopicModel t = (TopicModel) model;
			if (t.decorateTitle) {
				holder.contentText.setVisibility(View.VISIBLE);
				TopicActions
						.setRecommendedContent(holder.contentText, t, false);
			}
		}

		if (FeatureFlags.videoFeature.isEnabled()) {
			if (model.getVideo() != null) {
				holder.videoView.setVisibility(View.VISIBLE);
				VideoOptions options = new VideoOptions();
				options.video = model.getVideo();
				options.topic = model instanceof TopicModel ? (TopicModel) model : null;
				options.root = holder.videoView;
				// The video preview is 80% of the content width; for example, 1000 px gives 800.
				options.width = (int) (ScreenInfo.contentWidth * 0.8f);
				options.isScrolling = scrolling;
				options.imageLoader = videoLoader;
				PageUtils.bindVideoView(options);
			} else {
				holder.videoView.setVisibility(View.GONE);
			}
		}

		// Only types 2 and 1 can show images, and a video suppresses them, so both image views are
		// hidden in every other case.
		if (type == 2 || type == 1) {
			List<String> images = model.getImages();
			if (images != null && !images.isEmpty() && model.getVideo() == null) {
				// 当视频存在时，不显示图片
				PageUtils.bindImageViews(images, holder.imageView, holder.gridView,
						scrolling, ScreenInfo.contentWidth, gridLoader);
			} else {
				holder.imageView.setVisibility(View.GONE);
				holder.gridView.setVisibility(View.GONE);
			}

		} else {
			holder.imageView.setVisibility(View.GONE);
			holder.gridView.setVisibility(View.GONE);
		}
		// The reply line is a prefix chosen by the target's class, then the target's subtitle,
		// falling back to its summary and then to the bracketed image tag. For example, an empty
		// subtitle with summary "hi" gives the prefix plus " hi". A target that is neither a
		// TopicModel nor a FeedItem gets no prefix.
		if (type == 2 || type == 3) {
			if (model.getTarget() != null) {
				holder.summaryText.setVisibility(View.GONE);
				String replyContent = model.getTarget().getSubtitle();
				StringBuilder replySB = new StringBuilder();
				if (model.getTarget() instanceof TopicModel) {
					// 主题评论
					replySB.append(AppContext.getContext().getString(
							ResourceIds.StringIds.feedReplyToTopic));
				} else if (model.getTarget() instanceof FeedItem) {
					// 评论的评论
					replySB.append(AppContext.getContext().getString(
							ResourceIds.StringIds.feedReplyToComment));
				}
				if (TextUtils.isEmpty(replyContent)) {
					replyContent = model.getTarget().getSummary();
				}
				if (TextUtils.isEmpty(replyContent)) {
					replySB.append('[')
							.append(AppContext.getContext().getString(
									ResourceIds.StringIds.feedImageTag)).append(']')
							.toString();
				} else {
					replySB.append(" " + replyContent);
				}
				holder.replyText.setEmojiText(replySB);
			} else {
				// This is the int overload of setText, so the id is resolved as a string resource.
				holder.replyText.setText(ResourceIds.StringIds.feedContentUnavailable);
			}
		}
	}

	@Override
	protected void bindListeners(Object tag) {
		FeedCellHolder holder = (FeedCellHolder) tag;
		if (holder == null) {
			return;
		}
		// 1：点击整项
		holder.rootView.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				if (model != null) {
					notifyAction(1, model);
				}
			}
		});
		// 2：点击被回复的内容
		if (type == 2 || type == 3) {
			// The reply listener is attached only for types 2 and 3, the types whose reply line
			// createHolder made visible.
			holder.replyText.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onSingleClick(View v) {
					if (model != null) {
						notifyAction(2, model);
					}
				}
			});
		}
		// 3：点击头像
		holder.avatar.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				if (model != null) {
					notifyAction(3, model);
				}
			}
		});
	}

	@Override
	public BaseModel getModel() {
		return model;
	}

	@Override
	public String getKey() {
		// The key is the model id as a string, so it needs a model that has not been recycled.
		return String.valueOf(model.getId());
	}

	@Override
	public void recycle() {
		// The model is cleared before the base class recycles, so later binds and clicks see null.
		model = null;
		super.recycle();
	}

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.feedCell;
	}

	@Override
	protected ImageLoader[] getImageLoaders() {
		// The video slot is null whenever the constructor did not create a video loader.
		return new ImageLoader[] { imageLoader, videoLoader };
	}

	@Override
	protected Object createViewHolder(View convertView) {
		// Holder creation is delegated so that the cached lookups and per-type visibility live in
		// createHolder.
		return createHolder(convertView);
	}

}
