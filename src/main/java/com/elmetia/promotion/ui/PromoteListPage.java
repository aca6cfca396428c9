/*
 * Loads the store's promoted games once the view attaches and shows them in a single list.
 * loadGames blocks input, starts GameApi.getStoreContent and passes the returned tag to
 * addRequestTag. The callback unblocks input, then either turns each returned item into a
 * MoreGameItem row under a fresh ItemAdapter or shows the error. In both cases the page container
 * is shown.
 */
package com.elmetia.promotion.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.elmetia.cell.MoreGameItem;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.api.GameApi;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.model.GameBrief;
import com.elmetia.model.Pagination;
import com.elmetia.model.TopicSummaryModel;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;

import java.util.ArrayList;

/**
 * "More games": the games the store promotes (game/store/content); a row opens the game's download link.
 */
public class PromoteListPage extends PageController {

	/**
	 * Set in onViewAttached before loadGames runs, so the request callback can always use it.
	 */
	private ListView listView;

	public PromoteListPage(Context context, Intent intent) {
		super(context, intent);
	}

	@Override
	protected void configure(PageOptions options) {
		super.configure(options);
		options.layoutRes = ResourceIds.LayoutIds.more_games_page;
	}

	@Override
	protected View createTitlebar(Context context) {
		ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
		options.titleText = context.getString(ResourceIds.StringIds.more_games_title);
		options.showBackButton = true;
		return ToolbarFactory.inflateToolbar(context, this, options);
	}

	@Override
	protected void onViewAttached(Context context, View view) {
		super.onViewAttached(context, view);
		listView = (ListView) view.findViewById(ResourceIds.ViewIds.more_games_list);
		loadGames();
	}

	private void loadGames() {
		blockInput();
		int tag = GameApi.getStoreContent(new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				// The reply can arrive after the page is gone. Returning here keeps the callback
				// from touching the list or the input block of a destroyed page.
				if (isDestroyed())
					return;
				// Undoes the blockInput from loadGames on both success and failure.
				unblockInput();
				if (success) {
					// The result is cast to Pagination and each item to GameBrief below, so the
					// request must yield that shape.
					ArrayList<TopicSummaryModel> games = ((Pagination) result).getItems();
					ArrayList<ListItem> items = new ArrayList<ListItem>();
					for (int i = 0; i < games.size(); i++) {
						// Each row also gets its position, e.g. the third game gets 2.
						items.add(new MoreGameItem((GameBrief) games.get(i), i));
					}
					listView.setAdapter(new ItemAdapter(getAppContext(), listView, items));
					showContainer();
				} else {
					PageUtils.showKTError(error);
					// The container is shown even on failure, so the page body still appears
					// without a list.
					showContainerNow();
				}
			}
		});
		addRequestTag(tag);
	}

	@Override
	public int[] getAdapterViewIds() {
		// Reports the same list view that loadGames fills.
		return new int[] { ResourceIds.ViewIds.more_games_list };
	}
}
