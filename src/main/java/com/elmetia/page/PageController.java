/*
 * Builds and runs a base screen that a controller stack shows. createView stacks an optional
 * titlebar above a FrameLayout container, which holds the body plus a clickable mask, and can wrap
 * the result in one more FrameLayout for a floating button. Attach, show, hide and destroy hooks
 * bind and unbind click listeners, pause or release list adapters, and set up or remove the
 * notification observer. Notifications that arrive while the page is paused are queued and
 * replayed on onShow. Input blocking goes through main-looper messages 1001 and 1002, where 1001
 * is delayed 200 ms. Each page takes a private copy of the shared default options on its first
 * createView.
 */
package com.elmetia.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.DensityUtil;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.CoreSdk;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.StatusBarUtils;
import com.elmetia.core.ui.BaseDialog;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.core.ui.ScreenInfo;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.error.NetRequestFactory;
import com.elmetia.promotion.ui.PromoteListPage;
import com.elmetia.res.ResourceIds.DimenIds;
import com.elmetia.res.ResourceIds.DrawableIds;
import com.elmetia.res.ResourceIds.LayoutIds;
import com.elmetia.res.ResourceIds.ViewIds;
import com.elmetia.widget.Controller;
import com.elmetia.widget.ControllerManager;
import com.elmetia.widget.PullRefreshView;
import com.elmetia.widget.TouchListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

public abstract class PageController extends Controller implements  Handler.Callback, PullRefreshView.PullRefreshListener, Observer {
	/**
	 * Per-page settings. copy() makes a shallow clone, which copies every value because all fields
	 * are primitives. If the clone throws, the error is logged and copy() returns null.
	 */
	public static class PageOptions implements Cloneable{
		public int style = 0;
		public boolean hideGlobalClose = false;
		public boolean statusBarAware = false;
		public int priority = 20;
		public int layoutRes;
		public boolean pullToRefresh = true;
		
		public PageOptions copy() {
			PageOptions copy = null;
			try {
				copy = (PageOptions)this.clone();
			} catch (Exception e) {
				KTLog.d("Options", "", e);
			}
			return copy;
		}
	}
	
	/**
	 * Shared instance that getOptions hands to every page that has not yet taken a copy. Writing
	 * to it before createView changes the defaults for all of those pages.
	 */
	private static PageOptions defaultOptions;
	
	private PageOptions options; 

	/**
	 * Set in createView from the clock's low 32 bits made positive. handleMessage uses it to find
	 * the mask again under the root view.
	 */
	private int contentMaskId;
	/**
	 * Set as soon as blocking is requested and cleared by unblockInput or message 1002. Message
	 * 1001 shows the loader and masks only if this is still true, so an unblock within 200 ms
	 * means nothing is ever shown.
	 */
	private boolean contentBlocked;
	private Handler uiHandler;
	/**
	 * Notifications received while paused. flushPendingNotifications replays them from onShow.
	 */
	private Vector<Notification> pendingNotifications;
	/**
	 * Names that are handled at once even while paused. registerNotification fills this list,
	 * without duplicates.
	 */
	protected ArrayList<String> notificationNames;
	/**
	 * Network request tags that onDestroy cancels, one cancel call per stored entry.
	 */
	private ArrayList<Integer> requestTags;
	/**
	 * Set by setManager. When it is non-null, getManager uses it instead of getControllerManager.
	 */
	private ControllerManager overrideManager;

	/**
	 * Ids that already have a click listener, so a repeated attach does not wrap them again. It is
	 * set to null in onDestroy, so bindClickListeners must not run after that.
	 */
	private SparseBooleanArray clickBoundIds = new SparseBooleanArray();
	/**
	 * FrameLayout holding the body and the mask. It starts INVISIBLE and becomes visible through
	 * showContainer or showContainerNow.
	 */
	protected View container;
	private Context appContext;

	public PageController(Context context) {
		super(context);
		appContext = context;
	}

	/**
	 * The intent and extras are not used here; only the context is kept.
	 */
	public PageController(Context context, Intent intent,
			HashMap<String, Object> extras) {
		this(context);
	}

