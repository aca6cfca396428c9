/*
 * Shows a paginated list of community topics in a ListView and opens a detail page for whatever
 * row part the user taps. On attach it sets up an empty adapter, blocks input and starts the first
 * load via getManager, which calls applyStatusBarMargin to request topics from FriendApi at offset
 * page index times 30. The network callback turns the returned summaries into TopicItem rows. The
 * first page replaces the shared items list and adapter, and later pages are appended to that
 * list. Row actions route a user, a topic or an image URL to a profile page, a reply page or an
 * image preview.
 */
package com.elmetia.friend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.elmetia.account.UserProfilePage;
import com.elmetia.analytics.Analytics;
import com.elmetia.cell.TopicItem;
import com.elmetia.reply.TopicReplyController;
import com.elmetia.core.AppContext;
import com.elmetia.core.BitFlags;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.ControllerManager;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PaginatedPage;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.model.Pagination;
import com.elmetia.model.ImageModel;
import com.elmetia.model.TopicWithLastReply;
import com.elmetia.model.TopicModel;
import com.elmetia.model.TopicSummaryModel;
import com.elmetia.model.UserModel;
import com.elmetia.open.KTError;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.tools.StringFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

public class TopicListController extends PaginatedPage implements ItemActionListener {

    private ListView listView;

    /**
     * Rows backing the adapter: replaced on the first page, appended to on later pages, and
     * dropped on destroy; appending relies on a first page having set it.
     */
    private ArrayList<ListItem> items;

    /**
     * Cleared whenever a page of rows arrives; onRefresh starts a new load only while this is
     * false.
     */
    private boolean loading;

    /**
     * Rows per request and also the offset step, so page index 2 asks for 30 topics starting at
     * offset 60.
     */
    private final int pageSize = 30;


    @Override
    protected void configure(PageController.PageOptions options) {
        super.configure(options);

        options.layoutRes = ResourceIds.LayoutIds.topicList;
    }


    public TopicListController(Context context, Intent intent, HashMap<String, Object> paramObjects) {
        super(context, intent, paramObjects);

        setManager(ControllerManager.getInstance());

    }


    @Override
    protected String[] getNotificationNames() {

        // The login status notification is delivered to update below.
        return new String[] { "kt.loginstatus.changed", };
    }


    @Override
    protected void onViewAttached(Context context, View parentView) {
        super.onViewAttached(context, parentView);

        listView = (ListView) parentView.findViewById(ResourceIds.ViewIds.topicList);
        setupAdapter(parentView);
        setupPagination(listView);

        // Input stays blocked until the load callback calls unblockInput.
        blockInput();

        // Starts loading the current page; getManager delegates to applyStatusBarMargin, which
        // sends the request.
        getManager();
    }


    @Override
    protected View createTitlebar(Context context) {

        Activity activity = (Activity) context;

        ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
        options.titleText = context.getString(ResourceIds.StringIds.topicListTitle);
        options.showBackButton = true;

        return ToolbarFactory.inflateToolbar(context, this, options);
    }


    @Override
    public void onDestroy(Context context) {
        BitFlags.setFlag(4, false);

        // Releases the row list so the rows are not held after the page is destroyed.
        items = null;

        super.onDestroy(context);

    }


    @Override
    public void onShow(Context context) {
        super.onShow(context);

    }


    private void setupAdapter(View parentView) {
        Activity activity = (Activity) getAppContext();
        ItemAdapter adapter = new ItemAdapter(activity, listView, null);

        // Empty placeholder header and footer views are attached around the topic list before the
        // adapter is set.
        View headViews = new View(AppContext.getContext());
        listView.addHeaderView(headViews);
        View footViews = new View(AppContext.getContext());
        listView.setAdapter(adapter);
        listView.removeFooterView(footViews);
        listView.addFooterView(footViews);
        listView.setAdapter(adapter);

    }


    @Override
    protected void getManager() {

        applyStatusBarMargin();

    }


