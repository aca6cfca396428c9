/*
 * Renders one topic post as a list row: the author header, the title and body, an optional video
 * or image set, a quoted item, a short reply preview, like, favorite and comment counters, and an
 * optional view-count tip. The base ListItem calls createViewHolder once per inflated row view,
 * then bindView and bindListeners. User taps and each pre-draw pass are passed out through
 * notifyAction with numeric codes. Incoming onEvent calls change local state, such as pending
 * flags, trimmed replies or expandable text, and the next bindView uses that state. The two
 * pending flags are consumed and cleared by the next bind.
 */
package com.elmetia.cell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.util.DensityUtil;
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
import com.elmetia.bitmap.BitmapManager;
import com.elmetia.model.ReplyModel;
import com.elmetia.model.TopicModel;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.tools.Tools;
import com.elmetia.video.ui.VideoOptions;
import com.elmetia.widget.ActionButton;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTNoScrollGridView;
import com.elmetia.widget.TouchListener;

import java.util.Iterator;
import java.util.Vector;

@SuppressLint("ResourceAsColor")
public class PostItem extends ListItem {
	/**
	 * Caches the views of one row, found once by buildViewHolder, so that binding and rebinding
	 * never repeat findViewById lookups.
	 */
	static class PostViewHolder {
		View root;
		ImageView avatar;
		TextView nicknameText;
		TextView timeText;
		ImageView moreButton;
		KTEmojiText titleText;
		KTEmojiText contentText;
		TextView sourceText;
		ImageView imageView;
		KTNoScrollGridView imageGrid;
		LinearLayout clickableArea;
		LinearLayout replyContainer;
		TextView moreRepliesText;

		ActionButton likeButton;
		ActionButton favoriteButton;
		ActionButton commentButton;

		View videoContainer;
		View quoteContainer;
		ImageView quoteImage;
		TextView quoteText;

		View tipLayout;
		TextView tipText;

		ImageView badgeImage;
		ImageView iconImage;
		TextView statusText;
		TextView extraText;

		ImageView playIcon;
	}

	public PostItem(ItemActionListener listener, TopicModel post) {
		setActionListener(listener);
		this.post = post;
		// Loads avatars and quote thumbnails and falls back to the default avatar drawable;
		// bindReplies also uses it for reply avatars.
		this.imageLoader = new ImageLoader(this, BitmapManager.getImageConfig());
		this.imageLoader.setDefaultImage(ResourceIds.DrawableIds.defaultAvatar);
		// Loads the post's images at the full content width and is handed to
		// PageUtils.bindImageViews; its position is set to -1 here.
		this.binder = new ImageLoader(this, BitmapManager.getImageConfig(), ScreenInfo.contentWidth);
		this.binder.setPosition(-1);
		// Kept separate for the video cover so its loads do not share state with the avatar
		// loader; getImageLoaders exposes it next to imageLoader.
		this.videoImageLoader = new ImageLoader(this, BitmapManager.getImageConfig());
	}

	@Override
	protected Object createViewHolder(View view) {
		return buildViewHolder(view);
	}

	@Override
	public View getView(View parentView, boolean scrolling) {
		// The base class builds or reuses the view and runs the holder and binding steps; the flag
		// is set only after that succeeds.
		final View view = super.getView(parentView, scrolling);
		this.viewCreated = true;
		return view;
	}