	public PageController(Context context, Intent intent) {
		this(context, intent, null);
	}
	
	/**
	 * Receives the page's own options copy, so a subclass can change fields such as layoutRes or
	 * style without affecting other pages.
	 */
	protected void configure(PageOptions options) {
	}

	/**
	 * Body used when options.layoutRes is 0. The body must come from here or from layoutRes,
	 * because a null view cannot be added to the container.
	 */
	protected View createBodyView(Context context) {
		return null;
	}
	
	@Override
	protected View createView(Context context) {
		// Copying must happen before configure, so the subclass writes into its own options;
		// inflateContent then reads layoutRes from that copy.
		this.configure(getOptionsCopy());
		
		// The static screen info is refreshed before createTitlebar runs, so a titlebar built here
		// sees this page's full-screen setting.
		ScreenInfo.fullScreen = this.isFullScreen();
		ScreenInfo.update(this.getAppContext());
		View titlebar = createTitlebar(context);
		
		container = new FrameLayout(context);
		container.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		View contentView = this.inflateContent(context);
		
		//遮罩用户操作 
		View contentMask = new View(context);
		contentMask.setVisibility(View.GONE);
		contentMask.setClickable(true);
		// Example: a clock reading whose low 32 bits are -5 gives the id 5. This is the id later
		// looked up by handleMessage.
		contentMaskId = Math.abs((int)System.currentTimeMillis());
		contentMask.setId(contentMaskId);
		contentMask.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	
		int orientation = context.getResources().getConfiguration().orientation;
		
		((ViewGroup)container).addView(contentView);
		((ViewGroup)container).addView(contentMask);
		
		View rootView = container;
		
		//titlebar
		if(titlebar != null) {
			// Fixed id 1000 lets getTitlebar and refreshTitlebar find the bar anywhere under the
			// root.
			titlebar.setId(1000);
			if(FeatureFlags.customTitlebar) {
				// Background choice: portrait uses the normal background; landscape and full
				// screen uses the landscape background; landscape and windowed uses the normal
				// one.
				if(orientation == Configuration.ORIENTATION_PORTRAIT) {
					titlebar.setBackgroundResource(DrawableIds.PAGE_TITLEBAR_BG);
				} else {
					if(ScreenInfo.fullScreen) {
						titlebar.setBackgroundResource(DrawableIds.PAGE_TITLEBAR_BG_LANDSCAPE);		
					} else {
						titlebar.setBackgroundResource(DrawableIds.PAGE_TITLEBAR_BG);		
					}
				}
				
			}
			
			//title + content
			LinearLayout ll = new LinearLayout(context);
			ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.addView(titlebar);
			if (FeatureFlags.customTitlebar) {
                // Every case except portrait full screen gets the dimen-based bottom margin and 3
                // dp of bottom padding on the body.
                if(orientation != Configuration.ORIENTATION_PORTRAIT || !ScreenInfo.fullScreen) {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    DensityUtil.dip2px(context, 10.0F);
                    lp.bottomMargin = context.getResources().getDimensionPixelSize(DimenIds.PAGE_BODY_BOTTOM_PADDING);
                    contentView.setPadding(0, 0, 0, DensityUtil.dip2px(context, 3.0F));
                    ll.addView(container, lp);
                } else{
                    ll.addView(container);
                }
            }
            else{
                ll.addView(container);
            }
			// Root becomes a vertical LinearLayout: titlebar at index 0, then the container.
			rootView = ll;
		}
		
		// Extra FrameLayout wrapper lets addMoreGameButton overlay a button on the page.
		// refreshTitlebar steps through it with getChildAt(0).
		if(FeatureFlags.moreGameEnabled) {
			Hashtable<String, Object> moreConfig = this.getMoreGameConfig();
			if(moreConfig != null) {
				FrameLayout fl = new FrameLayout(context);
				fl.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				fl.addView(rootView);
				rootView = fl;
			}
		}
		
		//此处隐藏body
		container.setVisibility(View.INVISIBLE);
		rootView.setId(2000);
		return rootView;
	}
	
