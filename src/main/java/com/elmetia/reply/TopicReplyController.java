/*
 * Shows one topic with its replies in a paginated list, and handles the actions taken on the
 * topic, its replies and their comments. The load starts in onViewAttached. loadTopic fetches the
 * topic detail and, when the topic has related topics, first fetches their summaries.
 * bindHeaderViews then puts the reward banner, the vote banner and the topic header above the
 * list, and calls loadReplies for the first page. bindReplies either replaces the adapter or
 * appends to it. Two models are kept: topic holds the latest detail from the server, and
 * previousTopic holds the one before it. Notification handlers adjust previousTopic's counts and
 * flags, and the header and banners are redrawn from these models.
 */
package com.elmetia.reply;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BatchDownloadListener;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.login.LoginManager;
import com.elmetia.cell.PostCell;
import com.elmetia.cell.VoteItem;
import com.elmetia.core.AppContext;
import com.elmetia.core.EnvConfig;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.api.GameApi;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PaginatedPage;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.core.ui.ScreenInfo;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.data.parser.KeyedArrayParser;
import com.elmetia.page.PageController.PageOptions;
import com.elmetia.image.ImageLoader;
import com.elmetia.open.KTError;
import com.elmetia.open.KTRewardItem;
import com.elmetia.model.AppConfig;
import com.elmetia.model.ImageModel;
import com.elmetia.model.Pagination;
import com.elmetia.model.TopicModel;
import com.elmetia.model.TopicSummaryModel;
import com.elmetia.model.ReplyModel;
import com.elmetia.model.CommentModel;
import com.elmetia.model.UserModel;
import com.elmetia.model.RolePermissions;
import com.elmetia.model.RewardModel;
import com.elmetia.promotion.PromotePosition;
import com.elmetia.promotion.PromotionManager;
import com.elmetia.res.ResourceIds;
import com.elmetia.share.ShareOptions;
import com.elmetia.share.SnsShareUtils;
import com.elmetia.tools.StringFormatter;
import com.elmetia.tools.Tools;
import com.elmetia.community.Draft;
import com.elmetia.community.DraftFactory;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.ui.DialogUtils;
import com.elmetia.ui.ReplyHeaderHelper;
import com.elmetia.account.UserProfilePage;
import com.elmetia.widget.KTCompoundText;
import com.elmetia.widget.PullRefreshView;
import com.elmetia.widget.TouchListener;
import com.elmetia.widget.menu.ActionDialog;
import com.elmetia.widget.menu.ActionMenu;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Cells and the header helper report taps through onItemAction, because they are given this page
 * as their listener. Each tap carries an integer action code and a data object.
 */
public class TopicReplyController extends PaginatedPage implements ItemActionListener{

	private ListView listView;
	/**
	 * Replaced by the server result on each successful detail load. Set to null on error code
	 * 150103 and in onDestroy, and most methods dereference it without a check.
	 */
	private TopicModel topic;
	/**
	 * Holds the model that topic held before the last successful detail load. On the first load
	 * this is the model passed in params. Like, favorite, lock and highlight notifications update
	 * this object, and only when the ids match.
	 */
	private TopicModel previousTopic;
	/**
	 * Set by onRefresh. The reply and detail callbacks clear it instead of calling unblockInput,
	 * because getManager only blocks input when a pull refresh is not running.
	 */
	private boolean refreshing;
	private TextView hintView;
	/**
	 * Created lazily in bindHeaderViews. Set to null again by resetToEmptyState and onDestroy.
	 */
	private ReplyHeaderHelper headerHelper;
	/**
	 * Vote banner inflated from the shared banner layout. It is non-null only while it sits in the
	 * list as a header.
	 */
	private View statusHeader;
	/**
	 * Reward banner, inflated from the same layout as statusHeader. It is null after
	 * flushPendingNotifications or resetToEmptyState.
	 */
	private View rewardHeader;
	private boolean standaloneMode;
	/**
	 * Draft handed in by the caller. The reply button reuses it only while its status is 0.
	 */
	private Draft sourceDraft;
	/**
	 * True when at least one SNS plugin supports "postStatus" for the current region. It controls
	 * both the share button and the reward banner.
	 */
	private boolean shareEnabled; 
	final PromotePosition adSlot = PromotionManager.getPosition("ad_reply_list");
	/**
	 * Keeps getManager from starting a second page request while one is in flight. It is cleared
	 * at the very end of the loadReplies callback.
	 */
	private boolean loading = false;
	/**
	 * Static, so it is shared by every instance of this page. onDestroy clears it.
	 */
	public static CheckBox checkBox;

	
	/**
	 * Reads "model" and "source_draft" from params by cast, so a value of another type fails here
	 * with a ClassCastException. A null intent means standaloneMode stays false.
	 */
	public TopicReplyController(Context context, Intent intent,
			HashMap<String, Object> params) {
		super(context, intent, params);
		topic = (TopicModel)params.get("model");
		sourceDraft = (Draft) params.get("source_draft");
		standaloneMode = intent != null && intent.getBooleanExtra("standalone-mode", false);
		// Region 0 maps to "China" and any other value to "International". The result picks which
		// SNS plugins count as able to post a status.
		String region = EnvConfig.getRegion() == 0 ? "China" : "International";
		ArrayList<KTPlugin> plugins = KTSNS.pluginsWithActionSupported(context, "postStatus", region);
		// A null or empty plugin list both disable sharing.
		shareEnabled = (plugins != null && !plugins.isEmpty());
		
	}
	@Override
	protected void configure(PageOptions options) {
		super.configure(options);
		options.layoutRes = ResourceIds.LayoutIds.topicReplyPage;
		options.style = 1;
		options.pullToRefresh = true;
		
	}
	
	@Override
	protected String[] getNotificationNames() {
		return new String[] {
				"kt.deletedtopic",
                "kt.scrollup",
                "kt.scrolldown",
                "kt.likedtopic",
                "kt.unlikedtopic",
                "kt.favoritedtopic",
                "kt.unfavoritedtopic",
                "kt.likedreply",
                "kt.unlikedreply",
                "kt.login",
                "kt.reportedtopic",
                "kt.reportedreply",
                "kt.locktopicchange",
                "kt.highlighttopicchange",
                "kt.unhighlighttopicchange"
		};
	}
	

	@Override
	protected void onViewAttached(Context context, View contentView) {
		super.onViewAttached(context, contentView);
		listView = (ListView)contentView.findViewById(ResourceIds.ViewIds.replyList);
		// hintView is the floating reply button. getClickableIds routes its taps to onClick2.
		hintView = (TextView)contentView.findViewById(ResourceIds.ViewIds.replyButton);
		setupPagination(listView);	
			
		// Starts the whole load chain: topic detail, then optional related summaries, then
		// headers, then the first reply page.
		loadTopic();
	}
	
