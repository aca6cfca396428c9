/*
 * Builds a scrolling home page of content sections, fills them from one main-page request plus an
 * optional active-users request, and places promotion views among the sections. onViewAttached
 * reads the section list from an XML resource, inflates one section per enabled key in that order,
 * then starts the main-page request. Its callback copies the results into the model lists and
 * posts message 0, whose handler (getManager) shows or hides each section. When the active-users
 * section is enabled, the callback also starts a user request that posts message 1, and
 * showActions then fills the users and inserts promotions; otherwise getManager inserts them. A
 * main-looper handler rotates the topic pager every five seconds while the page is shown, and a
 * second handler reports a promotion once it scrolls into view.
 */
package com.elmetia.hotpage;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvotec.net.CacheableNetRequest;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.DensityUtil;
import com.lanvotec.util.SysUtils;
import com.elmetia.account.UserProfilePage;
import com.elmetia.analytics.Analytics;
import com.elmetia.cell.DoubleUserCell;
import com.elmetia.cell.FeedItem;
import com.elmetia.cell.HorizontalGroupItem;
import com.elmetia.cell.ProductInfoCell;
import com.elmetia.cell.RoundImageItem;
import com.elmetia.cell.TopicCell;
import com.elmetia.cell.UserCell;
import com.elmetia.community.reply.CollectionController;
import com.elmetia.reply.CollectionDetailController;
import com.elmetia.reply.TopicReplyController;
import com.elmetia.core.AppContext;
import com.elmetia.core.BitFlags;
import com.elmetia.core.CarouselAdapter;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.api.GameApi;
import com.elmetia.core.ui.ControllerManager;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ScreenInfo;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.data.model.MainPageModel;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.message.inbox.MessageBoxController;
import com.elmetia.model.AppConfig;
import com.elmetia.model.Collection;
import com.elmetia.model.GameBrief;
import com.elmetia.model.Pagination;
import com.elmetia.model.TopicModel;
import com.elmetia.model.TopicSummaryModel;
import com.elmetia.model.UserModel;
import com.elmetia.error.NetRequestFactory;
import com.elmetia.open.KTError;
import com.elmetia.page.PageController;
import com.elmetia.promotion.PromoteUnit;
import com.elmetia.promotion.PromotePosition;
import com.elmetia.promotion.PromotionManager;
import com.elmetia.res.ResourceIds;
import android.support.v4.view.ViewPager;
import com.elmetia.tools.StringFormatter;
import com.elmetia.widget.HorizontalListView;
import com.elmetia.widget.KTListViewInScrollView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParserException;

public class HotPage extends PageController implements ItemActionListener{
	/**
	 * The request callbacks fill these lists and the show methods read them on the UI thread.
	 * onDestroy sets them to null, which is why both callbacks return on isDestroyed before
	 * touching them.
	 */
	private ArrayList<TopicModel> topicModels = new ArrayList<TopicModel>();
	private ArrayList<TopicModel> videoModels = new ArrayList<TopicModel>();
	private ArrayList<Collection> collectionModels = new ArrayList<Collection>();
	private ArrayList<TopicModel> imageModels = new ArrayList<TopicModel>();
	private ArrayList<GameBrief> gameModels = new ArrayList<GameBrief>();
	private ArrayList<TopicSummaryModel> userModels = new ArrayList<TopicSummaryModel>();
	private CarouselAdapter topicAdapter;
	private CarouselAdapter pairAdapter;
	private ItemAdapter collectionsAdapter;
	private CarouselAdapter imageAdapter;
	private ItemAdapter gameAdapter;//热门游戏
	private ItemAdapter userAdapter;//贡献玩家
	private AdapterView.OnItemClickListener gameClickListener;
	private AdapterView.OnItemClickListener userClickListener;
	
	/**
	 * Id given to the toolbar message button, so later badge updates can find that same button
	 * again.
	 */
	private static int actionId = 999;
	private Handler cycleHandler;	//轮播控制
	/**
	 * Next topic page to show. It grows without bound and is reduced modulo the adapter count on
	 * each tick, so with 5 pages the seventh tick shows page 6 % 5 = 1.
	 */
	private int cycleIndex;
	private final int topicMaxCount = 5;
	private final int topicPreviewCount = 5;
	private boolean userSectionShown; 
	private boolean gameSectionShown; 
	/**
	 * Root view saved in onViewAttached; the gallery binders look up their HorizontalListView in
	 * it.
	 */
	private View pageView;
	/**
	 * Set from each main-page response; decides whether showCollections adds the "more
	 * collections" footer.
	 */
	private boolean hasMoreCollections = false;
	/**
	 * Null until updateGlobalClose runs, so isFeatureEnabled and the response callback depend on
	 * onViewAttached having run first.
	 */
	private ArrayList<FeatureConfig> featureConfigs;
	
	public HotPage(Context context) {
		super(context);
	}

	@Override
	protected void configure(PageOptions options) {
		super.configure(options);
		options.layoutRes = ResourceIds.LayoutIds.hotPage;
	}
	
	//配置消息通知
	@Override
	protected String[] getNotificationNames() {
		// handleNotification reacts to exactly these five names: the four content changes reload
		// data and the status change updates the badge.
		return new String[]{"kt.createdreply","kt.deletedreply",
				"kt.createdtopic","kt.deletedtopic",
				"kt.newmsgstatus.changed"};
	}

	@Override
	public void onHide(Context context) {
		// Pauses the carousel but keeps its handler, so the next startCycle reuses it.
		stopCycle(false);
		super.onHide(context);
	}
	