	/**
	 * A non-zero layoutRes is inflated with the Activity's inflater, so the context must be an
	 * Activity or the cast throws.
	 */
	private View inflateContent(Context context) {
		int layoutResId = getOptions().layoutRes;
		View contentView = null;
		if(layoutResId != 0) {
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			contentView = inflater.inflate(layoutResId, null);
		} else {
			contentView = this.createBodyView(context);
		}
		return contentView;
	}
	
	protected View createTitlebar(Context context) {
		return null;
	}
	
	/**
	 * Rebuilds the bar in place. If the root is the more-game FrameLayout wrapper, it descends to
	 * the LinearLayout first. It removes the old bar, inserts the new one at index 0 with the old
	 * background and id 1000, then reapplies the global-close state. If createTitlebar returns
	 * null, the old bar stays removed.
	 */
	protected void refreshTitlebar() {
		View titlebar = getRootView().findViewById(1000);
		
		if(titlebar != null){
			ViewGroup parent = (ViewGroup) getRootView();
			if(parent instanceof FrameLayout){
				parent = (ViewGroup) parent.getChildAt(0);
			}
			
			parent.removeView(titlebar);
			View newTitlebar = createTitlebar(this.getAppContext());
			if(newTitlebar != null){
				newTitlebar.setBackgroundDrawable(titlebar.getBackground());
				newTitlebar.setId(1000);
				parent.addView(newTitlebar, 0);
				updateGlobalClose();
			}
		}
	}
	
	/**
	 * Looks up the global close view in the current dialog's window. It hides that view when
	 * hideGlobalClose is set. If this page has a titlebar and the close view is enabled, it sets
	 * visibility from the option, and when hiding it also zeroes the titlebar's right padding.
	 */
	private void updateGlobalClose() {
		BaseDialog dlg = com.elmetia.core.ui.ControllerManager.getCurrentContainer();
        if (dlg != null) {
        	PageController.PageOptions options = this.getOptions();
        	Window window = dlg.getWindow();
	    	View dlgTitlebar = window.getDecorView().findViewById(ViewIds.FRAMEWORK_DIALOG_GLOBAL_CLOSE);
	    	if(options.hideGlobalClose && dlgTitlebar != null) {
	    		dlgTitlebar.setVisibility(View.GONE);
	    	}
	    	View titlebar = this.getTitlebar();
	    	if(titlebar != null && dlgTitlebar != null && dlgTitlebar.isEnabled()) {
	    		dlgTitlebar.setVisibility(options.hideGlobalClose ? View.GONE : View.VISIBLE);
	    		if(options.hideGlobalClose && titlebar != null){
	    			titlebar.setPadding(titlebar.getPaddingLeft(), titlebar.getPaddingTop(), 0, titlebar.getPaddingBottom());
	    		}
	    	}
        }
	}
	
	/**
	 * Returns null once the page is destroyed or before a root view exists.
	 */
	public View getTitlebar() {
		if(!isDestroyed() && getRootView() != null) {
			return getRootView().findViewById(1000);
		}
		return null;
	}
	
	/**
	 * Runs on each attach: hides the keyboard, then wires pull-to-refresh only when the option
	 * allows it, binds click ids, and adds the more-game button.
	 */
	@Override
	protected void onViewAttached(Context context, View view) {
		super.onViewAttached(context, view);
		recycleRootView();
		
		PullRefreshView pullRefreshView = this.getPullRefreshView();
		if(pullRefreshView != null && getOptions().pullToRefresh) {
			pullRefreshView.setRefreshListener(this);
		}
		
		bindClickListeners(view);
		
		if(FeatureFlags.moreGameEnabled) {
			addMoreGameButton(view);
		}
	}
	
	@Override
	protected void onAttach(Context context) {
		super.onAttach(context);
		
		// Observers added here are removed in onDestroy by a single removeObserver(this) call.
		String[] names = this.getNotificationNames();
		if(names != null) {
			for(String name : names) {
				NotificationCenter.addObserver(this, name);
			}
		}
	}

