/*
 * Renders one post as a list row: its author, text, images, like and delete buttons and a short
 * list of replies. Taps are turned into numbered actions sent through notifyAction. The
 * constructor stores the ReplyModel and builds the image loaders; createHolder looks up the views
 * once, bindListeners attaches throttled listeners, and bindView fills the views from the model
 * and then calls bindReplies. Each onEvent call records its type in pendingAction and asks the
 * adapter to redraw, and the next bindView reads and clears that type. The repliesExpanded flag,
 * set by the expand link, decides how many replies bindReplies draws.
 */
package com.elmetia.cell;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.bitmap.BitmapManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ScreenInfo;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.login.LoginManager;
import com.elmetia.model.CommentModel;
import com.elmetia.model.ReplyModel;
import com.elmetia.model.UserModel;
import com.elmetia.reply.TopicActions;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.tools.Tools;
import com.elmetia.widget.ActionButton;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTNoScrollGridView;

import java.util.HashMap;

public class PostCell extends ListItem {
	private ReplyModel model;
	private ImageLoader imageLoader;
	private ImageLoader secondaryImageLoader;
	/**
	 * Event type from the last onEvent call; bindView reads it once and resets it to 0.
	 */
	private int pendingAction;

	private View.OnClickListener actionListener;
	private View.OnClickListener commentListener;
	private View.OnClickListener replyListener;
	private View.OnClickListener expandListener;

	/**
	 * False shows at most two replies; set to true by the first tap on the expand link and never
	 * reset in this class.
	 */
	private boolean repliesExpanded = false;

	@Override
	protected Object createViewHolder(View layout) {
		return createHolder(layout);
	}

	public PostCell(ItemActionListener plistener, ReplyModel item) {
		setActionListener(plistener);
		this.model = item;

		// The avatar loader, used for the post author and for each reply author, falls back to the
		// default avatar drawable.
		this.imageLoader = new ImageLoader(this, BitmapManager.getBitmapConfig());
		this.imageLoader.setDefaultImage(ResourceIds.DrawableIds.defaultAvatar);
		this.secondaryImageLoader = new ImageLoader(this, BitmapManager.getImageConfig());
		this.secondaryImageLoader.setDefaultImage(ResourceIds.DrawableIds.defaultImage);

		// Sized to ScreenInfo.contentWidth and handed to PageUtils.bindImageViews for the post's
		// own images.
		this.binder = new ImageLoader(this, BitmapManager.getImageConfig(), ScreenInfo.contentWidth);
		this.binder.setDefaultImage(-1);
	}

	protected PostHolder createHolder(View layout) {
		PostHolder viewholder = new PostHolder();
		Context context = AppContext.getContext();
		viewholder.layout = layout;

		viewholder.item_layout = (LinearLayout) layout.findViewById(ResourceIds.ViewIds.itemLayout);

		viewholder.avatar = (ImageView) layout.findViewById(ResourceIds.ViewIds.avatar);
		viewholder.nick = (TextView) layout.findViewById(ResourceIds.ViewIds.author_nickname);
		viewholder.time = (TextView) layout.findViewById(ResourceIds.ViewIds.time);
		viewholder.text = (KTEmojiText) layout.findViewById(ResourceIds.ViewIds.content);
		viewholder.image = (ImageView) layout.findViewById(ResourceIds.ViewIds.postImage);
		viewholder.grid = (KTNoScrollGridView) layout.findViewById(ResourceIds.ViewIds.postImageGrid);
		viewholder.replies = (ImageView) layout.findViewById(ResourceIds.ViewIds.replyButton);
		viewholder.like = new ActionButton(context, layout.findViewById(ResourceIds.ViewIds.likeButton));
		viewholder.like.setIcon(ResourceIds.DrawableIds.likeIcon);
		viewholder.delete = new ActionButton(context, layout.findViewById(ResourceIds.ViewIds.deleteButton));
		viewholder.delete.setIcon(ResourceIds.DrawableIds.deleteIcon);

		viewholder.moreReply = (TextView) layout.findViewById(ResourceIds.ViewIds.replyContent);
		viewholder.expand = (TextView) layout.findViewById(ResourceIds.ViewIds.expandReplies);
		viewholder.replyLayout = (LinearLayout) layout.findViewById(ResourceIds.ViewIds.replyList);
		viewholder.replyPartingLine = layout.findViewById(ResourceIds.ViewIds.replyDivider);

		return viewholder;
	}

