/*
 * Shows one reply with its sub-replies and a text panel for answering it. The constructor reads
 * the answer id and an optional soft-input flag from the data map. onViewAttached builds the input
 * bar and starts getManager, whose success callback stores the loaded detail in reply, fills and
 * wires the header views and then fills the list. The reply field is shared state: header clicks
 * and list-item actions set its targetAnswerId and targetUser, and sendReply reads them when it
 * posts. Like and unlike notifications refresh the like button, and deletes and new sub-replies
 * are broadcast through NotificationCenter.
 */
package com.elmetia.account;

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

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.DensityUtil;
import com.elmetia.cell.ReplyItem;
import com.elmetia.image.ImageLoader;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.reply.ModeratePage;
import com.elmetia.reply.ReplyDetailPage;
import com.elmetia.reply.ReportTopicController;
import com.elmetia.reply.TopicActions;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ChatInputPanel;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.core.ui.ScreenInfo;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.bitmap.BitmapManager;
import com.elmetia.login.LoginManager;
import com.elmetia.model.CommentModel;
import com.elmetia.model.ReplyAnswerDetail;
import com.elmetia.model.ReplyModel;
import com.elmetia.model.TopicModel;
import com.elmetia.open.KTError;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.tools.Tools;
import com.elmetia.ui.DialogUtils;
import com.elmetia.widget.ActionButton;
import com.elmetia.widget.ControllerManager;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.menu.ActionDialog;
import com.elmetia.widget.menu.ActionMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;

import org.json.JSONObject;