	protected String[] getNotificationNames() {
		return null;
	}

	/**
	 * The view must be a ViewGroup. Inflating with the parent but attachToRoot false gives correct
	 * layout params, and the view is then added by hand. Id 3000 is what onDestroy uses to clear
	 * the click listener.
	 */
	protected void addMoreGameButton(View view){
		if(FeatureFlags.moreGameEnabled) {
			Hashtable<String, Object> moreConfig = this.getMoreGameConfig();
			if(moreConfig != null) {
				ViewGroup parent = (ViewGroup)view;
				
				LayoutInflater inflater = ((Activity)this.getAppContext()).getLayoutInflater();
				View more = inflater.inflate(LayoutIds.PAGE_MORE_GAME, parent, false);
				more.setId(3000);
				parent.addView(more);
				more.setOnClickListener(new ThrottledClickListener() {
					@Override
					public void onSingleClick(View v) {
			            Context context = PageController.this.getAppContext();
                        Analytics.logEvent(context, "elmetia_community_more_game_click", null);
                        PromoteListPage controller = new PromoteListPage(context, null);
                        PageController.this.replaceController(context,controller);
					}
				});
				more.setOnTouchListener(new TouchListener());
			}
		}
	}
	
	protected Hashtable<String, Object> getMoreGameConfig(){
		return null;
	}

	protected boolean isFullScreen() {
		return false;
	}

	/**
	 * Step order matters: global close, then status bar handling, then full-screen state when the
	 * global manager owns this page, then the user-action post. Queued notifications are flushed
	 * last, so their handlers run against a page already set up as shown.
	 */
	@Override
	public void onShow(Context conext) {
		super.onShow(conext);
		this.updateGlobalClose();
		View titleBar = this.getTitlebar();
		if(titleBar != null){
			StatusBarUtils.setStatusBarAware(this.getOptions().statusBarAware);
		}
		if(this.getOptions().statusBarAware) {
			NotificationCenter.addObserver(this, 
					"kt.queuedtask.statusbar.hide");
			NotificationCenter.addObserver(this, 
					"kt.queuedtask.statusbar.show");
			applyStatusBarMargin();
		}
		
		PageUtils.noOp();
		ControllerManager manager = this.getControllerManager();
        if (manager == com.elmetia.core.ui.ControllerManager.getInstance()) {
            com.elmetia.core.ui.ControllerManager.setFullScreen(this.isFullScreen());
            ScreenInfo.fullScreen = this.isFullScreen();
            ScreenInfo.update(this.getAppContext());
        }

		CoreSdk.setState(1);
		NotificationCenter.post("kt.useraction");
		
		flushPendingNotifications();
	}
	
	@Override
	public void onHide(Context context) {
		recycleRootView();
		// Each id must name an AdapterView or the cast throws. Ids not found under the root are
		// skipped.
		int[] ids = getAdapterViewIds();
        boolean hasAdapterViews = ids != null;
        if (hasAdapterViews) {
            int count = ids.length;
            for (int i = 0; i < count; i++) {
                AdapterView v = (AdapterView) getRootView().findViewById(ids[i]);
				if(v != null){
				    ItemAdapter adapter = ItemAdapter.from(v);
                    if(adapter != null){
                        adapter.pause();
                    }
				}
			}
        }
		super.onHide(context);
	}
	
	protected int[] getClickableIds() {
		return null;
	}
	
	protected List<Integer> getIgnoredTouchIds() {
		return null;
	}
	
