/*
 * Runs the search start page. It shows a grid of hot keywords fetched from the server, a list of
 * past searches with a clear footer, and a toolbar search box. Attaching the view loads stored
 * history and starts the hot-keyword request, and its callback fills both the grid and the history
 * list. Choosing a suggestion, a hot keyword or a history entry stores it in `keyword` and then
 * calls `applyStatusBarMargin`, which pushes the topic search result page. Hiding the page sets
 * `pendingReload`, so the next `onShow` reloads history and requests hot keywords again.
 */
package com.elmetia.reply;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.cell.HistoryListItem;
import com.elmetia.cell.HotWordListItem;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.PaginatedPage;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.core.ui.ToolbarFactory.ToolbarOptions;
import com.elmetia.model.HistoryModel;
import com.elmetia.model.HotKeyword;
import com.elmetia.model.Pagination;
import com.elmetia.model.TopicSummaryModel;
import com.elmetia.open.KTError;
import com.elmetia.page.PageController.PageOptions;
import com.elmetia.res.ResourceIds.LayoutIds;
import com.elmetia.res.ResourceIds.StringIds;
import com.elmetia.res.ResourceIds.ViewIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.widget.AlertDialogBuilder;
import com.lanvotec.util.DensityUtil;

import java.util.ArrayList;

public class SearchController extends PaginatedPage implements ItemActionListener {
	/**
	 * Stored searches from `SearchHistory`, loaded when the view attaches and reloaded on the
	 * first show after a hide; `buildHistoryItems` lists them in reverse order.
	 */
	private ArrayList<HistoryModel> historyModels;
	private GridView hotGrid;
	private TextView hotTitle;
	private TextView emptyHotView;
	private TextView historyTitle;
	private TextView clearHistoryButton;
	private ArrayList<ListItem> historyItems;
	ItemAdapter adapter;
	private String keyword;
	/**
	 * Set just before a chosen suggestion is written into the box, so the `afterTextChanged` that
	 * the write causes skips reopening suggestions; each `afterTextChanged` call resets it to
	 * false at its end.
	 */
	private boolean ignoreTextChange;

	private ListView historyList;
	private boolean needsRefresh;
	/**
	 * Set in `onHide` and read once by the next `onShow`, so history and hot keywords reload only
	 * after the page has been hidden.
	 */
	private boolean pendingReload;

	public SearchController(Context context, Intent intent) {
		super(context, intent);
	}

	@Override
	protected void configure(PageOptions pageOptions) {
		super.configure(pageOptions);
		pageOptions.layoutRes = LayoutIds.searchPage;
	}

