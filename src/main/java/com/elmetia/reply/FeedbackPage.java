/*
 * Lists every draft from DraftFactory.getAll as a DraftItem row. The whole adapter is rebuilt on
 * attach, on each later onShow, on each of the three notifications, and after a resend or a
 * confirmed delete. Rows report taps through onItemAction with an action number and the draft.
 * Open and resend check for status 0 there, and the row hides resend and delete for any other
 * status.
 */
package com.elmetia.reply;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.community.Draft;
import com.elmetia.community.DraftFactory;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.Tools;
import com.elmetia.ui.DialogUtils;
import com.lanvotec.notification.Notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The drafts box (profile menu): topics and replies not sent yet or still being sent. A draft can be opened
 * again in the compose page, sent again, or deleted.
 */
public class FeedbackPage extends PageController implements ItemActionListener {

	private ListView listView;

	public FeedbackPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
	}

	@Override
	protected void configure(PageOptions options) {
		super.configure(options);
		options.layoutRes = ResourceIds.LayoutIds.drafts_page;
	}

	@Override
	protected String[] getNotificationNames() {
		// Any of these notifications triggers handleNotification, which reloads the list.
		return new String[] { "kt.queuedtask.execute.complete", "kt.createdtopic", "kt.createdreply" };
	}

	@Override
	protected View createTitlebar(Context context) {
		ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
		options.titleText = context.getString(ResourceIds.StringIds.drafts_title);
		options.showBackButton = true;
		return ToolbarFactory.inflateToolbar(context, this, options);
	}

	@Override
	protected void onViewAttached(Context context, View view) {
		super.onViewAttached(context, view);
		listView = (ListView) view.findViewById(ResourceIds.ViewIds.drafts_list);
		listView.setEmptyView(view.findViewById(ResourceIds.ViewIds.drafts_empty));
		// The empty view replaces the list while DraftFactory returns no drafts.
		showDrafts();
		showContainer();
	}

	@Override
	public void onShow(Context context) {
		super.onShow(context);
		// listView is null until onViewAttached, so an earlier onShow does nothing. Later calls
		// reload the list from DraftFactory.
		if (listView != null)
			showDrafts();
	}

	private void showDrafts() {
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		List<Draft> drafts = DraftFactory.getAll();
		for (Draft draft : drafts)
			items.add(new DraftItem(this, draft));
		// A new adapter each time replaces every row, so saved, removed or re-posted drafts show
		// at once.
		listView.setAdapter(new ItemAdapter(getAppContext(), listView, items));
	}

	@Override
	protected void handleNotification(Notification n) {
		super.handleNotification(n);
		// Same null guard as onShow, for notifications arriving before the view exists.
		if (listView != null)
			showDrafts();
	}

	@Override
	public void onItemAction(ListItem item, int action, Object data) {
		final Draft draft = (Draft) data;
		switch (action) {
		case 1: {
			// A draft with any other status, shown as sending, cannot be reopened.
			if (draft.status != 0)
				return;
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("draft", draft);
			// The same Draft object goes to DraftController, which edits it in place and saves or
			// removes it when closed.
			pushController(getAppContext(), new DraftController(getAppContext(), new Intent(), params));
			break;
		}
		case 2:
			if (draft.status == 0) {
				// The list is rebuilt right after posting. A draft whose status is not 0 is
				// ignored.
				TopicActions.postDraft(draft);
				showDrafts();
			}
			break;
		case 3: {
			Context context = getAppContext();
			// The draft is removed only once the dialog's click listener runs, then the list is
			// rebuilt.
			DialogUtils.showConfirmDialog(context, null, context.getString(ResourceIds.StringIds.draft_delete_confirm),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DraftFactory.remove(draft);
							showDrafts();
						}
					}, true);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public int[] getAdapterViewIds() {
		// The same list that showDrafts fills.
		return new int[] { ResourceIds.ViewIds.drafts_list };
	}

	/** A row of the drafts box; fires 1 open, 2 send again, 3 delete (data = the draft). */
	static class DraftItem extends ListItem {

		/**
		 * Also serves as the row's key source and model.
		 */
		private final Draft draft;

		static class Holder {
			TextView text;
			TextView status;
			TextView time;
			View resend;
			View delete;
		}

		DraftItem(ItemActionListener listener, Draft draft) {
			this.draft = draft;
			setActionListener(listener);
		}

		@Override
		protected int getLayoutId() {
			return ResourceIds.LayoutIds.draft_item;
		}

		@Override
		protected Object createViewHolder(View view) {
			Holder holder = new Holder();
			holder.text = (TextView) view.findViewById(ResourceIds.ViewIds.draft_item_text);
			holder.status = (TextView) view.findViewById(ResourceIds.ViewIds.draft_item_status);
			holder.time = (TextView) view.findViewById(ResourceIds.ViewIds.draft_item_time);
			holder.resend = view.findViewById(ResourceIds.ViewIds.draft_item_resend);
			holder.delete = view.findViewById(ResourceIds.ViewIds.draft_item_delete);
			return holder;
		}

		@Override
		protected void bindView(Object h, boolean isScrolling) {
			Holder holder = (Holder) h;
			Context context = holder.text.getContext();
			// The title is preferred; a draft with no title shows its content. With 2 images and
			// content "hi", the row reads "[" + draft_images formatted with 2 + "] hi".
			String text = !TextUtils.isEmpty(draft.title) ? draft.title : draft.content;
			int images = draft.images == null ? 0 : draft.images.size();
			if (images > 0)
				text = "[" + context.getString(ResourceIds.StringIds.draft_images, images) + "] " + (text == null ? "" : text);
			holder.text.setText(text);
			// Status 0 shows the reply or topic label by type, and any other status shows the
			// sending label.
			holder.status.setText(draft.status == 0 ? (draft.type == Draft.TYPE_REPLY
					? ResourceIds.StringIds.draft_status_reply : ResourceIds.StringIds.draft_status_topic)
					: ResourceIds.StringIds.draft_status_sending);
			holder.time.setText(Tools.formatTime(context, draft.time));
			// Resend and delete appear only for status 0, which backs the status checks in
			// onItemAction.
			holder.resend.setVisibility(draft.status == 0 ? View.VISIBLE : View.GONE);
			holder.delete.setVisibility(draft.status == 0 ? View.VISIBLE : View.GONE);
		}

		@Override
		protected void bindListeners(Object h) {
			Holder holder = (Holder) h;
			holder.resend.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onSingleClick(View v) {
					notifyAction(2, draft);
				}
			});
			holder.delete.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onSingleClick(View v) {
					notifyAction(3, draft);
				}
			});
			holder.text.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onSingleClick(View v) {
					// Only the text opens the draft, not the whole row.
					notifyAction(1, draft);
				}
			});
		}

		@Override
		public String getKey() {
			// Rows are keyed by draft id.
			return draft.id;
		}

		@Override
		public BaseModel getModel() {
			return draft;
		}
	}
}
