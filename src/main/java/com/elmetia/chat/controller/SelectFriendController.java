/*
 * Lets a logged-in user pick a friend to chat with. Attaching the view finds the widgets, resets
 * friendGroups and starts a FriendApi request with input blocked. The result is posted to the UI
 * handler as message 0, and handleMessage keeps only chatActive users, sorts them and stores them
 * under friendListKey before rebuilding the list and toggling the empty views. Search text builds
 * a separate map under searchListKey that is shown in place of the full list, and clearing the
 * search shows friendGroups again. Item action 2 opens ChatController2 for the chosen user.
 */
package com.elmetia.chat.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lanvotec.notification.Notification;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.KTLog;
import com.elmetia.chat.ChatTargetHelper;
import com.elmetia.chat.KTChatUser;
import com.elmetia.cell.UserItem2;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ControllerManager;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.friend.LoginPromptController;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.model.Pagination;
import com.elmetia.model.TopicSummaryModel;
import com.elmetia.model.UserModel;
import com.elmetia.page.PageController;
import com.elmetia.tools.PinyinUtils;
import com.elmetia.tools.StringFormatter;
import com.elmetia.res.ResourceIds;
import com.elmetia.widget.KTClearableEditText;
import com.elmetia.widget.KTEmojiText;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * 显示好友列表界面
 * 
 */
public class SelectFriendController extends PageController implements ItemActionListener {

    private ListView				        friendListView;
    private LinearLayout                    emptyLayout;
    private ImageView                       emptyImageView;
    /**
     * Holds at most the two keys below; only friendListKey is ever stored here, and the map is
     * recreated on each load and set to null in onDestroy.
     */
    private HashMap<String, ArrayList<TopicSummaryModel>>	friendGroups;
    private final String friendListKey          = "friendlist";
    /**
     * buildItems reads these keys as string literals, so their values must stay "friendlist" and
     * "searchlist".
     */
    private final String searchListKey          = "searchlist";

    public SelectFriendController(Context context, Intent intent) {
        super(context, intent);
        setManager(ControllerManager.getInstance());
    }

    @Override
    protected void configure(PageOptions options) {
    	super.configure(options);
        options.layoutRes = ResourceIds.LayoutIds.chatSelectFriend;
    }

    @Override
    protected String[] getNotificationNames() {
        return new String[] {
        		"kt.friend.requests.clear",
        		"kt.friend.delete",
        		"kt.newmsgstatus.changed",
        		"kt.chat.user.logout.success",
        };
    }

    @Override
    protected void onViewAttached(Context activity, View view) {
        super.onViewAttached(activity, view);
        initViews();
        
        // Footer text below the friend list
        Activity act = (Activity) getAppContext();
        LayoutInflater inflater = act.getLayoutInflater();
        View footer = inflater.inflate(ResourceIds.LayoutIds.listFooter, null);
        KTEmojiText textTV = (KTEmojiText) footer.findViewById(ResourceIds.ViewIds.footerText);
        textTV.setText(activity.getString(ResourceIds.StringIds.friendListFooter));
        // The footer is added after initViews, and the adapter is first set later from
        // handleMessage; older ListView versions require footers to be added before setAdapter.
        friendListView.addFooterView(footer);
    }

