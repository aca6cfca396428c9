/*
 * Base page that loads a list in pages through a PaginationController and shows a footer for the
 * loading, all-loaded and empty states. Subclasses call setupPagination with their list and
 * implement getManager to issue requests and getListView to supply the list. They report each
 * result to onPageLoaded and render it with renderModels. Load-more events run startLoading, which
 * shows the spinner before calling getManager, and the controller's result callback then picks the
 * footer state. onRefresh disables the controller and sets a flag that consumeRefreshFlag reads
 * once.
 */
package com.elmetia.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.model.Pagination;
import com.elmetia.model.TopicSummaryModel;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.elmetia.ui.PaginationController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class PaginatedPage extends PageController {
    private View footerView;
    /**
     * Tracks whether the footer is already visible, so it is switched on only once per showing.
     */
    private boolean footerShown;
    private boolean refreshPending = false;

    protected PaginationController paginator;

    public PaginatedPage(Context androidContext, Intent intent) {
        super(androidContext, intent);
    }

    public PaginatedPage(Context androidContext, Intent intent,
                         HashMap<String, Object> extraMap) {
        super(androidContext, intent, extraMap);
    }

    /**
     * Any page index of zero or below counts as first, which makes renderModels replace the list
     * rather than append to it.
     */
    protected boolean isFirstPage(int page) {
        return page <= 0;
    }

    protected void setupPagination(AdapterView adapterView) {
        // The callback maps each result to a footer state. If more pages remain, the footer is
        // hidden; otherwise state 3 is used for an empty list and state 2 when everything is
        // loaded.
        paginator = new PaginationController(adapterView, new PaginationController.Callback() {
            @Override
            public void onLoadMore() {
                startLoading();
            }

            @Override
            public void onPageResult(boolean isAllDone, boolean isEmpty) {
                if (!isAllDone) {
                    updateFooterStatus(0);
                } else {
                    updateFooterStatus(isEmpty ? 3 : 2);
                }
            }
        });

        // Page size and mode come from the options' priority and style fields, and getPageSize
        // reads the same priority.
        paginator.getState().pageSize = getOptions().priority;
        paginator.getState().mode = getOptions().style;

        // Only a ListView gets the footer. It starts hidden, and updateFooterStatus shows it.
        if (adapterView instanceof ListView) {
            View footer = getFooterView();
            footer.setVisibility(View.GONE);

            ListView list = (ListView) adapterView;
            list.addFooterView(footer);
        }
    }

    protected void refresh() {
        // Hides the footer and resets the controller's state before requesting again, so the next
        // load starts over.
        updateFooterStatus(0);
        if (paginator != null) {
            paginator.getState().reset();
        }
        getManager();
    }

    protected void startLoading() {
        // Shows the spinner first, then runs the subclass hook, then issues the request.
        updateFooterStatus(1);
        onLoadStart();
        getManager();
    }

    protected void onLoadStart() {
    }

    protected int getPageIndex() {
        // Returns the count held in the controller's state, or 0 before setupPagination and after
        // onDestroy.
        return paginator != null ? paginator.getState().getCount() : 0;
    }

    protected int getPageSize() {
        PageOptions options = getOptions();
        return options.priority;
    }

    protected long getCacheTime() {
        // Returns the load time recorded by the controller, or 0 when there is no controller.
        return paginator != null
                ? paginator.getState().getLoadTime()
                : 0L;
    }

    protected void resetPaginator() {
        if (paginator != null) {
            paginator.getState().reset();
        }
    }

    protected abstract void getManager();

    protected PaginationController.PageState getPaginationState() {
        return paginator.newState();
    }

    protected boolean consumeRefreshFlag() {
        // The flag is read once: it is returned and cleared, so a second call returns false until
        // onRefresh or setRefreshPending sets it again.
        boolean ret = refreshPending;
        refreshPending = false;
        return ret;
    }

    protected void onPageLoaded(Pagination page, boolean failed, int pageSize) {
        // Re-enables the controller that onRefresh disabled, whether or not the load failed.
        if (paginator != null) {
            paginator.setEnabled(true);
        }
        // Success is reported only when the load did not fail, but the page is passed on in both
        // cases.
        if (!failed && paginator != null) {
            paginator.onRequestFinished(!failed);
        }
        if (paginator != null) {
            paginator.onPageLoaded(page, pageSize);
        }
    }

    protected abstract android.widget.ListView getListView();

    @Override
    public void onDestroy(Context context) {
        // Releases the controller and drops the footer's click listener before the base class
        // tears down.
        if (paginator != null) {
            paginator.release();
            paginator = null;
        }

        if (footerView != null) {
            footerView.setOnClickListener(null);
            footerView = null;
        }

        super.onDestroy(context);
    }

    private View getFooterView() {
        if (footerView == null) {
            // The footer is inflated through the app context cast to an Activity, so the page must
            // be hosted by one.
            Activity activity = (Activity) getAppContext();
            footerView = activity.getLayoutInflater().inflate(ResourceIds.LayoutIds.listFooter, null);
        }
        return footerView;
    }

    private void flushPendingNotifications() {
        getListView();
        View footer = getFooterView();
        // Shows the footer only on the first call after it was hidden.
        if (!footerShown) {
            footerShown = true;
            footer.setVisibility(View.VISIBLE);
        }
    }

    private void hideFooter() {
        View footer = getFooterView();
        footer.setVisibility(View.GONE);
        footerShown = false;
    }

    // state: 0 hidden, 1 loading, 2 all loaded, 3 empty
    protected void updateFooterStatus(int state) {
        // Does nothing while the subclass has no list view. The footer is created lazily on first
        // use.
        ListView listView = getListView();
        if (null != listView) {
            View footerView = getFooterView();
            View progress = footerView.findViewById(ResourceIds.ViewIds.footerProgress);
            TextView footer = (TextView) footerView.findViewById(ResourceIds.ViewIds.footerText);

            //判断是否隐藏footer还是显示footer
            switch (state) {
                case 1:
                    flushPendingNotifications();
                    progress.setVisibility(View.VISIBLE);
                    footer.setVisibility(View.GONE);
                    break;
                case 2:
                    // The text ids come from updateGlobalClose. Index 0 holds the all-loaded text,
                    // and an id of 0 or less hides the footer instead.
                    int[] resIds = updateGlobalClose();
                    if (resIds[0] > 0) {
                        flushPendingNotifications();
                        progress.setVisibility(View.GONE);
                        footer.setVisibility(View.VISIBLE);
                        footer.setText(resIds[0]);
                    } else {
                        hideFooter();
                    }
                    break;
                case 3:
                    // Index 1 holds the empty-list text, with the same rule for hiding.
                    resIds = updateGlobalClose();
                    if (resIds[1] > 0) {
                        flushPendingNotifications();
                        progress.setVisibility(View.GONE);
                        footer.setVisibility(View.VISIBLE);
                        footer.setText(resIds[1]);
                    } else {
                        hideFooter();
                    }
                    break;
                case 0:
                    // State 0 hides the whole footer together with its spinner.
                    hideFooter();
                    progress.setVisibility(View.GONE);
                    footerView.findViewById(ResourceIds.ViewIds.footerProgress).setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Subclasses can override this to change either footer text, or return 0 in a slot to hide the
     * footer for that state.
     */
    protected int[] updateGlobalClose() {
        return new int[]{ResourceIds.StringIds.listFooterAllLoaded,
                ResourceIds.StringIds.listFooterEmpty};
    }

    @Override
    public void onRefresh() {
        // Turns off load-more until onPageLoaded turns it back on, and marks the next result as a
        // refresh.
        refreshPending = true;
        if (paginator != null) {
            paginator.setEnabled(false);
        }
    }

    protected void setRefreshPending(boolean pending) {
        this.refreshPending = pending;
    }

    /**
     * Maps one model to a list cell, and returns null unless a subclass overrides it.
     */
    protected ListItem toItem(Object m) {
        return null;
    }

    protected void renderModels(List<TopicSummaryModel> models, int page) {
        ListView listView = getListView();
        // A missing list view or model list leaves the list unchanged.
        if (listView == null || models == null) {
            return;
        }

        ArrayList<ListItem> items = new ArrayList<>();
        for (Object model : models) {
            ListItem item = toItem(model);
            items.add(item);
        }

        // The first page replaces the adapter. Later pages are appended to the adapter already
        // attached to the list view, and the list is then notified.
        if (isFirstPage(page)) {
            ItemAdapter adapter = new ItemAdapter(getAppContext(), listView, items);
            listView.setAdapter(adapter);
        } else {
            ItemAdapter adapter = ItemAdapter.from(listView);
            adapter.addItems(items);
            adapter.notifyDataSetChanged();
        }
    }
}