	@Override
	protected void onViewAttached(final Context context, View view) {
		super.onViewAttached(context, view);
		// The app context must be an `Activity` here, because its layout inflater builds the
		// history footer.
		Activity mActivity = (Activity) getAppContext();
		hotTitle = (TextView) view.findViewById(ViewIds.hotTitle);
		if (hotTitle != null) {
			hotTitle.setVisibility(View.GONE);
		}
		emptyHotView = (TextView) view.findViewById(ViewIds.hotKeywordLabel);
		hotGrid = (GridView) view.findViewById(ViewIds.hotKeywordGrid);
		historyTitle = (TextView) view.findViewById(ViewIds.historyTitle);
		historyTitle.setVisibility(View.INVISIBLE);
		historyList = (ListView) getRootView().findViewById(ViewIds.historyList);
		historyModels = SearchHistory.loadSearches(context);
		adapter = new ItemAdapter(context, historyList, null);

		// The footer is added before `setAdapter` is called, which older `ListView` versions
		// require for footers to show.
		View va = mActivity.getLayoutInflater().inflate(LayoutIds.searchHistoryFooter, null);
		clearHistoryButton = (TextView) va.findViewById(ViewIds.clearHistoryButton);
		clearHistoryButton.setText(StringIds.clearHistory);
		clearHistoryButton.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onSingleClick(View v) {
				// The tap only opens a confirmation dialog; history is cleared only when the
				// positive button is pressed.
				inflateContent(context);
			}
		});
		historyList.addFooterView(va);

		// With no stored searches the title stays invisible and the clear button is hidden; it
		// comes back in `onShow` or stays hidden after clearing.
		if (historyModels.size() > 0) {
			historyTitle.setVisibility(View.VISIBLE);
		} else {
			clearHistoryButton.setVisibility(View.INVISIBLE);
		}
		historyList.setAdapter(adapter);
		// Input stays blocked until the hot-keyword callback calls `unblockInput`, which it does
		// on both success and failure.
		blockInput();
		getManager();
	}

	@Override
	protected View createTitlebar(Context context) {
		ToolbarOptions options = new ToolbarOptions();
		options.showBackButton = true;
		options.searchWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
				String text = s.toString();
				// Empty text leaves `keyword` unchanged, so clearing the box keeps the last search
				// term.
				if (!TextUtils.isEmpty(text)) {
					keyword = text.trim();
				}

				// Text set from a chosen suggestion does not reopen the suggestions
				if (!ignoreTextChange) {
					TopicActions.showKeywordSuggestions(getTitlebar(), SearchController.this, text,
							new com.elmetia.widget.menu.ActionDialog.ActionListener() {

								@Override
								public void onItemChosen(com.elmetia.widget.menu.ActionDialog dialog, MenuItem item) {
									// The flag must be set before `replace`, because `replace`
									// fires this watcher again at once; that inner call sees true,
									// skips the suggestions and resets the flag to false.
									// `keyword` is then set to the untrimmed title.
									ignoreTextChange = true;
									String title = (String) item.getTitle();
									s.replace(0, s.length(), title);
									keyword = title;
									applyStatusBarMargin();
								}

								@Override
								public void onDismiss(com.elmetia.widget.menu.ActionDialog dialog) {
								}
							});
				}
				ignoreTextChange = false;
			}
		};

		options.searchClickListener = new ThrottledClickListener() {

			@Override
			public void onSingleClick(View tView) {
				// Tapping the search field gives it focus and opens the soft keyboard.
				tView.requestFocus();
				DensityUtil.showKeyboard(tView);
			}
		};

		options.searchEditorListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
				// 搜索
				case EditorInfo.IME_ACTION_SEARCH:
					String text = v.getText().toString();
					text = text.trim();
					// Only non-blank text opens the result page, but that page reads the `keyword`
					// field, which `afterTextChanged` has already set. Returning false lets the
					// editor also run its default action handling.
					if (!TextUtils.isEmpty(text)) {
						applyStatusBarMargin();
					}
					break;

				default:
					break;
				}
				return false;
			}
		};
		return ToolbarFactory.inflateToolbar(context, this, options);
	}

	/**
	 * Pushes a `TopicSearchController` with the current `keyword` as the "keyword" extra.
	 * `keyword` is null if nothing was typed or chosen.
	 */
	public void applyStatusBarMargin() {
		Intent intent = new Intent();
		intent.putExtra("keyword", keyword);
		TopicSearchController controller = new TopicSearchController(AppContext.getContext(), intent, null);
		pushController(AppContext.getContext(), controller);
	}

	@Override
	protected void getManager() {
		// The count of ten is passed as a string. The tag is registered with `addRequestTag` so
		// the page tracks this request.
		int tag = TopicApi.listHotKeywords("10", new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObject,
					Object errorObject) {
				unblockInput();
				// Both outcomes rebuild the history list from `historyModels`. Success also fills
				// the hot grid and calls `showContainer`, while failure shows the error
				// description in a toast and calls `showContainerNow`.
				if (success) {
					Pagination pagination = (Pagination) successObject;
					ArrayList<TopicSummaryModel> list = pagination.getItems();
					showHotList(list);
					setHistoryItems(buildHistoryItems(historyModels));
					showContainer();
				} else {
					KTError error = (KTError) errorObject;
					StringFormatter.showToast(error.description);
					setHistoryItems(buildHistoryItems(historyModels));
					showContainerNow();
				}
			}
		});
		addRequestTag(tag);
	}

	@Override
	public void onShow(Context context) {
		super.onShow(context);
		if (pendingReload) {
			pendingReload = false;
			// The clear button is shown again only when the reloaded history is non-empty. The
			// request in `getManager` then rebuilds the list.
			historyModels = SearchHistory.loadSearches(context);
			if (historyModels != null && historyModels.size() > 0) {
				if (!clearHistoryButton.isShown()) {
					clearHistoryButton.setVisibility(View.VISIBLE);
				}
			}
			getManager();
		}
	}

	@Override
	public void onHide(Context context) {
		super.onHide(context);
		pendingReload = true;
	}

	@Override
	public void onDestroy(Context context) {
		historyItems = null;
		// Drops the item list and detaches the grid adapter before the base class destroys the
		// page.
		if (hotGrid != null) {
			hotGrid.setAdapter(null);
			hotGrid = null;
		}
		super.onDestroy(context);
	}

	private void showHotList(ArrayList<TopicSummaryModel> tHotList) {
		// An empty result hides both the grid and its label.
		if (tHotList.size() > 0) {
			showHotItems(tHotList);
		} else {
			emptyHotView.setVisibility(View.GONE);
			hotGrid.setVisibility(View.GONE);
		}
	}

	private void inflateContent(final Context context) {
		Activity mActivity = (Activity) context;
		AlertDialogBuilder builder = new AlertDialogBuilder(mActivity, LayoutIds.alertDialog);
		builder.setMessage(mActivity.getString(StringIds.clearHistoryConfirm));
		builder.setNegativeButton(mActivity.getString(StringIds.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.setPositiveButton(mActivity.getString(StringIds.confirm), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				flushPendingNotifications();
				clearHistoryButton.setVisibility(View.INVISIBLE);
			}
		});
		builder.show();
	}

	private void showHotItems(ArrayList<TopicSummaryModel> userTop10) {
		ArrayList<ListItem> items = null;
		// A null or empty list leaves `items` null, and the grid adapter is still created with it.
		int count = userTop10 == null ? 0 : userTop10.size();
		if (count > 0) {
			items = new ArrayList<ListItem>();
			for (int i = 0; i < count; i++) {
				// Each element is cast to `HotKeyword`, and its index is passed as the item's
				// position.
				HotKeyword model = (HotKeyword) userTop10.get(i);
				String key = model.getKeyword();
				ListItem li = new HotWordListItem(this, key, i);
				items.add(li);
			}
		}
		hotGrid.setNumColumns(2);
		ItemAdapter userTop5adapter = new ItemAdapter(getAppContext(), hotGrid, items);
		hotGrid.setAdapter(userTop5adapter);
	}

	private ArrayList<ListItem> buildHistoryItems(ArrayList<HistoryModel> historyModels) {
		int nCount = historyModels == null ? 0 : historyModels.size();
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		// Stored history is listed in reverse order
		for (int i = nCount - 1; i >= 0; i--) {
			HistoryListItem item = new HistoryListItem(this, historyModels.get(i).keyword);
			items.add(item);
		}
		return items;
	}

	private void setHistoryItems(ArrayList<ListItem> items) {
		needsRefresh = false;
		// Each call builds a new adapter, which replaces the one set in `onViewAttached`. The
		// history list becomes the adapter's data, so `clearItems` can later empty it in place.
		ListView lv = (ListView) getRootView().findViewById(ViewIds.historyList);
		historyItems = items;
		ItemAdapter lAdapter = new ItemAdapter(getAppContext(), lv, historyItems);
		lv.setAdapter(lAdapter);
		lAdapter.notifyDataSetChanged();
	}

	@Override
	public int[] getAdapterViewIds() {
		return new int[] { ViewIds.historyList };
	}

	private void flushPendingNotifications() {
		// Empties the list that backs the adapter, wipes the stored searches, and only then tells
		// the adapter to redraw the now-empty list.
		ItemAdapter adapter = ItemAdapter.from(historyList);
		clearItems(historyItems);
		SearchHistory.clearSearches(getAppContext());
		adapter.notifyDataSetChanged();
	}

	private void clearItems(ArrayList<ListItem> items) {

		int nCount = items == null ? 0 : items.size();
		// Removes items from the end, so no elements shift. A null list gives a count of zero and
		// does nothing.
		for (int i = nCount - 1; i >= 0; i--) {
			items.remove(i);
		}
	}

	@Override
	public void onFinish(Context context) {
		hideWithoutAnimation(context);
	}

	@Override
	protected ListView getListView() {
		return null;
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		// Both branches end the pull-to-refresh animation without loading anything.
		if (!needsRefresh) {
			getPullRefreshView().onRefreshComplete();
		} else {
			getPullRefreshView().onRefreshComplete();
		}

	}

	@Override
	public void onClick2(View triggerView) {
	}

	@Override
	protected int[] getClickableIds() {
		return null;
	}

	@Override
	public void onItemAction(ListItem item, int action, Object data) {
		switch (action) {
		// Actions 1 and 2 take the item's data as the search term and open the result page; other
		// actions are ignored.
		case 1:
		case 2:
			keyword = data.toString();
			applyStatusBarMargin();
			break;
		}

	}
}