    @Override
    protected View createTitlebar(Context context) {
        ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
        options.titleText = context.getString(ResourceIds.StringIds.selectFriendTitle);
        options.showBackButton = true;
        options.addSearchButton();
        options.searchWatcher = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // Filtering runs on every edit, and an empty string matches every friend because
                // indexOf("") returns 0.
                filterFriends(s.toString());
            }
        };
        options.searchCallback = new KTClearableEditText.OnClearListener() {

            @Override
            public void onClear(KTClearableEditText textView) {
                // Clearing the search box rebuilds the list from friendGroups in non-search mode.
                updateAdapter(friendGroups,false);
            }
        };
        return ToolbarFactory.inflateToolbar(context, this, options);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        if (!isDestroyed()) {
            switch (msg.what) {
            // Message 0 is posted only by loadFriendList's success callback, with a Pagination as
            // obj. The whole block is skipped once the page is destroyed.
            case 0: {
            	Pagination pagination = (Pagination) msg.obj;
            	updateFriendList(pagination);
                // The list view and the empty layout are toggled in opposite directions, so at
                // most one of them is visible.
                friendListView.setVisibility(hasFriends() ? View.VISIBLE : View.GONE);
                updateAdapter(friendGroups,false);
                // 空视图
                emptyLayout.setVisibility(hasFriends() ? View.GONE : View.VISIBLE);
                emptyImageView.setVisibility(hasFriends() ? View.VISIBLE : View.GONE);
            }
                break;
            default:
                break;
            }
            // Every message, including message 0, is still passed to the superclass.
            handled = super.handleMessage(msg);
        }
        return handled;
    }
    
    /**
     * Returns true only when a non-empty list is stored under friendListKey. Since
     * updateFriendList never stores an empty list, having no chatActive friends leaves the key
     * absent and yields false.
     */
    protected boolean hasFriends(){
    	boolean result = false;
    	if(friendGroups != null){
            ArrayList<TopicSummaryModel> list = friendGroups.get(friendListKey);
            if (list != null && !list.isEmpty()) {
            	result = true;
            }
    	}
    	return result;
    }

    private void initViews() {
        // Views must be found before loadData, because the request callback and updateAdapter use
        // friendListView.
        findViews();
        loadData();
        bindListeners();
    }

    @Override
    public void onShow(Context activity) {
        super.onShow(activity);
    }
    
    @Override
    public void onDestroy(Context activity) {
        // Fields are cleared before super.onDestroy; later callbacks avoid them by checking
        // isDestroyed first.
        friendGroups = null;
        friendListView = null;
        emptyImageView = null;
        super.onDestroy(activity);
    }

    public void findViews() {
        friendListView = (ListView) getRootView().findViewById(ResourceIds.ViewIds.friendList);
        PageUtils.clearFocusOnScroll(friendListView);
        emptyLayout = (LinearLayout) getRootView().findViewById(ResourceIds.ViewIds.emptyLayout);
        emptyImageView = (ImageView) getRootView().findViewById(ResourceIds.ViewIds.emptyImage);
    }

    public void loadData() {
        loadFriendList();
    }

    public void bindListeners() {
    }
    
    private void filterFriends(String key){
    	HashMap<String, ArrayList<TopicSummaryModel>> searchFriends = new HashMap<String, ArrayList<TopicSummaryModel>>();
    	ArrayList<TopicSummaryModel> searchList = new ArrayList<TopicSummaryModel>();
		if(friendGroups.get(friendListKey) != null){
			for(TopicSummaryModel m : friendGroups.get(friendListKey)){
				// The match is a case-sensitive substring test on the nickname; for the key "an",
				// "Dan" matches at index 1 but "Ann" does not.
				if(((UserModel)m).nickname.indexOf(key) != -1){
					searchList.add(m);
				}
			}
		}
		
		if(searchList.size() == 0){
			// The toast only reports the empty result; the adapter is still replaced with an empty
			// search list below.
			StringFormatter.showToast(ResourceIds.StringIds.searchNoResult);
		}
		searchFriends.put(searchListKey, searchList);
		updateAdapter(searchFriends,true);
		
    }

    private void updateFriendList(Pagination data) {
        KTLog.v("KTChatSelectFriendController", "updateView4FriendList");
        ArrayList<TopicSummaryModel> list = data.getItems();
        if (list != null && !list.isEmpty()) {
        	ArrayList<TopicSummaryModel> validFriends = new ArrayList<TopicSummaryModel>();
        	for(TopicSummaryModel m : list){
        		// Each item is cast to UserModel, so the response must contain UserModel
        		// instances. For example, five friends with two chatActive store just those two,
        		// sorted.
        		if(((UserModel)m).chatActive){
        			validFriends.add(m);
        		}
        	}
        	
        	if(validFriends != null && !validFriends.isEmpty()){
        		sortFriends(validFriends);
                friendGroups.put(friendListKey, validFriends);
        	}
        }
    }

    protected void loadFriendList() {
    	// The map is reset before the login check, so hasFriends returns false until new data
    	// arrives, and no request is made when checkLogin fails.
    	friendGroups = new HashMap<String, ArrayList<TopicSummaryModel>>();
        if (PageUtils.checkLogin(this)) {
            KTLog.v("KTChatSelectFriendController", "getListData");
            // unblockInput is called only in the callback's not-destroyed branch.
            blockInput();
            int netTag = FriendApi.getFriendList(null, new KTNetRequestAdapter() {

                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean result, Object successObj, Object failObj) {
                    if (!isDestroyed()) {
                        unblockInput();
                        Handler handler = getUiHandler();
                        if (result) {
                            Pagination pagination = (Pagination) successObj;
                            // The Pagination is handed to the UI thread as message 0 before the
                            // container is shown.
                            handler.sendMessage(handler.obtainMessage(0,pagination));
                            showContainer();
                        } else {
                            PageUtils.showKTError(failObj);
                            showContainerNow();
                        }
                    }
                }
            });
            // The request tag is recorded with the page through addRequestTag.
            addRequestTag(netTag);
        }
    }

    private ArrayList<ListItem> buildItems(HashMap<String, ArrayList<TopicSummaryModel>> models,boolean isSearch) {
        View containerView = getRootView();
        if (containerView == null) {
            // Returns null when there is no root view, and updateAdapter passes that null straight
            // to ItemAdapter.
            return null;
        }

        ArrayList<ListItem> items = new ArrayList<ListItem>();
        if(isSearch){

            ArrayList<TopicSummaryModel> searchList = models.get("searchlist");
            if (searchList != null && searchList.size() != 0) {
                for (TopicSummaryModel search : searchList) {
                    // Each UserItem2 gets this controller as its listener, which is how item
                    // actions reach onItemAction.
                    UserItem2 item = new UserItem2(this, (UserModel) search);
                    items.add(item);
                }
            }
		
        }else{
            
            ArrayList<TopicSummaryModel> friendList = models.get("friendlist");
            if (friendList != null && friendList.size() != 0) {
                for (TopicSummaryModel friend : friendList) {
                    UserItem2 item = new UserItem2(this, (UserModel) friend);
                    items.add(item);
                }
            }
            
        }
        
        return items;
    }
    
    private void sortFriends(ArrayList<TopicSummaryModel> list) {
        // Nicknames are compared by their PinyinUtils.toPinyin forms with the default-locale
        // Collator, and the raw nickname is used when conversion returns null. The conversion is
        // repeated on every comparison.
        final Collator instance = Collator.getInstance();
        Collections.sort(list, new Comparator<Object>() {

            public int compare(Object object1, Object object2) {
                String s1 = PinyinUtils.toPinyin(((UserModel) object1).nickname);
                String s2 = PinyinUtils.toPinyin(((UserModel) object2).nickname);
                if (s1 == null) {
                    s1 = ((UserModel) object1).nickname;
                }
                if (s2 == null) {
                    s2 = ((UserModel) object2).nickname;
                }
                return instance.compare(s1, s2);
            }
        });
    }

    private void updateAdapter(HashMap<String, ArrayList<TopicSummaryModel>> models,boolean isSearch) {
        // A new adapter replaces the previous one on every call, so search and full views never
        // share an adapter.
        ItemAdapter adapter = new ItemAdapter(getAppContext(), friendListView, buildItems(models,isSearch));
        friendListView.setAdapter(adapter);
    }

    @Override
    public int[] getClickableIds() {
        // Returning null registers no clickable ids, which matches the empty onClick2.
        return null;
    }

    @Override
    public void onClick2(View v) {
    }

    @Override
    protected void handleNotification(Notification msg) {
        // Only logout and friend deletion are acted on; the other registered notifications fall
        // through here without effect.
        if (msg.matches("kt.chat.user.logout.success")) {// 退出登录
            LoginPromptController controller = new LoginPromptController(getAppContext(), new Intent());
            pushController(getAppContext(), controller);
        } else if (msg.matches("kt.friend.delete")) {
            // On deletion, initViews finds the views again and reloads the list from the server;
            // the footer is not added again because only onViewAttached adds it.
            initViews();
        }
    }

    @Override
    public int[] getAdapterViewIds() {
    	//ListView的资源Id
        return new int[] { ResourceIds.ViewIds.friendList };
    }

    @Override
    public void onItemAction(ListItem item, int actionId, Object data) {
        switch (actionId) {
            // Action 1 opens the profile with the raw data object, and action ids other than 1 and
            // 2 are ignored.
            case 1: {
                PageUtils.openUserProfile(this, data);
                break;
            }
            
            case 2: {
            	// The chat page receives the friend as a KTChatUser under "target", filled from
            	// the UserModel, with "chatType" set to 1.
            	HashMap<String, Object> extendMap = new HashMap<String, Object>();
            	UserModel model = (UserModel)data;
            	KTChatUser user = new KTChatUser();
            	ChatTargetHelper.fill(model, user);
            	extendMap.put("target", user);
            	extendMap.put("chatType", 1);
            	ChatController2 chatController = new ChatController2(getAppContext(),null,extendMap);
            	present(chatController);
            	showWithAnimation(getAppContext(), null , null);
                break;
            }
        }
    }
}
