/*
 * Shows the message box as a paged list whose adapter rows stay in step with the messages field;
 * every add, insert, removal and clear changes both. The first page loads when the view attaches.
 * Later pages ask for messages after the id of the last message held. Each time the page is shown
 * again, it fetches messages newer than the first one and puts them on top. addMessages marks
 * unread non-reward messages as read locally and reports their ids in one call. Row actions report
 * a click, then open a link, claim a reward, delete after confirmation, or open a topic or
 * collection.
 */
package com.elmetia.message.inbox;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.elmetia.cell.ActivityItem;
import com.elmetia.cell.MessageCell;
import com.elmetia.core.BitFlags;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.api.GameApi;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PaginatedPage;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.model.Collection;
import com.elmetia.model.MessageModel;
import com.elmetia.model.Pagination;
import com.elmetia.model.TopicModel;
import com.elmetia.model.TopicSummaryModel;
import com.elmetia.reply.CollectionDetailController;
import com.elmetia.reply.TopicReplyController;
import com.elmetia.res.ResourceIds;
import com.elmetia.reward.RewardApi;
import com.elmetia.tools.StringFormatter;
import com.elmetia.ui.DialogUtils;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The message box (game/msgbox/*): system messages (rewards to claim, notices, links, topics, collections) and
 * community events, newest first. Opening the box marks its unread messages read; a message's action opens what
 * it points at; a long press deletes it; the title button empties the box.
 */
public class MessageBoxController extends PaginatedPage implements ItemActionListener {

	private ListView listView;
	/**
	 * Kept in the same order as the list rows, newest first. Index 0 is the lower bound for
	 * loadLatest, and the last entry is the paging cursor.
	 */
	private final ArrayList<MessageModel> messages = new ArrayList<MessageModel>();

	public MessageBoxController(Context context, Intent intent) {
		super(context, intent);
	}

	@Override
	protected void configure(PageOptions options) {
		super.configure(options);
		options.layoutRes = ResourceIds.LayoutIds.message_box_page;
	}

	@Override
	protected View createTitlebar(Context context) {
		ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
		options.titleText = context.getString(ResourceIds.StringIds.message_box_title);
		options.showBackButton = true;
		options.addButton(ResourceIds.DrawableIds.message_box_empty, new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				confirmEmpty();
			}
		});
		return ToolbarFactory.inflateToolbar(context, this, options);
	}

	@Override
	protected void onViewAttached(Context context, View view) {
		super.onViewAttached(context, view);
		listView = (ListView) view.findViewById(ResourceIds.ViewIds.message_list);
		listView.setEmptyView(view.findViewById(ResourceIds.ViewIds.message_empty));
		// The adapter starts empty. Every later change gets it back through
		// ItemAdapter.from(listView).
		listView.setAdapter(new ItemAdapter(getAppContext(), listView, new ArrayList<ListItem>()));
		setupPagination(listView);
		// Input stays blocked until the first page's reply reaches the callback in getManager.
		blockInput();
		refresh();
		// the box is being read: the home page's message button loses its badge
		BitFlags.setFlag(1, false);
	}

	@Override
	public void onShow(Context context) {
		super.onShow(context);
		// loadLatest reads messages.get(0), so an empty list skips it; the first page has not
		// arrived yet in that case.
		if (!messages.isEmpty())
			loadLatest();
	}

	@Override
	protected void getManager() {
		final int page = getPageIndex();
		final int pageSize = getPageSize();
		// Cursor: on page one, or with an empty list, the request sends 0. Otherwise it sends the
		// last message's id; for example, held ids 90 down to 71 send 71. A non-numeric id also
		// becomes 0.
		int last = isFirstPage(page) || messages.isEmpty() ? 0 : parseId(messages.get(messages.size() - 1).id);
		int tag = GameApi.getMessageList(last, pageSize, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				// A reply that arrives after the page is destroyed is dropped before it touches
				// any view.
				if (isDestroyed())
					return;
				unblockInput();
				Pagination pagination = null;
				if (success) {
					pagination = (Pagination) result;
					// A first-page reply replaces all rows, so a refresh does not duplicate
					// messages.
					if (isFirstPage(page)) {
						messages.clear();
						ItemAdapter.from(listView).clear();
					}
					addMessages(pagination.getItems(), false);
					showContainer();
				} else {
					PageUtils.showKTError(error);
					showContainerNow();
				}
				// On failure pagination stays null, and onPageLoaded is told about the error and
				// the requested page size.
				onPageLoaded(pagination, !success, pageSize);
			}
		});
		addRequestTag(tag);
	}

	/** Messages that came after the newest one shown go on top. */
	private void loadLatest() {
		int tag = GameApi.getLatestMessages(messages.get(0).id, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				// Failures are silent here; only a successful reply adds rows.
				if (!isDestroyed() && success)
					addMessages(((Pagination) result).getItems(), true);
			}
		});
		addRequestTag(tag);
	}

	private void addMessages(ArrayList<TopicSummaryModel> models, boolean onTop) {
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		ArrayList<MessageModel> added = new ArrayList<MessageModel>();
		StringBuilder unread = new StringBuilder();
		for (TopicSummaryModel m : models) {
			MessageModel msg = (MessageModel) m;
			added.add(msg);
			// The four community types (topic, like_topic, reply, like_reply) get MessageCell
			// rows; every other type gets an ActivityItem row.
			items.add(isCommunityEvent(msg) ? new MessageCell(this, msg) : new ActivityItem(this, msg));
			// Status "0" is unread. Reward messages are left unread. Other unread messages are set
			// to "1" here and their ids joined with commas; for example, ids 12 and 15 give
			// "12,15".
			if ("0".equals(msg.status) && !"reward".equals(msg.type)) {
				if (unread.length() > 0)
					unread.append(',');
				unread.append(msg.id);
				msg.status = "1";
			}
		}
		ItemAdapter adapter = ItemAdapter.from(listView);
		if (onTop) {
			// Newer messages go to index 0 of both the field and the adapter, which keeps the
			// newest first.
			messages.addAll(0, added);
			adapter.insertItems(items, 0);
		} else {
			messages.addAll(added);
			adapter.addItems(items);
		}
		// One read report per batch, with no callback. The local status is already "1" even if the
		// report fails.
		if (unread.length() > 0)
			GameApi.readMessages(unread.toString(), null);
	}

	private static boolean isCommunityEvent(MessageModel msg) {
		return "topic".equals(msg.type) || "like_topic".equals(msg.type) || "reply".equals(msg.type)
				|| "like_reply".equals(msg.type);
	}

	/**
	 * A null or non-numeric id gives 0, and the cursor, topic ids and collection ids all use that
	 * 0.
	 */
	private static int parseId(String id) {
		try {
			return Integer.parseInt(id);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public void onItemAction(final ListItem item, int action, Object data) {
		if (data instanceof MessageModel) {
			final MessageModel msg = (MessageModel) data;
			// Actions 6 and 0 are not reported as clicks. Every other action on a message is
			// reported before it is handled.
			if (action != 6 && action != 0)
				GameApi.clickMessage(msg.id, null);
			switch (action) {
			case 3:
			case 5:
				// Actions 3 and 5 both open the target as a url, and do nothing if the target is
				// empty.
				if (!TextUtils.isEmpty(msg.target))
					StringFormatter.openUrl(msg.target);
				break;
			case 4:
				claimReward(item, msg);
				break;
			case 6:
				confirmDelete(item, msg);
				break;
			case 7:
				TopicModel topic = new TopicModel();
				// The target text is parsed as the topic id; text that cannot be parsed gives id
				// 0.
				topic.id = parseId(msg.target);
				openTopic(topic);
				break;
			case 8:
				Collection collection = new Collection();
				collection.id = Long.valueOf(parseId(msg.target));
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("model", collection);
				params.put("source", "message_box");
				pushController(getAppContext(), new CollectionDetailController(getAppContext(), null, params));
				break;
			default:
				break;
			}
		} else if (action == 0) {
			// For data that is not a message, action 0 opens a user profile, and action 1 with a
			// TopicModel opens that topic.
			PageUtils.openUserProfile(this, data);
		} else if (action == 1 && data instanceof TopicModel) {
			openTopic((TopicModel) data);
		}
	}

	private void openTopic(TopicModel topic) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("model", topic);
		pushController(getAppContext(), new TopicReplyController(getAppContext(), null, params));
	}

	private void claimReward(final ListItem item, final MessageModel msg) {
		int tag = RewardApi.claimReward(this, msg.id, false, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				if (!isDestroyed() && success) {
					// On success the row is told through event 1 and a toast is shown. A failure
					// shows nothing here.
					item.onEvent(1, 0, null);
					StringFormatter.showToast(ResourceIds.StringIds.message_reward_claimed);
				}
			}
		});
		// A tag of 0 is not registered.
		if (tag != 0)
			addRequestTag(tag);
	}

	private void confirmDelete(final ListItem item, final MessageModel msg) {
		Context context = getAppContext();
		DialogUtils.showConfirmDialog(context, null, context.getString(ResourceIds.StringIds.message_delete_confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Input stays blocked until the delete reply arrives. Only a successful
						// reply removes the message from both the field and the adapter.
						blockInput();
						addRequestTag(GameApi.deleteMessage(msg.id, new KTNetRequestAdapter() {
							@Override
							public void onNetRequestComplete(KTNetRequest request, boolean success, Object result,
									Object error) {
								if (isDestroyed())
									return;
								unblockInput();
								if (success) {
									messages.remove(msg);
									ItemAdapter.from(listView).removeItem(item);
								} else {
									PageUtils.showKTError(error);
								}
							}
						}));
					}
				}, true);
	}

	private void confirmEmpty() {
		// An empty box shows no confirmation.
		if (messages.isEmpty())
			return;
		Context context = getAppContext();
		DialogUtils.showConfirmDialog(context, null, context.getString(ResourceIds.StringIds.message_empty_confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						blockInput();
						addRequestTag(GameApi.emptyMessages(new KTNetRequestAdapter() {
							@Override
							public void onNetRequestComplete(KTNetRequest request, boolean success, Object result,
									Object error) {
								if (isDestroyed())
									return;
								unblockInput();
								if (success) {
									// The list is cleared locally only after the server confirms.
									messages.clear();
									ItemAdapter.from(listView).clear();
								} else {
									PageUtils.showKTError(error);
								}
							}
						}));
					}
				}, true);
	}

	@Override
	protected ListView getListView() {
		return listView;
	}

	@Override
	public int[] getAdapterViewIds() {
		return new int[] { ResourceIds.ViewIds.message_list };
	}
}