public class ReplyDetail extends PageController
implements View.OnClickListener, ItemActionListener, ChatInputPanel.OnSendListener, Observer {

	/**
	 * Wraps the ViewFlipper input container; it is created in onViewAttached and released in
	 * onDestroy.
	 */
	private ControllerManager inputBar;
	private ChatInputPanel inputController;
	/**
	 * Id of the sub-reply the page was opened for; it is sent with the detail request and then
	 * copied into reply.targetAnswerId so that answer is scrolled to and highlighted.
	 */
	private Long replyAnswerId;

	private ListView listView;
	/**
	 * Index of the loaded sub-reply whose id equals targetAnswerId; it stays 0 when none matches,
	 * so the list then scrolls to position 0.
	 */
	private int selectedPosition;
	/**
	 * Null until the detail request succeeds; the header listeners that use it are bound only
	 * after it is set.
	 */
	private ReplyModel reply;
	private View headerView;
	private View actionView;
	private ActionButton likeView;
	/**
	 * Stays false when the data map has no isShowSoftInput key.
	 */
	private boolean showSoftInput;

	public ReplyDetail(Context context, Intent intent,HashMap<String,Object> data) {
		super(context, intent);
		// The map must hold this value as a Long, or the cast throws; a missing key leaves the
		// field null.
		replyAnswerId = (Long) data.get("replyAnswerId");
		if(data.containsKey("isShowSoftInput")) {
			showSoftInput = (Boolean) data.get("isShowSoftInput");
		}
	}

	@Override
	protected void configure(PageOptions options) {
		super.configure(options);
		options.layoutRes = ResourceIds.LayoutIds.replyDetailPage;
	}

	@Override
	protected View createTitlebar(Context context) {
		ToolbarFactory.ToolbarOptions opts = new ToolbarFactory.ToolbarOptions();
		opts.showBackButton = true;
		View titlebar = ToolbarFactory.inflateToolbar(getAppContext(), this, opts);
		return titlebar;
	}

	@Override
	protected void onViewAttached(Context activity, View contentView) {
		super.onViewAttached(activity, contentView);
		listView = (ListView) contentView.findViewById(ResourceIds.ViewIds.replyList);

		ViewGroup ctrlWrapper = (ViewGroup) contentView.findViewById(ResourceIds.ViewIds.inputContainer);

		// The chat input panel is pushed as the first controller of this manager, so it is what
		// the flipper shows.
		inputBar = new ControllerManager(activity, (ViewFlipper) ctrlWrapper);

		HashMap<String, Object> inputItem = new HashMap<String, Object>();
		// Passed to ChatInputPanel in its options map under the key maxLength.
		inputItem.put("maxLength", 200);
		inputController = new ChatInputPanel(getAppContext(), inputItem, this);
		inputBar.push(getAppContext(), inputController, null, null);

		// Loading blocks input and fires the request; the container is shown at once so the page
		// is visible while the response is pending.
		startLoading();
		showContainer();
	}


	@Override
	public void onDestroy(Context context) {
		// Null when the view was never attached, so there is nothing to release.
		if (inputBar != null) {
			inputBar.release(context);
		}
		super.onDestroy(context);
	}

	private void startLoading() {
		// Input stays blocked until the request callback calls unblockInput.
		blockInput();
		getManager();
	}

	private void bindHeaderListeners() {
		headerView.findViewById(ResourceIds.ViewIds.moreButton).setOnClickListener(this);
		headerView.findViewById(ResourceIds.ViewIds.likeButton).setOnClickListener(this);
		headerView.findViewById(ResourceIds.ViewIds.replyButton).setOnClickListener(this);

		headerView.findViewById(ResourceIds.ViewIds.avatar).setOnClickListener(this);
		headerView.findViewById(ResourceIds.ViewIds.nickname).setOnClickListener(this);
		headerView.findViewById(ResourceIds.ViewIds.time).setOnClickListener(this);
		headerView.findViewById(ResourceIds.ViewIds.content).setOnClickListener(this);

		// Both touch listeners hide the input panel and return false, so the touch still reaches
		// normal clicks and scrolling.
		headerView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//隐藏输入面板
				inputController.recycleRootView();
				return false;
			}
		});

		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//隐藏输入面板
				inputController.recycleRootView();
				return false;
			}
		});

		actionView.findViewById(ResourceIds.ViewIds.allRepliesButton).setOnClickListener(this);
		actionView.findViewById(ResourceIds.ViewIds.topicButton).setOnClickListener(this);
	}

	private void flushPendingNotifications () {
		// Inflates the header and action views, adds them to the list and fills the header from
		// reply. It runs once per successful load and before showReplies, which calls setAdapter
		// after these headers are in place.
		headerView = (ViewGroup)View.inflate(AppContext.getContext(), ResourceIds.LayoutIds.replyDetailHeader, null);
		actionView = View.inflate(AppContext.getContext(), ResourceIds.LayoutIds.replyDetailActions, null);

		listView.addHeaderView(headerView);
		listView.addHeaderView(actionView);

		headerView.findViewById(ResourceIds.ViewIds.headerBadge).setVisibility(View.GONE);
		// Headers are already added, so bindHeaderListeners still finds its views even when this
		// returns early with an unfilled header.
		if (reply == null)
			return;

		ImageView authorAvatarView = (ImageView)headerView.findViewById(ResourceIds.ViewIds.avatar);
		ImageLoader authorIImageLoader = new ImageLoader(authorAvatarView, BitmapManager.getAvatarConfig());
		// For an empty (deleted) reply the header shows no avatar URL, "..." as the name, an empty
		// time and the deleted-reply text.
		PageUtils.loadAvatar(reply.isEmpty() ? null : reply.getUser().headUrl, authorIImageLoader, authorAvatarView, false);

		TextView authorNameView = (TextView)headerView.findViewById(ResourceIds.ViewIds.nickname);
		authorNameView.setText(reply.isEmpty() ? "..." : reply.getUser().nickname);

		TextView postTimeView = (TextView)headerView.findViewById(ResourceIds.ViewIds.time);
		long createTime = reply.createTime;
		// createTime is in seconds; the long literal makes the product a long in milliseconds,
		// e.g. 1500 becomes 1,500,000.
		String time = reply.isEmpty() ? "" : String.valueOf(Tools.formatTime(getAppContext(), createTime * 1000l));
		postTimeView.setText(time);

		KTEmojiText replyContent = (KTEmojiText)headerView.findViewById(ResourceIds.ViewIds.content);
		if (reply.isEmpty()) {
			replyContent.setText(ResourceIds.StringIds.replyDeleted);
		} else {
			replyContent.setVisibility(View.VISIBLE);
			replyContent.setEmojiText(reply.content.trim());
		}

		List<String> images = reply.getImages();
		ImageView images11 = (ImageView)headerView.findViewById(ResourceIds.ViewIds.singleImage);
		View images1N = headerView.findViewById(ResourceIds.ViewIds.multi_image);

		// bindImageViews chooses between the single-image and multi-image views; with a null or
		// empty list both are hidden.
		if (images != null && !images.isEmpty()) {
			ImageLoader tool = new ImageLoader(images11, BitmapManager.getImageConfig(), ScreenInfo.contentWidth);
			tool.setBackgroundColor(-1);
			PageUtils.bindImageViews(images, images11, images1N, false, ScreenInfo.contentWidth, tool);
		} else {
			images11.setVisibility(View.GONE);
			images1N.setVisibility(View.GONE);
		}

		likeView = new ActionButton(getAppContext(), headerView.findViewById(ResourceIds.ViewIds.likeButton));
		likeView.setIcon(ResourceIds.DrawableIds.likeIcon);
		likeView.setCount(reply.likeCount);
		// Any liked value above 0 counts as liked here.
		likeView.setChecked(getAppContext(), reply.liked > 0, false);
		likeView.getView().setVisibility(View.VISIBLE);

		ActionButton replyView = new ActionButton(getAppContext(), headerView.findViewById(ResourceIds.ViewIds.replyButton));
		replyView.setIcon(ResourceIds.DrawableIds.replyIcon);
	}

	private void showReplies (ArrayList<CommentModel> replies, boolean isInit) {
		// A null list is treated as empty, which still creates an empty adapter on the first call.
		int count = replies == null ? 0 : replies.size();
		ArrayList<ListItem> result = new ArrayList<ListItem>();

		for (int idx = 0; idx < count; idx++) {
			CommentModel reply = replies.get(idx);
			result.add(new ReplyItem(this, reply));
			// Only on the first fill: the sub-reply that matches the opened id becomes the reply
			// target, its author's nickname goes into the input hint, and when the soft-input flag
			// is set and replies are allowed the panel gets the same updateGlobalClose call a tap
			// on reply makes.
			if (isInit && reply.id == this.reply.targetAnswerId) {
				selectedPosition = idx;
				this.reply.targetUser = reply.author;
				inputController.showHint(this.reply.targetUser.nickname);
				if(showSoftInput && this.reply.canReply()) {
					inputController.updateGlobalClose();
				}
			}
		}

		if (!isInit) {
			// The list adapter is a HeaderViewListAdapter because of the two headers, so the
			// ItemAdapter is unwrapped from it; this branch relies on an earlier call with isInit
			// true having set that adapter.
			ItemAdapter adapter = (ItemAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
			adapter.addItems(result);
			adapter.notifyDataSetChanged();
		} else {
			ItemAdapter adapter = new ItemAdapter(getAppContext(), listView, result);
			listView.setAdapter(adapter);

			// The selected row is placed 50dp below the top of the list.
			int topPadding = DensityUtil.dip2px(getAppContext(),50.0f);
			listView.setSelectionFromTop(this.selectedPosition,topPadding);

			// Items are looked up by the string form of their id, the same key removeItem uses in
			// deleteSubReply.
			ListItem highlighted = adapter.findItem(this.reply.targetAnswerId+"");
			if (highlighted != null) {
				highlighted.onEvent(0, 1, null);
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void getManager() {
		TopicApi.getReplyAnswerDetail(this.replyAnswerId, (KTNetRequestListener) new KTNetRequestAdapter() {

			@Override
			public void onNetRequestComplete(KTNetRequest request,
					boolean successful, Object object, Object errorInfo) {
				// The page may have been closed before the response arrived; in that case no views
				// are touched.
				if (isDestroyed()) {
					return;
				}

				unblockInput();
				if (successful) {
					ReplyAnswerDetail detail = (ReplyAnswerDetail)object;
					ArrayList<CommentModel> replies = detail.answers;

					reply = detail;
					// Must be set before showReplies, which compares each answer id with
					// targetAnswerId to find the row to select.
					reply.targetAnswerId = replyAnswerId;

					// Order matters: headers are inflated and filled, then their children get
					// listeners, then the adapter is set under them.
					flushPendingNotifications();
					bindHeaderListeners();
					showReplies(replies, true);
					showContainer();

				} else {
					KTError err = (KTError)errorInfo;
					StringFormatter.showToast(err.description);
					// On failure only the error text is shown; no headers or adapter are created.
					showContainerNow();
				}
			}
		});
	}

	@Override
	protected String[] getNotificationNames() {
		return new String[]{"kt.likedreply","kt.unlikedreply"};
	}

	@Override
	public void handleNotification(Notification notification) {
		super.handleNotification(notification);
		// Both notifications re-read likeCount and liked from reply, so the button shows whatever
		// state the model holds when the notification arrives.
		if(notification.matches("kt.likedreply")) {
			likeView.setCount(reply.likeCount);
			likeView.setChecked(getAppContext(), reply.liked > 0, true);
		} else if(notification.matches("kt.unlikedreply")) {
			likeView.setCount(reply.likeCount);
			likeView.setChecked(getAppContext(), reply.liked > 0, true);
		}
	}

	@Override
	public void onItemAction(ListItem cell, int action, Object model) {
		CommentModel replyAnswer = (CommentModel)model;
		// Action codes from a list item: 0 opens the author's profile, 1 targets that answer for a
		// reply, 2 hides the input panel, and 3 opens the delete menu.
		switch (action) {
		case 0: {
			PageUtils.openUserProfile(this, replyAnswer.author);
			break;
		}

		case 1: {
			if(reply.canReply()) {
				reply.targetAnswerId = replyAnswer.id;
				reply.targetUser = replyAnswer.author;
				String hint = AppContext.getContext().getString(ResourceIds.StringIds.replyTo)
						+ " " + replyAnswer.author.nickname + ":";
				inputController.updateGlobalClose();
				inputController.showHint(hint);
			} else {
				StringFormatter.showToast(ResourceIds.StringIds.replyNotAllowed);
			}
			break;
		}
		case 2: {
			inputController.recycleRootView();
			break;
		}
		case 3: {
			// The menu appears only when a user is logged in and that user's numeric id equals the
			// answer author's; otherwise nothing happens.
			long createId = Long.parseLong(replyAnswer.author.userId);
			if(LoginManager.getLoginUser() != null) {
				long userId = Long.valueOf(LoginManager.getLoginUser().userId);
				if (createId == userId) {
					showSubReplyMenu(cell,replyAnswer);
				}
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == ResourceIds.ViewIds.likeButton) {
			// Only a liked value of exactly 1 unlikes; any other value sends a like.
			if (reply.liked == 1) { //reply liked
				TopicActions.unlikeReply(getAppContext(), reply, this);
			} else {
				TopicActions.likeReply(getAppContext(), reply, this);
			}
		} else if (id == ResourceIds.ViewIds.avatar) { //replier avatar
			PageUtils.openUserProfile(this, reply.author);
		} else
			if (id == ResourceIds.ViewIds.nickname || id == ResourceIds.ViewIds.time
				|| id == ResourceIds.ViewIds.content || id == ResourceIds.ViewIds.replyButton) {
			if (reply.canReply()) {
				inputController.updateGlobalClose();
				inputController.applyStatusBarMargin();
				// Tapping the reply itself targets the main reply: target answer 0 and no target
				// user, so sendReply posts with 0 as the answer id.
				reply.targetAnswerId = 0L;
				reply.targetUser = null;
			} else {
				StringFormatter.showToast(ResourceIds.StringIds.replyNotAllowed);
			}

		} else if (id == ResourceIds.ViewIds.moreButton) {
			PopupMenuHelper.MenuOptions opt = new PopupMenuHelper.MenuOptions();
			opt.anchorView = v;
			opt.gravity = Gravity.RIGHT | Gravity.TOP;
			opt.menu = new ActionMenu(getAppContext());
			((Activity)getAppContext()).getMenuInflater().inflate(ResourceIds.MenuIds.replyMenu, opt.menu);
			// Delete is kept only for the reply's author, and Moderate only for a logged-in user
			// whose role is not 0.
			if(!reply.author.isCurrentUser()) {
				opt.menu.removeItem(ResourceIds.ViewIds.menuDelete);
			}
			if(LoginManager.getLoginUser() == null || LoginManager.getLoginUser().role == 0) {
				opt.menu.removeItem(ResourceIds.ViewIds.menuModerate);
			}
			opt.listener = new ActionDialog.ActionListener() {
				@Override
				public void onDismiss(ActionDialog menu) {
				}

				@Override
				public void onItemChosen(ActionDialog dialog, MenuItem item) {
					int id = item.getItemId();
					if (id == ResourceIds.ViewIds.menuReport) {
						showMoreMenu();
						
					} else if (id == ResourceIds.ViewIds.menuDelete) {
						deleteReply();
						
					} else if (id == ResourceIds.ViewIds.menuModerate) {
						HashMap<String, Object> args = new HashMap<String, Object>();
						args.put("model", reply);
						// The moderate page receives the reply model together with type 3.
						args.put("type", 3);
						ModeratePage page = new ModeratePage(getAppContext(), null, args);
						pushController(getAppContext(), page);
					} 
				}
			};

			showPopupMenu(opt);
			
		} else if (id == ResourceIds.ViewIds.allRepliesButton) {
			//all replies button
			HashMap<String,Object> args = new HashMap<String,Object>(1);
			// The target is reset to 0 before the shared model is handed to the full reply page.
			reply.targetAnswerId = 0L;
			args.put("model", reply);
			args.put("isShowSoftInput", false);
			ReplyDetailPage replyDetail = new ReplyDetailPage(getAppContext(),null,args);
			present(replyDetail);

		} else if (id == ResourceIds.ViewIds.topicButton) {
			//topic button
			TopicModel ktTopic = new TopicModel() {
				@Override
				public boolean isHidden() {
					return false;
				}
			};
			ktTopic.id = reply.topicId;

			PageUtils.openTopicDetail(getAppContext(), this, ktTopic);
		}
	}

	private void showSubReplyMenu(ListItem cell,final CommentModel replyAn) {

		PopupMenuHelper.MenuOptions opt = new PopupMenuHelper.MenuOptions();
		View ancherView = PageUtils.findViewForItem(listView, cell);
		// The menu is anchored to the avatar inside the list row that shows the given item.
		ancherView = ancherView.findViewById(ResourceIds.ViewIds.avatar);
		opt.anchorView = ancherView;

		opt.menu = new ActionMenu(getAppContext());
		((Activity)getAppContext()).getMenuInflater().inflate(ResourceIds.MenuIds.replyMenu, opt.menu);
		opt.menu.removeItem(ResourceIds.ViewIds.menuModerate);
		opt.menu.removeItem(ResourceIds.ViewIds.menuReport);

		opt.listener = new ActionDialog.ActionListener() {
			@Override
			public void onDismiss(ActionDialog menu) {
			}

			@Override
			public void onItemChosen(ActionDialog dialog, MenuItem item) {
				// Any chosen item leads to deleteSubReply, since the only check is made before
				// this menu opens.
				deleteSubReply(replyAn);
			}
		};

		showPopupMenu(opt);
	}

	private void deleteSubReply(final CommentModel replyAn) {
		// checkLogin returning false stops here, before any dialog is shown.
		if (!PageUtils.checkLogin(this)) {
			return;
		}

		Context context = getAppContext();
		String message = context.getString(ResourceIds.StringIds.confirmDelete);

		DialogUtils.showConfirmDialog(context, null, message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Input stays blocked until the delete callback runs; the request id is registered
				// with the page through addRequestTag.
				blockInput();
				int reqId = TopicApi.deleteReplyAnswer(replyAn.id, new KTNetRequestAdapter() {

					@Override
					public void onNetRequestComplete(KTNetRequest request,boolean successful, Object object, Object errorInfo) {

						unblockInput();
						if (successful) {
							ItemAdapter adapter = (ItemAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
							// On success the row is removed locally and kt.deletedsubreply is
							// posted; the list is not reloaded.
							adapter.removeItem(replyAn.id + "");
							adapter.notifyDataSetChanged();
							NotificationCenter.post("kt.deletedsubreply");
						} else {
							KTError err = (KTError)errorInfo;
							StringFormatter.showToast(err.description);
						}
					}
				});
				addRequestTag(reqId);

			}
		}, true);
	}


	private void showMoreMenu() {
		if (!PageUtils.checkLogin(this)) {
			return;
		}
		HashMap<String,Object> bundle = new HashMap<String, Object>();
		bundle.put("reportId", reply.id);
		bundle.put("type", "reportTopicReply");
		ReportTopicController reportView = new ReportTopicController(getAppContext(),null,bundle);
		pushController(getAppContext(), reportView);
	}

	private void deleteReply() {
		if (!PageUtils.checkLogin(this)) {
			return;
		}

		Context context = getAppContext();
		String message = context.getString(ResourceIds.StringIds.confirmDelete);
		DialogUtils.showConfirmDialog(context, null, message,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				blockInput();
				// Deletes the main reply; on success kt.deletedreply is posted with the reply as
				// its data before showWithAnimation is called with null arguments.
				int reqId = TopicApi.deleteTopicReply(reply.topicId, reply.id, new KTNetRequestAdapter() {
					@Override
					public void onNetRequestComplete(KTNetRequest request, boolean successful, Object object, Object errorInfo) {
						unblockInput();

						if (successful) {
							Notification notice = new Notification("kt.deletedreply");
							notice.data = reply;
							NotificationCenter.post(notice);
							showWithAnimation(getAppContext(), null, null);
						} else {
							KTError err = (KTError)errorInfo;
							StringFormatter.showToast(err.description);
						}
					}
				});
				addRequestTag(reqId);
			}
		}, true);
	}

	private void sendReply(final String content) {
		// The target answer id is 0 for the main reply or the id picked in onItemAction. On
		// success a local sub-reply is built from reply_answer_id (optLong gives 0 when the key is
		// absent), the current time in seconds and the logged-in user, then appended through
		// showReplies with isInit false. An error is shown only when errorInfo is not null.
		int reqId = TopicApi.createReplyAnswer(reply.id, content, reply.targetAnswerId, new KTNetRequestAdapter() {

			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean successful, Object object, Object errorInfo) {
				if (successful) {
					JSONObject json = (JSONObject)object;
					ArrayList<CommentModel> result = new ArrayList<CommentModel>(1);
					CommentModel subReply = new CommentModel();
					subReply.createTime = System.currentTimeMillis() / 1000l;
					subReply.author = LoginManager.getLoginUser();
					subReply.targetUser = reply.targetUser;
					subReply.id = json.optLong("reply_answer_id");
					subReply.content = content;
					result.add(subReply);
					showReplies(result, false);
					NotificationCenter.post("kt.createsubreply");
				} else {
					if(errorInfo != null) {
						PageUtils.showKTError(errorInfo);
					}
				}
			}
		});
		addRequestTag(reqId);
	}

	@Override
	public void onSend(String msg) {
		// Called by ChatInputPanel with the typed text; the text goes to sendReply unchanged.
		sendReply(msg);
	}
}