	@Override
	protected boolean isValidHolder(Object value) {
		// The instanceof test alone already rejects null.
		return value != null && value instanceof PostHolder;
	}

	@Override
	protected void bindView(Object value, boolean isScrolling) {
		PostHolder viewholder = (PostHolder) value;
		if (model != null) {
			
			Context context = AppContext.getContext();

			// Only a bind that directly follows a type 2 event passes true as the last setChecked
			// argument; clearing pendingAction keeps later binds, such as scroll rebinds, from
			// repeating it.
			boolean isLike = pendingAction == 2;
			pendingAction = 0;

			viewholder.like.setCount(model.likeCount);
			viewholder.like.setChecked(context, model.liked > 0, isLike);

			TopicActions.bindAuthorTag(context, viewholder.layout, model.author);

			viewholder.nick.setText(model.author.nickname);
			// createTime is multiplied by 1000 to get milliseconds, and the 1000L literal makes
			// the product a long.
			viewholder.time.setText(Tools.formatTime(context, model.createTime * 1000L) + "");
			viewholder.text.setEmojiText(model.content.trim()+"");
			
			// The text view is hidden when the content is empty or only whitespace, for example "
			// " trims to length 0.
			int replyInetentLength = model.content.trim().length();
			if(replyInetentLength == 0){
				viewholder.text.setVisibility(View.GONE);
			}else{
				viewholder.text.setVisibility(View.VISIBLE);
			}

			if(!TextUtils.isEmpty(model.author.headUrl)){
				// Passes true as the last argument only when the list is not scrolling.
				imageLoader.load(
						StringFormatter.buildImageUrl(model.author.headUrl, ImageConfig.avatarSize,
								ImageConfig.avatarSize), viewholder.avatar, isScrolling ? false : true);
			}else{
				viewholder.avatar.setImageResource(ResourceIds.DrawableIds.defaultAvatar);
			}
			PageUtils.bindImageViews(model.images, viewholder.image, viewholder.grid, isScrolling,
					ScreenInfo.contentWidth, this.binder);
			// Runs after the post fields so the reply rows reflect the current repliesExpanded
			// value.
			bindReplies(viewholder, isScrolling);
		}
	}

