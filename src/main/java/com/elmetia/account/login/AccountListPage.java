/*
 * Shows the accounts available for signing in and starts login with the one the user picks. The
 * constructor takes the accounts and login settings from the shared params map, or fetches the
 * accounts from LoginRedirector. When the view attaches, one checkable item is built per account
 * with the first one preselected. No accounts sends the user to SnsLoginPage, one account shows a
 * single avatar panel, and several fill the list. Row actions update selectedModel and the login
 * button's enabled state; the login button pushes GameListPage with that model stored in params.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.lanvotec.util.DensityUtil;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapConfig;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.cell.CheckableItemAdapter;
import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.image.ImageLoader;
import com.elmetia.bitmap.BitmapManager;
import com.elmetia.login.LoginRedirector;
import com.elmetia.login.LoginSettings;
import com.elmetia.model.AccountModel;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 显示用户可用的账号列表<br/>
 * 单账号:进入直接欣赏sso登陆页面<br/>
 * 多账号:列表显示
 * 
 */
public class AccountListPage extends PageController implements
		ItemActionListener {

	// 屏幕内容
	private ListView listView; // 多账号列表

	/**
	 * Taken from the "userModels" param when present, otherwise fetched. It is replaced with a
	 * fresh fetch on the sso deleted or disabled notifications.
	 */
	private ArrayList<AccountModel> userModels; // 当前用户拥有的多个账号列表

	/**
	 * Created only in the multi-account case and null otherwise, which is why onItemAction checks
	 * it before use.
	 */
	private ItemAdapter adapter;

	// sso model
	private static ImageLoader headLoader;

	// list model
	private AccountModel selectedModel;

	/**
	 * Never null once the constructor returns, because a default LoginSettings is created if none
	 * was passed.
	 */
	private LoginSettings loginSettings;

	/**
	 * Shared map handed on to every page this one pushes. The constructor and onClick2 both write
	 * into it.
	 */
	HashMap<String, Object> params;

	public AccountListPage(Context context, Intent intent,
			HashMap<String, Object> params) {
		super(context, intent, params);
		this.params = params;
		if (params != null) {
			loginSettings = (LoginSettings) params.get("login_settings");
		} else {
			this.params = new HashMap<String, Object>();
		}
		if (loginSettings == null) {
			loginSettings = new LoginSettings();
		}
		// Checks this.params rather than the argument, so it also works when params was null and
		// replaced with an empty map.
		if (this.params.containsKey("userModels")) {
			userModels = (ArrayList<AccountModel>) this.params.get("userModels");
		} else {
			userModels = LoginRedirector
					.getAccounts(AppContext.getContext(), true);
		}
		// Stored back so pages pushed later get this same settings instance, even when it was just
		// defaulted.
		this.params.put("login_settings", loginSettings);
	}

	@Override
	protected void configure(PageOptions options) {
		super.configure(options);
		options.layoutRes = ResourceIds.LayoutIds.account_list;
	}

	@Override
	protected String[] getNotificationNames() {
		// These names must match the checks in handleNotification.
		return new String[] { "kt.loginregister.finish",
				"kt.sso.disabled", "kt.sso.deleted", };
	}

	@Override
	public int[] getAdapterViewIds() {
		return new int[] { ResourceIds.ViewIds.account_list_view };
	}

	@Override
	public void onClick2(View v) {
		int id = v.getId();
		if (id == ResourceIds.ViewIds.login_button) {
			// With no network, only a toast is shown and the user stays on this page.
			if (!SysUtils.isNetworkAvailable(AppContext.getContext())) {
				// 无网络
				StringFormatter
						.showToast(ResourceIds.StringIds.network_unavailable);
			} else {
				// selectedModel is the first account by default, or the row last chosen through
				// onItemAction.
				params.put("login_usermodel", selectedModel);
				params.put("login_settings", loginSettings);
				GameListPage authenticationController = new GameListPage(
						getAppContext(), null, params);
				pushController(getAppContext(), authenticationController);
			}
		} else if (id == ResourceIds.ViewIds.other_account_button) { // 其它账号登录
			SnsLoginPage controller = new SnsLoginPage(
					AppContext.getContext(), null, params);
			pushController(getAppContext(), controller);
		}
	}

	@Override
	protected void onViewAttached(Context context, View parentView) {
		super.onViewAttached(context, parentView);
		// Must run before showContainer so the account views are filled before the container is
		// shown.
		updateGlobalClose();
		this.showContainer();
	}

	/**
	 * Rebuilds the whole display from userModels. It runs on attach and again after an sso
	 * notification reloads the accounts.
	 */
	private void updateGlobalClose() {
		applyStatusBarMargin();
		ArrayList<ListItem> items = flushPendingNotifications();
		showAccounts(items);
	}

	private void applyStatusBarMargin() {
		View contain = getRootView().findViewById(ResourceIds.ViewIds.account_list_view);
		// listView must be assigned here before showAccounts sets its adapter.
		listView = (ListView) contain;
	}

	@Override
	protected View createTitlebar(Context context) {
		ToolbarFactory.ToolbarOptions opt = new ToolbarFactory.ToolbarOptions();
		opt.titleText = context.getString(ResourceIds.StringIds.account_list_title);
		opt.showBackButton = loginSettings.backEnabled;
		View titlebar = ToolbarFactory.inflateToolbar(context, this, opt);
		return titlebar;
	}

	@Override
	protected int[] getClickableIds() {
		return new int[] { ResourceIds.ViewIds.login_button,
				ResourceIds.ViewIds.other_account_button, };
	}

	/**
	 * 展示用户列表
	 * 
	 * @param items
	 */
	private void showAccounts(ArrayList<ListItem> items) {
		// A null list means there are no accounts, so SNS login is pushed and this page hides
		// without animation.
		if (items == null) {
			SnsLoginPage controller = new SnsLoginPage(
					AppContext.getContext(), null, params);
			pushController(getAppContext(), controller);
			hideWithoutAnimation(getAppContext());
			return;
		}
		// 检查账号个数
		if (items.size() == 1) {
			// 只有一个账号时
			AccountModel userModel = userModels.get(0);
			// Items are built one-to-one from userModels, so with one item the account is
			// userModels.get(0).
			showUserModel(userModel);
		} else {
			// 显示列表
			adapter = new ItemAdapter(getAppContext(), listView, items);
			listView.setAdapter(adapter);
		}
	}

	/**
	 * 显示当前帐号模型
	 * 
	 * @param userModel
	 */
	private void showUserModel(AccountModel userModel) {
		// Records the shown account so the login button signs in with it.
		selectedModel = userModel;
		getRootView().findViewById(ResourceIds.ViewIds.account_list_container).setVisibility(
				View.GONE); // 隐藏列表
		getRootView().findViewById(ResourceIds.ViewIds.single_account_container)
				.setVisibility(View.VISIBLE); // 显示单张
		ImageView headImage = (ImageView) getRootView().findViewById(
				ResourceIds.ViewIds.head_image);

		// circle headimage
		headLoader = new ImageLoader(headImage, BitmapManager.getBitmapConfig()) {
			@Override
			protected void onImageLoaded(View view, Bitmap bitmap,
					String imageUrl) {
				if (bitmap != null) {
					bitmap = BitmapUtil.createCircleBitmapWithBorder(
							bitmap, DensityUtil.dip2px(AccountListPage.this.getAppContext(), 2.0F),
							0xFF16AE2B);
				}
				super.onImageLoaded(view, bitmap, imageUrl);
			};
		};
		headLoader.setDefaultImage(ResourceIds.DrawableIds.head_placeholder);

		// With no head URL, the bundled default_head image is decoded and given the same circle
		// and border right away instead of being loaded.
		if (!TextUtils.isEmpty(userModel.user.headUrl)) {
			String url = StringFormatter.buildImageUrl(userModel.user.headUrl,
					ImageConfig.avatarSize, ImageConfig.avatarSize);
			headLoader.load(url, headImage, true);
		} else {
			// load default head image
			Bitmap def = BitmapFactory
					.decodeResource(AppContext.getContext().getResources(),
							ResourceIds.DrawableIds.default_head);
			def = BitmapUtil.createCircleBitmapWithBorder(def,
					DensityUtil.dip2px(getAppContext(), 2.0F),
					0xFF16AE2B);
			headImage.setImageBitmap(def);
		}
		TextView nickName = (TextView) getRootView().findViewById(
				ResourceIds.ViewIds.nickname_text);
		nickName.setText(userModel.user.nickname);
	}

	@Override
	public void onItemAction(ListItem item, int what, Object obj) {
		switch (what) {
		// On selection, the previously selected row is found by user id and sent event 3, and the
		// list is redrawn. The new model is then remembered and login is enabled.
		case 0:
			if (adapter != null && selectedModel != null) {
				// 设置之前选择对应的可选值
				this.adapter.findItem(selectedModel.user.userId)
						.onEvent(3, 0, null);
				this.adapter.notifyDataSetChanged();
			}
			// 设置当前点击选择model为true
			selectedModel = (AccountModel) obj;
			getRootView().findViewById(ResourceIds.ViewIds.login_button)
					.setEnabled(true);
			break;
		// Deselecting clears the choice and disables login, so the button cannot push GameListPage
		// without a chosen account.
		case 1:
			if (selectedModel != null) {
				// 取消当前选择
				selectedModel = null;
			}
			getRootView().findViewById(ResourceIds.ViewIds.login_button)
					.setEnabled(false);
			break;
		default:
			break;
		}
	}

	/**
	 * 构建账号列表项，默认选中第一个账号
	 */
	private ArrayList<ListItem> flushPendingNotifications() {
		// Returns null for a null or empty account list, which showAccounts treats as no accounts.
		// For three accounts, the checked flags are true, false, false and selectedModel is the
		// first account, so the list and the field agree.
		ArrayList<ListItem> actionlist = new ArrayList<ListItem>();
		if (userModels == null || userModels.isEmpty()) {
			actionlist = null;
		} else {
			selectedModel = userModels.get(0);
			for (int i = 0; i < userModels.size(); i++) {
				CheckableItemAdapter item = new CheckableItemAdapter(this,
						userModels.get(i), i == 0);
				actionlist.add(item);
			}
		}
		return actionlist;
	}

	@Override
	public void handleNotification(Notification notification) {

		if (notification.matches("kt.loginregister.finish")) {
			hideWithoutAnimation(getAppContext());
		} else if (notification.matches("kt.sso.deleted")
				|| notification.matches("kt.sso.disabled")) {
			// 重新加载账号列表
			userModels = LoginRedirector
					.getAccounts(AppContext.getContext(), true);
			updateGlobalClose();
		}

	}

	@Override
	public void onHide(Context context) {
		// headLoader is static, so it is cleared on hide as well as on destroy.
		headLoader = null;
		super.onHide(context);
	}

	@Override
	public void onDestroy(Context context) {
		selectedModel = null;
		headLoader = null;
		super.onDestroy(context);
	}

	@Override
	public void onFinish(Context context) {
		// Hides only in loginMode 0 when the page is not full screen. For example, with
		// backEnabled false and loginMode 0, isFullScreen is true and the page stays.
		if (loginSettings.loginMode == 0 && !isFullScreen()) {
			hideWithoutAnimation(context);
		}
	}

	@Override
	protected boolean isFullScreen() {
		// Full screen only when the back button is hidden and loginMode is not 1.
		return (loginSettings.backEnabled == false && loginSettings.loginMode != 1);
	}

}