	/**
	 * Each clickable id that is found and not yet bound gets a throttled listener forwarding to
	 * onClick2 and is marked as bound. A touch listener is added unless the id is in
	 * getIgnoredTouchIds. Ids missing now stay unmarked, so a later attach can bind them.
	 */
	protected void bindClickListeners(View view){
		int[] ids = getClickableIds();
		if(ids != null) {
			for(int i = 0,count = ids.length; i < count; ++i) {
				int key = ids[i];
				View v = view.findViewById(ids[i]);
				if(v != null && !clickBoundIds.get(key)) {
					v.setOnClickListener(new ThrottledClickListener(){
						@Override
						public void onSingleClick(View v) {
							PageController.this.onClick2(v);
						}
					});
					clickBoundIds.put(key, true);

					List<Integer> ignoredIds = getIgnoredTouchIds();
					if (ignoredIds != null && ignoredIds.contains(ids[i])){
						continue;
					}

					v.setOnTouchListener(new TouchListener());//默认大部分加上touchlistener
				}
			}
		}
	}
	
	/**
	 * If this page is on top of its manager it is popped with the given animations; otherwise it
	 * is removed from wherever it sits in the stack.
	 */
	public void showWithAnimation(Context context, Animation in, Animation out) {
		ControllerManager manager = this.getControllerManager();
        if(manager != null){
            if(manager.peek() == this){
                manager.pop(context, in, out);
            } else {
                manager.remove(context, this);
            }
        }
	}
	
	public void showWithoutAnimation(Context context) {
		this.showWithAnimation(context, null, null);
	}
	
	/**
	 * Takes the same pop-or-remove path as showWithAnimation, with no animations.
	 */
	public void hideWithoutAnimation(Context context) {
		this.showWithAnimation(context, null, null);
	}
	
	/**
	 * Returns false only for a null controller. Otherwise it pops the top page when that page's
	 * class is exactly the new controller's class, and returns true whether or not a pop happened.
	 * Example: opening PromoteListPage while one is on top replaces it instead of stacking a
	 * second. A subclass counts as a different class.
	 */
	private boolean dismissSameController(Controller controller) {
        if(controller != null){
            ControllerManager manager = this.getManager();
            if(manager != null){
                Controller top = manager.peek();
                if(top != null && top.getClass() == controller.getClass()){
                    manager.pop(this.getAppContext(), null, null);
                }
            }
        } else {
            return false;
        }
		return true;
	}
	
	/**
	 * All three entry points share the same path: pop the top page if it has the same class, then
	 * push with no animations. A null controller is ignored.
	 */
	public void pushController(Context context, Controller controller) {
	    if(!dismissSameController(controller)){
	        return;
	    }
		this.getManager().push(context, controller, null, null);
	}
	
	public void replaceController(Context context, Controller controller){
	    if(!dismissSameController(controller)){
            return;
        }
		this.getManager().push(context, controller, null, null);
	}
	
	public void present(Controller controller) {
	    if(!dismissSameController(controller)){
            return;
        }
		this.getManager().push(this.getAppContext(), controller, null, null);
	}

