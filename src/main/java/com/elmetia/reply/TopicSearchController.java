/*
 * Runs a paged keyword search over topics and shows the results in a list, under a header that
 * reports the total number of matches. The keyword comes first from the launching intent and then
 * from the toolbar's search field. Submitting it with the keyboard's search action, or picking a
 * suggestion, resets paging, records the keyword in search history, clears the list and asks for
 * the current page. Each page is fetched in two steps: the search call returns topic and promotion
 * entries, then a second call fetches summaries for those topics' ids and merges them into the
 * matching topic models before list cells are built. The first page replaces the list adapter, and
 * later pages are appended to the shared items list.
 */
package com.elmetia.reply;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.DensityUtil;
import com.lanvotec.util.KTLog;
import com.elmetia.cell.CrossPromotionCell;
import com.elmetia.cell.PostItem;
import com.elmetia.cell.TopicCell;
import com.elmetia.model.AppConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PaginatedPage;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.model.HistoryModel;
import com.elmetia.model.Pagination;
import com.elmetia.model.PromotionModel;
import com.elmetia.model.TopicItem;
import com.elmetia.model.TopicModel;
import com.elmetia.model.TopicSummaryModel;
import com.elmetia.open.KTError;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.widget.menu.ActionDialog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the item action listener for every cell it builds, so taps inside topic and promotion
 * cells come back to onItemAction.
 */
public class TopicSearchController extends PaginatedPage implements ItemActionListener {

    /**
     * Current search text. It is trimmed when typed and set to the empty string when the field is
     * cleared, and it stays null if the intent had no "keyword" extra and the field never changed.
     */
    private String keyword;

    /**
     * Static, so every instance of this page shares it; it is the category passed to every search
     * request made here.
     */
    public static int defaultCategory = 0;
    /**
     * Set just before a chosen suggestion rewrites the field. The afterTextChanged call fired by
     * that rewrite then skips the suggestion dialog instead of opening it again.
     */
    private boolean suppressSearch;

    /**
     * Sent with each search request and also passed to onPageLoaded with the result.
     */
    private static final int PAGE_SIZE = 15;
    private TextView resultCountView;
    /**
     * The backing list of the current adapter: showItems replaces it on the first page and appends
     * to it on later pages.
     */
    private ArrayList<ListItem> items;
    private ListView listView;

    public TopicSearchController(Context context, Intent intent, HashMap<String, Object> extras) {
        super(context, intent, extras);

        keyword = intent.getStringExtra("keyword");
    }

    @Override
    protected void configure(PageOptions options) {
        super.configure(options);
        options.layoutRes = ResourceIds.LayoutIds.topic_search;
        options.style = 0;
    }

    @Override
    protected View createView(Context context) {
        // The cast requires the page's app context to be an Activity, because its layout inflater
        // is used for the header.
        Activity mActivity = (Activity) getAppContext();
        View v = super.createView(context);

        this.listView = (ListView) v.findViewById(ResourceIds.ViewIds.topic_list);
        // The result-count header is added here, before onViewAttached installs an adapter, so it
        // stays above all result rows.
        View mSearchResultView = mActivity.getLayoutInflater().inflate(ResourceIds.LayoutIds.search_result_header, null);
        this.resultCountView = (TextView) mSearchResultView.findViewById(ResourceIds.ViewIds.search_result_count);
        listView.addHeaderView(mSearchResultView);

        PageUtils.clearFocusOnScroll(listView);

        return v;
    }