	protected PostViewHolder buildViewHolder(View view) {
		PostViewHolder holder = new PostViewHolder();
		holder.root = view;
		Context mContext = AppContext.getContext();
		holder.avatar = (ImageView) view.findViewById(ResourceIds.ViewIds.avatar);
		holder.nicknameText = (TextView) view.findViewById(ResourceIds.ViewIds.author_nickname);
		holder.timeText = (TextView) view.findViewById(ResourceIds.ViewIds.timeText);
		holder.moreButton = (ImageView) view.findViewById(ResourceIds.ViewIds.moreButton);
		holder.titleText = (KTEmojiText) view.findViewById(ResourceIds.ViewIds.titleText);
		holder.contentText = (KTEmojiText) view.findViewById(ResourceIds.ViewIds.contentText);
		holder.sourceText = (TextView) view.findViewById(ResourceIds.ViewIds.sourceText);
		holder.imageView = (ImageView) view.findViewById(ResourceIds.ViewIds.singleImage);
		holder.imageGrid = (KTNoScrollGridView) view.findViewById(ResourceIds.ViewIds.imageGrid);
		holder.clickableArea = (LinearLayout) view.findViewById(ResourceIds.ViewIds.clickableArea);

		// Each ActionButton wraps an existing child view; the counts set here come from the post
		// at build time and are set again on every bind.
		holder.likeButton = new ActionButton(mContext, view.findViewById(ResourceIds.ViewIds.likeButton));
		holder.likeButton.setIcon(ResourceIds.DrawableIds.likeIcon);
		holder.likeButton.setCount(post.likeCount);
		holder.favoriteButton = new ActionButton(mContext, view.findViewById(ResourceIds.ViewIds.favoriteButton));
		holder.favoriteButton.setIcon(ResourceIds.DrawableIds.favoriteIcon);
		holder.favoriteButton.setCount(post.favoriteCount);
		holder.commentButton = new ActionButton(mContext, view.findViewById(ResourceIds.ViewIds.commentButton));
		holder.commentButton.setIcon(ResourceIds.DrawableIds.commentIcon);

		holder.replyContainer = (LinearLayout) view.findViewById(ResourceIds.ViewIds.replyContainer);
		holder.moreRepliesText = (TextView) view.findViewById(ResourceIds.ViewIds.moreRepliesText);

		holder.badgeImage = (ImageView) view.findViewById(ResourceIds.ViewIds.badgeImage);
		holder.iconImage = (ImageView) view.findViewById(ResourceIds.ViewIds.iconImage);

		holder.videoContainer = view.findViewById(ResourceIds.ViewIds.videoContainer);
		// The video container starts hidden when the video feature flag is off.
		if (!FeatureFlags.videoFeature.isEnabled()) {
			holder.videoContainer.setVisibility(View.GONE);
		}
		holder.quoteContainer = view.findViewById(ResourceIds.ViewIds.quoteContainer);
		// The quote image is looked up inside the quote container, not in the whole row, so only
		// the copy inside that container is used.
		holder.quoteImage = (ImageView) holder.quoteContainer.findViewById(ResourceIds.ViewIds.quoteImage);
		holder.quoteText = (TextView) view.findViewById(ResourceIds.ViewIds.quoteText);

		holder.tipLayout = view.findViewById(ResourceIds.ViewIds.tipLayout);
		holder.tipText = (TextView) view.findViewById(ResourceIds.ViewIds.tipText);

		holder.statusText = (TextView) view.findViewById(ResourceIds.ViewIds.statusText);
		holder.extraText = (TextView) view.findViewById(ResourceIds.ViewIds.extraText);

		holder.playIcon = (ImageView) view.findViewById(ResourceIds.ViewIds.playIcon);
		return holder;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	protected void bindView(Object obj, boolean isScrolling) {
		// Returns early when the item has been recycled (post is null) or the holder is missing;
		// nothing is bound then.
		PostViewHolder holder = (PostViewHolder) obj;
		if (post == null || holder == null) {
			return;
		}
		Context mContext = AppContext.getContext();
		if (post.anonymous) {
			// textBuilder is one static buffer shared by every PostItem, so it is emptied before
			// each use; binding runs on the UI thread, one row at a time.
			textBuilder.delete(0, textBuilder.length());
			holder.timeText.setText(textBuilder.append('[').append(mContext.getString(ResourceIds.StringIds.anonymousLabel)).append(']').toString());
		} else {
			// creation time is stored in seconds
			holder.timeText.setText(String.valueOf(Tools.formatTime(mContext, post.createTime * 1000L)));
		}

		// With decorateTitle, TopicActions renders whichever text comes first: the title when it
		// has non-blank text, with the body shown plainly below it or hidden when blank, or else
		// the body itself with no title. Both title and content must be non-null because trim is
		// called on them.
		if (post.decorateTitle) {
			if (!TextUtils.isEmpty(post.title.trim())) {
				holder.titleText.setVisibility(View.VISIBLE);
				TopicActions.setRecommendedContent(holder.titleText, post, false);
				if (TextUtils.isEmpty(post.content.trim())) {
					holder.contentText.setText("");
					holder.contentText.setVisibility(View.GONE);
				} else {
					holder.contentText.setVisibility(View.VISIBLE);
					holder.contentText.setEmojiText(post.content.trim());
				}
			} else {
				holder.titleText.setVisibility(View.GONE);
				holder.contentText.setVisibility(View.VISIBLE);
				TopicActions.setRecommendedContent(holder.contentText, post, false);
			}
		} else {
			// Without decoration, title and body are each shown plainly or cleared and hidden when
			// blank after trimming, so a reused view never keeps text from an earlier post.
			if (TextUtils.isEmpty(post.title.trim())) {
				holder.titleText.setText("");
				holder.titleText.setVisibility(View.GONE);
			} else {
				holder.titleText.setVisibility(View.VISIBLE);
				holder.titleText.setEmojiText(post.title.trim());
			}
			if (TextUtils.isEmpty(post.content.trim())) {
				holder.contentText.setText("");
				holder.contentText.setVisibility(View.GONE);
			} else {
				holder.contentText.setVisibility(View.VISIBLE);
				holder.contentText.setEmojiText(post.content.trim());
			}
		}

		// When there is no author, the nickname, avatar and author tag are left as they are in the
		// reused view.
		if (post.author != null) {
			TopicActions.bindAuthorTag(mContext, holder.clickableArea, post.author);

			holder.nicknameText.setText(post.author.nickname);
			PageUtils.loadAvatar(post.author.headUrl, imageLoader, holder.avatar, isScrolling);
		}

		// A video replaces the images: both image views are hidden and the video container and
		// play icon are shown.
		if (post.video != null) {
			holder.imageView.setVisibility(View.GONE);
			holder.imageGrid.setVisibility(View.GONE);
			holder.videoContainer.setVisibility(View.VISIBLE);
			holder.playIcon.setVisibility(View.VISIBLE);
			VideoOptions options = new VideoOptions();
			// The video is sized to 80 percent of the content width, so a content width of 1000 px
			// gives an 800 px wide player.
			options.width = (int) (ScreenInfo.contentWidth * 0.8);
			options.aspectRatio = 1.67;
			options.video = post.video;
			options.topic = post;
			options.root = holder.videoContainer;
			options.isScrolling = isScrolling;
			options.imageLoader = videoImageLoader;
			PageUtils.bindVideoView(options);
		} else {
			holder.videoContainer.setVisibility(View.GONE);
		}

		// Called even when a video is present, so PageUtils decides what to do with post.images in
		// that case.
		PageUtils.bindImageViews(post.images, holder.imageView, holder.imageGrid, isScrolling, ScreenInfo.contentWidth, binder);
		// The body is capped at 10 lines until the expandable-text state in imageRequests reports
		// it as expanded.
		holder.contentText.setMaxLines(imageRequests.expanded ? Integer.MAX_VALUE : 10);

		bindReplies(holder, isScrolling);

		holder.favoriteButton.setCount(post.favoriteCount);
		// expandPending is set by onEvent id 1 and passed to setChecked here once; clearing it
		// right away means later rebinds pass false.
		holder.favoriteButton.setChecked(AppContext.getContext(), post.favorited, expandPending);
		expandPending = false;

		holder.likeButton.setCount(post.likeCount);
		// likePending works the same way: onEvent id 2 sets it, this bind passes it to setChecked,
		// and it is then cleared.
		holder.likeButton.setChecked(AppContext.getContext(), post.liked, likePending);
		likePending = false;
		if (post.quote != null) {
			holder.quoteContainer.setVisibility(View.VISIBLE);
			// A quote with an image gets 8 dp padding and a thumbnail-sized load; without one,
			// padding is removed and a placeholder drawable is shown.
			if (!TextUtils.isEmpty(post.quote.imageUrl)) {
				holder.quoteImage.setPadding(DensityUtil.dip2px(AppContext.getContext(), 8.0F), DensityUtil.dip2px(AppContext.getContext(), 8.0F),
						DensityUtil.dip2px(AppContext.getContext(), 8.0F), DensityUtil.dip2px(AppContext.getContext(), 8.0F));
				imageLoader.load(StringFormatter.buildImageUrl(post.quote.imageUrl, ImageConfig.thumbnailSize, ImageConfig.thumbnailSize), holder.quoteImage, !isScrolling);
			} else {
				holder.quoteImage.setPadding(0, 0, 0, 0);
				holder.quoteImage.setImageResource(ResourceIds.DrawableIds.quotePlaceholder);
			}
			holder.quoteText.setText(mContext.getString(ResourceIds.StringIds.quoteLabel));
		} else {
			holder.quoteContainer.setVisibility(View.GONE);
		}

		// The tip row appears only for displayType 1 when stats exist with a positive count; in
		// every other case it is hidden.
		if (post.displayType == 1) {
			if (post.stats == null || post.stats.count <= 0) {
				holder.tipLayout.setVisibility(View.GONE);
			} else {
				// The top margin is 4 dp under a quote and 5 dp otherwise, and new LayoutParams
				// are set on each bind.
				if (post.quote != null) {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(0, DensityUtil.dip2px(AppContext.getContext(), 4.0F), 0, 0);
					holder.tipLayout.setLayoutParams(params);
				} else {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(0, DensityUtil.dip2px(AppContext.getContext(), 5.0F), 0, 0);
					holder.tipLayout.setLayoutParams(params);
				}
				holder.tipLayout.setVisibility(View.VISIBLE);
				// The view count is turned into a string and formatted with
				// StringFormatter.formatNumber using 3 before it fills the tip format string.
				holder.tipText.setText(StringFormatter.format(mContext.getString(ResourceIds.StringIds.tipFormat),
						new Object[] { StringFormatter.formatNumber("" + post.views, 3) }));
			}
		} else {
			holder.tipLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void bindListeners(Object object) {
		PostViewHolder holder = (PostViewHolder) object;
		if (holder == null) {
			return;
		}
		// Every handler reads the post field when it fires, not when it is bound, so it always
		// acts on the item's current post.
		holder.avatar.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				notifyAction(0, post.author);
			}
		});
		holder.moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyAction(10, post);
			}
		});
		holder.moreButton.setOnTouchListener(new TouchListener());
		holder.likeButton.getView().setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				// The like and favorite taps send a different code depending on the current state:
				// 7 or 6 from the liked flag, and 5 or 4 from the favorited flag.
				if (post.liked) {
					notifyAction(7, post);
				} else {
					notifyAction(6, post);
				}
			}
		});
		holder.favoriteButton.getView().setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				if (post.favorited) {
					notifyAction(5, post);
				} else {
					notifyAction(4, post);
				}
			}
		});
		holder.commentButton.getView().setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				notifyAction(3, post);
			}
		});

		// getExpandListener returns one cached listener, so rebinding does not create a new one
		// each time.
		holder.clickableArea.setOnClickListener(getExpandListener());
		holder.clickableArea.setOnTouchListener(new TouchListener());

		{
			// On every pre-draw pass of the body text, code 11 is sent with the post. Returning
			// true lets drawing go on. The listener is also kept in preDrawListeners, and onEvent
			// id 4 hands that list to PageUtils.bindExpandableText.
			ViewTreeObserver vto = holder.contentText.getViewTreeObserver();
			ViewTreeObserver.OnPreDrawListener onPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {

				@Override
				public boolean onPreDraw() {
					notifyAction(11, post);
					return true;
				}

			};
			vto.addOnPreDrawListener(onPreDrawListener);
			preDrawListeners.add(onPreDrawListener);
		}
	}

	@Override
	public BaseModel getModel() {
		return post;
	}

	@Override
	public String getKey() {
		// The key is the post id as a string, so the post must not be null here, as it is after
		// recycle.
		return String.valueOf(post.getId());
	}

	private View.OnClickListener expandClickListener;

	private View.OnClickListener getExpandListener() {
		if (expandClickListener == null) {
			expandClickListener = new ThrottledClickListener() {
				@Override
				public void onSingleClick(View v) {
					notifyAction(1, post);
				}
			};
		}
		return expandClickListener;
	}

	/**
	 * Fills the reply preview by reusing the container's existing child views by index and
	 * inflating new ones only when there are more replies than children. Inflating needs
	 * AppContext.getContext() to be an Activity, because of the cast. A null reply hides its view
	 * but still uses up an index. The comment counter is always refreshed first, even when there
	 * are no replies.
	 */
	public void bindReplies(PostViewHolder holder, boolean isScrolling) {
		holder.commentButton.setCount(post.replyCount);
		holder.moreRepliesText.setVisibility(View.GONE);
		if (post.replies == null || post.replies.isEmpty()) {
			holder.replyContainer.setVisibility(View.GONE);
			return;
		} else {
			holder.replyContainer.setVisibility(View.VISIBLE);
			int numReplies = 0;
			int numViews = holder.replyContainer.getChildCount();
			for (ReplyModel reply : post.replies) {
				View replyItemView;
				if (numReplies < numViews) {
					replyItemView = holder.replyContainer.getChildAt(numReplies);
				} else {
					replyItemView = ((Activity) AppContext.getContext()).getLayoutInflater().inflate(ResourceIds.LayoutIds.replyItem, holder.replyContainer,
							false);
					holder.replyContainer.addView(replyItemView);
				}
				if (reply != null) {
					replyItemView.setVisibility(View.VISIBLE);
					int numImages = reply.images == null ? 0 : reply.images.size();
					KTEmojiText contentView = (KTEmojiText) replyItemView.findViewById(ResourceIds.ViewIds.replyContent);
					if (numImages > 0 && !TextUtils.isEmpty(reply.images.get(0))) {
						textBuilder.delete(0, textBuilder.length());
						// A reply whose first image string is non-empty gets a bracketed image
						// label in front of its text, for example "[label] text".
						contentView.setEmojiText(textBuilder.append('[').append(AppContext.getContext().getString(ResourceIds.StringIds.imageTag)).append(']')
								.append(' ').append(reply.content.trim()).toString());
					} else {
						contentView.setEmojiText(reply.content.trim());
					}
					ImageView avatarView = (ImageView) replyItemView.findViewById(ResourceIds.ViewIds.avatar);
					// Each reply must have a non-null author; an empty head URL shows the default
					// avatar drawable instead of loading.
					if (!TextUtils.isEmpty(reply.author.headUrl)) {
						imageLoader.load(StringFormatter.buildImageUrl(reply.author.headUrl, ImageConfig.thumbnailSize, ImageConfig.thumbnailSize), avatarView, !isScrolling);
					} else {
						avatarView.setImageResource(ResourceIds.DrawableIds.defaultAvatar);
					}
				} else {
					replyItemView.setVisibility(View.GONE);
				}
				numReplies++;
			}

			// hide reply views left over from a longer list
			int numDataReplies = post.replies.size();
			numViews = holder.replyContainer.getChildCount();
			// Example: with 5 child views and 2 replies, children 2 to 4 are hidden, not removed,
			// so they can be reused later.
			if (numViews > numDataReplies) {
				for (int i = numDataReplies; i < numViews; ++i) {
					View v = holder.replyContainer.getChildAt(i);
					v.setVisibility(View.GONE);
				}
			}
			// The "more replies" line counts replies past three: a replyCount of 7 formats the
			// number 4, and a count of 3 or less hides the line.
			if (post.replyCount > 3) {
				holder.moreRepliesText.setText(StringFormatter.format(AppContext.getContext().getString(ResourceIds.StringIds.moreRepliesFormat),
						new Object[] { Integer.valueOf(post.replyCount - 3) }));
				holder.moreRepliesText.setVisibility(View.VISIBLE);
			} else {
				holder.moreRepliesText.setVisibility(View.GONE);
			}
		}
	}

	private boolean expandPending;
	private boolean likePending;
	/**
	 * Static, so every row shares this buffer; each user clears it before appending.
	 */
	private static StringBuffer textBuilder = new StringBuffer(64);

	@Override
	public void onEvent(int id, int operation, Object data) {
		// Event ids only change state here; the row shows the change on its next bindView, except
		// for id 4, which binds the text right away.
		switch (id) {
		case 1:
			expandPending = true;
			break;
		case 2:
			likePending = true;
			break;
		case 3:
			if (post.replies != null) {
				// data must be a Long for id 3. Each reply is compared with it, and those that
				// compare equal are removed through the iterator, so the list can be changed while
				// looping.
				Long replyId = (Long) data;
				Iterator<ReplyModel> iter = post.replies.iterator();
				while (iter.hasNext()) {
					ReplyModel rm = iter.next();
					if (replyId == rm.id) {
						iter.remove();
					}
				}
			}
			break;
		case 4:
			if (post != null) {
				View view = (View) data;
				if (view == null) {
					return;
				}
				// For id 4, data is the row view, and its tag must be this item's PostViewHolder;
				// a null view or tag ends the call.
				PostViewHolder holder = (PostViewHolder) view.getTag();
				if (holder == null) {
					return;
				}
				PageUtils.bindExpandableText(holder.contentText, post.content, holder.sourceText, imageRequests, preDrawListeners);
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void recycle() {
		// Clears post, which makes later bindView calls return early, and releases the avatar
		// loader before the base class cleans up.
		post = null;
		if (imageLoader != null) {
			imageLoader.release();
			imageLoader = null;
		}
		super.recycle();
	}

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.postItem;
	}

	@Override
	protected boolean isValidHolder(Object object) {
		return object != null && object instanceof PostViewHolder;
	}

	private ImageRequestQueue imageRequests = new ImageRequestQueue();
	private TopicModel post;

	@Override
	protected ImageLoader[] getImageLoaders() {
		// After recycle the first entry is null, because imageLoader is cleared there.
		return new ImageLoader[] { imageLoader, videoImageLoader };
	}

	private Vector<ViewTreeObserver.OnPreDrawListener> preDrawListeners = new Vector<ViewTreeObserver.OnPreDrawListener>();
	private ImageLoader imageLoader;
	private ImageLoader videoImageLoader;

}