	@Override
	public void onDestroy(Context context) {
		// The observer is removed first, so no notification reaches the page while its views are
		// being torn down.
		NotificationCenter.removeObserver(this);
		this.unblockInput();
		this.recycleRootView();

		View v = null;
		
		PullRefreshView pullRefreshView = this.getPullRefreshView();
		if(pullRefreshView != null) {
			pullRefreshView.setRefreshListener(null);
		}
		
		int[] ids = this.getClickableIds();
		if(ids != null) {
			for(int i = 0, length = ids.length; i < length; ++i) {
				v = getRootView().findViewById(ids[i]);
				if(v != null) {
					v.setOnClickListener(null);
					v.setOnTouchListener(null);
				}
			}
		}
		
		v = this.getTitlebar();
		if(v != null) {
			View child = v.findViewById(ViewIds.toolbarLeftButton);
			if(child != null) {
				child.setOnTouchListener(null);
				child.setOnClickListener(null);
			}
			child = v.findViewById(ViewIds.PAGE_TITLEBAR_FORWARD_BTN);
			if(child != null) {
				child.setOnTouchListener(null);
				child.setOnClickListener(null);
			}
		}
		
		if(FeatureFlags.moreGameEnabled) {
			Hashtable<String, Object> moreConfig = this.getMoreGameConfig();
			if(moreConfig != null) {
				v = getRootView().findViewById(3000);
				if(v != null) {
					v.setOnClickListener(null);
				}
			}
		}
		
		boolean hasAdapterViews;
        int[] adapterViewIds = this.getAdapterViewIds();
        hasAdapterViews = adapterViewIds != null;
        if (hasAdapterViews) {
            // Each adapter is released and then detached, so the list no longer holds it after
            // destroy.
            for (int i = 0, length = adapterViewIds.length; i < length; i++) {
                v = getRootView().findViewById(adapterViewIds[i]);
                AdapterView adapterView = (AdapterView) v;
				if(adapterView != null) {
                    ItemAdapter adapter = ItemAdapter.from(adapterView);
                    if(adapter != null){
                        adapter.release();
					}
                    adapterView.setAdapter(null);
				}
			}
        }
		
		if(pendingNotifications != null) {
			pendingNotifications.clear();
			pendingNotifications = null;
		}

		if (requestTags != null) {
			// Iteration runs under the list's own lock. Each stored tag, duplicates included, is
			// cancelled.
			synchronized (requestTags) {
				for (Integer requestTag : requestTags) {
					int tag = requestTag;
					NetRequestFactory.cancelRequest(tag);
					if(KTLog.isLogOn()){
					    KTLog.v(getClass().getSimpleName(), "KTNet-CancelFromController(tag="+tag+",thread="+Thread.currentThread().getName()+")");
					}
				}
			}
		}
		clickBoundIds = null;

		// super runs last, so getRootView is still usable for all the cleanup above.
		super.onDestroy(context);
	}
	
	@Override
	public void onFinish(Context context) {
		super.onFinish(context);
		// Takes the page off its manager without animation once it finishes.
		this.hideWithoutAnimation(context);
	}

	protected Context getAppContext() {
		return appContext;
	}

	/**
	 * Only the first call while unblocked schedules anything; later calls are ignored, and their
	 * flags are lost. The flags travel as 1 or 0 in arg1 and arg2 of a message handled 200 ms
	 * later.
	 */
	public void setInputBlocked(boolean blockContentView, boolean blockTitlebarActions) {
		if(!contentBlocked) {
			contentBlocked = true;
			Handler handler = this.getUiHandler();
			handler.sendMessageDelayed(handler.obtainMessage(1001, blockContentView ? 1 : 0, blockTitlebarActions ? 1 : 0), 200);
		}
	}
	
	/**
	 * Passes false for both flags, so only the loading view appears and neither mask is shown.
	 */
	public void blockInput() {
		this.setInputBlocked(false, false);
	}

	public boolean isInputBlocked() {
		return contentBlocked;
	}
	
	/**
	 * Sends 1002 at once. If it runs before a pending 1001, that 1001 finds contentBlocked false
	 * and does nothing.
	 */
	public void unblockInput() {
		if(contentBlocked) {
			contentBlocked = false;
			this.getUiHandler().sendEmptyMessage(1002);
		}
	}
	