	/**
	 * Rebinding happens through the adapter, which calls bindView again for visible rows.
	 */
	private void refreshView() {
		if (getAdapter() != null) {
			getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	protected void bindListeners(Object value) {
		PostHolder viewholder = (PostHolder) value;
		viewholder.replies.setOnClickListener(replyClickListener());
		viewholder.like.getView().setOnClickListener(actionClickListener());
		// Delete sends action 1 and a tap on the row body sends action 7; both first clear
		// targetUser and targetAnswerId so the action refers to the post itself.
		viewholder.delete.getView().setOnClickListener(createActionListener(1));
		viewholder.item_layout.setOnClickListener(createActionListener(7));
		viewholder.expand.setOnClickListener(expandClickListener());
		viewholder.avatar.setOnClickListener(commentClickListener());

		int imageSize = model.images == null ? 0 : model.images.size();
		if (imageSize > 0) {
		}
	}

	/**
	 * Each listener getter creates its listener once and caches it in a field, so repeated binds
	 * reuse the same instance.
	 */
	private View.OnClickListener replyClickListener() {
		if (replyListener == null) {
			replyListener = new ThrottledClickListener() {

				@Override
				public void onSingleClick(View v) {
					PostCell.this.notifyAction(6, model);
				}
			};
		}
		return replyListener;
	}

	/**
	 * The first tap only expands the list locally and redraws; any later tap sends action 7 with
	 * the model.
	 */
	private View.OnClickListener expandClickListener() {
		if (expandListener == null) {
			expandListener = new ThrottledClickListener() {

				@Override
				public void onSingleClick(View v) {
					if (PostCell.this.repliesExpanded) {
						PostCell.this.notifyAction(7, model);
					} else {
						PostCell.this.repliesExpanded = true;
						PostCell.this.refreshView();
					}
				}
			};
		}
		return expandListener;
	}

	private View.OnClickListener createCommentListener() {
		if (commentListener == null) {
			commentListener = new ThrottledClickListener() {

				@Override
				public void onSingleClick(View v) {
					PostCell.this.notifyAction(3, model.author);
				}
			};
		}
		return commentListener;
	}

	/**
	 * The avatar of the post author sends action 3 with the author model rather than the post.
	 */
	private View.OnClickListener commentClickListener() {
		if (commentListener == null) {
			createCommentListener();
		}
		return commentListener;
	}

	private View.OnClickListener actionClickListener() {
		if (actionListener == null) {
			actionListener = createPrimaryActionListener();
		}
		return actionListener;
	}

	/**
	 * Chooses between action 5 when the post is already liked and action 2 when it is not, judged
	 * by model.liked at tap time.
	 */
	private ThrottledClickListener createPrimaryActionListener() {
		return new ThrottledClickListener() {

			@Override
			public void onSingleClick(View v) {
				if (model.liked > 0) {
					PostCell.this.notifyAction(5, model);
				} else {
					PostCell.this.notifyAction(2, model);
				}
			}
		};
	}

	private View.OnClickListener createActionListener(final int action) {
		return new ThrottledClickListener() {

			@Override
			public void onSingleClick(View v) {
				// Clearing the reply target separates this use of action 7 from a tap on a reply
				// row, which sets targetUser and targetAnswerId before sending the same action.
				model.targetUser = null;
				model.targetAnswerId = 0;
				PostCell.this.notifyAction(action, model);
			}
		};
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
	public void onEvent(int type, int id, Object data) {
		// Stored for every type, including ones the switch ignores, so the next bindView sees it.
		pendingAction = type;
		switch (type) {
		case 1:
			refreshView();
			break;
		case 2:
			refreshView();
			break;
		case 10: {
			// Type 10 carries the deleted reply; it is removed from model.replies by List.remove,
			// which matches by equals, and the row is redrawn.
			CommentModel commentModel = (CommentModel) data;
			model.replies.remove(commentModel);
			refreshView();
		}
			break;
		}
	}

	@Override
	public void recycle() {
		// After this, getModel returns null and getKey would fail on the null model.
		model = null;
		if (imageLoader != null) {
			imageLoader.release();
			imageLoader = null;
		}
		if (secondaryImageLoader != null) {
			secondaryImageLoader.release();
			secondaryImageLoader = null;
		}

		super.recycle();
	}

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.postItem;
	}

	/**
	 * Caches the row's child views so bindView does not search the layout on each bind.
	 */
	static class PostHolder {
		View layout;
		ImageView avatar;
		TextView nick;
		TextView time;
		KTEmojiText text;

		ImageView image;
		KTNoScrollGridView grid;

		ImageView replies;
		ActionButton like;
		ActionButton delete;

		TextView moreReply;
		TextView expand;
		LinearLayout replyLayout;
		View replyPartingLine;
		LinearLayout item_layout;
	}

	/**
	 * Redraws the reply area from model.replies: empty or null hides the list, the divider and the
	 * expand link; otherwise each reply gets a row until the display limit is reached.
	 */
	public void bindReplies(PostHolder viewholder, boolean isScrolling) {
		if (viewholder.replyLayout != null) {
			// Clears old rows so that a shorter reply list does not leave stale rows behind.
			viewholder.replyLayout.removeAllViews();
		}

		if (model.replies == null || model.replies.isEmpty()) {
			viewholder.replyLayout.setVisibility(View.GONE);
			viewholder.expand.setVisibility(View.GONE);
			viewholder.replyPartingLine.setVisibility(View.GONE);
			return;
		}

		viewholder.replyPartingLine.setVisibility(View.VISIBLE);
		viewholder.replyLayout.setVisibility(View.VISIBLE);

		int count = model.replies.size();
		// The expand link shows only with more than two replies. With 5 replies it shows while
		// collapsed; once expanded it stays only if totalReplyCount is above 0, and then taps it
		// to send action 7.
		if (count > 2) {
			if (this.repliesExpanded) {
				if (model.totalReplyCount > 0) {
					viewholder.expand.setVisibility(View.VISIBLE);
				} else {
					viewholder.expand.setVisibility(View.GONE);
				}
			} else {
				viewholder.expand.setVisibility(View.VISIBLE);
			}
		} else {
			viewholder.expand.setVisibility(View.GONE);
		}

		int index = 0;
		int cacheCount = viewholder.replyLayout.getChildCount();

		// Each row's listeners capture the loop's final reply, so a tap reports that row's own
		// reply and author.
		for (final CommentModel reply : model.replies) {
			View replyLayout = null;
			if (index < cacheCount) {
				replyLayout = viewholder.replyLayout.getChildAt(index);
			} else {// new
				LayoutInflater inflater = ((Activity) AppContext.getContext()).getLayoutInflater();
				final int resource = ResourceIds.LayoutIds.replyItem;
				replyLayout = inflater.inflate(resource, viewholder.replyLayout, false);

				View textLayout = replyLayout.findViewById(ResourceIds.ViewIds.replyTextLayout);
				View avatar = replyLayout.findViewById(ResourceIds.ViewIds.avatar);

				avatar.setOnClickListener(new ThrottledClickListener() {

					@Override
					public void onSingleClick(View v) {
						PostCell.this.notifyAction(9, reply.author);
					}
				});

				textLayout.setOnClickListener(new ThrottledClickListener() {

					@Override
					public void onSingleClick(View v) {
						// Sets the reply target on the shared post model so the action 7 handler
						// knows which reply and author are being answered.
						model.targetUser = reply.author;
						model.targetAnswerId = reply.id;
						PostCell.this.notifyAction(7, model);
					}
				});
				// Sends action 8 only when the reply's author id equals the logged-in user's id,
				// passing the reply and its avatar view in a map under "replymodel" and
				// "selectview". It returns true in every case, so the long press is consumed even
				// for other users' replies.
				View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						long tempUid = Long.valueOf(reply.author.userId);
						UserModel userModel = LoginManager.getLoginUser();
						if (userModel != null) {
							long loginUid = Long.valueOf(LoginManager.getLoginUser().userId);
							if (tempUid == loginUid) {
								HashMap<String, Object> hashMap = new HashMap<String, Object>();
								hashMap.put("replymodel", reply);
								hashMap.put("selectview", avatar);
								PostCell.this.notifyAction(8, hashMap);
							}
						}
						return true;
					}
				};
				textLayout.setOnLongClickListener(longClickListener);
				avatar.setOnLongClickListener(longClickListener);
				replyLayout.setOnLongClickListener(longClickListener);

				viewholder.replyLayout.addView(replyLayout);
			}

			if (reply != null) {
				replyLayout.setVisibility(View.VISIBLE);
				KTEmojiText text = (KTEmojiText) replyLayout.findViewById(ResourceIds.ViewIds.replyContent);

				String nickReply = "";
				UserModel user = reply.targetUser;
				if (user != null) {
					// Adds a reply-to prefix naming the target user only when the reply answers
					// someone.
					nickReply = AppContext.getContext().getString(ResourceIds.StringIds.replyTo) + " "
							+ TextUtils.htmlEncode(String.valueOf(user.nickname)) + " ";
				}

				// Both nicknames and the content are HTML-encoded before being wrapped in font
				// tags, so characters like < or & in user text appear literally instead of being
				// parsed by Html.fromHtml.
				final String nick = TextUtils.htmlEncode(String.valueOf(reply.author.nickname)) + ": ";

				String comment = reply.content;
				if (!TextUtils.isEmpty(comment)) {
					// Newlines become <br> after encoding because Html.fromHtml treats plain
					// newlines as whitespace and would join the lines.
					comment = TextUtils.htmlEncode(comment).replaceAll("\n", "<br>");
				}
				String tmp = "<font color=\"#000000\">" + nick + "</font>" + "<font color=\"#bdbdbd\">"
						+ nickReply + "</font>" + "<font color=\"#707070\">" + comment + "</font>";

				Spanned element = Html.fromHtml(tmp);
				text.setEmojiText(element);

				// Looked up again here because this avatar belongs to the row being filled,
				// whether newly inflated or not.
				ImageView avatar = (ImageView) replyLayout.findViewById(ResourceIds.ViewIds.avatar);
				if (!TextUtils.isEmpty(reply.author.headUrl)) {
					imageLoader.load(StringFormatter.buildImageUrl(reply.author.headUrl, ImageConfig.avatarSize, ImageConfig.avatarSize),
						avatar, !isScrolling);

				} else {
					avatar.setImageResource(ResourceIds.DrawableIds.defaultAvatar);
				}
			} else {
				// A null entry in the list keeps its row but hides it.
				replyLayout.setVisibility(View.GONE);
			}
			TextView time = (TextView) replyLayout.findViewById(ResourceIds.ViewIds.replyTime);

			if (reply != null) {
				time.setText(Tools.formatTime(AppContext.getContext(), reply.createTime * 1000L) + "");
			}

			index++;
			// Only the first two replies are shown until the list is expanded
			if (!this.repliesExpanded && index >= 2) {
				break;
			}
		}
	}

}