    private void applyStatusBarMargin() {
        final Activity activity = (Activity) getAppContext();
        // Captured as final so the callback shows rows for the page index that was requested, even
        // if the index changes before the response arrives.
        final int curPage = getPageIndex();

        // The "more" analytics event is logged only for later pages when rows are already shown.
        if (curPage > 0) {
            if (items != null && !items.isEmpty()) {
                Analytics.logEvent(activity, "elmetia_community_topic_more", null);
            }
        }

        // For page 0 this requests offset 0 and count 30. The returned tag is registered with the
        // page through addRequestTag.
        int tag = FriendApi.loadTopics(curPage * pageSize, pageSize, new KTNetRequestAdapter() {

            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObject,
                    Object failedObject) {

                // The refresh indicator is stopped and input unblocked on both success and
                // failure.
                getPullRefreshView().onRefreshComplete();
                unblockInput();

                Pagination pagination = null;


                if (success) {

                    pagination = (Pagination) successObject;
                    if (pagination != null) {
                        ArrayList<TopicSummaryModel> list = pagination.getItems();

                        // A null item list from toItems becomes an empty row list, so a first page
                        // with no topics clears the list.
                        showItems(toItems(list), curPage);
                    }
                    showContainer();
                } else {
                    // On failure the error description is shown as a toast and the container is
                    // shown immediately.
                    KTError error = (KTError) failedObject;
                    StringFormatter.showToast(error.description);
                    showContainerNow();
                }

                // On failure pagination stays null, and the failure flag and page size go to the
                // pagination base.
                onPageLoaded(pagination, !success, pageSize);
            }
        });
        addRequestTag(tag);
    }


    private ArrayList<ListItem> toItems(ArrayList<TopicSummaryModel> list) {

        // A null list yields zero rows and an empty result, never null.
        final int len = (list == null ? 0 : list.size());
        ArrayList<ListItem> result = new ArrayList<ListItem>();
        for (int i = 0; i < len; i++) {
            // Each summary is cast to TopicWithLastReply; any other TopicSummaryModel subtype
            // throws ClassCastException here.
            TopicWithLastReply tm = (TopicWithLastReply) list.get(i);
            TopicItem item = new TopicItem(this, tm);
            result.add(item);
        }
        return result;
    }


    private void showItems(ArrayList<ListItem> addItems, int curPage) {

        loading = false;
        if (listView != null) {
            // The first page gets a fresh adapter over the new list. Later pages attach each row
            // to the existing adapter, add it to items, then notify once. Without a list view, no
            // rows are shown.
            if (isFirstPage(curPage)) {
                items = addItems;
                ItemAdapter adapter = new ItemAdapter(getAppContext(), listView, items);
                listView.setAdapter(adapter);
            } else {
                ItemAdapter adapter = ItemAdapter.from(listView);
                final int len = (addItems == null ? 0 : addItems.size());
                for (int i = 0; i < len; i++) {
                    ListItem item = addItems.get(i);
                    item.setAdapter(adapter);
                    items.add(item);
                }

                adapter.notifyDataSetChanged();
            }
        }

    }


    @Override
    public void onRefresh() {
        super.onRefresh();

        // While a load is pending the pull indicator is closed at once so it does not stay
        // spinning with no request behind it.
        if (!loading) {
            refresh();
        } else {
            getPullRefreshView().onRefreshComplete();
        }

    }


    @Override
    public void update(Observable obj, Object data) {

        // Only Notification objects are inspected; null and other data are ignored.
        if (data == null) {
            return;
        }
        if (data instanceof Notification) {
            Notification notification = (Notification) data;
            if ("kt.loginstatus.changed".equals(notification.name)) {
            }

        }

    }


    @Override
    public int[] getClickableIds() {

        // Returning null registers no clickable view ids.
        return null;
    }


    @Override
    public void onClick2(View v) {
    }


    @Override
    public void onItemAction(ListItem li, int type, Object model) {

        Context context = getAppContext();
        // Type 0 carries a UserModel, type 1 a TopicModel and type 2 an image URL string; any
        // other type does nothing.
        switch (type) {
        case 0:
            final UserModel user = (UserModel) model;

            HashMap<String, Object> paramObjects = new HashMap<String, Object>();
            paramObjects.put("model", user);
            UserProfilePage controller = new UserProfilePage(context, null, paramObjects);
            pushController(context, controller);
            break;

        case 1:

            final TopicModel tm = (TopicModel) model;
            // A null topic opens nothing.
            if (model != null) {

                HashMap<String, Object> paramObjects1 = new HashMap<String, Object>();
                paramObjects1.put("model", tm);
                TopicReplyController tdController = new TopicReplyController(AppContext.getContext(), null, paramObjects1);
                pushController(context, tdController);

            }
            break;
        case 2:
            ImageModel imageModel = new ImageModel();
            imageModel.url = (String) model;
            Intent intent = new Intent();
            HashMap<String, Object> paramObjects3 = new HashMap<String, Object>();
            // The preview is opened in preview mode with the URL wrapped in an ImageModel under
            // the single-image key.
            intent.putExtra("image_isPreview", true);
            paramObjects3.put("image_single_url", imageModel);
            PageUtils.showImagePreview(intent, paramObjects3, this);
            break;
        }

    }


    @Override
    public int[] getAdapterViewIds() {

        // The topic list is the only adapter view this page reports.
        return new int[] { ResourceIds.ViewIds.topicList };
    }


    @Override
    protected int[] updateGlobalClose() {
        return new int[] { ResourceIds.StringIds.topicListMessage, ResourceIds.StringIds.topicListDetail };
    }


    @Override
    protected ListView getListView() {
        // Gives the pagination base the same list view that setupPagination received on attach.
        return listView;
    }

}
