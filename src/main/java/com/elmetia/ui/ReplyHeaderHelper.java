/*
 * Builds and refreshes the topic page's header view and turns its taps into actions for the
 * TopicReplyController. The owner calls init() once to inflate the layout, find the views, make
 * the image loaders and hook the click listeners, then calls bind() with a topic to fill them;
 * bind, bindState and dispatch all rely on the views init made. Vote options are VoteItem cells
 * that report checks back through onItemAction, which keeps checkedIds in step. The vote button
 * sends those ids, and dispatch(2, ...) later either rebuilds the vote with the server's result or
 * re-enables the button.
 */
package com.elmetia.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.bitmap.BitmapManager;
import com.elmetia.cell.VoteItem;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ScreenInfo;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.TopicModel;
import com.elmetia.model.VoteResult;
import com.elmetia.reply.TopicActions;
import com.elmetia.reply.TopicReplyController;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.Tools;
import com.elmetia.video.ui.VideoOptions;
import com.elmetia.widget.KTEmojiText;

import java.util.ArrayList;

/**
 * The header of the topic page: author, time, title and text, images or video, like and reply counts,
 * moderation state, and the vote (options, results, vote button). Taps go to the page's onItemAction:
 * 1005 author, 1003 like / 1004 unlike, 1008 more menu, 1009 image url, 1010 vote ("optionId,optionId").
 */
public class ReplyHeaderHelper implements ItemActionListener {

	/**
	 * The topic shown; replaced by each bind() call and read by the click listeners at tap time,
	 * so a tap acts on the topic bound last.
	 */
	private TopicModel topic;
	/**
	 * Receives the header's actions; every call from this class passes null as the list item.
	 */
	private final TopicReplyController controller;
	private View view;
	/**
	 * Hidden and disabled unless the player may still vote (see bindVote); dispatch enables it
	 * again when a vote request fails.
	 */
	public View voteButton;

	private ImageView avatarView;
	private TextView nicknameView;
	private TextView timeView;
	private KTEmojiText titleView;
	private KTEmojiText contentView;
	private ImageView singleImageView;
	private View imageGrid;
	private View videoLayout;
	private TextView likeButton;
	private TextView replyCountView;
	private TextView statusView;
	private LinearLayout voteContainer;

	private ImageLoader avatarLoader;
	private ImageLoader imageLoader;
	private ImageLoader videoLoader;

	/**
	 * One VoteItem per vote option, in the same order as voteContainer's children; rebindVoteViews
	 * pairs them by index.
	 */
	private final ArrayList<VoteItem> voteItems = new ArrayList<VoteItem>();
	/**
	 * Option ids checked now, in tap order. Cleared on each bindVote and, for a vote whose type is
	 * not 2, on each new check.
	 */
	private final ArrayList<Integer> checkedIds = new ArrayList<Integer>();

	public ReplyHeaderHelper(TopicModel topic, TopicReplyController controller) {
		this.topic = topic;
		this.controller = controller;
	}

