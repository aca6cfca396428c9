/*
 * Shows one reply, the ReplyModel passed under the "model" extra, as the list header, with a
 * paginated list of its sub-replies loaded through TopicApi and a ChatInputPanel for posting new
 * ones. onViewAttached sets it up in order: bindViews finds the list and the flipper, the input
 * panel is pushed onto a ControllerManager, setupContent builds the header and starts the first
 * load, and flushPendingNotifications attaches header listeners, which needs headerView to exist.
 * The reply target is kept on the shared topic model: targetAnswerId and targetUser are set when a
 * sub-reply is answered and cleared for the main reply, and sendReply reads targetAnswerId. Like
 * state is redrawn from topic on kt.likedreply or kt.unlikedreply, and deletions post
 * kt.deletedreply or kt.deletedsubreply.
 */
package com.elmetia.reply;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.DensityUtil;
import com.elmetia.cell.ReplyItem;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ChatInputPanel;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.PaginatedPage;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.core.ui.ScreenInfo;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.core.ui.ToolbarFactory.ToolbarOptions;
import com.elmetia.ui.DialogUtils;
import com.elmetia.image.ImageLoader;
import com.elmetia.login.LoginManager;
import com.elmetia.model.CommentModel;
import com.elmetia.model.Pagination;
import com.elmetia.model.ReplyModel;
import com.elmetia.model.TopicSummaryModel;
import com.elmetia.open.KTError;
import com.elmetia.page.PageController.PageOptions;
import com.elmetia.tools.StringFormatter;
import com.elmetia.tools.Tools;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.res.ResourceIds;
import com.elmetia.widget.ActionButton;
import com.elmetia.widget.ControllerManager;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.PullRefreshView;
import com.elmetia.widget.menu.ActionDialog;
import com.elmetia.widget.menu.ActionMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReplyDetailPage extends PaginatedPage implements View.OnClickListener,
		ItemActionListener, ChatInputPanel.OnSendListener {

	/**
	 * Once headerView is added, getAdapter returns a HeaderViewListAdapter, so code that needs the
	 * ItemAdapter unwraps it first.
	 */
	private ListView listView;

	/**
	 * Null until applyStatusBarMargin inflates it during setupContent; flushPendingNotifications
	 * reads it, so it must run afterwards.
	 */
	private ViewGroup headerView;

	/**
	 * Also carries targetAnswerId and targetUser, the sub-reply currently being answered; 0 and
	 * null mean no sub-reply is targeted.
	 */
	private ReplyModel topic;

	/**
	 * Stored as a ViewGroup but cast to ViewFlipper for ControllerManager, so input_flipper in the
	 * layout must be a ViewFlipper or that cast throws.
	 */
	private ViewGroup flipper;

	/**
	 * replyInput is pushed onto inputBar once in onViewAttached and then driven from the click,
	 * item-action and send handlers.
	 */
	private ControllerManager inputBar;
	private ChatInputPanel replyInput;

	/**
	 * Set by onSend to the top of the first visible child, or 0 when the list has no children.
	 */
	private int scrollTop;

	/**
	 * Row handed to setSelectionFromTop when page one is rebuilt; set by onSend to the first
	 * visible position, or by setReplies to the index of the sub-reply whose id equals
	 * targetAnswerId.
	 */
	private int selectedIndex;

	private ActionButton likeButton;

	/**
	 * Acted on only during the first load of page one.
	 */
	private boolean showSoftInput;
	
	/**
	 * Cleared after the first page-one load, so refreshes after sending skip the showSoftInput
	 * step.
	 */
	private boolean firstLoad = true;
	
	public ReplyDetailPage(Context context, Intent intent, HashMap<String, Object> extras) {
		super(context, intent, extras);

		// A missing "model" entry leaves topic null, and the canReply call below then throws.
		topic = (ReplyModel) extras.get("model");
		// The key is checked first because unboxing a null Boolean would throw.
		if (extras.containsKey("isShowSoftInput")) {
			showSoftInput = (Boolean) extras.get("isShowSoftInput");
		}

		// Bitwise AND keeps the flag only when replying is allowed: true combined with canReply()
		// false gives false.
		showSoftInput &= topic.canReply();
	}

	@Override
	protected void configure(PageOptions options) {
		super.configure(options);

		options.layoutRes = ResourceIds.LayoutIds.reply_detail;
	}

	@Override
	protected String[] getNotificationNames() {
		return new String[] { "kt.likedreply",
				"kt.unlikedreply" };
	}

	@Override
	protected void onViewAttached(Context viewContext, View layoutRoot) {
		super.onViewAttached(viewContext, layoutRoot);

		bindViews(layoutRoot);

		// Needs the flipper found by bindViews, so bindViews must come first.
		inputBar = new ControllerManager(viewContext, (ViewFlipper) flipper);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("maxLength", 200);
		// The panel gets a maxLength of 200, and this page is its OnSendListener, so the submitted
		// text arrives in onSend.
		replyInput = new ChatInputPanel(getAppContext(), params, this);
		inputBar.push(getAppContext(), replyInput, null, null);

		// setupContent inflates headerView, which flushPendingNotifications reads; swapping these
		// two calls would hit a null headerView.
		setupContent(layoutRoot);

		flushPendingNotifications();

		showContainer();
	}

	private void bindViews(View layoutRoot) {
		listView = (ListView) layoutRoot.findViewById(ResourceIds.ViewIds.reply_list);
		flipper = (ViewGroup) layoutRoot.findViewById(ResourceIds.ViewIds.input_flipper);
	}

	/**
	 * Inflates reply_detail_header, adds it as the list header and fills it from topic: avatar,
	 * nickname, time, content, images, and the like and reply buttons. The header is added before
	 * setReplies ever calls setAdapter, which older ListView versions require.
	 */
	private void applyStatusBarMargin() {
		headerView = (ViewGroup) ViewGroup.inflate(
				AppContext.getContext(), ResourceIds.LayoutIds.reply_detail_header, null);
		listView.addHeaderView(headerView);

		// When topic.isEmpty(), every field below gets a placeholder: a null avatar URL, "..." as
		// the nickname, an empty time and the anonymous_content string.
		if (topic != null) {
			ImageView avatarView = (ImageView) headerView
					.findViewById(ResourceIds.ViewIds.avatar);
			PageUtils.loadAvatar(
					topic.isEmpty() ? null : topic.author.headUrl,
					new ImageLoader(avatarView, com.elmetia.bitmap.BitmapManager
							.getAvatarConfig()), avatarView, false);

			TextView nicknameView = (TextView) headerView
					.findViewById(ResourceIds.ViewIds.nickname);
			nicknameView.setText(topic.isEmpty() ? "..." : topic.author.nickname);

			TextView timeView = (TextView) headerView
					.findViewById(ResourceIds.ViewIds.time);
			// The long literal 1000l forces long arithmetic, so even an int createTime such as
			// 1500000000 scales to 1500000000000 without overflow.
			timeView.setText(topic.isEmpty() ? "" : String.valueOf(Tools.formatTime(getAppContext(),
					topic.createTime * 1000l)));

			KTEmojiText contentView = (KTEmojiText) headerView
					.findViewById(ResourceIds.ViewIds.content);

			if (topic.isEmpty()) {
				contentView.setText(ResourceIds.StringIds.anonymous_content);
			} else {
				contentView.setVisibility(View.VISIBLE);
				contentView.setEmojiText(topic.content.trim());
			}

			List<String> images = topic.getImages();
			ImageView singleImageView = (ImageView) headerView
					.findViewById(ResourceIds.ViewIds.single_image);
			View multipleImageView = headerView
					.findViewById(ResourceIds.ViewIds.multi_image);
			// Null and empty image lists both hide the single and multi image views; otherwise
			// both views and the list go to PageUtils.bindImageViews with a loader sized to
			// ScreenInfo.contentWidth.
			if (images == null || images.isEmpty()) {
				singleImageView.setVisibility(View.GONE);
				multipleImageView.setVisibility(View.GONE);
			} else {
				ImageLoader bitmapTool = new ImageLoader(singleImageView,
							com.elmetia.bitmap.BitmapManager.getImageConfig(),
							ScreenInfo.contentWidth);
				bitmapTool.setDefaultImage(-1);
				PageUtils.bindImageViews(images, singleImageView,
						multipleImageView, false, ScreenInfo.contentWidth,
						bitmapTool);
			}

			// Kept as a field so handleNotification can redraw it. Here any liked value above 0
			// counts as liked, while onClick tests liked == 1.
			likeButton = new ActionButton(getAppContext(), headerView
					.findViewById(ResourceIds.ViewIds.like_button));
			likeButton.setIcon(ResourceIds.DrawableIds.like_icon);
			likeButton.setText(String.valueOf(topic.likeCount));
			likeButton.setChecked(getAppContext(), topic.liked > 0, false);
			likeButton.getView().setVisibility(View.VISIBLE);

			// Its clicks reach onClick through the listener set in flushPendingNotifications.
			ActionButton replay = new ActionButton(getAppContext(), headerView.findViewById(ResourceIds.ViewIds.reply_button));
			replay.setIcon(ResourceIds.DrawableIds.reply_icon);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId() ;
		if(id == ResourceIds.ViewIds.like_button){
			// Only liked == 1 sends an unlike; any other value, 0 included, sends a like.
			// likeButton is not touched here; handleNotification redraws it from topic.
			if (topic.liked == 1) {
				// cancel like
				TopicActions.unlikeReply(getAppContext(), topic, this);
			} else {
				TopicActions.likeReply(getAppContext(), topic, this);
			}
		}else if(id == ResourceIds.ViewIds.avatar){
			// openUserProfile
			PageUtils.openUserProfile(this, topic.author);
		}else if(id == ResourceIds.ViewIds.nickname ||
				id == ResourceIds.ViewIds.time ||
				id == ResourceIds.ViewIds.content ||
				id == ResourceIds.ViewIds.reply_button){
				// 回帖
			if (topic.canReply()) {
				replyInput.updateGlobalClose();
				replyInput.applyStatusBarMargin();
				// Clearing the target makes the next sendReply answer the main reply instead of a
				// sub-reply chosen earlier in onItemAction.
				topic.targetAnswerId = 0;
				topic.targetUser = null;
			} else {
				StringFormatter.showToast(ResourceIds.StringIds.reply_not_allowed);
			}
		}else if(id == ResourceIds.ViewIds.more_button){
			// The popup is inflated from reply_menu and then trimmed: delete stays only for the
			// reply's author, and moderate only for a logged-in user whose role is not 0.
			PopupMenuHelper.MenuOptions options = new PopupMenuHelper.MenuOptions();
			options.anchorView = v;
			options.gravity = Gravity.TOP | Gravity.RIGHT;
			options.menu = new ActionMenu(getAppContext());
			((Activity) getAppContext()).getMenuInflater().inflate(
					ResourceIds.MenuIds.reply_menu, options.menu);
			if (!topic.author.isCurrentUser()) {
				options.menu.removeItem(ResourceIds.ViewIds.menu_delete);
			}
			if (LoginManager.getLoginUser() == null ||
								LoginManager.getLoginUser().role == 0) {
				options.menu.removeItem(ResourceIds.ViewIds.menu_moderate);
			}
			options.listener = new ActionDialog.ActionListener() {

				@Override
				public void onDismiss(ActionDialog dialog) {
				}

				@Override
				public void onItemChosen(ActionDialog dialog,
						MenuItem menuItem) {
					int id = menuItem.getItemId();
					// menu_report calls hideFooter, which pushes ReportTopicController once a
					// login check passes.
					if (id == ResourceIds.ViewIds.menu_report) {
						// report
						hideFooter();
					} else if (id == ResourceIds.ViewIds.menu_delete) {
						// delete
						deleteReply();
					} else if (id == ResourceIds.ViewIds.menu_moderate ) {
						// moderate
						HashMap<String, Object> params = new HashMap<String, Object>();
						// ModeratePage gets the whole topic under "model" together with a type
						// value.
						params.put("model", topic);
						params.put("type", 3);
						ModeratePage pageController = new ModeratePage(getAppContext(),
								null, params);
						pushController(getAppContext(), pageController);
					}
				}
			};
			showPopupMenu(options);
		}
	}

	private void setupContent(View layoutRoot) {
		// Runs first so the header is in place before setupPagination and before any adapter is
		// set.
		applyStatusBarMargin();

		// A non-zero targetAnswerId already on the model brings back the "reply nickname:" hint;
		// targetUser must then be non-null or the nickname lookup throws.
		if (topic.targetAnswerId == 0) {
			replyInput.applyStatusBarMargin();
		} else {
			String hint = AppContext.getContext().getString(
					ResourceIds.StringIds.reply)
					+ " " + topic.targetUser.nickname + ":";
			replyInput.showHint(hint);
		}

		setupPagination(listView);

		// Paired with unblockInput in the loadReplies callback, which onRefresh reaches through
		// getManager.
		blockInput();
		onRefresh();
	}

	private void flushPendingNotifications() {
		// Seven header views route to this page's onClick.
		headerView.findViewById(ResourceIds.ViewIds.more_button).setOnClickListener(this);
		headerView.findViewById(ResourceIds.ViewIds.like_button).setOnClickListener(this);
		headerView.findViewById(ResourceIds.ViewIds.reply_button).setOnClickListener(this);
		headerView.findViewById(ResourceIds.ViewIds.avatar).setOnClickListener(this);
		headerView.findViewById(ResourceIds.ViewIds.nickname).setOnClickListener(this);
		headerView.findViewById(ResourceIds.ViewIds.time).setOnClickListener(this);
		headerView.findViewById(ResourceIds.ViewIds.content).setOnClickListener(this);

		// Both touch listeners return false, so the touch is not consumed and scrolling and clicks
		// still proceed after recycleRootView runs.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				replyInput.recycleRootView();
				return false;
			}
		});
		headerView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				replyInput.recycleRootView();
				return false;
			}
		});
	}

	private void setReplies(ArrayList<? extends TopicSummaryModel> replies, int page) {
		// A null list counts as empty and yields zero items.
		int count = replies == null ? 0 : replies.size();
		final ArrayList<ListItem> items = new ArrayList<ListItem>();
		for (int i = 0; i < count; ++i) {
			// Every entry is cast to CommentModel, so the paginated items must be CommentModel
			// instances or a ClassCastException follows.
			CommentModel model = (CommentModel) replies.get(i);
			ReplyItem item = new ReplyItem(this, model);
			items.add(item);

			// Only page one is searched for the targeted sub-reply: if its id sits at i = 4,
			// selectedIndex becomes 4. With no match, selectedIndex keeps its earlier value.
			if (isFirstPage(page)) {
				if (model.id == topic.targetAnswerId) {
					selectedIndex = i;
				}
			}
		}

		// Later pages are appended to the existing ItemAdapter, unwrapped from the
		// HeaderViewListAdapter that ListView builds because of the header.
		if (!isFirstPage(page)) {
			final ItemAdapter adapter = (ItemAdapter) ((HeaderViewListAdapter) listView
					.getAdapter()).getWrappedAdapter();
			adapter.addItems(items);

		} else {
			if(firstLoad){
				if (showSoftInput) {
					replyInput.updateGlobalClose();
				}
			}
			firstLoad = false;
			// Page one replaces the adapter entirely, which is how onRefresh after a send shows
			// the new sub-reply.
			ItemAdapter adapter = new ItemAdapter(getAppContext(), listView, items);
			listView.setAdapter(adapter);

			// The chosen row is placed 50 dip, converted by DensityUtil, below the top of the
			// list.
			listView.setSelectionFromTop(selectedIndex,
					DensityUtil.dip2px(getAppContext(), 50.0F));
		}
	}

	@Override
	protected View createTitlebar(Context viewContext) {
		ToolbarOptions options = new ToolbarOptions();
		options.showBackButton = true;
		options.titleText = AppContext.getContext().getResources().getString(
				ResourceIds.StringIds.reply);
		return ToolbarFactory.inflateToolbar(getAppContext(), this, options);
	}
	
	private void sendReply(String content) {
		// Sends targetAnswerId, 0 or a sub-reply id. On success it posts kt.createsubreply and
		// reloads from the start through onRefresh.
		int tagId = TopicApi.createReplyAnswer(topic.id, content, topic.targetAnswerId,
						new KTNetRequestAdapter() {
					@Override
					public void onNetRequestComplete(KTNetRequest request, boolean successful, Object successObject,
							Object errorObject) {
				
				if (successful) {
					NotificationCenter.post("kt.createsubreply");
					onRefresh();
				} else {
					// A failure with no error object ends here without any message.
					if (errorObject == null)
						return;

					PageUtils.showKTError(errorObject);
				}
			}
		});
		addRequestTag(tagId);
	}

	@Override
	public void onSend(String text) {
		// Remember which item will be placed on top.
		selectedIndex = listView.getFirstVisiblePosition();
		// getChildAt(0) is null when the list has no children, so the offset falls back to 0.
		View targetView = listView.getChildAt(0);
		scrollTop = targetView != null ? targetView.getTop() : 0;

		sendReply(text);
	}

	// 举报
	private void hideFooter() {
		// If checkLogin returns false, nothing happens; otherwise ReportTopicController receives
		// the reply id and the type string reportTopicReply.
		if (PageUtils.checkLogin(this)) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("reportId", topic.id);
			params.put("type", "reportTopicReply");
			ReportTopicController pageController = new ReportTopicController(
					getAppContext(), null, params);
			pushController(getAppContext(), pageController);
		}
	}

	// 删除回帖
	private void deleteReply() {
		if (PageUtils.checkLogin(this)) {
			Context context = getAppContext();
			String msg = context
					.getString(ResourceIds.StringIds.delete_confirm);
			DialogUtils.showConfirmDialog(context, null, msg, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Input stays blocked until the delete request completes, and both outcomes
					// then call unblockInput.
					blockInput();

					int tagId = TopicApi.deleteTopicReply(
							topic.topicId, topic.id,
							new KTNetRequestAdapter() {

						@Override
						public void onNetRequestComplete(final KTNetRequest request,
								final boolean successful, final Object successObject,
								final Object errorObject) {
							unblockInput();

							if (successful) {
								Notification notification = new Notification(
										"kt.deletedreply");
								// The deleted ReplyModel is attached as the notification's data.
								notification.data = topic;
								NotificationCenter.post(notification);
								
								showWithAnimation(getAppContext(), null, null);
							} else {
								KTError error = (KTError) errorObject;
								StringFormatter.showToast(error.description);
							}
						}
					});
					addRequestTag(tagId);
				}
			}, true);

		}
	}

	// 删除子回帖
	private void deleteSubReply(final CommentModel reply) {
		if (PageUtils.checkLogin(this)) {
			Context context = getAppContext();
			String msg = context
					.getString(ResourceIds.StringIds.delete_confirm);
			DialogUtils.showConfirmDialog(context, null, msg, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					blockInput();

					// Needs only the sub-reply id, while deleteReply sends both topicId and id.
					int tagId = TopicApi.deleteReplyAnswer(reply.id,
							new KTNetRequestAdapter() {

								@Override
								public void onNetRequestComplete(
										final KTNetRequest request,
										final boolean successful,
										final Object successObject,
										final Object errorObject) {
									unblockInput();

									if (successful) {
										// On success the row is removed locally under its id as a
										// string, with no reload: id 42 removes item "42".
										ItemAdapter adapter = (ItemAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
										adapter.removeItem("" + reply.id);
										adapter.notifyDataSetChanged();
										
										NotificationCenter.post("kt.deletedsubreply");

									} else {
										KTError error = (KTError) errorObject;
										StringFormatter.showToast(error.description);
									}
								}
							});
					addRequestTag(tagId);
				}
			}, true);

		}
	}

	@Override
	public void handleNotification(Notification notification) {
		super.handleNotification(notification);
		// Both branches re-read likeCount and liked from topic, passing true where
		// applyStatusBarMargin passed false, so topic must already hold the new values when these
		// names are posted.
		if (notification.matches("kt.likedreply")) {
			likeButton.setText(String.valueOf(topic.likeCount));
			likeButton.setChecked(getAppContext(), topic.liked > 0, true);
		} else if (notification.matches("kt.unlikedreply")) {
			likeButton.setText(String.valueOf(topic.likeCount));
			likeButton.setChecked(getAppContext(), topic.liked > 0, true);
		}
	}

	@Override
	public void onItemAction(ListItem item, int action, Object data) {
		// data is cast to CommentModel for every action, including case 2, which never uses it.
		final CommentModel reply = (CommentModel) data;
		// Codes other than 0 to 3 do nothing.
		switch (action) {
		case 0: {// avatarView
			PageUtils.openUserProfile(this, reply.author);
			break;
		}
		case 1: {// reply
			// 回帖
			if (topic.canReply()) {
				String hint = AppContext.getContext().getString(
						ResourceIds.StringIds.reply)
						+ " " + reply.author.nickname + ":";
				// The target stays set, so later sends answer this sub-reply until the header's
				// reply action clears it.
				topic.targetAnswerId = reply.id;
				topic.targetUser = reply.author;
				replyInput.updateGlobalClose();
				replyInput.showHint(hint);
			} else {
				StringFormatter.showToast(ResourceIds.StringIds.reply_not_allowed);
			}
			break;
		}
		case 2: {
			replyInput.recycleRootView();
			break;
		}
		case 3: {
			// 长按自己删除回帖
			long replyUserId = Long.parseLong(reply.author.userId);
			// Both user ids are parsed as numbers, so a non-numeric id throws. The menu opens only
			// when the sub-reply's author is the logged-in user.
			if (LoginManager.getLoginUser() != null) {
				long currentUserId = Long.valueOf(LoginManager.getLoginUser().userId);
				if (replyUserId == currentUserId) {
					showSubReplyMenu(item, reply);
				}
			}
		}
		}
	}

	private void showSubReplyMenu(ListItem item, final CommentModel reply) {
		PopupMenuHelper.MenuOptions options = new PopupMenuHelper.MenuOptions();
		// The popup anchors on the avatar inside the row found for item, so that row must be on
		// screen or the lookup fails.
		View chotView = PageUtils.findViewForItem(listView, item);
		View buttonView = chotView.findViewById(ResourceIds.ViewIds.avatar);
		options.anchorView = buttonView;
		options.menu = new ActionMenu(getAppContext());
		((Activity) getAppContext()).getMenuInflater().inflate(
				ResourceIds.MenuIds.reply_menu, options.menu);
		// With moderate and report removed, onItemChosen deletes the sub-reply whichever remaining
		// item is chosen.
		options.menu.removeItem(ResourceIds.ViewIds.menu_moderate);
		options.menu.removeItem(ResourceIds.ViewIds.menu_report);
		options.listener = new ActionDialog.ActionListener() {

			@Override
			public void onDismiss(ActionDialog dialog) {
			}

			@Override
			public void onItemChosen(ActionDialog dialog, MenuItem menuItem) {
				// 删除回帖
				deleteSubReply(reply);
			}
		};
		showPopupMenu(options);
	}

	@Override
	protected void getManager() {
		// This base-class hook just loads the current page of sub-replies.
		loadReplies();
	}

	@Override
	protected ListView getListView() {
		return listView;
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		// paginator is null-checked; when present, its state is reset before loadReplies reads the
		// page index.
		if (paginator != null) paginator.getState().reset();
		getManager();
	}

	private void loadReplies() {
		final int curPage = getPageIndex();
		final int pageSize = getPageSize();

		// The offset is page index times page size: page 2 with size 20 asks for items starting at
		// 40.
		TopicApi.listReplyAnswers(
				topic.id, curPage * pageSize, pageSize, new KTNetRequestAdapter() {

					public void onNetRequestComplete(KTNetRequest request,
							boolean successful, Object successObject,
							Object errorObject) {

						// A response that arrives after the page is destroyed is dropped without
						// touching any views.
						if (!isDestroyed()) {
							unblockInput();

							// The pull-to-refresh view is told the refresh is complete on both
							// success and failure.
							PullRefreshView refreshView = (PullRefreshView) getRootView()
									.findViewById(ResourceIds.ViewIds.FRAMEWORK_PULLREFRESH_VIEW);
							refreshView.onRefreshComplete();

							Pagination pagination = null;
							if (successful) {
								pagination = (Pagination) successObject;
								final ArrayList<TopicSummaryModel> replies = pagination.getItems();

								setReplies(replies, curPage);
								showContainer();
							} else {
								KTError error = (KTError) errorObject;
								StringFormatter.showToast(error.description);
								showContainerNow();
							}

							// On failure, pagination is null and the error flag is true.
							onPageLoaded(pagination, !successful, pageSize);
						}
					}
				});
	}
}