	protected Handler getUiHandler() {
		if(uiHandler == null) {
			// Bound to the main looper, so messages run on the UI thread whichever thread asked
			// for the block.
			uiHandler = new Handler(Looper.getMainLooper(), this);
		}
		return uiHandler;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Always returns false, so by Handler rules the Handler's own handleMessage also sees each
		// message.
		switch(msg.what) {
		case 1001: {
			//遮罩操作
			if(this.isDestroyed()) {
				break;
			}

			if(contentBlocked) {
				// The loader and titlebar mask are looked up under the manager's top page, not
				// necessarily this one. The masks show only if that root has a loading view. The
				// loader is made INVISIBLE during a pull refresh so only the pull indicator shows.
				View root = this.getManager().peek().getRootView();
				View loading = root.findViewById(ViewIds.FRAMEWORK_PAGE_LOADING);
				//loading视图
				if(loading != null) {
					PullRefreshView pullRefreshView = this.getPullRefreshView();
					boolean pulling = pullRefreshView != null && pullRefreshView.isRefreshing();
					loading.setVisibility(pulling ? View.INVISIBLE : View.VISIBLE);
					boolean blockContent = msg.arg1 > 0;
					if(blockContent) {
						View contentMask = root.findViewById(contentMaskId);
						if(contentMask != null) {
							contentMask.setVisibility(View.VISIBLE);
						}
					}

					boolean blockTitlebar = msg.arg2 > 0;
					if(blockTitlebar) {
						View titlebarMask = root.findViewById(ViewIds.FRAMEWORK_PAGE_TITLEBAR_MASK);
						if(titlebarMask != null) {
							titlebarMask.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}
			break;
		case 1002: {
			//取消遮罩
			if(this.isDestroyed()) {
				break;
			}

			contentBlocked = false;
			// The loader and titlebar mask are reset under the top page's root, but the content
			// mask under this page's own root.
			View root = this.getManager().peek().getRootView();
			View loading = root.findViewById(ViewIds.FRAMEWORK_PAGE_LOADING);
			if(loading != null) {
				loading.setVisibility(View.INVISIBLE);

				View contentMask = getRootView().findViewById(contentMaskId);
				if(contentMask != null) {
					contentMask.setVisibility(View.GONE);
				}
				
				View titlebarMask = root.findViewById(ViewIds.FRAMEWORK_PAGE_TITLEBAR_MASK);
				if(titlebarMask != null) {
					titlebarMask.setVisibility(View.GONE);
				}
			}
		}
			break;
		}
		return false;
	}
	
	@Override
	public void onRefresh() {
	}

	protected PullRefreshView getPullRefreshView() {
		// Returns null when the layout has no pull-refresh view. It needs a non-null root view.
		return (PullRefreshView) getRootView().findViewById(ViewIds.FRAMEWORK_PULLREFRESH_VIEW);
	}
	
	@Override
	public void update(Observable o, Object data) {
		// Only Notification payloads are accepted. While paused, a notification is queued unless
		// its name is registered. Example: paused with names ["a"], notification "a" is handled
		// now and "b" is queued. An immediate handle calls onResumed(false) only when nothing is
		// queued.
		if(!isDestroyed() && data != null && data instanceof Notification) {
	        Notification n = (Notification) data;
			
			boolean pending = isPaused();
			if(pending && notificationNames != null) {
				synchronized(notificationNames) {
					pending = !notificationNames.contains(n.name);
				}
			}
			
			if(pending) {
				KTLog.v(getClass().getSimpleName(), "LifeCycle.pendingNotification:"+n);
				if(pendingNotifications == null) {
					pendingNotifications = new Vector<Notification>();
				}
				pendingNotifications.add(n);
			} else {
				KTLog.v(getClass().getSimpleName(), "LifeCycle.handleNotification:"+n);
				this.handleNotification(n);
				if(pendingNotifications == null || pendingNotifications.isEmpty()) {
					this.onResumed(false);
				}
			}
		}
	}

    /**
     * Null or empty names are ignored, and a name already in the list is not added again.
     */
    protected synchronized void registerNotification(String name) {
        if (!TextUtils.isEmpty(name)) {
            if (notificationNames == null) {
                notificationNames = new ArrayList<String>();
            }
            if (!notificationNames.contains(name)){
                notificationNames.add(name);
            }
        }
    }
	
	private void applyStatusBarMargin() {
		if(this.getOptions().statusBarAware) {
			// The container's params are FrameLayout or LinearLayout params, both of which are
			// MarginLayoutParams. The top margin is the status bar height dimen while the bar is
			// shown, else 0.
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)(container.getLayoutParams());
			lp.topMargin = StatusBarUtils.isStatusBarShown() ? this.getAppContext().getResources().getDimensionPixelSize(DimenIds.PAGE_STATUS_BAR_HEIGHT) : 0;
			container.setLayoutParams(lp);
		}
	}
	
	protected void handleNotification(Notification n) {
		    // Overrides that skip super lose the status-bar margin update.
		    if (n.matches("kt.queuedtask.statusbar.hide") ||
				    n.matches("kt.queuedtask.statusbar.show")) {
				  this.applyStatusBarMargin();
		    }
	}
	
	private synchronized void flushPendingNotifications() {
		if(pendingNotifications != null) {
			// Iterates a snapshot, so a handler that queues more notifications cannot break the
			// loop. It stops if the page is destroyed mid-replay. clear() then drops everything,
			// including items added during the replay. onResumed(true) runs whenever the queue
			// exists, even if it was empty.
			for(Notification n : new ArrayList<Notification>(pendingNotifications)) {
				if(this.isDestroyed()) {
					break;
				}
				
				this.handleNotification(n);
			}
			
			if(!this.isDestroyed()) {
				pendingNotifications.clear();				
			}
			
			this.onResumed(true);
		}
	}
	
	protected void onResumed(boolean handledOnResume){
	}
	
	public void setManager(ControllerManager manager){
	    this.overrideManager = manager;
	}
	
	private ControllerManager getManager(){
	    return this.overrideManager != null ? overrideManager : this.getControllerManager();
	}
	
	public synchronized void addRequestTag(int tag) {
        if (requestTags == null) {
            requestTags = new ArrayList<Integer>();
        }
        // Duplicates are kept, and onDestroy cancels each entry.
        requestTags.add(tag);
    }

	public void recycleView(View view){
		// Shows the soft keyboard for the given view.
		DensityUtil.showKeyboard(view);
	}
	
    public void recycleRootView(){
        // Hides the soft keyboard for the root. This is called on attach, hide and destroy.
        DensityUtil.hideKeyboard(getRootView());
    }
    
    public int[] getAdapterViewIds() {
        return null;
    }

    public void switchController(Controller controller){
        // Replaces this page in its manager with the given controller. A null controller is
        // ignored.
        if(controller != null){
            ControllerManager manager = this.getManager();
            manager.replace(this.getAppContext(), controller);
        }
    }

	/**
	 * 显示布局
	 */
	protected void showContainer(){
	    if(container != null && container.getVisibility() != View.VISIBLE){
	        container.setVisibility(View.VISIBLE);
	    }
	    this.showActions();
	}

	/**
	 * Same as showContainer but without the visibility check. Both also reveal the titlebar's
	 * button bar.
	 */
	protected void showContainerNow(){
		if(container != null){
			container.setVisibility(View.VISIBLE);
		}
		this.showActions();
	}

	private void showActions() {
		View titlebar = getTitlebar();
		if(titlebar != null){
			// The titlebar must contain a view with the button bar id, or the visibility check
			// throws.
			View action = titlebar.findViewById(ViewIds.toolbarButtonBar);
			if(action.getVisibility() != View.VISIBLE){
				action.setVisibility(View.VISIBLE);
			}
		}
	}

	public void showPopupMenu(PopupMenuHelper.MenuOptions options){
        //取当前可见位置
        this.fillVisibleRect(options);
        PopupMenuHelper.showMenu((Activity) this.getAppContext(), options);
    }
	
	protected void fillVisibleRect(PopupMenuHelper.MenuOptions options){
	    if(options.bounds == null) {
	        View v = getRootView();
	        if(v != null) {
	            options.bounds = new Rect();
	            v.getGlobalVisibleRect(options.bounds);
	        }
	    }
	}
	
    /**
     * Receives clicks for every id bound in bindClickListeners. The default does nothing.
     */
    public void onClick2(View v){
        
    }

    /**
     * Returns the page's own copy once one exists; until then it returns the shared default,
     * created on first use.
     */
    protected synchronized PageOptions getOptions(){
    	if(options == null) {
	    	if(defaultOptions == null){
	    		defaultOptions = new PageOptions();
	    	}
	    	return defaultOptions;
    	} else {
    		return options;	
    	}
    }

	/**
	 * The first call swaps the shared default for a private copy, and later calls return that same
	 * object. If the clone fails, options stays null and null is returned.
	 */
	protected synchronized PageOptions getOptionsCopy(){
		PageOptions current = getOptions();
		if(current == defaultOptions) {
			options = current.copy();
		}
    	return options;
    }

}