	/**
	 * Shows or hides the reply button according to topic.isReplyEnabled. When shown, the button
	 * slides in from the bottom. Text size is 16 for "zh-Hans" and 12 for every other language.
	 */
	private void applyStatusBarMargin(){
			
		if(topic.isReplyEnabled()){
			hintView.setVisibility(View.VISIBLE);
			String lan = SysUtils.iOSStyleLanguage(AppContext.getContext());
			
			if(!lan.equals("zh-Hans"))
				hintView.setTextSize(12);
			else
				hintView.setTextSize(16);
			
			Animation anim = AnimationUtils.loadAnimation(getAppContext(), ResourceIds.AnimRes.slideInBottom);
			// The overshoot interpolator makes the button pass its resting place slightly and then
			// settle back.
			anim.setInterpolator(new OvershootInterpolator());
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					// The button is enabled again at the start of the slide. A scroll-up animation
					// may have disabled it earlier.
					if(hintView != null) {
						hintView.setEnabled(true);
						hintView.setVisibility(View.VISIBLE);
					}
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});

			hintView.startAnimation(anim);
		}
		else
		{
			// GONE, rather than INVISIBLE, so the button takes no layout space when replies are
			// off.
			hintView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onShow(Context context) {
		super.onShow(context);
		NotificationCenter.addObserver(this,"kt.scrollup");
        NotificationCenter.addObserver(this,"kt.scrolldown");
	};
	
	@Override
	public void onHide(Context context) {
		super.onHide(context);
        NotificationCenter.removeObserver(this,"kt.scrollup");
        NotificationCenter.removeObserver(this,"kt.scrolldown");
	};
	
	@Override
	public void onDestroy(Context context) {
		// These fields are set to null before super runs. The detail, vote and icon-download
		// callbacks check isDestroyed before they use them.
		topic = null;
		headerHelper = null;
		checkBox = null;
		super.onDestroy(context);
	}
	
	/**
	 * Arranges the list headers for the current topic and then loads the first reply page. Headers
	 * show in the order they were added. The reward and vote banners are added first, and the
	 * topic header is removed and added again last, so it sits directly above the replies. With a
	 * reward, nothing happens until the icon download finishes.
	 */
	private void bindHeaderViews(View contentView) {
		
		Activity activity = (Activity)getAppContext();
		if(headerHelper == null) {
			// The helper is built once, with the topic of that moment. Later loads pass fresh
			// models through headerHelper.bind.
			headerHelper = new ReplyHeaderHelper(topic, this);
			headerHelper.init();
		}
        final ListView lv = (ListView)contentView.findViewById(ResourceIds.ViewIds.replyList);

        // The reward banner needs both a reward and sharing, because tapping the banner opens the
        // share menu.
        if(topic.reward != null && this.shareEnabled) {
            //reward can be opened only if share is enabled
        	int len = topic.reward.items.size();
        	String[] paths = new String[len];
        	for(int i = 0; i < len; i++) {
        		KTRewardItem item = topic.reward.items.get(i);
        		// Each reward icon URL asks for a square image of iconSize pixels on each side.
        		paths[i] = StringFormatter.buildImageUrl(item.getIcon(),ImageConfig.iconSize, ImageConfig.iconSize);
        	}
        	// Both download outcomes go on to set up the vote banner and the topic header and then
        	// load replies, so replies appear whether or not the icons arrive. Only success adds
        	// or updates the reward banner.
        	BitmapUtil.batchDownload(paths, com.elmetia.bitmap.BitmapManager.getBitmapConfig(), new BatchDownloadListener() {
				@Override
				public void onDownloadFailed(String[] paths) {
					if(!isDestroyed()) {
						TopicReplyController.this.hideFooter();
						lv.removeHeaderView(headerHelper.getView());
						lv.addHeaderView(headerHelper.getView(), null, false);
						
						TopicReplyController.this.loadReplies();
					}
				}
				
				@Override
				public void onDownloadComplete(String[] paths, Bitmap[] bitmaps) {
					if(!isDestroyed()) {
						// The vote banner is taken out before the reward banner is shown.
						// hideFooter then inflates the vote banner again and adds it after the
						// reward banner, which places the reward banner on top.
						TopicReplyController.this.removeStatusHeader();
						TopicReplyController.this.showRewardHeader(paths, bitmaps);
						TopicReplyController.this.hideFooter();
						lv.removeHeaderView(headerHelper.getView());
						// Passing false for isSelectable means the topic header itself cannot be
						// selected as a list row.
						lv.addHeaderView(headerHelper.getView(), null, false);
						
						TopicReplyController.this.loadReplies();
					}
				}
			});
        } else {
        	// Without a reward, or with sharing off, any topic header and reward banner left from
        	// an earlier load come out of the list first.
        	lv.removeHeaderView(headerHelper.getView());
        	
        	if(rewardHeader != null) {
        		lv.removeHeaderView(rewardHeader);
        	}
        	
        	TopicReplyController.this.hideFooter();
			lv.removeHeaderView(headerHelper.getView());
			// The topic header is added again after the vote banner, which hideFooter may have
			// just added.
			lv.addHeaderView(headerHelper.getView(), null, false);
			
			TopicReplyController.this.loadReplies();
        }
    }
    
    /**
     * Removes the reward banner from the list and forgets it, so the next bindHeaderViews inflates
     * a fresh one. It is called once the server answers a share that came from a reward topic.
     */
    private void flushPendingNotifications() {
    	if(rewardHeader != null) {
    		ListView lv = (ListView)getRootView().findViewById(ResourceIds.ViewIds.replyList);
    		lv.removeHeaderView(rewardHeader);
    		rewardHeader = null;
        }
    }
    
    /**
     * Fills the reward banner. bitmaps must line up by index with topic.reward.items, since both
     * come from the same ordered path array. The banner is added to the list only when it is
     * inflated here for the first time.
     */
    private void showRewardHeader(String[] paths, Bitmap[] bitmaps) {
    	Activity activity = (Activity)getAppContext();
    	boolean reused = true;
		if(rewardHeader == null) {
			rewardHeader = activity.getLayoutInflater().inflate(ResourceIds.LayoutIds.topicHeaderBanner, null);
			reused = false;
		}

    	int len = topic.reward.items.size();
		Bitmap b = null;
		// The first icon that downloaded becomes the banner icon. If every icon failed, the
		// placeholder drawable is used.
		for(int k = 0; k < len; k++) {
			b = bitmaps[k];
			if(b != null) {
				break;
			}
		}
		ImageView iv = (ImageView)rewardHeader.findViewById(ResourceIds.ViewIds.bannerIcon);
		if(b != null) {
			iv.setImageBitmap(b);
		} else {
			iv.setImageResource(ResourceIds.DrawableIds.rewardPlaceholder);
		}
		// each downloaded icon is referenced in the text by a unique key
		StringBuilder sb = new StringBuilder();
		String coinName = activity.getString(ResourceIds.StringIds.rewardPrefix);
		sb.append(coinName + " ");
		HashMap<String, Bitmap> hash = new HashMap<String, Bitmap>();
		for(int i = 0; i < len; i++) {
			Bitmap img = bitmaps[i];
			if(img != null) {
				// Example: with the prefix P and the clock reading 500 during the loop, items A
				// (value 3) and B (value 5), both downloaded, give "P 500Ax3, 501Bx5". An item
				// whose icon failed gets no key, only its name and value.
				String pt = String.valueOf(i + System.currentTimeMillis());
				sb.append(pt);
				hash.put(pt, img);
			}
			KTRewardItem item = topic.reward.items.get(i);
			sb.append(item.getName());
			sb.append('x');
			sb.append(item.getValue());
			if(i < len - 1) {
				sb.append(", ");
			}
		}
		
		KTCompoundText tv = (KTCompoundText)rewardHeader.findViewById(ResourceIds.ViewIds.bannerText);
		// The key-to-bitmap map is handed over before the text that contains those keys.
		tv.setBitmaps(hash);
		
		tv.setCompoundText(sb.toString());
    	TextView textView = (TextView)rewardHeader.findViewById(ResourceIds.ViewIds.bannerTime);
    	String prefixTime = getAppContext().getResources().getString(ResourceIds.StringIds.timePrefix) + " ";
    	long ts = topic.reward.endTime;
    	String timestr = Tools.formatTime(ts);
    	// A negative end time, or one that Tools.formatTime cannot format, hides the time row.
    	// INVISIBLE keeps its space in the layout.
    	if(ts < 0 || timestr == null) {
    		textView.setVisibility(View.INVISIBLE);
    	} else {
    		textView.setVisibility(View.VISIBLE);
    		textView.setText(prefixTime + timestr);
    	}
		
    	// A reused banner already has its listeners and is already in the list, so only a new one
    	// is wired up and added.
    	if(!reused) {
			rewardHeader.setOnTouchListener(new TouchListener());
			rewardHeader.setOnClickListener(new ThrottledClickListener(){
				@Override
				public void onSingleClick(View v) {
					shareTopic();
				}
			});
			
			View contentView = getRootView();
	        ListView lv = (ListView)contentView.findViewById(ResourceIds.ViewIds.replyList);
	        lv.addHeaderView(rewardHeader);
    	}
	}
	
	
	/**
	 * Shows, updates or removes the vote-status banner according to topic.voteStatus. With status
	 * 2 nothing changes. With status 0, or status 1 without voteInfo or with a time of 0 or less,
	 * the banner is removed. Any other case builds or updates the banner and reads
	 * topic.voteInfo.time.
	 */
	private void hideFooter(){
		if(topic.voteStatus != 2) {
			if(topic.voteStatus == 1) {
				if(topic.voteInfo == null || topic.voteInfo.time <= 0) {
					removeStatusHeader();
					return;
				}
			} else if(topic.voteStatus == 0) {
				removeStatusHeader();
				return;
			}
			Activity activity = (Activity)getAppContext();
			boolean reused = true;
			if(statusHeader == null) {
				statusHeader = activity.getLayoutInflater().inflate(ResourceIds.LayoutIds.topicHeaderBanner, null);
				reused = false;
			}
			// The banner layout is shared with the reward banner, so the reward text, share button
			// and reply text are hidden here.
			TextView rewardText = (TextView)statusHeader.findViewById(ResourceIds.ViewIds.bannerRewardText);
			rewardText.setVisibility(View.GONE);
			TextView approveText = (TextView)statusHeader.findViewById(ResourceIds.ViewIds.bannerShareButton);
			approveText.setVisibility(View.GONE);
			TextView replyText = (TextView)statusHeader.findViewById(ResourceIds.ViewIds.bannerReplyText);
			replyText.setVisibility(View.GONE);

			ImageView iv = (ImageView)statusHeader.findViewById(ResourceIds.ViewIds.bannerIcon);
			iv.setImageResource(ResourceIds.DrawableIds.voteIcon);
			iv.setBackgroundResource(ResourceIds.ColorRes.voteIconBackground);

			KTCompoundText tv = (KTCompoundText)statusHeader.findViewById(ResourceIds.ViewIds.bannerText);
			// Fills in the vote count, passed through StringFormatter.formatNumber with 3, into
			// the vote count format string. updateReplyCountText rebuilds the same text after a
			// vote.
			tv.setCompoundText(StringFormatter.format(AppContext.getContext().getString(ResourceIds.StringIds.voteCountFormat), StringFormatter.formatNumber(topic.voteCount+"", 3)));
			TextView textView = (TextView)statusHeader.findViewById(ResourceIds.ViewIds.bannerTime);
	    	String prefixTime = getAppContext().getResources().getString(ResourceIds.StringIds.timePrefix) + " ";
	    	long ts = topic.voteInfo.time;
	    	String timestr = Tools.formatTime(ts);
	    	// Same time-row rule as the reward banner: a negative or unformattable end time hides
	    	// the row.
	    	if(ts < 0 || timestr == null) {
	    		textView.setVisibility(View.INVISIBLE);
	    	} else {
	    		textView.setVisibility(View.VISIBLE);
	    		textView.setText(prefixTime + timestr);
	    	}

	    	// A newly inflated banner is added to the list here. A reused one is already in the
	    	// list.
	    	if(!reused) {
				View contentView = getRootView();
		        ListView lv = (ListView)contentView.findViewById(ResourceIds.ViewIds.replyList);
		        lv.addHeaderView(statusHeader);
	    	}
		}
	}
	
	/**
	 * Taking the banner out of the list and setting the field to null keeps hideFooter's reuse
	 * check accurate.
	 */
	private void removeStatusHeader() {
		if(statusHeader != null) {
			ListView lv = (ListView)getRootView().findViewById(ResourceIds.ViewIds.replyList);
			lv.removeHeaderView(statusHeader);
			statusHeader = null;
		}
	}
	
	@Override
	public boolean handleMessage(Message msg)
	{
		// Message 1 shakes the share button of the reward banner. loadReplies posts it 300 ms
		// after each page result. Every message is passed on to super as well.
		switch(msg.what)
		{			
			case 1:
                if(rewardHeader != null) {
    	        	Animation a = AnimationUtils.loadAnimation(rewardHeader.getContext(),ResourceIds.AnimRes.shake);
    	        	TextView tv = (TextView)rewardHeader.findViewById(ResourceIds.ViewIds.bannerShareButton);
    				tv.startAnimation(a);
                }
				break;
			default:
				break;
		}
		return super.handleMessage(msg);
	}
	
	/**
	 * Reloads the topic detail. The detail then drives the headers and the first reply page. The
	 * paginator state is reset first so the reload begins again from the first page. With no
	 * topic, the pending pull refresh simply ends.
	 */
	private void loadTopic() {
		
		if(paginator != null)
			paginator.getState().reset();
		
		if(topic == null){
			this.getPullRefreshView().onRefreshComplete();
			
		}else {
			int tag = TopicApi.getTopicDetail(topic.id, new KTNetRequestAdapter() {
	            @Override
	            public void onNetRequestComplete(KTNetRequest request, boolean succ,
	                    Object result, Object extra) {
	            	// After onDestroy, topic and headerHelper are null, so the result is dropped.
	            	if(isDestroyed()) return;
	            	if (succ) {
	            		previousTopic = topic;
	            		TopicReplyController.this.topic = (TopicModel)result;
	            		// When there are related topics, their summaries are fetched first, and
	            		// header binding moves into that request's callback.
	            		if(topic.related != null && topic.related.topics != null && topic.related.topics.size()>0) {
	            			loadTopicSummaries(topic.related.topics);
	            		}
	            		else {
	            			// The order matters: headers and the reply request come first, then
	            			// the favorite button state, the header content, and the reply button.
	            			bindHeaderViews(getRootView());
	            			updateFavoriteButton(false);
	                		headerHelper.bind(topic);
	    					applyStatusBarMargin();
	            		}
	            		
	                } else {
	                	PullRefreshView pullRefreshView = (PullRefreshView)TopicReplyController.this.getRootView().findViewById(ResourceIds.ViewIds.FRAMEWORK_PULLREFRESH_VIEW);
	                	pullRefreshView.onRefreshComplete();
	                	// Same rule as loadReplies: a pull refresh clears its flag, while a normal
	                	// load releases the input block.
	                	if(refreshing) refreshing = false;
	                	else unblockInput();
	                	showContainerNow();
	                	
	                	KTError error = (KTError)extra;
	                    // Error 150103 clears topic and empties the page: no headers, no reply
	                    // button, and an empty adapter.
	                    if(error.code == 150103){
	                    	TopicReplyController.this.topic = null;
	                    	resetToEmptyState();
	                    }
	                	
	                	PageUtils.showKTError(extra);
	                }
	            }
	        });
			addRequestTag(tag);	
		}
	}
	
	/**
	 * Fetches summaries for the related topics and copies them into those models in place, then
	 * binds the headers. The ids are sent comma-separated: ids 7 and 9 give "7,9" once the
	 * trailing comma is trimmed. An empty list sends "".
	 */
	private void loadTopicSummaries(final ArrayList<TopicModel> topics) {
		int count = topics==null?0:topics.size();
		String ids = "";
		for (int i = 0; i < count; i++) {
			ids+= topics.get(i).id+",";
		}
       
		if(ids.length()>0)
			ids = ids.substring(0,ids.length()-1);
		
		final  int i1 = count;
        int tag = TopicApi.getTopicSummaries(ids, null,new KTNetRequestAdapter(){

			@Override
			public void onNetRequestComplete(KTNetRequest request,
					boolean succ, Object result, Object extra) {
				unblockInput();
				if(succ){
					Pagination pagination = (Pagination)result;
					if(pagination != null){
						ArrayList<TopicSummaryModel> topicSummaries = pagination.getItems();
						for(int i = 0;i<i1;i++){
							TopicModel model = topics.get(i);
							int  count = topicSummaries == null?0:topicSummaries.size();
							for (int j = 0; j < count; j++) {
								// Each related topic takes the first summary with a matching
								// topicId. Topics without a match keep their current fields.
								if(model.id == ((TopicModel.TopicSummary)topicSummaries.get(j)).topicId){
									((TopicModel.TopicSummary)topicSummaries.get(j)).applyTo(model);
									break;
								}
							}
						}
						
					}

				}
				// The headers are bound whether or not the summary request succeeded, so a failure
				// still shows the topic and loads its replies.
				bindHeaderViews(getRootView());
				updateFavoriteButton(false);
        		headerHelper.bind(topic);
				applyStatusBarMargin();
			}
        	
        });
        
        addRequestTag(tag);
	}
	
	/**
	 * Puts the page into its empty state after the topic is reported gone. It hides and disables
	 * the reply button, removes all three header kinds, sets their fields to null, and installs an
	 * adapter with no items.
	 */
	private void resetToEmptyState(){
		if(hintView != null){
			hintView.setEnabled(false);
			hintView.setVisibility(View.GONE);
		}
		
		ListView lv = (ListView)getRootView().findViewById(ResourceIds.ViewIds.replyList);
		if(headerHelper != null && headerHelper.getView() != null){
			lv.removeHeaderView(headerHelper.getView());
			headerHelper = null;
		}
		
		if(statusHeader != null){
			lv.removeHeaderView(statusHeader);
			statusHeader = null;
		}
		
		if(rewardHeader != null)
		{
			lv.removeHeaderView(rewardHeader);
			rewardHeader = null;
		}
		
		ItemAdapter mAdapter = new ItemAdapter(getAppContext(),lv,null);
    	lv.setAdapter(mAdapter); 
    	

		updateFooterStatus(0);
	}
	
	@Override
	protected void getManager() {
		if(!refreshing) blockInput();
		if(!loading) {
			loading = true;
			loadReplies();
		}
	}
	
	/**
	 * Requests one page of replies. The page index is read before the request and captured, so the
	 * callback knows whether to replace the list or append to it.
	 */
	private void loadReplies() {
		
		int curPage = this.getPageIndex();
		int count = this.getPageSize();
		int tag = TopicApi.listTopicReplies(topic.id, curPage ,count , 1, new KTNetRequestAdapter() {
			
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean succ,
                    Object result, Object extra) {
        		// Mirrors getManager: a pull refresh never blocked input, so it only clears its
        		// flag.
        		if(refreshing) {
        			refreshing = false;
        		} else {
        			unblockInput();
        		}
        		PullRefreshView pullRefreshView = (PullRefreshView)TopicReplyController.this.getRootView().findViewById(ResourceIds.ViewIds.FRAMEWORK_PULLREFRESH_VIEW);
            	pullRefreshView.onRefreshComplete();
            	
            	// Stays null on failure, and onPageLoaded then receives a null parser with the
            	// failure flag set.
            	KeyedArrayParser  parser = null;
            	
                if(succ)
                {
                	parser = (KeyedArrayParser)result;
                	ArrayList<TopicSummaryModel> models = parser.getItems();    				
        			bindReplies(models, curPage);
        			
                  	// The reply button is hidden again here in case replies are disabled for this
                  	// topic.
                  	if(!topic.isReplyEnabled())
                  		hintView.setVisibility(View.GONE);
                  	showContainer();
                	
                }else
                {
                	KTError error = (KTError)extra;
                    StringFormatter.showToast(error.description);
                    showContainerNow();
                }
                
                // The banner shake is scheduled after every page result, whether it succeeded or
                // failed. handleMessage skips it when there is no reward banner.
                Handler handler = getUiHandler();
                Message msg = handler.obtainMessage(1, 0, 0);
        		handler.sendMessageDelayed(msg, 300);
        		
        		// The second argument is true only when the request failed.
        		onPageLoaded(parser, succ ? false : true, count);
        		loading = false;
            }
        });
		addRequestTag(tag);
	}
	
	/**
	 * Wraps each reply in a PostCell. The first page gets a new adapter that replaces the old
	 * content. Later pages are appended to the current adapter. Every model is cast to ReplyModel.
	 */
	private void bindReplies(ArrayList<TopicSummaryModel> models, int curPage){
		
		Activity activity = (Activity)getAppContext();

		int count = models==null?0:models.size();
		ArrayList<ListItem> items = new ArrayList<ListItem>();

		for (int i = 0; i < count; i++) {
			PostCell cell = new PostCell(TopicReplyController.this,(ReplyModel)models.get(i));

			items.add(cell);
		}	
		
		Resources resources = AppContext.getContext().getResources();
		
		int sixdp = (int) resources.getDimension(ResourceIds.DimenIds.replyItemMargin);

		int px = ScreenInfo.bounds.width();
		
		SysUtils.px2dip(AppContext.getContext(),px);
		
		ListView lv = (ListView)getRootView().findViewById(ResourceIds.ViewIds.replyList);
		
		if(!this.isFirstPage(curPage)){
			// The list's adapter is a HeaderViewListAdapter because headers are present, so the
			// ItemAdapter must be unwrapped before appending.
			ItemAdapter adapter = (ItemAdapter)((HeaderViewListAdapter)lv.getAdapter()).getWrappedAdapter();
			adapter.addItems(items);
			adapter.notifyDataSetChanged();
		}
		else{
			ItemAdapter adapter = new ItemAdapter(activity,lv,items);
			lv.setAdapter(adapter);
		}		
	}
	
	/**
	 * Removes a deleted reply's row and lowers the reply count by one on both topic and
	 * previousTopic before the header redraws its counts.
	 */
	public void removeReply(ListItem item) {

		NotificationCenter.addObserver(this, "kt.deletedreply");
		topic.replyCount--;
		previousTopic.replyCount--;
		headerHelper.updateCounts(true);
		
		ListView lv = (ListView)getRootView().findViewById(ResourceIds.ViewIds.replyList);
		
		ItemAdapter adpter = ItemAdapter.from(lv);
		adpter.removeItem(item);
		adpter.notifyDataSetChanged();
	}
	
	@Override
	protected View createTitlebar(Context context) {
		Activity activity = (Activity)context;
		ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
		options.titleText = context.getString(ResourceIds.StringIds.topicDetailTitle);
		options.showBackButton = true;
		options.showCloseButton = standaloneMode;
		options.showCloseButton = true;
		
		// Button id 1, the third argument, is how updateFavoriteButton finds this view later. The
		// last argument starts it selected when the topic is already favorited.
		options.addButton(ResourceIds.DrawableIds.favoriteButton, new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				if(topic==null)
				{
					StringFormatter.showToast(ResourceIds.StringIds.topicNotLoaded);
				}else if(topic.favorited)
					TopicActions.unfavoriteTopic(getAppContext(), topic, TopicReplyController.this);
				else
					TopicActions.favoriteTopic(getAppContext(), topic, TopicReplyController.this);
			}
		}, 1, topic != null && topic.favorited);

		if(this.shareEnabled) {
			//share button shows up only if an SNS plugin supports posting a status
			options.addButton(ResourceIds.DrawableIds.shareButton, new ThrottledClickListener() {
	            @Override
	            public void onSingleClick(View v) {
	                if (topic==null) {
	                    StringFormatter.showToast(ResourceIds.StringIds.topicNotLoaded);
	                } else {
	                    // Besides the throttled listener, Tools.isFastDoubleClick drops a second
	                    // quick tap before the share menu opens.
	                    if(!Tools.isFastDoubleClick())
	                        shareTopic();
	                }
	            }
			});
		}
		return ToolbarFactory.inflateToolbar(context, this, options);
	}

	/**
	 * Builds the share content from the topic and opens the share menu under the title bar.
	 * Without a reward, the share is plain and lists every platform. With a reward, a success
	 * callback also asks the server for the reward.
	 */
	private void shareTopic() {
		ShareOptions shareOptions = new ShareOptions();
		String content1 = getAppContext().getString(ResourceIds.StringIds.shareContentFormat);
		String content2 = StringFormatter.format(content1,AppConfig.appName);
		shareOptions.title = topic.title;
		shareOptions.text = content2;
		shareOptions.url = topic.shareUrl;
		shareOptions.successNotification = "elmetia_sns_share_success";
		shareOptions.tag = topic.shareTag;
		shareOptions.extra = topic.shareExtra;
		shareOptions.plainShare = (topic.reward == null);
		shareOptions.showAllPlatforms =  (topic.reward == null);
		shareOptions.autoClose = false;
		shareOptions.type = 0;
		shareOptions.contentId = String.valueOf(topic.id);
		ArrayList<String> imgs = topic.images;
		// The first topic image is the default share image. A video thumbnail, when present,
		// replaces it.
		if(imgs != null && !imgs.isEmpty()) {
			shareOptions.imageUrl = imgs.get(0);
		}
		
		if( topic.video!=null && !TextUtils.isEmpty(topic.video.thumbnailUrl))
		{
			shareOptions.imageUrl = topic.video.thumbnailUrl;
		}
		
		PopupMenuHelper.MenuOptions menuOptions = new PopupMenuHelper.MenuOptions();
		menuOptions.anchorView = getTitlebar();
		// The menu is anchored to the title bar, as wide as the title bar, and aligned to its top
		// right.
		menuOptions.width = menuOptions.anchorView.getWidth();
		menuOptions.gravity = Gravity.RIGHT | Gravity.TOP;
		menuOptions.style = 1;
		// a topic with a reward asks the server for the reward after a successful share
		if(topic.reward != null) {
			shareOptions.callback = new KTPluginExecutor.CallbackAdapter() {
				@Override
				public void onExecutionSuccess(Object data) {
					// After a successful share, the server is told about it. When a reward comes
					// back, the banner is removed, the reward list page opens, and the reward
					// message is marked as read. Otherwise a toast says no reward arrived, and the
					// banner is removed as well.
					int tag = GameApi.shareContent(0, String.valueOf(topic.id), null, new KTNetRequestAdapter() {
						@Override
						public void onNetRequestComplete(KTNetRequest request, boolean succ, Object result, Object extra) {
							if(succ) {
								RewardModel r = (RewardModel)result;
								if(r.hasReward) {
									flushPendingNotifications();
									HashMap<String,Object> param = new HashMap<String,Object>();
									param.put("model",r);
									RewardListPage controller = new RewardListPage(getAppContext(), null , param);
									pushController(getAppContext(), controller);
									GameApi.readMessages(r.msgId, null);
								} else {
									StringFormatter.showToast(ResourceIds.StringIds.noRewardReceived);
									flushPendingNotifications();
								}
							} else {
								PageUtils.showKTError(extra);
							}
						}
					});
					addRequestTag(tag);
				}
				@Override
				public void onExecutionFailure(KTPluginError error) {
				}
			};
		}
		fillVisibleRect(menuOptions);
		SnsShareUtils.showShareMenu(this, AppContext.getContext(), shareOptions, menuOptions);
	}
	
	@Override
	public int[] getClickableIds() {
		return new int[] { ResourceIds.ViewIds.replyButton };
	}

	@Override
	public void onClick2(View v) {
		int resId = v.getId();
		if(resId == ResourceIds.ViewIds.replyButton && PageUtils.checkLogin(this)){
			NotificationCenter.addObserver(this,"kt.createdreply");
			Context context = getAppContext();
			HashMap<String,Object> params = new HashMap<String, Object>();
			Intent intent = new Intent();
			Draft draft = sourceDraft;
			// A source draft is reused only while its status is 0. For example, a draft with
			// status 1 is dropped and a new reply draft is created for this topic.
			if(draft != null && draft.status != 0) {
				draft = null;
			}
			if(draft == null) {
				draft = DraftFactory.createReplyDraft(context, topic);
			}
			params.put("draft",draft);
			DraftController controller = new DraftController( context, intent, params);
			
			pushController(context, controller);
		}
	}
	
	@Override
	public void onRefresh() {
		super.onRefresh();
		refreshing = true;
		loadTopic();
	}
	
	
	/**
	 * Opens the report page for a reply, passing its id as "reportId" and the type
	 * "reportTopicReply". It does nothing unless the user is logged in.
	 */
	private void reportReply(ReplyModel reply)
	{
		Context context = getAppContext();
		if (!PageUtils.checkLogin(this)) return;
		
		HashMap<String,Object>params = new HashMap<String, Object>();
		params.put("reportId", reply.id);
		params.put("type", "reportTopicReply");

		ReportTopicController controller = new ReportTopicController(getAppContext(), null ,params);
		

		pushController(getAppContext(), controller);
	}
	
	/**
	 * Syncs the favorite button (title bar view id 1) with topic.favorited. The view changes only
	 * when its state differs. The bounce plays only when playAnim is set, which the favorite
	 * notifications do and the initial load does not.
	 */
	private void updateFavoriteButton(boolean playAnim) {
		View favoriteButton = getTitlebar().findViewById(1);
		if(favoriteButton.isSelected() != topic.favorited) {
			favoriteButton.setSelected(topic.favorited);
			if(playAnim) {
				Animation anim = AnimationUtils.loadAnimation(getAppContext(), ResourceIds.AnimRes.favoriteBounce);
				favoriteButton.startAnimation(anim);
			}
		}
	}
	
	/**
	 * Asks for confirmation, then deletes the reply while input is blocked. On success the row is
	 * removed and "kt.deletedreply" is posted with the reply model. On failure the server's
	 * description is shown.
	 */
	private void confirmDeleteReply(final ListItem item, final ReplyModel model)
	{
		if(!PageUtils.checkLogin(this)) return;
		
		Context context = getAppContext();
		String msg = context.getString(ResourceIds.StringIds.confirmDelete);
		
		DialogUtils.showConfirmDialog(context, null, msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				blockInput();
				int reqTag = TopicApi.deleteTopicReply(model.topicId, model.id,
						new KTNetRequestAdapter(){
							@Override
							public void onNetRequestComplete(KTNetRequest request, boolean succ,
									Object result, Object extra) {
							
								unblockInput();
								if(succ){
									removeReply(item);
									Notification notification = new Notification("kt.deletedreply");
									notification.data = model;
									NotificationCenter.post(notification);
								}
								else{
									KTError error = (KTError)extra;
									StringFormatter.showToast(error.description);
								}
							}
						});
				addRequestTag(reqTag);
			}
		}, true);

	}
	
	/**
	 * Asks for confirmation, then deletes a comment. On success the owning row receives event 10
	 * with the comment model. On failure the server's description is shown as a toast.
	 */
	private void confirmDeleteComment(final ListItem item, final CommentModel model)
	{
		if(!PageUtils.checkLogin(this)) return;
		
		Context context = getAppContext();
		String msg = context.getString(ResourceIds.StringIds.confirmDelete);
		
		DialogUtils.showConfirmDialog(context, null, msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				blockInput();
				int reqTag = TopicApi.deleteReplyAnswer(model.id, 
						new KTNetRequestAdapter(){
							@Override
							public void onNetRequestComplete(KTNetRequest request, boolean succ,
									Object result, Object extra) {
							
								unblockInput();
								if(succ)
									item.onEvent(10, 0, model);
								else{
									KTError error = (KTError)extra;
									StringFormatter.showToast(error.description);
								}
							}
						});
				addRequestTag(reqTag);
			}
		}, true);

	}
	
	@Override
	public void onItemAction(final ListItem item, int action, Object data) {
		switch(action) {
		
		case 0:
			ReplyModel report = (ReplyModel) data;
			reportReply(report);
			break;
			
		case 1:
			ReplyModel replymodel = (ReplyModel)data;
			confirmDeleteReply(item, replymodel);
			break;
			
		case 2:
			TopicActions.likeReply(getAppContext(),(ReplyModel)data, this);
			
			
		break;

		// Codes 3 and 1005 both open a user profile from the given data.
		case 3:
		case 1005:
			PageUtils.openUserProfile(this,data);
			break;
		
		// Codes 4 and 1009 both preview one image, given its URL string.
		case 4:
		{
			ImageModel image = new ImageModel();
			image.url = (String)data;
			
			Intent intent = new Intent();
			HashMap<String,Object> params = new HashMap<String, Object>();
			intent.putExtra("image_isPreview", true);
			params.put("image_single_url", image);
			PageUtils.showImagePreview(intent,params,this);
			break;
		}
		
		case 5:
			TopicActions.unlikeReply(getAppContext(),(ReplyModel)data, this);
			break;
		
		// Opens the more menu for a reply row. Delete is removed unless the reply's author is the
		// current user. Moderate is removed when nobody is logged in or RolePermissions.role is 0.
		case 6:
			ListView lv = (ListView)getRootView().findViewById(ResourceIds.ViewIds.replyList);
			View view = PageUtils.findViewForItem(lv,item);
			View selectView = view.findViewById(ResourceIds.ViewIds.moreButton);
			PopupMenuHelper.MenuOptions menuOptions = new PopupMenuHelper.MenuOptions();
			menuOptions.anchorView = selectView;
			menuOptions.gravity = Gravity.RIGHT | Gravity.TOP;
			menuOptions.menu = new ActionMenu(getAppContext());
			((Activity)getAppContext()).getMenuInflater().inflate(ResourceIds.MenuIds.itemMore, menuOptions.menu);
			ReplyModel model = (ReplyModel)data;
			if(!model.author.isCurrentUser()){
				menuOptions.menu.removeItem(ResourceIds.ViewIds.menuDelete);
			}
			if (LoginManager.getLoginUser()==null || RolePermissions.role == 0) {
				menuOptions.menu.removeItem(ResourceIds.ViewIds.menuModerate);
			}
			menuOptions.listener = new ActionDialog.ActionListener() {
				@Override
				public void onItemChosen(ActionDialog dlg, MenuItem menuItem) {
					int resId = menuItem.getItemId();
					if(resId == ResourceIds.ViewIds.menuReport){
					  reportReply((ReplyModel)data);
					}else if(resId == ResourceIds.ViewIds.menuDelete){
					  confirmDeleteReply(item, (ReplyModel)data);
					}
					else if(resId == ResourceIds.ViewIds.menuModerate){
						HashMap<String,Object> params = new HashMap<String, Object>();
						params.put("model",model);
						params.put("type",3);
						ModeratePage control = new ModeratePage(getAppContext(), null, params);
						pushController(getAppContext(), control);
					}
				}
				@Override
				public void onDismiss(ActionDialog dlg) {
				}
			};

			showPopupMenu(menuOptions);
			break;
			
		// Codes 7 and 10 run the same body. Only code 10 opens the reply detail with the soft
		// keyboard, and only if replies are enabled. Code 7 always opens it without the keyboard.
		// A locked topic shows a toast instead.
		case 7:
            if (this.topic != null) {
                if (!this.topic.locked){
                    if (PageUtils.checkLogin(this)) {
                        HashMap<String, Object> params = new HashMap<String, Object>(1);
                        ReplyModel replyModel = (ReplyModel) data;
                        params.put("model", replyModel);
                        if (action == 10) {
                            params.put("isShowSoftInput", topic.isReplyEnabled());
                        } else {
                            params.put("isShowSoftInput", false);
                        }
                        ReplyDetailPage detailPage = new ReplyDetailPage(getAppContext(), null, params);
                        pushController(getAppContext(), detailPage);
                    }
                } else {
                    StringFormatter.showToast(ResourceIds.StringIds.topicLocked);
                }
            }
            break;
            
        case 10:
            if (this.topic != null) {
                if (!this.topic.locked){
                    if (PageUtils.checkLogin(this)) {
                        HashMap<String, Object> params = new HashMap<String, Object>(1);
                        ReplyModel replyModel = (ReplyModel) data;
                        params.put("model", replyModel);
                        if (action == 10) {
                            params.put("isShowSoftInput", topic.isReplyEnabled());
                        } else {
                            params.put("isShowSoftInput", false);
                        }
                        ReplyDetailPage detailPage = new ReplyDetailPage(getAppContext(), null, params);
                        pushController(getAppContext(), detailPage);
                    }
                } else {
                    StringFormatter.showToast(ResourceIds.StringIds.topicLocked);
                }
            }
            break;
            
		// The data for code 8 is a map holding the tapped view under "selectview" and the comment
		// under "replymodel". Login is checked first because showCommentMenu reads the logged-in
		// user.
		case 8:
			if(!PageUtils.checkLogin(this)) return;
			HashMap<String,Object>map = (HashMap<String, Object>)data;
			View selectView1 = (View)map.get("selectview");
			CommentModel model1 = (CommentModel)map.get("replymodel");
			showCommentMenu(model1,selectView1,item);			
			break;
			
		case 9:
			UserModel user_namemodel = (UserModel)data;
			HashMap<String,Object>param1 = new HashMap<String, Object>();
			param1.put("model",user_namemodel);
        	UserProfilePage profilePage = new UserProfilePage(AppContext.getContext(), null,param1);
        	pushController(AppContext.getContext(), profilePage);
			
			break;
		
		case 1001:
			TopicActions.deleteTopic(getAppContext(),(TopicModel)data , this);
			break;
			
		case 1002:
			TopicActions.reportTopic(getAppContext(),(TopicModel)data , this);
			break;
			
		case 1003:
			TopicActions.likeTopic(getAppContext(),(TopicModel)data , this);
			break;
			
		case 1004:
			TopicActions.unlikeTopic(getAppContext(),(TopicModel)data , this);
			break;
			
		// The topic's more menu is anchored to the root view's more button. Delete is removed
		// unless the topic author is the current user. Moderate is removed when nobody is logged
		// in or the logged-in user's role is 0.
		case 1008:
			View contentView = getRootView();
			View moreMenu = contentView.findViewById(ResourceIds.ViewIds.moreButton);
			final PopupMenuHelper.MenuOptions menuOptions1 = new PopupMenuHelper.MenuOptions();
			menuOptions1.anchorView = moreMenu;
			menuOptions1.gravity = Gravity.RIGHT | Gravity.TOP;
			menuOptions1.menu = new ActionMenu(getAppContext());
			((Activity)getAppContext()).getMenuInflater().inflate(ResourceIds.MenuIds.itemMore, menuOptions1.menu);
			final TopicModel model2 = (TopicModel)data;
			if(!model2.author.isCurrentUser()){
				menuOptions1.menu.removeItem(ResourceIds.ViewIds.menuDelete);
			}
			if(LoginManager.getLoginUser()==null || LoginManager.getLoginUser().role == 0)
				menuOptions1.menu.removeItem(ResourceIds.ViewIds.menuModerate);
				
			menuOptions1.listener = new ActionDialog.ActionListener() {
				@Override
				public void onItemChosen(ActionDialog dlg, MenuItem item) {
					int resId = item.getItemId();
					if(resId == ResourceIds.ViewIds.menuReport){
						TopicActions.reportTopic(getAppContext(),(TopicModel)data,TopicReplyController.this);
					}
					else if(resId == ResourceIds.ViewIds.menuDelete){
						TopicActions.deleteTopic(getAppContext(),(TopicModel)data,TopicReplyController.this);
					}
					else if(resId == ResourceIds.ViewIds.menuModerate){
						
						HashMap<String,Object> params = new HashMap<String, Object>();
						params.put("model",model2);
						params.put("type",1);
						ModeratePage control = new ModeratePage(getAppContext(), null, params);
						pushController(getAppContext(), control);
					}
				}
				@Override
				public void onDismiss(ActionDialog dlg) {
				}
			};

			showPopupMenu(menuOptions1);
			break;
			
		case 1009:
			ImageModel imageModel = new ImageModel();
			imageModel.url = (String)data;
			
			Intent intent1 = new Intent();
			HashMap<String,Object> params1 = new HashMap<String, Object>();
			intent1.putExtra("image_isPreview", true);
			params1.put("image_single_url", imageModel);
			PageUtils.showImagePreview(intent1,params1,this);
			break;
			
		// Voting sends the chosen option string. It sets VoteItem.locked and disables the vote
		// button first, so no second vote can be sent while the request runs. On success the
		// option is recorded, the count rises by one, the header gets event 2 with 1 and the
		// result, and the banner count is redrawn. On failure the header gets event 2 with 0.
		case 1010:
			if(!PageUtils.checkLogin(this)) return;
			VoteItem.locked = true;
			headerHelper.voteButton.setEnabled(false);
			TopicApi.voteTopic( "" + topic.id, (String) data, new KTNetRequestAdapter(){
				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean succ, Object result, Object extra) {
					if(isDestroyed()) return;
					if (succ) {
						topic.votedOption = (String) data;
						topic.voteCount++;
						
						headerHelper.dispatch(2, 1, result);
						
						updateReplyCountText();
					} else {
						headerHelper.dispatch(2, 0, extra);
						KTError error = (KTError)extra;
						if(error.code == 150103){
							StringFormatter.showToast(ResourceIds.StringIds.voteFailed);
						}
						else{
							PageUtils.showKTError(extra);
						}
					}
				}
			});
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Shows the comment menu, where report and moderate are always removed. Delete stays when the
	 * comment is the user's own or the user's role is not 0. For example, a role-0 user sees
	 * delete only on their own comments.
	 */
	private void showCommentMenu(final CommentModel model, View selectView, final ListItem item)
	{
		PopupMenuHelper.MenuOptions menuOptions = new PopupMenuHelper.MenuOptions();
		menuOptions.anchorView = selectView;
		menuOptions.menu = new ActionMenu(getAppContext());
		((Activity)getAppContext()).getMenuInflater().inflate(ResourceIds.MenuIds.itemMore, menuOptions.menu);
		
		String userId = model.author.userId;		
		if(!userId.equals(LoginManager.getLoginUser().userId) && LoginManager.getLoginUser().role == 0){
			menuOptions.menu.removeItem(ResourceIds.ViewIds.menuDelete);
		}
		menuOptions.menu.removeItem(ResourceIds.ViewIds.menuModerate);
		menuOptions.menu.removeItem(ResourceIds.ViewIds.menuReport);
		menuOptions.listener = new ActionDialog.ActionListener() {
    		@Override
			public void onItemChosen(ActionDialog dlg, MenuItem menuItem) {
				int resId = menuItem.getItemId();
				 if(resId == ResourceIds.ViewIds.menuDelete){
				  confirmDeleteComment(item, model);
				}
			}
    		@Override
    		public void onDismiss(ActionDialog dlg) {
    		}
		};
		Activity activity = (Activity)AppContext.getContext();
		PopupMenuHelper.showMenu(activity, menuOptions);
	}
	
	/**
	 * Redraws the vote count text in the status banner after a vote. It does nothing when no
	 * banner is shown.
	 */
	private void updateReplyCountText() {
		if(statusHeader == null)
			return;
        KTCompoundText tv = (KTCompoundText)statusHeader.findViewById(ResourceIds.ViewIds.bannerText);
		tv.setCompoundText(StringFormatter.format(AppContext.getContext().getString(ResourceIds.StringIds.voteCountFormat), StringFormatter.formatNumber(topic.voteCount+"",  3)));
	}
	
	@Override
	protected void handleNotification(Notification note) {
		super.handleNotification(note);
		// A new reply raises both reply counts by one, redraws the header counts, and reloads the
		// page.
		if(note.matches("kt.createdreply")) {
			topic.replyCount++;
			previousTopic.replyCount++;
			
			headerHelper.updateCounts(true);
			
			refresh();
		}
		else if(note.matches("kt.deletedtopic")){
			
			showWithoutAnimation(getAppContext());
			
		}
		else if(note.matches("kt.scrollup")){
			if(topic == null || !topic.isReplyEnabled() || hintView == null) 
				return;
			// setFillAfter keeps the button at its slid-out position after the animation ends. The
			// button is disabled at the end so the hidden button takes no taps.
			Animation anim = AnimationUtils.loadAnimation(getAppContext(), ResourceIds.AnimRes.slideOutBottom);
			anim.setFillAfter(true);
			anim.setInterpolator(new OvershootInterpolator());
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					if(hintView != null)
						hintView.setEnabled(false);
				}
			});
			hintView.startAnimation(anim);
		}else if(note.matches("kt.scrolldown")){
			if (topic == null || !topic.isReplyEnabled() || hintView == null)
				return;
			
			// The slide-in re-enables and shows the button as soon as the animation starts.
			Animation anim = AnimationUtils.loadAnimation(getAppContext(),ResourceIds.AnimRes.slideInBottom);
			anim.setInterpolator(new OvershootInterpolator());
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					if(hintView != null) {
						hintView.setEnabled(true);
						hintView.setVisibility(View.VISIBLE);
					}
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					if(hintView != null) {
					}
				}
			});

			hintView.startAnimation(anim);
		}
		else if(note.matches("kt.likedtopic")){
			
			TopicModel t = (TopicModel)note.data;
			// Like and favorite changes apply only when the notification's topic has
			// previousTopic's id. Counts move by one each way.
			if(previousTopic != null && t.id == previousTopic.id){
				if(previousTopic!=null)
				{
					previousTopic.likeCount++;
					previousTopic.liked = true;
				}
				
				if(!this.isDestroyed() && headerHelper != null)
					headerHelper.dispatch(1,0,null);
			}
		
		}
		else if(note.matches("kt.unlikedtopic")){
			
			TopicModel t = (TopicModel)note.data;
			if(previousTopic != null && t.id == previousTopic.id){
				if(previousTopic!=null)
				{
					previousTopic.likeCount--;
					previousTopic.liked = false;
				}
				
				if(!this.isDestroyed() && headerHelper != null)
					headerHelper.dispatch(1,0,null);
			}
		
		}
		else if(note.matches("kt.favoritedtopic")){
			
			TopicModel t = (TopicModel)note.data;
			if(previousTopic != null && t.id == previousTopic.id){
				if(previousTopic!=null)
				{
					previousTopic.favoriteCount++;
					previousTopic.favorited = true;
				}
				updateFavoriteButton(true);
			}
		
		}
		else if(note.matches("kt.unfavoritedtopic")){
			
			TopicModel t = (TopicModel)note.data;
			if(previousTopic != null && t.id == previousTopic.id){
				if(previousTopic!=null)
				{
					previousTopic.favoriteCount--;
					previousTopic.favorited = false;
				}	
				
				updateFavoriteButton(true);
			}
		
		}
		else if(note.matches("kt.login")){
			// A login reloads the detail, and through it the headers and the first reply page.
			loadTopic();
		}
		else if(note.matches("kt.likedreply") || note.matches("kt.unlikedreply")){
			ReplyModel replyModel = (ReplyModel)note.data;
			// The row is found by reply id and sent event 2, then redrawn in place.
			ListItem item = PageUtils.findAdapterItem(listView, replyModel.getId());
			if(item != null){
				item.onEvent(2, 0, null);
				item.refresh(listView);
			}
		}
		else if(note.matches("kt.reportedtopic")){
			if(!isDestroyed())
				showWithoutAnimation(getAppContext());				
		}else if(note.matches("kt.reportedreply")){
			ReplyModel reply = (ReplyModel)note.data;
			// A reported reply's row is removed from the list without reloading.
			ListItem item = PageUtils.findAdapterItem(listView, String.valueOf(reply.id));
			if(item != null)
			{
				ItemAdapter adpter = ItemAdapter.from(listView);
				adpter.removeItem(item);
				adpter.notifyDataSetChanged();
			}
		}else if(note.matches("kt.locktopicchange")){
			TopicModel t = (TopicModel)note.data;
			
			// Lock and highlight flags are copied onto previousTopic, and the header is asked to
			// redraw through event 1.
			if(previousTopic!=null)
				previousTopic.locked = t.locked;

			if(!this.isDestroyed() && (headerHelper != null))
				headerHelper.dispatch(1,0,null);
		}
		else if(note.matches("kt.highlighttopicchange") || note.matches("kt.unhighlighttopicchange")) {
            TopicModel t = (TopicModel)note.data;
            
            if(previousTopic!=null)
            	previousTopic.highlighted = t.highlighted;

            if(!this.isDestroyed() && (headerHelper != null))
                headerHelper.dispatch(1,0,null);
		
		}
	}
	
	@Override
	public int[] getAdapterViewIds() {
		return new int[]{ResourceIds.ViewIds.replyList};
	}

	@Override
	protected ListView getListView() {
		return (ListView)getRootView().findViewById(ResourceIds.ViewIds.replyList);
	}
	@Override
	protected int[] updateGlobalClose() {
		// Returns two string resource ids for the list's "no more" and "empty" states.
		int []ids = {ResourceIds.StringIds.listNoMore, ResourceIds.StringIds.listEmpty};
		return ids;
	}
}