    @Override
    protected View createTitlebar(final Context context) {
        ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
        options.showBackButton = true;
        options.searchText = keyword;
        options.searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(final Editable s) {
                // Only the stored keyword is trimmed; the raw text is what the suggestion lookup
                // receives.
                String kw = s.toString();
                if (!TextUtils.isEmpty(kw)) {
                    keyword = kw.trim();
                } else {
                    keyword = "";
                }
                // 检索历史
                if(!suppressSearch) {
                    TopicActions.showKeywordSuggestions(getTitlebar(), TopicSearchController.this, kw, new ActionDialog.ActionListener() {
                        @Override
                        public void onItemChosen(ActionDialog dialog, MenuItem item) {
                            // Replacing the Editable below fires afterTextChanged again. The
                            // nested call sees this flag, stores the new keyword without reopening
                            // suggestions, and then clears the flag.
                            suppressSearch = true;
                            String str = (String) item.getTitle();
                            s.replace(0, s.length(), str);
                            // Overwrites whatever the nested afterTextChanged stored with the
                            // exact suggestion title.
                            keyword = str;

                            // The same reset, history save, clear and load sequence as the
                            // keyboard search action, so both ways of searching behave alike.
                            if (!TextUtils.isEmpty(keyword)) {
                                resetPaginator();
                                blockInput();
                                HistoryModel model = new HistoryModel();
                                model.keyword = keyword;
                                SearchHistory.saveSearch(context, model);
                                clearItems();
                                loadTopics(defaultCategory);
                            }
                        }

                        @Override
                        public void onDismiss(ActionDialog dialog) {
                        }
                    });
                }
                // Cleared after every text change, so only the one change caused by a suggestion
                // pick is exempt.
                suppressSearch = false;
            }
        };
        options.searchClickListener = new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {

            }
        };
        options.searchEditorListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action starts a query. Returning false in every case leaves the
                // event to the platform's default handling as well.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        KTLog.i("KTTopicSearchController", "aa searchResult strSearch===="
                                + keyword);
                        if (!TextUtils.isEmpty(keyword)) {
                            resetPaginator();
                            blockInput();
                            HistoryModel model = new HistoryModel();
                            model.keyword = keyword;
                            SearchHistory.saveSearch(context, model);
                            clearItems();
                            loadTopics(defaultCategory);
                        }
                        break;
                }
                return false;
            }
        };
        return ToolbarFactory.inflateToolbar(context, this, options);
    }

    @Override
    protected void onViewAttached(Context context, View view) {
        super.onViewAttached(context, view);

        // An empty adapter is installed and input is blocked before pagination is attached and
        // refresh starts loading.
        setupAdapter(view);
        blockInput();
        setupPagination(listView);
        refresh();
    }

    @Override
    protected void getManager() {
        // Loads whatever page index the pagination currently holds for the shared default
        // category.
        loadTopics(defaultCategory);
    }

    @Override
    public void onShow(Context context) {
        super.onShow(context);
    }

    @Override
    public void onHide(Context context) {
        DensityUtil.hideKeyboard(container);
        super.onHide(context);
    }

    private void setupAdapter(View parentView) {
        Activity context = (Activity) getAppContext();
        // Starts the list with an adapter that has no items, so it has one before any results
        // arrive; the first shown page replaces it.
        ItemAdapter mAdapter = new ItemAdapter(context, this.listView, null);
        this.listView.setAdapter(mAdapter);
    }

    private void loadTopics(int category) {

        // The page index is captured when the request is made, so the callback files the results
        // under the page they were requested for.
        final int curPage = getPageIndex();

        long preRequestTime = getCacheTime();

        blockInput();

        // The returned request tag is registered with addRequestTag so the page tracks this
        // request.
        int tag = TopicApi.searchTopics(category, keyword, curPage, PAGE_SIZE, preRequestTime,
                new KTNetRequestAdapter() {

            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean success,
                    Object successResult, Object failResult) {
                // Pull-to-refresh is ended and input unblocked first, on both success and failure.
                getPullRefreshView().onRefreshComplete();
                unblockInput();
                Pagination pagination = null;
                if (success) {
                    pagination = (Pagination) successResult;

                    if (pagination != null) {
                        ArrayList<TopicSummaryModel> ms = pagination.getItems();
                        // The count header appears only when this page has entries, showing the
                        // total count; any empty page, including a later one, hides it.
                        if (ms.size() > 0) {
                            if (resultCountView.getVisibility() == View.GONE) {
                                resultCountView.setVisibility(View.VISIBLE);
                            }
                            String strTopic = getAppContext().getString(
                                    ResourceIds.StringIds.search_topic_count);
                            resultCountView.setText(StringFormatter.format(strTopic,
                                    new Object[]{pagination.getTotalCount()}));
                        } else {
                            resultCountView.setVisibility(View.GONE);
                        }
                        loadTopicSummaries(ms, curPage);
                        HistoryModel model = new HistoryModel();
                        model.keyword = keyword;
                        // Every successful page, not only a new search, records the keyword in
                        // history again.
                        SearchHistory.saveSearch(getAppContext(), model);
                    }
                    showContainer();
                } else {
                    // With an empty keyword a failure is silent. Otherwise failResult is cast to
                    // KTError and its description shown as a toast.
                    if (!TextUtils.isEmpty(keyword)) {
                        resultCountView.setVisibility(View.GONE);
                        KTError ktError = (KTError) failResult;
                        KTLog.d("KTTopicSearchController", "postSearch failed, errorCode = "
                                + ktError.code);
                        StringFormatter.showToast(ktError.description);
                    }
                    showContainerNow();
                }
                // On failure, or on success with no pagination object, pagination is null here and
                // the second argument tells whether the request failed.
                onPageLoaded(pagination, !success, PAGE_SIZE);
            }
        });

        this.addRequestTag(tag);
    }

    private void loadTopicSummaries(final ArrayList<TopicSummaryModel> ms, final int curPage) {

        int count = ms == null ? 0 : ms.size();

        // With no entries, an empty item list is shown, which on the first page installs an empty
        // adapter and so empties the list.
        if (count == 0) {
            ArrayList<ListItem> items = buildItems(ms);
            showItems(items, curPage);
        } else {
            // Joins the ids of topic entries only, skipping promotions. For example, topics 12 and
            // 40 give "12,40," and the trailing comma is then cut to give "12,40".
            String ids = "";
            for (int i = 0; i < count; i++) {
                // Every entry is cast to TopicItem, so the search result must contain only that
                // type.
                TopicItem m = (TopicItem) ms.get(i);
                if (m.data instanceof TopicModel) {
                    TopicModel tm = (TopicModel) m.data;
                    ids += tm.id + ",";
                }
            }

            if (ids.length() > 0) {
                ids = ids.substring(0, ids.length() - 1);
            }

            // The count is copied to a final local so the anonymous callback below can use it.
            final int i1 = count;
            int tag = TopicApi.getTopicSummaries(ids, null, new KTNetRequestAdapter() {

                @Override
                public void onNetRequestComplete(KTNetRequest req, boolean success,
                        Object successResult, Object failResult) {
                    unblockInput();
                    if (success) {
                        Pagination p = (Pagination) successResult;
                        if (p != null) {
                            final ArrayList<TopicSummaryModel> sms = p.getItems();

                            // For each topic entry, the summaries are scanned for the first one
                            // whose topicId equals the topic's id, and that summary is applied to
                            // the model. Topics with no matching summary keep their search data.
                            for (int i = 0; i < i1; i++) {
                                final TopicItem m = (TopicItem) ms.get(i);
                                if (m.data instanceof TopicModel) {
                                    TopicModel tm = (TopicModel) m.data;
                                    int count1 = sms == null ? 0 : sms.size();
                                    for (int j = 0; j < count1; j++) {
                                        if (tm.id == ((TopicModel.TopicSummary) sms.get(j)).topicId) {
                                            ((TopicModel.TopicSummary) sms.get(j)).applyTo(tm);
                                            break;
                                        }
                                    }
                                }
                            }

                            // Cells are built only when a pagination object came back; otherwise
                            // nothing is added, though the container is still shown.
                            ArrayList<ListItem> items = buildItems(ms);
                            showItems(items, curPage);
                        }
                        showContainer();

                    } else {
                        KTError ktError = (KTError) failResult;
                        KTLog.d("KTTopicSearchController", "topicSummaries failed, errorCode = "
                                + ktError.code);
                        StringFormatter.showToast(ktError.description);
                        // A failed summary request still shows the search entries, just without
                        // merged summary data.
                        showItems(buildItems(ms), curPage);
                        showContainerNow();
                    }
                }
            });

            this.addRequestTag(tag);
        }
    }

    /**
     * Topic entries become TopicCell in card style and PostItem otherwise, and promotion entries
     * become CrossPromotionCell. Any other data type is dropped.
     */
    private ArrayList<ListItem> buildItems(final ArrayList<TopicSummaryModel> ms) {
        int count = ms == null ? 0 : ms.size();
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (int i = 0; i < count; i++) {
            TopicItem m = (TopicItem) ms.get(i);
            if (m.data instanceof TopicModel) {
                if (AppConfig.listStyle == AppConfig.cardStyle) {
                    TopicCell item = new TopicCell(this, (TopicModel) m.data);
                    items.add(item);
                } else {
                    PostItem item = new PostItem(this, (TopicModel) m.data);
                    items.add(item);
                }
            } else if (m.data instanceof PromotionModel) {
                // The promotion cell gets its position within this page's entry list, counting
                // topic entries too.
                CrossPromotionCell item = new CrossPromotionCell((PromotionModel) m.data, this, i);
                items.add(item);
            }
        }
        return items;
    }

    private void showItems(ArrayList<ListItem> addItems, int curPage) {
        if (this.listView != null) {
            // A first page builds a fresh adapter on the new list, replacing any earlier results.
            if (isFirstPage(curPage)) {
                this.items = addItems;
                ItemAdapter adapter = new ItemAdapter(getAppContext(), listView, items);
                this.listView.setAdapter(adapter);
            } else {
                // Later pages attach each new cell to the existing adapter and append it to
                // this.items, the same list the first page's adapter was built on. This relies on
                // a first page having been shown already.
                ItemAdapter adapter = ItemAdapter.from(this.listView);
                int count = addItems == null ? 0 : addItems.size();
                for (int i = 0; i < count; i++) {
                    ListItem item = addItems.get(i);
                    item.setAdapter(adapter);
                    this.items.add(item);
                }

                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public int[] getClickableIds() {
        // Only the toolbar's back and search buttons are reported as clickable; onClick2 takes no
        // action for either.
        return new int[] {
                ResourceIds.ViewIds.toolbar_back_button, ResourceIds.ViewIds.toolbar_search_button
        };
    }

    @Override
    public void onClick2(View v) {

    }

    @Override
    public void onRefresh() {
        KTLog.v("KTTopicSearchController", "TopicList refresh...");
        // The base refresh runs before this page's own refresh, and the keyboard is hidden
        // afterwards.
        super.onRefresh();
        refresh();
        DensityUtil.hideKeyboard(container);
    }

    private void clearItems() {
        // Clears the adapter's contents but keeps this.items referenced until the next first page
        // replaces it.
        ItemAdapter adapter = ItemAdapter.from(listView);
        if (adapter != null) {
            adapter.clear();
        }
    }

    @Override
    protected ListView getListView() {
        return listView;
    }

    @Override
    public void onItemAction(ListItem item, int action, Object data) {
        // Code 0 opens the user's profile, and codes 1 and 3 open the topic. Codes 4 to 7 and 10
        // cast data to TopicModel for favorite, unfavorite, like, unlike and report. Any other
        // code is ignored.
        switch (action) {
            case 0:
                PageUtils.openUserProfile(this, data);
                break;
            case 1:
            case 3:
                PageUtils.openTopicDetail(getAppContext(), this, data);
                break;
            case 4:
                TopicActions.favoriteTopic(getAppContext(), (TopicModel) data, this);
                break;
            case 5:
                TopicActions.unfavoriteTopic(getAppContext(), (TopicModel) data, this);
                break;
            case 6:
                TopicActions.likeTopic(getAppContext(), (TopicModel) data, this);
                break;
            case 7:
                TopicActions.unlikeTopic(getAppContext(), (TopicModel) data, this);
                break;
            case 10:
                TopicActions.reportTopic(getAppContext(), (TopicModel) data, this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
        // Drops the item list once the base teardown has run.
        this.items = null;
    }
}