	/**
	 * Must run before bind(), which needs the views found here; updateCounts and dispatch return
	 * early while view is still null.
	 */
	public void init() {
		Context context = AppContext.getContext();
		// Inflated with no parent; the caller places it by way of getView().
		view = LayoutInflater.from(context).inflate(ResourceIds.LayoutIds.topic_reply_header, null);
		avatarView = (ImageView) view.findViewById(ResourceIds.ViewIds.header_avatar);
		nicknameView = (TextView) view.findViewById(ResourceIds.ViewIds.header_nickname);
		timeView = (TextView) view.findViewById(ResourceIds.ViewIds.header_time);
		titleView = (KTEmojiText) view.findViewById(ResourceIds.ViewIds.header_title);
		contentView = (KTEmojiText) view.findViewById(ResourceIds.ViewIds.header_content);
		singleImageView = (ImageView) view.findViewById(ResourceIds.ViewIds.header_single_image);
		imageGrid = view.findViewById(ResourceIds.ViewIds.header_image_grid);
		videoLayout = view.findViewById(ResourceIds.ViewIds.header_video);
		likeButton = (TextView) view.findViewById(ResourceIds.ViewIds.header_like_button);
		replyCountView = (TextView) view.findViewById(ResourceIds.ViewIds.header_reply_count);
		statusView = (TextView) view.findViewById(ResourceIds.ViewIds.header_status);
		voteContainer = (LinearLayout) view.findViewById(ResourceIds.ViewIds.header_vote_list);
		voteButton = view.findViewById(ResourceIds.ViewIds.header_vote_button);

		avatarLoader = new ImageLoader(avatarView, BitmapManager.getAvatarConfig());
		avatarLoader.setDefaultImage(ResourceIds.DrawableIds.default_avatar);
		imageLoader = new ImageLoader(singleImageView, BitmapManager.getImageConfig(), ScreenInfo.contentWidth);
		videoLoader = new ImageLoader(videoLayout, BitmapManager.getImageConfig());

		View.OnClickListener authorListener = new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				// A tap on the avatar or name of an anonymous topic does nothing.
				if (topic != null && !topic.anonymous)
					controller.onItemAction(null, 1005, topic.author);
			}
		};
		avatarView.setOnClickListener(authorListener);
		nicknameView.setOnClickListener(authorListener);
		likeButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				// The current liked flag picks the code: a liked topic sends 1004, otherwise 1003.
				if (topic != null)
					controller.onItemAction(null, topic.liked ? 1004 : 1003, topic);
			}
		});
		view.findViewById(ResourceIds.ViewIds.more_button).setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				if (topic != null)
					controller.onItemAction(null, 1008, topic);
			}
		});
		singleImageView.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				// Only the first image's entry is sent; a topic without images ignores the tap.
				if (topic != null && topic.images != null && !topic.images.isEmpty())
					controller.onItemAction(null, 1009, topic.images.get(0));
			}
		});
		voteButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				// With nothing checked the tap is ignored; checked ids [3, 7] are sent as "3,7".
				if (checkedIds.isEmpty())
					return;
				controller.onItemAction(null, 1010, TextUtils.join(",", checkedIds));
			}
		});
	}

	public View getView() {
		return view;
	}

	/**
	 * Fills every part of the header from the topic and keeps it for the listeners.
	 */
	public void bind(TopicModel topic) {
		this.topic = topic;
		Context context = AppContext.getContext();
		// An anonymous topic, or one with no author, shows the anonymous name and the default
		// avatar.
		if (topic.anonymous || topic.author == null) {
			nicknameView.setText(ResourceIds.StringIds.header_anonymous);
			avatarView.setImageResource(ResourceIds.DrawableIds.default_avatar);
		} else {
			nicknameView.setText(topic.author.nickname);
			PageUtils.loadAvatar(topic.author.headUrl, avatarLoader, avatarView, false);
		}
		// createTime is in seconds and this formatTime takes milliseconds, so 120 becomes 120000.
		timeView.setText(Tools.formatTime(context, topic.createTime * 1000L));

		// A decorated title wins over the plain title; with neither, the title view is hidden.
		if (topic.decorateTitle) {
			titleView.setVisibility(View.VISIBLE);
			TopicActions.setRecommendedContent(titleView, topic, true);
		} else if (!TextUtils.isEmpty(topic.title)) {
			titleView.setVisibility(View.VISIBLE);
			titleView.setEmojiText(topic.title.trim());
		} else {
			titleView.setVisibility(View.GONE);
		}
		if (TextUtils.isEmpty(topic.content)) {
			contentView.setVisibility(View.GONE);
		} else {
			contentView.setVisibility(View.VISIBLE);
			contentView.setEmojiText(topic.content.trim());
		}

		// A video replaces the images: both image views hide and the video block is bound at the
		// content width.
		if (topic.video != null) {
			singleImageView.setVisibility(View.GONE);
			imageGrid.setVisibility(View.GONE);
			videoLayout.setVisibility(View.VISIBLE);
			VideoOptions options = new VideoOptions();
			options.root = videoLayout;
			options.topic = topic;
			options.video = topic.video;
			options.width = ScreenInfo.contentWidth;
			options.imageLoader = videoLoader;
			PageUtils.bindVideoView(options);
		} else {
			videoLayout.setVisibility(View.GONE);
			PageUtils.bindImageViews(topic.images, singleImageView, imageGrid, false, ScreenInfo.contentWidth,
					imageLoader);
		}
		updateCounts(false);
		bindState();
		// false: a fresh bind is not the answer to a vote, so the vote button may show.
		bindVote(false);
	}

	/**
	 * Copies the reply count, like count and liked state from the topic; does nothing before
	 * init() or without a topic.
	 */
	public void updateCounts(boolean animate) {
		if (topic == null || view == null)
			return;
		replyCountView.setText(AppContext.getContext().getString(ResourceIds.StringIds.header_reply_count,
				topic.replyCount));
		likeButton.setText(String.valueOf(topic.likeCount));
		likeButton.setSelected(topic.liked);
	}

	/**
	 * Joins the top, highlighted and locked labels with spaces; top and highlighted alone give
	 * "<top> <highlighted> ", and trim drops the trailing space. With no label the status view
	 * hides. The closing updateCounts lets a dispatch(1, ...) for a like change refresh the like
	 * button too.
	 */
	private void bindState() {
		Context context = AppContext.getContext();
		StringBuilder sb = new StringBuilder();
		if (topic.top)
			sb.append(context.getString(ResourceIds.StringIds.header_state_top)).append(' ');
		if (topic.highlighted)
			sb.append(context.getString(ResourceIds.StringIds.header_state_highlighted)).append(' ');
		if (topic.locked)
			sb.append(context.getString(ResourceIds.StringIds.header_state_locked));
		statusView.setText(sb.toString().trim());
		statusView.setVisibility(sb.length() > 0 ? View.VISIBLE : View.GONE);
		updateCounts(false);
	}

	/**
	 * Rebuilds the vote block from scratch: old items are recycled, their views removed and all
	 * checks dropped.
	 */
	private void bindVote(boolean voteSuccess) {
		for (VoteItem item : voteItems)
			item.recycle();
		voteItems.clear();
		checkedIds.clear();
		voteContainer.removeAllViews();
		VoteResult vote = topic.voteResult;
		// voteStatus 0, no result or no options: the vote block and the button stay hidden.
		if (topic.voteStatus == 0 || vote == null || vote.options.isEmpty()) {
			voteContainer.setVisibility(View.GONE);
			voteButton.setVisibility(View.GONE);
			return;
		}
		voteContainer.setVisibility(View.VISIBLE);
		for (int i = 0; i < vote.options.size(); i++) {
			// Each item gets this header as its listener, its option index and the voteSuccess
			// flag.
			VoteItem item = new VoteItem(this, topic, i, false, voteSuccess);
			voteItems.add(item);
			voteContainer.addView(item.getView(null, false));
		}
		// The button shows only while voting is open (voteStatus 1), no option has been voted yet
		// and this rebuild is not the answer to a vote.
		boolean canVote = topic.voteStatus == 1 && TextUtils.isEmpty(topic.votedOption) && !voteSuccess;
		voteButton.setVisibility(canVote ? View.VISIBLE : View.GONE);
		voteButton.setEnabled(canVote);
	}

	/**
	 * what 1: the topic's like / lock / highlight state changed; what 2: the vote answered
	 * (arg 1: data = VoteResult, arg 0: data = the error).
	 */
	public void dispatch(int what, int arg, Object data) {
		// Events that arrive before init() and bind() are dropped.
		if (view == null || topic == null)
			return;
		switch (what) {
		case 1:
			bindState();
			break;
		case 2:
			// Every vote answer, success or failure, clears the shared VoteItem.locked flag.
			VoteItem.locked = false;
			if (arg == 1) {
				// A success without a VoteResult keeps the old result but still rebuilds with
				// voteSuccess true, which hides the button.
				if (data instanceof VoteResult)
					topic.voteResult = (VoteResult) data;
				bindVote(true);
			} else {
				// On failure the vote block and its checks stay as they are, so the same choice
				// can be sent again.
				voteButton.setEnabled(true);
			}
			break;
		default:
			break;
		}
	}

	/** Vote options: 1 checked, 2 unchecked (data = the VoteItem), 3 image (data = url). */
	@Override
	public void onItemAction(ListItem item, int action, Object data) {
		switch (action) {
		case 1: {
			VoteItem vote = (VoteItem) data;
			// For a vote whose type is not 2, a new check replaces the others: ids are cleared,
			// every other item gets onEvent(1, 0, null), and the views are rebound. For type 2,
			// checks add up.
			if (topic.voteResult.type != 2) {
				checkedIds.clear();
				for (VoteItem other : voteItems) {
					if (other != vote)
						other.onEvent(1, 0, null);
				}
				rebindVoteViews();
			}
			// Added after any clearing, so in the single-choice case checkedIds ends holding just
			// this id.
			checkedIds.add(vote.option.topicId);
			break;
		}
		case 2:
			// Integer.valueOf makes this remove by value; a plain int would call remove(index).
			checkedIds.remove(Integer.valueOf(((VoteItem) data).option.topicId));
			break;
		case 3:
			// An option's image goes on with the same code as a header image.
			controller.onItemAction(null, 1009, data);
			break;
		default:
			break;
		}
	}

	/**
	 * Refreshes each item's existing child view in place, pairing by index and stopping at the
	 * shorter of the two lists.
	 */
	private void rebindVoteViews() {
		for (int i = 0; i < voteItems.size() && i < voteContainer.getChildCount(); i++)
			voteItems.get(i).getView(voteContainer.getChildAt(i), false);
	}
}
