/*
 * Shows one user's paginated content as a list, chosen by the integer type in the data map: 1
 * topics, 2 sent notifications, 3 received notifications, 4 videos. getManager sends the TopicApi
 * request for the current page, and createPageListener renders the response. For type 1 it first
 * runs a second request for topic summaries and merges them into the items before rendering. Taps
 * on cells come back through onItemAction, which opens topic, reply or profile pages depending on
 * the action and type. The four reply notifications reset pagination and reload the list.
 */
package com.elmetia.reply;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.notification.Notification;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.account.ReplyDetail;
import com.elmetia.core.AppContext;
import com.elmetia.core.BitFlags;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PaginatedPage;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.core.ui.ToolbarFactory.ToolbarOptions;
import com.elmetia.model.ActivityModel;
import com.elmetia.model.CommentModel;
import com.elmetia.model.Pagination;
import com.elmetia.model.ReplyModel;
import com.elmetia.model.TopicModel;
import com.elmetia.model.TopicSummaryModel;
import com.elmetia.model.UserModel;
import com.elmetia.open.KTError;
import com.elmetia.page.PageController.PageOptions;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.feed.cell.FeedCell;
import com.elmetia.feed.cell.FeedItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 用户相关内容列表：1 帖子，2 发出的通知，3 通知，4 视频
 */
public class ReplyListFragment extends PaginatedPage implements ItemActionListener {
	/**
	 * Assigned in onViewAttached, so it is null until the view exists; refreshAdapter checks for
	 * that.
	 */
	private ListView listView;
	private UserModel user;

	/**
	 * Drives the request in getManager, the title, tap handling and the stat ids in
	 * updateGlobalClose; a value outside 1 to 4 makes getManager send no request.
	 */
	private int type;

	/**
	 * @param context
	 * @param moduleItem
	 * @param data
	 *            用户中心个人资料页面指定显示的数据，如帖子或者回复
	 */
	public ReplyListFragment(Context context, Intent moduleItem, HashMap<String, Object> data) {
		super(context, moduleItem, data);
		// The map must hold a UserModel under "user" and an Integer under "type"; the cast unboxes
		// the Integer into the int field.
		user = (UserModel) data.get("user");
		type = (Integer) data.get("type");
	}

	@Override
	protected ListItem toItem(Object data) {
		// Each element of a loaded page is wrapped in a FeedCell with this page as its listener,
		// so cell taps reach onItemAction.
		FeedCell item = new FeedCell(this, (FeedItem) data, type);
		return item;
	}

	@Override
	protected void getManager() {
		int pageSize = getPageSize();
		int page = getPageIndex();
		
		// Input stays blocked until the listener's callback calls unblockInput.
		blockInput();
		
		if (1 == type) {
			int tag = TopicApi.listUserTopics(user.userId, page, pageSize, getCacheTime(), createPageListener(page, pageSize));
			addRequestTag(tag);
		}else if (4 == type) {
			int tag = TopicApi.listUserVideos(user.userId, page, pageSize, getCacheTime(), createPageListener(page, pageSize));
			addRequestTag(tag);
		} else if (2 == type) {
			// Unlike types 1 and 4, the notification lists pass no cache time.
			int tag = TopicApi.listSentUserNotifications(user.userId, page, pageSize, createPageListener(page, pageSize));
			addRequestTag(tag);
		}else if(3 == type){
			int tag = TopicApi.listUserNotifications(user.userId, page, pageSize, createPageListener(page, pageSize));
			addRequestTag(tag);
		}
	}