	@Override
	public void onDestroy(Context context) {
		topicModels = null;
		videoModels = null;
		collectionModels = null;
		imageModels = null;
		gameModels = null;
		userModels = null;
		topicAdapter = null;
		pairAdapter = null;
		collectionsAdapter = null;
		imageAdapter = null;
		gameAdapter = null;
		userAdapter = null;
		gameClickListener = null;
		userClickListener = null;
		hasMoreCollections = false;
		
		promotionReady = false;
		promotionInfo = null;
		// Passing true removes pending ticks and drops the handler, so no carousel tick runs
		// against the destroyed page.
		stopCycle(true);
		super.onDestroy(context);
	}
	
	@Override
	protected View createTitlebar(Context context) {
		// The cast requires the page's context to be an Activity, because both toolbar actions
		// build controllers with it.
		final Activity activity = (Activity) context;
		ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
		options.titleText = context.getString(ResourceIds.StringIds.hotPageTitle);
		options.addButton(ResourceIds.DrawableIds.messageButton, new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				// The message button replaces this page with the message box, while search is
				// pushed on top of it.
				MessageBoxController control = new MessageBoxController(activity, null);
				replaceController(activity, control);
			}
		}, actionId, false);
		options.searchClickListener = new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				pushController(activity, new com.elmetia.reply.SearchController(activity, null));
			}
		};
		View toolbar = ToolbarFactory.inflateToolbar(context, this, options);
		toolbar.findViewById(ResourceIds.ViewIds.toolbarSearch).setFocusable(false); // a tap opens the search page
		return toolbar;
	}

	@Override
	protected void onViewAttached(Context context, View parentView) {
		super.onViewAttached(context, parentView);
		// Order matters: updateGlobalClose loads featureConfigs and adds the section views before
		// loadContent starts the request whose callback calls isFeatureEnabled and whose results
		// getManager places into those sections.
		pageView = parentView;
		updateGlobalClose();
		flushPendingNotifications();
		loadContent(parentView);
	}

	@Override
	public void onShow(Context context) {
		super.onShow(context);
		// The message box opens only when the current intent's "action" extra asks for it and
		// consumeAction returns false. In that branch the carousel is not restarted.
		if("action-open-msgbox".equals
				(ControllerManager.getCurrentIntent().getStringExtra("action")) && 
				!ControllerManager.consumeAction("action-open-msgbox")) {
			MessageBoxController control = new MessageBoxController(context, null);
			present(control);
		} else {
			startCycle();
		}
	}
	
	private boolean promotionReady = false;
	private PromotePosition.PromotePositionSnapshot promotionInfo = null;
	/**
	 * Fetched once per page and possibly null. Promotion view tags store this object, and
	 * checkPromotionVisible matches them against it by identity.
	 */
	final PromotePosition promotionSlot = PromotionManager.getPosition("ad_mainpage");
	
	private boolean promotionVisible = false;
	/**
	 * Last scroll offset sampled by scrollHandler; seeing the same value twice means scrolling has
	 * stopped.
	 */
	private int lastScrollY = 0;
	// checks promotion visibility once the scroll position has settled
	Handler scrollHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			View scroller = (View) msg.obj;
			switch(msg.what) {
			case 1:
				if(!isDestroyed()) {
					// Example: samples 0, then 300, then 300 check visibility on the third
					// message. Each mismatch stores the new offset and re-checks 500 ms later, and
					// the chain ends once the check runs.
					if(lastScrollY == scroller.getScrollY()) {
						checkPromotionVisible(scroller);
					} else {
						scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(1,scroller), 500);
						lastScrollY = scroller.getScrollY();
					}
				}
				break;
			}
		}
	};
	
	private void checkPromotionVisible(Object view) {
		ScrollView scrollView = ((ScrollView)view);
		ViewGroup rootView = (ViewGroup)getRootView();
		if(rootView != null) {
			LinearLayout hotView = (LinearLayout)rootView.findViewById(ResourceIds.ViewIds.hotContainer);
			boolean isHasPromoter = false;
			PromoteUnit unit = null;
			
			// Scans every section child; the last promotion child that is within the window is the
			// one reported.
			for (int i = 0; i < hotView.getChildCount(); i++) { 
				View childView = hotView.getChildAt(i); 
				
						int[] locations = new int[2];
						childView.getLocationOnScreen(locations);
						// A child counts as in view when its top edge lies between 0 and the
						// screen height plus 90 dp. On a 1920 px screen at density 3 that window
						// is 0 to 2190 px.
						if(locations[1] >= 0 && 
						   locations[1] <= ScreenInfo.screenRect.height() + DensityUtil.dip2px(AppContext.getContext(),90.0F) &&
						   childView != null &&
						   childView.getTag() != null &&
						   ((HashMap<String, Object>)childView.getTag()).get("position") == promotionSlot) {
							isHasPromoter = true;
							unit = (PromoteUnit) ((HashMap<String, Object>)childView.getTag()).get("unit");
						}
			}
			
			// A report is sent only on the change from not visible to visible, so a promotion that
			// stays in view is reported once. It can be reported again only after a check finds no
			// promotion in the window.
			if(isHasPromoter) {
				if(!promotionVisible && unit != null) {
					unit.reportToPosition();
				}
				promotionVisible = true;
			} else {
				promotionVisible = false;
			}			 
		}
	}
	
	/**
	 * Reads the feature list and inflates the page's sections into the container; runs once per
	 * attach, before any data arrives.
	 */
	private void updateGlobalClose() {
		ViewGroup rootView = (ViewGroup)getRootView();
		LinearLayout hotView = (LinearLayout)rootView.findViewById(ResourceIds.ViewIds.hotContainer);
		ScrollView scrollView = (ScrollView)rootView.findViewById(ResourceIds.ViewIds.hotScrollView);
		// Returning false lets the scroll view keep handling every touch itself.
		scrollView.setOnTouchListener(new View.OnTouchListener () {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return false;
					}
		});
		
		featureConfigs = featureConfigList();
		
		LayoutInflater inflater = LayoutInflater.from(AppContext.getContext());
		// Each section fills the width and has sectionMargin below it. One LayoutParams object is
		// shared by all of them.
		LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		Resources res = AppContext.getContext().getResources();
		final int marginTop = res.getDimensionPixelSize(ResourceIds.DimenIds.sectionMargin);
		itemParams.setMargins(0, 0, 0, marginTop);
		
		// Sections are added in the XML's order, and promotion ids index into this order. Hidden
		// entries and unknown keys add nothing, the video section also needs videoFeature, and the
		// games section also needs AppConfig.isFeatureOn(0).
		for (FeatureConfig config : featureConfigs) {
			View view;
			//topic
			if(config.key.equals("featuredTopic") && config.visible) {
				view = inflater.inflate(ResourceIds.LayoutIds.hotTopicSection, null);
				view.setLayoutParams(itemParams);
				hotView.addView(view);
			//collection
			}else if(config.key.equals("featuredCollections") && config.visible) {
				view = inflater.inflate(ResourceIds.LayoutIds.hotCollectionsSection, null);
				view.setLayoutParams(itemParams);
				hotView.addView(view);
			//video
			}else if(config.key.equals("featuredVideo") && config.visible && FeatureFlags.videoFeature.isEnabled()) {
				view = inflater.inflate(ResourceIds.LayoutIds.hotVideoSection, null);
				view.setLayoutParams(itemParams);
				hotView.addView(view);
			//image
			}else if(config.key.equals("featuredImage") && config.visible) {
				view = inflater.inflate(ResourceIds.LayoutIds.hotImageSection, null);
				view.setLayoutParams(itemParams);
				hotView.addView(view);			
			//Popular Games---game list
			}else if(config.key.equals("promotedGames") && config.visible && AppConfig.isFeatureOn(0)) {
				view = inflater.inflate(ResourceIds.LayoutIds.hotGamesSection, null);
				view.setLayoutParams(itemParams);
				hotView.addView(view);
			//Active users---friend list
			}else if(config.key.equals("activeUsers") && config.visible) {
				view = inflater.inflate(ResourceIds.LayoutIds.activeUsersSection, null);
				view.setLayoutParams(itemParams);
				hotView.addView(view);
			}
		}
	}
	
	/**
	 * Inserts one promotion view per index shared by ids and units, stopping at the shorter list.
	 * The snapshot was taken when the data request started.
	 */
	private void insertPromotion(PromotePosition.PromotePositionSnapshot info){
		ViewGroup rootView = (ViewGroup)getRootView();
		LinearLayout hotView = (LinearLayout)rootView.findViewById(ResourceIds.ViewIds.hotContainer);
		ScrollView scrollView = (ScrollView)rootView.findViewById(ResourceIds.ViewIds.hotScrollView);
		
		LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		Context context = AppContext.getContext();
		Resources res = context.getResources();
		final int marginTop = res.getDimensionPixelSize(ResourceIds.DimenIds.sectionMargin);
		itemParams.setMargins(0, 0, 0, marginTop); 
		
		int size = info.ids.size();
		for(int i = 0; i < size && i < info.units.size();++i) {
			int offset = info.ids.get(i);
			// skip over hidden sections before the insertion point
			for(int j = 0; j < offset; ++j) {
				View view = hotView.getChildAt(j);
				if(view == null) {
					break;
				} else {
					if(view.getVisibility() == View.GONE) {
						++offset;
					}
				}
			}
			
			PromoteUnit unit = info.units.get(i);
			View plugin = unit.createView(AppContext.getContext());
			plugin.setLayoutParams(itemParams);
			// addView throws if the view already has a parent, so a unit view reused from an
			// earlier insertion is detached first.
			ViewGroup pluginParent = ((ViewGroup)plugin.getParent());
			if(pluginParent != null){
				pluginParent.removeView(plugin);
			}
			// checkPromotionVisible reads this map: "position" identifies the slot and "unit" is
			// what gets reported.
			HashMap<String,Object> map = new HashMap<String, Object>();
			map.put("position", promotionSlot);
			map.put("unit", info.units.get(i));
			plugin.setTag(map);
			
			// An offset past the end is clamped to the child count, which appends the view.
			offset = offset >= hotView.getChildCount()?hotView.getChildCount():offset;
			hotView.addView(plugin,offset);
		}
		
		// Starts one settle check 500 ms later, so a promotion already in view when inserted still
		// gets reported.
		scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(1,scrollView), 500);
	}
	
	/**
	 * Returns the visible flag of the first entry with this key; a key absent from the XML counts
	 * as disabled.
	 */
	private boolean isFeatureEnabled(String feature) {
		boolean ret = false;
		for (FeatureConfig config : featureConfigs) {
			if(config.key.equals(feature)) {
				ret = config.visible;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * One entry per <item> of the feature XML: a section key and whether that section is on.
	 */
	static class FeatureConfig {
		public String key;
		public boolean visible;
		
		public FeatureConfig(){
		}
		
		public void setVisible(boolean visible) {
			this.visible = visible;
		}
		
		public void setKey(String key) {
			this.key = key;
		}
	}
	
	/**
	 * Walks the parser event by event, turning each <item> start tag into a FeatureConfig in
	 * document order.
	 */
	private ArrayList<FeatureConfig> featureConfigList(){
		ArrayList<FeatureConfig> list = new ArrayList<FeatureConfig>();
		XmlResourceParser xrp = AppContext.getContext().getResources().getXml(ResourceIds.XmlIds.featureConfig);
	    try {
	        // Check for the end of the document
	        while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
	            if (xrp.getEventType() == XmlResourceParser.START_TAG) {
	                String tag = xrp.getName();
	                if ("item".equals(tag)) {
	                	FeatureConfig config = new FeatureConfig();
		        		String key = xrp.getAttributeValue(null, "key");
		        		config.setKey(key);
		        		// Visibility comes from the attribute at index 1, not by name, so it must
		        		// be the item's second attribute. Any value above 0 means visible, and a
		        		// non-integer value throws NumberFormatException out of this method.
		        		int visiable = Integer.parseInt(xrp.getAttributeValue(1));
		        		config.setVisible(visiable>0 ? true : false);
		                list.add(config);
	                }
	            }
	            xrp.next(); // Jump onto the next element, forcing the parser to process the next element
	        }
	    } catch (XmlPullParserException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    return list;
	}

	private void flushPendingNotifications() {
		// The message badge shows exactly when BitFlags bit 1 is set.
		PageUtils.setButtonBadgeVisible(this, actionId,
				BitFlags.isSet(1));
		AppContext.getContext();
	}
	
	private void loadContent(View parentView) {
		// Input stays blocked until the main-page callback runs unblockInput on either success or
		// failure.
		blockInput();
		loadHotData(AppContext.getContext(), false);
	}
	
	private void loadHotData(Context context, boolean forceUpdate){
		NetRequestFactory.RequestOptions cacheOptions = NetRequestFactory.RequestOptions.obtain();
		// forceUpdate comes from the caller: false on first load, true on notifications and
		// pull-to-refresh.
		cacheOptions.forceRefresh = forceUpdate;
		cacheOptions.cacheTimeout = ImageConfig.defaultCacheTime;
		cacheOptions.addFlag(2);
		// The promotion snapshot is taken at request time, and getManager or showActions inserts
		// it later.
		promotionInfo = promotionSlot == null ? null : promotionSlot.getSnapshot();
		int tag = GameApi.getMainPage(cacheOptions, createHotListCallback());
		addRequestTag(tag);
	}
	
	/**
	 * Shows or hides each data section from the latest response, then inserts promotions here
	 * unless the active-users section is enabled.
	 */
	private void getManager(){
		View rootView = getRootView();
		if(rootView != null) {
			{
				// The topic section needs only a non-null list, so it stays visible even with no
				// topics. The other sections need at least one item.
				if(isFeatureEnabled("featuredTopic") && topicModels != null){
					LinearLayout hotTopicLayout = (LinearLayout) rootView.findViewById(ResourceIds.ViewIds.hotTopicLayout);
					if(hotTopicLayout != null){
						hotTopicLayout.setVisibility(View.VISIBLE);
					}
					showTopicList(topicModels);
				}else{
					LinearLayout hotTopicLayout = (LinearLayout) rootView.findViewById(ResourceIds.ViewIds.hotTopicLayout);
					if(hotTopicLayout != null){
						hotTopicLayout.setVisibility(View.GONE);
					}
				}
			}
			{
				if(isFeatureEnabled("featuredVideo") && videoModels != null && videoModels.size() > 0 && FeatureFlags.videoFeature.isEnabled()){
					LinearLayout hotVideoLayout = (LinearLayout) rootView.findViewById(ResourceIds.ViewIds.hotVideoLayout);
					if(hotVideoLayout != null){
						hotVideoLayout.setVisibility(View.VISIBLE);
					}
					showPairList(videoModels);
				}else{
					LinearLayout hotVideoLayout = (LinearLayout) rootView.findViewById(ResourceIds.ViewIds.hotVideoLayout);
					if(hotVideoLayout != null){
						hotVideoLayout.setVisibility(View.GONE);
					}
				}
			}
			{
				if(isFeatureEnabled("featuredCollections") && collectionModels != null && collectionModels.size() > 0){
					LinearLayout hotCollectionsLayout = (LinearLayout) rootView.findViewById(ResourceIds.ViewIds.hotCollectionsLayout);
					if(hotCollectionsLayout != null){
						hotCollectionsLayout.setVisibility(View.VISIBLE);
					}
					showCollections(collectionModels);
				}else{
					LinearLayout hotCollectionsLayout = (LinearLayout) rootView.findViewById(ResourceIds.ViewIds.hotCollectionsLayout);
					if(hotCollectionsLayout != null){
						hotCollectionsLayout.setVisibility(View.GONE);
					}
				}
			}
			{
				if(isFeatureEnabled("featuredImage") && imageModels != null && imageModels.size() > 0){
					LinearLayout hotImageLayout = (LinearLayout) rootView.findViewById(ResourceIds.ViewIds.hotImageLayout);
					if(hotImageLayout != null){
						hotImageLayout.setVisibility(View.VISIBLE);
					}
					showImageList(imageModels);
				}else {
					LinearLayout hotImageLayout = (LinearLayout) rootView.findViewById(ResourceIds.ViewIds.hotImageLayout);
					if(hotImageLayout != null){
						hotImageLayout.setVisibility(View.GONE);
					}
				}
				
			}
			{
				if(isFeatureEnabled("promotedGames") && gameModels != null && gameModels.size() > 0 &&
					AppConfig.isFeatureOn(0)){
					LinearLayout hotGameLayout = (LinearLayout) rootView.findViewById(ResourceIds.ViewIds.hotGameLayout);
					if(hotGameLayout != null){
						hotGameLayout.setVisibility(View.VISIBLE);
					}
					showGames(gameModels);
				}else{
					LinearLayout hotGameLayout = (LinearLayout) rootView.findViewById(ResourceIds.ViewIds.hotGameLayout);
					if(hotGameLayout != null){
						hotGameLayout.setVisibility(View.GONE);
					}
				}
			}
			
			//查找广告位置
			{
				// With active users enabled, insertion waits for showActions, so the user
				// section's visibility is settled before insertPromotion skips GONE sections.
				if(isFeatureEnabled("activeUsers")){
					
				} else {
					promotionReady = true;
					if(promotionInfo != null) {
						insertPromotion(promotionInfo);
					}
				}
			}
			showContainer();
		}
	}
	
	/**
	 * Runs on message 1 after the user request. It shows or hides the user section, then inserts
	 * promotions whether or not users were shown.
	 */
	private void showActions(){
		View rootView = getRootView();
		if(rootView != null) {
			{
				if(isFeatureEnabled("activeUsers") && userModels != null && userModels.size() > 0){
					LinearLayout hotUserLayout = (LinearLayout) rootView.findViewById(ResourceIds.ViewIds.hotUserLayout);
					if(hotUserLayout != null){
						hotUserLayout.setVisibility(View.VISIBLE);
					}
					showUsers(userModels);
				}else{
					LinearLayout hotUserLayout = (LinearLayout) rootView.findViewById(ResourceIds.ViewIds.hotUserLayout);
					if(hotUserLayout != null){
						hotUserLayout.setVisibility(View.GONE);
					}
				}
				promotionReady = true;
				if(promotionInfo != null) {
					insertPromotion(promotionInfo);
				}
			}
			
			showContainer();
		}
	}
	
	private void bindGameGallery(View parentView){
		// The listener is created once and reused across reloads. It reads gameAdapter at click
		// time, so it always uses the newest adapter.
		if(gameClickListener == null){
			gameClickListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					// The casts assume every gallery item is a RoundImageItem holding a GameBrief,
					// as showGames builds them. A null item, model or url does nothing.
					RoundImageItem item = (RoundImageItem) gameAdapter.getItem(position);
					if (item != null) {
						GameBrief tempModel = (GameBrief) item.getModel();
						if (tempModel != null) {
							String url = tempModel.url;
							if (url != null) {
								Analytics.logEvent(getAppContext(), "elmetia_cross_promotion_main", null);
								StringFormatter.openUrl(url);
							}
						}
					}
				}
			};
		}

		HorizontalListView gameGallery = (HorizontalListView) parentView.findViewById(ResourceIds.ViewIds.gameGallery);
		gameGallery.setOnItemClickListener(gameClickListener);
	}

	private void bindUserGallery(View parentView){
		if(userClickListener == null){
			userClickListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					// Same pattern for users: each UserCell's model is passed to the profile page
					// under "model".
					UserCell item = (UserCell) userAdapter.getItem(position);
					if (item != null) {
						UserModel tempModel = (UserModel) item.getModel();
						if (tempModel != null) {

							HashMap<String, Object> params = new HashMap<String, Object>();
							Analytics.logEvent(getAppContext(), "elmetia_cross_active_users_main", null);
							params.put("model", tempModel);
							UserProfilePage controller = new UserProfilePage(getAppContext(), null,params);
							pushController(getAppContext(), controller);
						}
					}
				}
			};
		}

		HorizontalListView userGallery = (HorizontalListView) parentView.findViewById(ResourceIds.ViewIds.userGallery);
		userGallery.setOnItemClickListener(userClickListener);
	}
	
	//*************************************************************************
	//
	// Topic list and game列表数据回调
	//
	//*************************************************************************
	private KTNetRequestAdapter createHotListCallback() {
		// Handles the main-page response: copies each part into its model list, optionally starts
		// the user request, then hands display to the UI thread via message 0.
		return new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request,
											 boolean successful, Object data, Object extra) {
				if(isDestroyed()){
					return;
				}
				unblockInput();
				if (successful) {
					MainPageModel hotData = (MainPageModel) data;

					if (hotData != null) {
						if (topicModels != null) {topicModels.clear();}						
						int i = 0;
						// Keeps the first topicPreviewCount topics: a response with 8 topics keeps
						// 5. The counter increments before the comparison, so the loop breaks
						// right after the fifth add.
						for (TopicModel tm :  hotData.getTopics()){
							topicModels.add(tm);
							if (++i >= topicPreviewCount) break;
						}

						if (imageModels != null) {imageModels.clear();}
						imageModels.addAll(hotData.getImages());
						
						if (videoModels != null) {videoModels.clear();}
						videoModels.addAll(hotData.getVideos());

						if (collectionModels != null) {collectionModels.clear();}
						hasMoreCollections = hotData.hasMoreCollections();
						collectionModels.addAll(hotData.getCollections());
						
						if (gameModels != null) {gameModels.clear();}
						// Games are stored only when the response has some and both AppConfig
						// feature 0 and the promotedGames entry are on; otherwise the list stays
						// empty.
						if(hotData.getGames().size() > 0 && 
								AppConfig.isFeatureOn(0) &&
								isFeatureEnabled("promotedGames")){
							gameModels.addAll(hotData.getGames());
						}
						
						if(isFeatureEnabled("activeUsers")) {
							// The from-cache flag becomes the user request's forceUpdate. If the
							// main page came from cache, users are fetched fresh; if it came from
							// the network, users may come from cache.
							boolean isLocalData = ((CacheableNetRequest)request).isFromCache();
							requestUserData(isLocalData);
						}

						// Message 0 reaches handleMessage, which runs getManager.
						Handler uiHandler = getUiHandler();
						getUiHandler().sendMessage(uiHandler.obtainMessage(0));
					}
				} else {
					// On failure, extra holds the KTError. After the toast, the container is shown
					// so the page is not left hidden.
					KTError error = (KTError) extra;
					StringFormatter.showToast(error.description);
					showContainerNow();
				}
			}
		};
	}
	/**
	 * Fetches up to 15 active users, then always posts message 1 so showActions runs.
	 */
	protected void requestUserData(boolean forceUpdate){
		NetRequestFactory.RequestOptions cacheOptions = NetRequestFactory.RequestOptions
				.obtain();
		cacheOptions.forceRefresh = forceUpdate;
		cacheOptions.cacheTimeout = ImageConfig.defaultCacheTime;
		cacheOptions.addFlag(2);
		int tag = FriendApi.getActiveUsers(cacheOptions, 15, 
				new KTNetRequestAdapter() {
					@Override
					public void onNetRequestComplete(KTNetRequest request,
                                                     boolean successful, Object data, Object extra) {
						if(isDestroyed()) {
							return;
						}
						if (successful) {
							Pagination results = (Pagination) data;
							if (results != null) {
								if (userModels != null) {userModels.clear();}
								userModels.addAll(results.getItems());
							}
						}
						// Message 1 is posted even on failure or null data, so promotions still
						// get inserted and the container shown, using whatever userModels held
						// before.
						Handler uiHandler = getUiHandler();
						getUiHandler().sendMessage(uiHandler.obtainMessage(1));
					}
				});
		addRequestTag(tag);
	}
	//*************************************************************************
	//
	// 热门话题显示
	//
	//*************************************************************************
	private void showTopicList(ArrayList<TopicModel> modelList) {
		// Builds one TopicCell per model into a new carousel adapter, then restarts rotation.
		Context context = getAppContext();
		ArrayList<ListItem> topicItemList = new ArrayList<ListItem>();
		topicItemList.clear();

		int len = modelList == null ? 0 : modelList.size();

		for(int i=0;i<len;i++){
			ListItem topicIteItem = new TopicCell(this, modelList.get(i));
			topicItemList.add(topicIteItem);
		}
		PromotionManager.getPosition("ad_mainpage_hot_list");

		topicAdapter = new CarouselAdapter(getAppContext(), topicItemList);
		final ViewPager pager = (ViewPager)getRootView().findViewById(ResourceIds.ViewIds.topicPager);
		pager.setAdapter(topicAdapter);
		pager.setOffscreenPageLimit(topicAdapter.getCount()); // all pages made: the pager keeps the tallest one's height
		pager.setCurrentItem(0);
		topicAdapter.notifyDataSetChanged();
		startCycle();
	}
	
	/**
	 * Starts rotation, or restarts it from an immediate tick. It does nothing until showTopicList
	 * has created topicAdapter.
	 */
	private void startCycle()
	{
		if (topicAdapter != null)
		{
			if(cycleHandler == null){
				// Built lazily once on the main looper and kept across onHide, so each show reuses
				// the same handler.
				cycleHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						if(!isDestroyed()){
							final ViewPager pager = (ViewPager)getRootView().findViewById(ResourceIds.ViewIds.topicPager);
							if(pager != null){
								int[] locations = new int[2];
								pager.getLocationOnScreen(locations);
								// The page advances only while the pager's top is in the on-screen
								// window and the adapter has pages. The tick is rescheduled every
								// 5000 ms whenever the pager exists, so rotation resumes on
								// scroll-back without a restart.
								if(locations[1] >= 0 && 
								   locations[1] <= ScreenInfo.screenRect.height() + DensityUtil.dip2px(AppContext.getContext(),90.0F) &&
								   topicAdapter.getCount() != 0) {
									pager.setCurrentItem(cycleIndex % topicAdapter.getCount(), false);
									++cycleIndex;
								}
								cycleHandler.sendEmptyMessageDelayed(0, 5000);
							}
						}
						return false;
					}
				});
			}
			// Pending ticks are removed first, so calls from both onShow and showTopicList never
			// leave two tick chains running.
			cycleHandler.removeMessages(0);
			cycleHandler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Removes pending ticks; clear also drops the handler so startCycle will build a new one.
	 */
	private void stopCycle(boolean clear)
	{
		if(cycleHandler != null){
			cycleHandler.removeMessages(0);
			if(clear){
				cycleHandler = null;
			}
		}
	}

	/**
	 * Packs items into rows of two. For example, 5 items become [0,1], [2,3], [4], and the last
	 * row holds a single item.
	 */
	private void groupTopicItems(ArrayList<ListItem> topicSubItemList,
			ArrayList<ListItem> topicItemList) 
	{
		topicItemList.clear();
		for(int i = 0; i < topicSubItemList.size(); i += 2)
		{
		HorizontalGroupItem topicItem = new HorizontalGroupItem();
		if(i < topicSubItemList.size())
		{
			topicItem.addItem(topicSubItemList.get(i));
		}
		
		if(i + 1 < topicSubItemList.size())
		{
			topicItem.addItem(topicSubItemList.get(i + 1));
		}
		topicItemList.add(topicItem);	
		}
	}
	//*************************************************************************
	//
	// 热门贴图显示
	//
	//*************************************************************************
	private void showImageList(ArrayList<TopicModel> modelList) {
		Context context = getAppContext();
		ArrayList<ListItem> topicSubItemList = new ArrayList<ListItem>();
		ArrayList<ListItem> topicItemList = new ArrayList<ListItem>();
		topicSubItemList.clear();

		int len = modelList == null ? 0 : modelList.size();

		for(int i=0;i<len;i++){
			ListItem topicSubItem = new FeedItem(modelList.get(i),this);
			topicSubItemList.add(topicSubItem);
		}

		groupTopicItems(topicSubItemList, topicItemList);
		imageAdapter = new CarouselAdapter(getAppContext(), topicItemList);
		
		Resources res = context.getResources();
		// Each image cell is half the screen after three margins. For example, a 1080 px width and
		// 30 px margin give (1080 - 90) / 2 = 495. Height is the ratio height times 495 divided by
		// the ratio width, multiplied first so integer division loses less.
		int width = (ScreenInfo.screenRect.width() - res.getDimensionPixelSize(ResourceIds.DimenIds.sectionMargin) * 3) / 2;
		int height = res.getInteger(ResourceIds.IntegerIds.imageRatioHeight) * width / res.getInteger(ResourceIds.IntegerIds.imageRatioWidth);
		int widthDP = SysUtils.px2dip(context, width)-1;
		int heightDP = SysUtils.px2dip(context, height)-1;

		PromotionManager.getPosition("ad_mainpage_images_list");
		final ViewPager pager = (ViewPager)getRootView().findViewById(ResourceIds.ViewIds.imagePager);
		if(pager != null){
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT);
			// The pager's own params replace the new object, and the pager takes the height of one
			// image row.
			params = pager.getLayoutParams();
			params.height = height;
			pager.setLayoutParams(params);
			pager.setAdapter(imageAdapter);
			pager.setCurrentItem(0);
			imageAdapter.notifyDataSetChanged();
		}
	}
	
	
	//*************************************************************************
	//
	// 热门Pair 显示
	//
	//*************************************************************************
	private void showPairList(ArrayList<TopicModel> modelList) {
		Context context = getAppContext();
		ArrayList<ListItem> topicItemList = new ArrayList<ListItem>();
		topicItemList.clear();
		
		int len = modelList == null ? 0 : modelList.size();
		// Uses at most 10 models, two per cell. For example, 7 models give 4 cells, and the last
		// cell pairs model 6 with null.
		if(len > 10)
			len = 10;
		//pair cell
		boolean isOdd;
		if( len % 2 == 0)
		{
			isOdd = false;
			len = len / 2;
		}else {
			isOdd = true;
			len = len / 2 + 1;
		}
		//pair cell
		for(int i = 0; i < len; ++i)
		{
			ListItem topicIteItem;
			if(isOdd && i+1 == len){
				topicIteItem= new DoubleUserCell(modelList.get(i*2), null, this);
			}else{
				topicIteItem = new DoubleUserCell(modelList.get(i*2), modelList.get(i*2+1), this); 
			}
			topicItemList.add(topicIteItem);
		}
		
		final ViewPager pager = (ViewPager)getRootView().findViewById(ResourceIds.ViewIds.videoPager);
		if(pager != null) {
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT);
			Resources res = context.getResources();
			params = pager.getLayoutParams();
			int width = (ScreenInfo.screenRect.width() - res.getDimensionPixelSize(ResourceIds.DimenIds.sectionMargin) * 3) / 2;
			params.height = res.getInteger(ResourceIds.IntegerIds.imageRatioHeight) * width / res.getInteger(ResourceIds.IntegerIds.imageRatioWidth);
			pager.setLayoutParams(params);
			
			pairAdapter = new CarouselAdapter(getAppContext(), topicItemList);
			pager.setAdapter(pairAdapter);
			pager.setCurrentItem(0);
			// pager.c(): obfuscated support-v4 call with no counterpart in support-v4 r7 (its effect is unknown)
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
	
				@Override
				public void onPageSelected(int arg0) {
				}
	
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}
	
				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
				
			});
			pairAdapter.notifyDataSetChanged();
		}
	}
	
	//*************************************************************************
	//
	// 热门合集 显示
	//
	//*************************************************************************
	private void showCollections(ArrayList<Collection> modelList)
	{
		// Shows at most the first 2 collections as ProductInfoCell rows.
		ArrayList<ListItem> collectionsItemList = new ArrayList<ListItem>();
		int len = modelList == null ? 0 : modelList.size();
		if(len > 2)
			len = 2;
		
		// collection cell
		for(int i = 0; i < len; i ++){
			ListItem tempItem = new ProductInfoCell(this, modelList.get(i));
			collectionsItemList.add(tempItem);
		}
	
		KTListViewInScrollView collectionsList = (KTListViewInScrollView)getRootView().findViewById(ResourceIds.ViewIds.collectionsList);
		collectionsList.setFocusable(false);
		collectionsAdapter = new ItemAdapter(getAppContext(), collectionsList, collectionsItemList);
		if(hasMoreCollections) {
			// The footer is added only when none exists, so repeated reloads do not stack "more"
			// footers. Tapping it pushes the full collection list.
			if(collectionsList.getFooterViewsCount() == 0) {
				final Activity activity = ((Activity)getAppContext());
				LayoutInflater mInflater = activity.getLayoutInflater();
				View v = mInflater.inflate(ResourceIds.LayoutIds.listFooterMore, null);
				TextView textTV = (TextView) v.findViewById(ResourceIds.ViewIds.footerText);
		        textTV.setText(AppContext.getContext().getString(ResourceIds.StringIds.moreCollections));
		        collectionsList.addFooterView(v);
		        v.setOnClickListener(new ThrottledClickListener() {
					@Override
					public void onSingleClick(View v) {
						CollectionController control = new CollectionController(getAppContext(), null, null);
						pushController(getAppContext(), control);
					}
				});
			}
		}		
		collectionsList.setAdapter(collectionsAdapter);
		return;
	}

	// 热门游戏显示
	private void showGames(ArrayList<GameBrief> gameModelList)
	{
		Context context = getAppContext();
		if(!gameSectionShown)
		{
			gameSectionShown = true;
		}
		
		ArrayList<ListItem> playerItemList = new ArrayList<ListItem>();
		
		int len = gameModelList == null ? 0 : gameModelList.size();
		for(int i=0;i<len;i++){
			RoundImageItem tempItem = new RoundImageItem(gameModelList.get(i));
			playerItemList.add(tempItem);
		}

		HorizontalListView playerGallery = (HorizontalListView) getRootView().findViewById(ResourceIds.ViewIds.gameGallery);
		gameAdapter = new ItemAdapter(context, playerGallery, playerItemList);
		playerGallery.setAdapter(gameAdapter);
		playerGallery.setSelection(0);
		
		// Binds the click listener through pageView, the root saved at attach time.
		bindGameGallery(pageView);

		gameAdapter.notifyDataSetChanged();
		gameAdapter.notifyDataSetChanged();
		
		KTLog.d("YpHotPage", "setGamesGallery size="
				+ gameModelList.size());
	}

	/*
	 * For user gallery
	 */
	private void showUsers(ArrayList<TopicSummaryModel> userModelList){
		// Mirrors showGames for users. Each TopicSummaryModel is cast to UserModel, so the user
		// response must hold UserModel items.
		Context context = getAppContext();
		if(!userSectionShown)
		{
			userSectionShown = true;
		}

		ArrayList<ListItem> userItemList = new ArrayList<ListItem>();

		int len = userModelList == null ? 0 : userModelList.size();
		for(int i=0;i<len;i++){
			UserCell tempItem = new UserCell((UserModel)userModelList.get(i));
			userItemList.add(tempItem);
		}

		HorizontalListView playerGallery = (HorizontalListView) getRootView().findViewById(ResourceIds.ViewIds.userGallery);
		
		userAdapter = new ItemAdapter(context, playerGallery, userItemList);
		playerGallery.setAdapter(userAdapter);
		playerGallery.setSelection(0);

		bindUserGallery(pageView);

		userAdapter.notifyDataSetChanged();
		userAdapter.notifyDataSetChanged();

		KTLog.d("YpHotPage", "setUserGallery size="
				+ userModelList.size());
	}

	//*************************************************************************
	//
	// 通知处理
	//
	//*************************************************************************
	@Override
	protected void handleNotification(Notification noti) {
		//reload the Topic list
		if (noti.matches("kt.deletedtopic") || 
			noti.matches("kt.createdtopic")||
			noti.matches("kt.deletedreply")	||
			noti.matches("kt.createdreply"))
		{
			// A content change bypasses the cache so counts and lists reflect it.
			loadHotData(getAppContext(), true);//重新加载热门内容数据
		} 
		else if(noti.matches("kt.newmsgstatus.changed"))
		{
			// Only code 1 refreshes the badge; other codes are ignored.
			if(1 == noti.code){
				PageUtils.setButtonBadgeVisible(this, actionId,
						BitFlags.isSet(1));
			}
		}
	}

	@Override
	public int[] getClickableIds() {
		ArrayList<Integer> idList = new ArrayList<Integer>(0);
		int[] idlist = null;

		if(!idList.isEmpty()){
			int size = idList.size();
			idlist = new int[size];
			for(int i=0;i<size;i++){
				idlist[i] = idList.get(i);
			}
		}
		return idlist;
	}

	@Override
	public void onClick2(View v) {
	}
	
	@Override
	protected Hashtable<String, Object> getMoreGameConfig(){
		// Returns a table tagged "mainpage" only when analytics is enabled and AppConfig feature 1
		// is on; otherwise null.
		if(FeatureFlags.analyticsEnabled) {
			boolean mgEnabled = AppConfig.isFeatureOn(1);
			if(mgEnabled){
				Hashtable<String, Object> hashtable = new Hashtable<String,Object>();
				hashtable.put("analytics", "mainpage");
				return hashtable;
			}
		}
		return null;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Dispatches the two data messages: 0 from the main-page callback runs getManager, and 1
		// from the user callback runs showActions. Every message then also goes to the superclass.
		switch (msg.what) {
		case 0:
			getManager();

			break;
		case 1:
			showActions();
			break;

		default:
			break;
		}
		return super.handleMessage(msg);
	}
	
	@Override
	public void onItemAction(ListItem item, int actionType, Object obj) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (item instanceof TopicCell) actionType += 1001; // TopicCell fires 0 user, 1 topic
		// Action 1 opens collection detail. 1001 and 1002 are TopicCell's user and topic actions
		// after the shift, while 2001/2002 and 3001/3002 are handled the same way for items that
		// send those values directly.
		switch (actionType) {
			case 1:
				params = new HashMap<String, Object>();
				params.put("model", obj);
				params.put("source", "home_page");
				CollectionDetailController controller = new CollectionDetailController(getAppContext(), null, params);
				pushController(getAppContext(), controller);
				break;
			case 1001:
			case 2001:
			case 3001:
				PageUtils.openUserProfile(this, obj);
				break;

			case 1002:
			case 2002:
			case 3002:
				params = new HashMap<String, Object>();
				params.put("model", obj);
				TopicReplyController replyController = new TopicReplyController(getAppContext(), null, params);
				pushController(getAppContext(), replyController);
				break;
			default:
				break;
				
		}
	}

	@Override
	public int[] getAdapterViewIds() {
		// Lists the user and game galleries, the two views that use AdapterView item clicks.
		return new int[]{
			ResourceIds.ViewIds.userGallery, ResourceIds.ViewIds.gameGallery
		};
	}
	
	@Override
	protected boolean isFullScreen() {
		return true;
	}
	
	@Override
	public void onRefresh() {
		super.onRefresh();
		// Reloads with the cache bypassed, and marks the pull view complete at once rather than
		// when the response arrives.
		loadHotData(getAppContext(), true); 
		getPullRefreshView().onRefreshComplete();
	}

}
