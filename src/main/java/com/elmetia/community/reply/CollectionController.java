/*
 * Pages through all collections. The pagination base calls getManager to fetch the current page.
 * The callback then replaces the list for the first page or appends rows for later pages, and
 * passes the result, a failure flag and the page size to onPageLoaded. Input is blocked from the
 * first refresh until the first response arrives. Choosing a row pushes that collection's detail
 * page.
 */
package com.elmetia.community.reply;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.elmetia.cell.ProductInfoCell;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PaginatedPage;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.model.Collection;
import com.elmetia.model.Pagination;
import com.elmetia.model.TopicSummaryModel;
import com.elmetia.reply.CollectionDetailController;
import com.elmetia.res.ResourceIds;
import com.elmetia.topic.api.TopicApi;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * All collections (game/collection/list), from the home page's "more collections" footer; a row opens the
 * collection's detail page.
 */
public class CollectionController extends PaginatedPage implements ItemActionListener {

	private ListView listView;

	public CollectionController(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
	}

	@Override
	protected void configure(PageOptions options) {
		super.configure(options);
		options.layoutRes = ResourceIds.LayoutIds.collections_page;
	}

	@Override
	protected View createTitlebar(Context context) {
		ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
		options.titleText = context.getString(ResourceIds.StringIds.collections_title);
		options.showBackButton = true;
		return ToolbarFactory.inflateToolbar(context, this, options);
	}

	@Override
	protected void onViewAttached(Context context, View view) {
		super.onViewAttached(context, view);
		listView = (ListView) view.findViewById(ResourceIds.ViewIds.collections_list);
		// The list view is handed to the pagination base before the first refresh.
		setupPagination(listView);
		// Input stays blocked until a response's callback unblocks it, on success or failure.
		blockInput();
		refresh();
	}

	@Override
	protected void getManager() {
		// The page index and size are captured now, so the callback uses the page that this
		// request asked for.
		final int page = getPageIndex();
		final int pageSize = getPageSize();
		int tag = TopicApi.listCollections(new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				// A response that arrives after the page is destroyed is dropped before it touches
				// any view.
				if (isDestroyed())
					return;
				unblockInput();
				Pagination pagination = null;
				if (success) {
					pagination = (Pagination) result;
					showCollections(pagination.getItems(), page);
					showContainer();
				} else {
					PageUtils.showKTError(error);
					showContainerNow();
				}
				// On failure pagination is still null, and onPageLoaded receives it with the
				// failure flag set to true.
				onPageLoaded(pagination, !success, pageSize);
			}
		});
		addRequestTag(tag);
	}

	private void showCollections(ArrayList<TopicSummaryModel> models, int page) {
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		for (TopicSummaryModel m : models) {
			// Every summary is cast to Collection, so the list must hold only collections.
			items.add(new ProductInfoCell(this, (Collection) m));
		}
		ItemAdapter adapter = ItemAdapter.from(listView);
		// The first page, or a list with no adapter yet, gets a new adapter; later pages are
		// appended to the existing one.
		if (isFirstPage(page) || adapter == null) {
			listView.setAdapter(new ItemAdapter(getAppContext(), listView, items));
		} else {
			adapter.addItems(items);
		}
	}

	@Override
	protected ListView getListView() {
		return listView;
	}

	@Override
	public int[] getAdapterViewIds() {
		return new int[] { ResourceIds.ViewIds.collections_list };
	}

	@Override
	public void onItemAction(ListItem item, int action, Object data) {
		// Only action 1 on a Collection opens the detail page; "source" tells that page the
		// collection list opened it.
		if (action == 1 && data instanceof Collection) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("model", data);
			params.put("source", "collection_list");
			pushController(getAppContext(), new CollectionDetailController(getAppContext(), null, params));
		}
	}
}