	/**
	 * pageIndex and pageSize are captured, so the response is rendered into the page that was
	 * requested.
	 */
	private KTNetRequestListener createPageListener(final int pageIndex, final int pageSize) {
		return new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean successful, Object resp, Object userInfo) {
				unblockInput();
								
				Pagination pagination = null;
				if (successful) {
					pagination = (Pagination) resp;
					
					// Only the topic list needs the extra summary request; the other types render
					// the page directly.
					if(type == 1){
						final ArrayList<TopicSummaryModel> items = pagination.getItems();
						if(items != null && items.size() >0){
							// Builds a comma-separated id list from the TopicModel items, e.g. ids
							// 5 and 9 give "5,9,", and deleteCharAt trims the last comma to "5,9".
							StringBuilder sbIds = new StringBuilder();
							for(int i = 0,len = items.size();i < len;i++){
								TopicSummaryModel item = items.get(i);
								if(item instanceof TopicModel){
									TopicModel model = (TopicModel)items.get(i);
									sbIds.append(model.id).append(",");
								}
							}
							sbIds.deleteCharAt(sbIds.length()-1);
													
							// 获取帖子摘要并绑定到对应的帖子
							int tag = 
							TopicApi.getTopicSummaries(sbIds.toString(), null, new KTNetRequestAdapter(){
								@Override
								public void onNetRequestComplete(KTNetRequest request, boolean successful, Object resp, Object userInfo) {
									// The outer callback has already unblocked input; this second
									// call matches the second request.
									unblockInput();
									if(successful){
										Pagination result = (Pagination)resp;
										if(result != null && result.getItems() != null){
											ArrayList<TopicSummaryModel> tSmodels = result.getItems();
											for(int i = 0,len = tSmodels.size();i < len;i++){
												// Each summary is matched to the first TopicModel
												// with the same id; applyTo writes the summary into
												// it, and break stops the inner search.
												TopicModel.TopicSummary summaryModel = (TopicModel.TopicSummary)tSmodels.get(i);
												for(int j = 0;j < items.size();j++){
													TopicSummaryModel ktParsable = items.get(j);
													if(ktParsable instanceof TopicModel){
														if(((TopicModel)ktParsable).id == summaryModel.topicId){
															summaryModel.applyTo((TopicModel)ktParsable);
															break;
														}
													}
												}
											}
											// Renders the original items list, which now carries
											// the applied summaries.
											renderModels(items, pageIndex);			
										}
										showContainer();
									}else{
										// When the summary request fails, the toast shows the
										// error and the topics are still rendered without
										// summaries.
										KTError error = (KTError)userInfo;										
										StringFormatter.showToast(error.description);
										renderModels(items, pageIndex);
										showContainerNow();
									}							
								}	
							});
							
							addRequestTag(tag);
						}else{
							renderModels(pagination.getItems(), pageIndex);
							showContainer();
						}
					}else{
						renderModels(pagination.getItems(), pageIndex);
						showContainer();
					}								
				}else{
					PageUtils.showKTError(userInfo);
					showContainerNow();
				}
				// For type 1 this runs before the summary request returns, so pagination is
				// recorded first and the rows appear later; on failure pagination is null and the
				// flag is true.
				onPageLoaded(pagination, !successful, pageSize);
				
				// Ends the pull-to-refresh animation whatever the outcome.
				getPullRefreshView().onRefreshComplete();
			}
			
		};
	}

	@Override
	public void onRefresh() {
		// Pagination goes back to the first page, so a refresh reloads the list from the start
		// instead of appending.
		resetPaginator();
		refresh();
	}

	@Override
	protected ListView getListView() {
		return listView;
	}

	@Override
	protected void configure(PageOptions options) {
		super.configure(options);
		options.layoutRes = ResourceIds.LayoutIds.user_content_list;
		options.priority = 20;
		options.style = 1;
	}
	
	@Override
	protected String[] getNotificationNames() {
		// These are the same four names that handleNotification checks before it reloads.
		return new String[] {
			"kt.deletedreply", 
			"kt.deletedsubreply",
			"kt.createdreply",
			"kt.createsubreply",
		};
	}

	@Override
	protected void onViewAttached(Context context, View view) {
		super.onViewAttached(context, view);
		listView = (ListView) view.findViewById(ResourceIds.ViewIds.content_list);
		// Pagination is set up on the list before the first refresh loads page data into it.
		setupPagination(listView);

		refresh();
		
		// Only the video and received-notification lists clear a BitFlags bit when shown.
		if(4 == type){
			BitFlags.setFlag(1024, false);
		}else if(3 == type){
			BitFlags.setFlag(8, false);
		}
	}

	@Override
	protected View createTitlebar(Context context) {
		ToolbarOptions options = new ToolbarOptions();
		options.showBackButton = true;
		
		int titleStr = 0;
		// This local copy shadows the field; the switch reads the same value.
		int type = this.type;
		switch (type) {
		case 1:
			titleStr = ResourceIds.StringIds.title_user_topics;
			break;
		case 2:
			titleStr = ResourceIds.StringIds.title_sent_notifications;
			break;
		case 3:
			titleStr = ResourceIds.StringIds.title_notifications;
			break;
		case 4:
			titleStr = ResourceIds.StringIds.title_user_media;
			break;
		}
       
		options.titleText = AppContext.getContext().getResources().getString(titleStr);
		return ToolbarFactory.inflateToolbar(getAppContext(), this, options);
	}

	@Override
	public void onItemAction(ListItem item, int action, Object data) {
		switch (action) {
		case 1: {
			// Action 1 opens topic detail for type 1; for types 2 and 3 the data is an
			// ActivityModel, and its own type picks a reply page (0) or an answer page (1). Type 4
			// has no action-1 handling.
			if(1 == type){
				PageUtils.openTopicDetail(getAppContext(), this, data);
			}else if(3 == type || 2 == type){
				ActivityModel in = (ActivityModel) data;
				if(in.type == 0){
					// 回复
					HashMap<String, Object> args = new HashMap<String, Object>(1);
					ReplyModel replyModel = in.reply;
					if (replyModel != null){
						// The reply is handed over with lastAnswerId reset to 0 and replies
						// cleared, so the detail page gets it without any sub-replies loaded
						// earlier.
						replyModel.lastAnswerId = 0;
						replyModel.replies = null;
						
						args.put("model", replyModel);
						ReplyDetailPage detail = new ReplyDetailPage(getAppContext(), null, args);
						pushController(getAppContext(), detail);
					}
				}else if(in.type == 1 && in.replyAnswer != null){
					HashMap<String, Object> args = new HashMap<String, Object>(1);
					args.put("replyAnswerId", in.replyAnswer.id);
					ReplyDetail detail = new ReplyDetail(getAppContext(), null, args);
					pushController(getAppContext(), detail);
				}
			}
			break;
		}
		case 2: {
			// Action 2 opens the activity's target, and the target's class chooses the page.
			ActivityModel in = (ActivityModel) data;
			FeedItem content = in.getTarget();
			if (content instanceof ReplyModel) {
				HashMap<String, Object> args = new HashMap<String, Object>(1);
				ReplyModel replyModel = (ReplyModel) content;
				replyModel.lastAnswerId = 0;
				replyModel.replies = null;

				args.put("model", replyModel);
				ReplyDetailPage detail = new ReplyDetailPage(getAppContext(), null, args);
				pushController(getAppContext(), detail);
			} else if (content instanceof TopicModel) {
				PageUtils.openTopicDetail(getAppContext(), this, content);
			} else if (content instanceof CommentModel) {
				HashMap<String, Object> args = new HashMap<String, Object>(1);
				// The id of the target answer is used when present, otherwise the activity's own
				// answer id.
				if (in.targetReplyAnswer != null) {
					args.put("replyAnswerId", in.targetReplyAnswer.id);
				} else {
					args.put("replyAnswerId", in.replyAnswer.id);
				}
				ReplyDetail detail = new ReplyDetail(getAppContext(), null, args);
				pushController(getAppContext(), detail);
			}
			break;
		}
		case 3: {
			// Action 3 opens the profile of the user who owns the tapped item.
			FeedItem feedItem = (FeedItem)data;
			PageUtils.openUserProfile(this, feedItem.getUser());

			break;
		}
		default:
			break;
		}
	}

	/**
	 * Redraws the existing cells without loading again, so changes made on other pages show when
	 * this one returns.
	 */
	private void refreshAdapter() {
		if (listView != null) {
			ItemAdapter ad = ItemAdapter.from(listView);
			if (ad != null) {
				ad.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onShow(Context context) {
		super.onShow(context);
		refreshAdapter();
	}

	@Override
	public void handleNotification(Notification notification) {
		super.handleNotification(notification);
		if (notification.matches("kt.deletedreply") ||
			notification.matches("kt.deletedsubreply")||
			notification.matches("kt.createdreply")||
			notification.matches("kt.createsubreply")) {
			// A created or deleted reply or sub-reply reloads the whole list from the first page.
			onRefresh();
		}
	}

	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
	}

	@Override
	public int[] getAdapterViewIds() {
		return new int[] { ResourceIds.ViewIds.content_list };
	}

	@Override
	protected int[] updateGlobalClose() {
		// Types 1 and 4 share one pair of stat strings and types 2 and 3 share another; any other
		// type returns null.
		int[] res = null;
		switch (type) {
		case 1:
			res = new int[]{ResourceIds.StringIds.stat_close_reply_page,ResourceIds.StringIds.stat_close_topic_in_reply_page};
			break;
		case 4:
			res = new int[]{ResourceIds.StringIds.stat_close_reply_page,ResourceIds.StringIds.stat_close_topic_in_reply_page};
			break;
		case 2:
			res = new int[]{ResourceIds.StringIds.stat_close_notification_page,ResourceIds.StringIds.stat_close_notification_detail_page};
			break;
		case 3:
			res = new int[]{ResourceIds.StringIds.stat_close_notification_page,ResourceIds.StringIds.stat_close_notification_detail_page};
			break;
		}
		return res;
	}
}
