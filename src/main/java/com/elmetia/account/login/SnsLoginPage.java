/*
 * Runs a login page that chooses its layout and then wires that layout's views: sync sign-on uses
 * a hidden layout, with a tracked variant when a previous login is stored; otherwise it shows a
 * one-button resume login, an SNS plugin grid, or only the untethered register/login buttons.
 * Clicks and the two registered notifications lead to SNS authorization, a region-specific
 * register or login subpage, or a game-user relogin. Successful logins are passed to
 * LoginManager.onLoginFinished. The settings taken from the constructor params drive the back
 * button, finish and full-screen decisions. Destroying the page posts a cancel notification when
 * nobody is logged in.
 */
package com.elmetia.account.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.util.DensityUtil;
import com.elmetia.cell.PluginItem;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreSdk;
import com.elmetia.core.EnvConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginRedirector;
import com.elmetia.login.LoginSettings;
import com.elmetia.login.LoginTrackInfo;
import com.elmetia.model.AccountModel;
import com.elmetia.model.PluginNameProvider;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.page.PageController;
import com.elmetia.account.ProfileEntryController;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTLinkableTextView;
import com.elmetia.widget.TouchListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 无可用账号或从AccountListPage点击“其它账号”时，显示此页面
 * 
 */
public class SnsLoginPage extends PageController {

	/**
	 * Read without null checks in onFinish, isFullScreen and most branches of createTitlebar, so
	 * the params map must carry it under "login_settings".
	 */
	private LoginSettings loginSettings; // 登录参数配置

	public SnsLoginPage(Context context, Intent intent,
	        HashMap<String, Object> params) {
		super(context, intent, params);
		loginSettings = (LoginSettings) params.get("login_settings");
	}

	@Override
	protected void configure(PageOptions options) {
		super.configure(options);
		int layoutRes = 0;
		// Sync sign-on is checked first and overrides any resume SNS type or plugin list.
		if (LoginManager.isSyncSignOn()) {
			LoginTrackInfo trackLoginInfo = LoginTrackInfo.load(AppContext.getContext());
			if (trackLoginInfo != null) {
				layoutRes = ResourceIds.LayoutIds.hidden_login_tracked;
			} else {
				layoutRes = ResourceIds.LayoutIds.hidden_login;
			}
		} else {
			// A non-empty resume SNS type wins over the plugin grid, so the grid layout is never
			// used while a resume type is set.
			if (!TextUtils.isEmpty(Tools.getResumeSnsType())) {
				// 如果是恢复默认sns login
				layoutRes = ResourceIds.LayoutIds.sns_resume_login;
			} else {
				// 如果sns类型列表返回空则只显示untethered 注册/登录的容器
				if (updateGlobalClose()) {
					// updateGlobalClose is true when at least one plugin supports "authorize" for
					// the current region; with none, only the untethered container is inflated.
					layoutRes = ResourceIds.LayoutIds.sns_login;
				} else {
					layoutRes = ResourceIds.LayoutIds.untethered_login;
				}
			}
		}
		options.layoutRes = layoutRes;
	}

	@Override
	protected String[] getNotificationNames() {
		// Both names are handled in handleNotification; any other notification is ignored there.
		return new String[] { "kt.snslogin.request",
		        "kt.loginregister.finish", };
	}

	@Override
	protected View createTitlebar(Context context) {
		ToolbarFactory.ToolbarOptions opt = new ToolbarFactory.ToolbarOptions();
		// Under sync sign-on, login mode 1 gets a toolbar without a back button.
		if (LoginManager.isSyncSignOn()
		        && loginSettings.loginMode == 1) {
			opt.showBackButton = false;
		} else if (LoginManager.isSyncSignOn()
		        && loginSettings.loginMode != 1
		        && loginSettings.sourceController != null
		        && loginSettings.sourceController instanceof ProfileEntryController) {
			// Opened from a ProfileEntryController under sync sign-on, the page gets no title bar
			// at all, because null is returned before any toolbar is inflated.
			opt.showBackButton = false;
			return null;
		} else {
			ArrayList<AccountModel> userModels = LoginRedirector
			        .getAccounts(AppContext.getContext(),
			                true);
			// True only when no resume SNS type is set; with a resume type, the toolbar keeps the
			// default back-button option.
			boolean isOpenResume = TextUtils.isEmpty(Tools.getResumeSnsType());
			if (isOpenResume) {
				// Any stored account allows going back; with none, the settings' backEnabled flag
				// decides.
				if (userModels != null && userModels.size() > 0) {
					// 有记录
					opt.showBackButton = true;
				} else {
					opt.showBackButton = loginSettings.backEnabled;
				}
			}
		}
		View container = ToolbarFactory.inflateToolbar(context, this, opt);
		return container;
	}

	@Override
	public void onClick2(View v) {
		int id = v.getId();
		Context context = getAppContext();
		// Region 0 counts as China; it picks phone/register pages there and international or email
		// pages elsewhere.
		boolean china = EnvConfig.getRegion() == 0;
		if (id == ResourceIds.ViewIds.sns_login_button) {
			// sns login
			loginWithSns(context, Tools.getResumeSnsType());
		} else if (id == ResourceIds.ViewIds.register_button) {
			// untethered register
			if (china) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("login_settings", loginSettings);
				RegisterPage page = new RegisterPage(getAppContext(),
				        null, params);
				pushController(getAppContext(), page);
			} else {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("login_settings", loginSettings);
				InternationalRegisterPage page = new InternationalRegisterPage(
				        getAppContext(), null, params);
				pushController(getAppContext(), page);
			}
		} else if (id == ResourceIds.ViewIds.untethered_login_button) {
			// untethered login
			if (china) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("login_settings", loginSettings);
				PhoneLoginPage page = new PhoneLoginPage(getAppContext(),
				        null, params);
				pushController(getAppContext(), page);
			} else {
				HashMap<String, Object> params = new HashMap<String, Object>();
				// The email page receives the same settings object under a different key than the
				// other subpages.
				params.put("settings", loginSettings);
				EmailLoginPage page = new EmailLoginPage(getAppContext(),
				        null, params);
				pushController(getAppContext(), page);
			}
		} else if (id == ResourceIds.ViewIds.relogin_button) {
			// hidden sns login
			LoginTrackInfo trackLoginInfo = LoginTrackInfo.load(context);
			if (trackLoginInfo != null) {
				// Only tracked login type 4 triggers a relogin; other types leave the click
				// without effect.
				switch (trackLoginInfo.loginType) {
					case 4:
						// Input stays blocked until the callback runs, and the callback unblocks
						// it on success and on failure alike.
						blockInput();
						LoginManager
						        .loginWithGameUserId(
						                trackLoginInfo.gameUserId,
						                new KTAccountManager.KTGameUserLoginListener() {
							                @Override
							                public void onLoginResult(
							                        boolean isSuccess,
							                        String gameUserId,
							                        KTUser user, KTError error) {
								                unblockInput();
								                if (isSuccess) {
									                StringFormatter
									                        .showToast(StringFormatter
									                                .format(AppContext
									                                        .getContext()
									                                        .getString(
									                                                ResourceIds.StringIds.game_user_login_success),
									                                        new Object[] { user.getNickname() }));
									                LoginManager
									                        .onLoginFinished(
									                                getAppContext(),
									                                loginSettings,
									                                SnsLoginPage.this);
								                } else {
									                PageUtils
									                        .showKTError(error);
								                }
							                }
						                });
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	protected int[] getClickableIds() {
		return new int[] { ResourceIds.ViewIds.sns_login_button,
		        ResourceIds.ViewIds.register_button,
		        ResourceIds.ViewIds.untethered_login_button,
		        ResourceIds.ViewIds.relogin_button, };
	}

	@Override
	public int[] getAdapterViewIds() {
		return new int[] { ResourceIds.ViewIds.sns_grid };
	}

	@Override
	protected void onViewAttached(Context context, View parentView) {
		super.onViewAttached(context, parentView);
		// The cast requires the page to be attached from an Activity, which is needed for the
		// window manager and SNS lookups below.
		final Activity ctx = (Activity) context;
		// Mirrors the branch order in configure, so each view looked up here exists in the layout
		// chosen there.
		if (LoginManager.isSyncSignOn()) {
			View hiddenSnsLoginBtn = parentView
			        .findViewById(ResourceIds.ViewIds.relogin_button);
			TextView hiddenSnsLoginText = (TextView) parentView
			        .findViewById(ResourceIds.ViewIds.relogin_tip);
			LoginTrackInfo trackLoginInfo = LoginTrackInfo.load(ctx);
			if (trackLoginInfo != null) {
				switch (trackLoginInfo.loginType) {
					case 4:
						// The relogin button and tip are shown only for type 4, matching the only
						// type onClick2 handles.
						hiddenSnsLoginBtn.setVisibility(View.VISIBLE);
						hiddenSnsLoginText.setText(ResourceIds.StringIds.relogin_tip_text);
						break;

					default:
						break;
				}
			}
		} else {
			if (!TextUtils.isEmpty(Tools.getResumeSnsType())) {
				ImageView loginIcon = (ImageView) parentView
				        .findViewById(ResourceIds.ViewIds.sns_login_icon);
				TextView notifyLoginTV = (TextView) parentView
				        .findViewById(ResourceIds.ViewIds.sns_login_button);
				// The button shows the resume channel's icon and its localized name in the login
				// text.
				notifyLoginTV.setOnTouchListener(new TouchListener());
				Drawable logoDrawable = KTSNS.localizedIcon(ctx,
				        Tools.getResumeSnsType(), "size_login", null);
				final String channelName = KTSNS.localizedName(ctx,
				        Tools.getResumeSnsType(), null);
				loginIcon.setImageDrawable(logoDrawable);
				String formatLoginText = getAppContext().getString(
				        ResourceIds.StringIds.sns_login_format);
				formatLoginText = StringFormatter.format(formatLoginText,
				        new Object[] { channelName });
				notifyLoginTV.setText(formatLoginText);
			} else {
				int rotation = ctx.getWindowManager().getDefaultDisplay()
				        .getRotation();
				boolean isHor;
				if (rotation == Surface.ROTATION_90
				        || rotation == Surface.ROTATION_270) {
					isHor = true;
				} else {
					isHor = false;
				}
				// grid view
				int columns;
				// Both orientations use 4 columns; orientation only changes the spacing below.
				if (isHor) {
					columns = 4;
				} else {
					columns = 4;
				}
				boolean china = EnvConfig.getRegion() == 0;
				// Same authorize query as updateGlobalClose; an empty or null result leaves the
				// grid without an adapter.
				ArrayList<KTPlugin> plugins = KTSNS
				        .pluginsWithActionSupported(ctx,
				                "authorize",
				                china ? "China" : "International",
				                true);
				if (plugins != null && !plugins.isEmpty()) {
					final GridView gv = (GridView) parentView
					        .findViewById(ResourceIds.ViewIds.sns_grid);
					// Color 0 is fully transparent, so pressed cells show no selector highlight.
					gv.setSelector(new ColorDrawable(0)); // 取消点击色块
					// Columns never exceed the plugin count; for example, 3 plugins give 3 columns
					// instead of 4.
					columns = Math.min(plugins.size(), columns);
					gv.setNumColumns(columns);
					Resources res = ctx.getResources();
					int columnWidth = res
					        .getDimensionPixelSize(ResourceIds.DimenIds.sns_item_width); // 列宽
					int horizontalSpacing;
					if (isHor) {
						// Spacing scales with the item width: for a 120px item, landscape gives
						// 60px horizontal and 20px vertical spacing, while portrait gives 80px and
						// 30px.
						horizontalSpacing = columnWidth / 2;
					} else {
						horizontalSpacing = columnWidth * 2 / 3;
					}
					int verSpacing;
					if (isHor) {
						verSpacing = columnWidth / 6;
					} else {
						verSpacing = columnWidth / 4;
					}
					gv.setVerticalSpacing(verSpacing);
					ViewGroup parent = (ViewGroup) gv.getParent();
					// The grid's parent gets the vertical spacing as top and bottom padding, so
					// space above and below matches the space between rows.
					parent.setPadding(0, verSpacing, 0, verSpacing);
					int width;
					// With n columns there are n-1 gaps: 3 portrait columns of 120px give
					// 360+240-80=520px. A single column gets one gap of padding, 120+80=200px.
					if (columns > 1) {
						width = columnWidth * columns + horizontalSpacing * columns
						        - horizontalSpacing; // 总宽度
					} else {
						width = columnWidth + horizontalSpacing;
					}
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					        width, LinearLayout.LayoutParams.WRAP_CONTENT);

					// A fixed width plus centered gravity keeps a short row centered instead of
					// stretched across the screen.
					lp.gravity = Gravity.CENTER;
					gv.setLayoutParams(lp);
					// data
					ArrayList<ListItem> snsModelList = new ArrayList<ListItem>();
					// Each plugin is wrapped as a PluginItem so ItemAdapter can render it as one
					// grid cell.
					for (KTPlugin plugin : plugins) {
						PluginNameProvider model = new PluginNameProvider();
						model.plugin = plugin;
						PluginItem snsItem = new PluginItem(model);
						snsModelList.add(snsItem);
					}

					ItemAdapter adapter = new ItemAdapter(getAppContext(), gv,
					        snsModelList);
					gv.setAdapter(adapter);
				}
			}
		}

		// The policy text is set up for every layout, so each layout must contain policy_text.
		final KTLinkableTextView policyView = (KTLinkableTextView) parentView
		        .findViewById(ResourceIds.ViewIds.policy_text);
		String full = ctx.getString(ResourceIds.StringIds.policy_full);
		final String clause = ctx
		        .getString(ResourceIds.StringIds.policy_clause);
		// The clause string is registered as a link before the full text is set; a click is
		// matched by comparing the clicked string with this clause.
		policyView.addLinkText(clause);
		policyView.setOnLinkClickListener(new KTLinkableTextView.OnLinkClickListener() {

			@Override
			public void onLinkClick(View textView, String clickStr) {
				if (clause.equals(clickStr)) {
					// The keyboard is hidden before the account page opens, and the text view is
					// redrawn afterwards.
					DensityUtil.hideKeyboard(parentView);
					PageUtils.loadAccountPage(
					        getAppContext(), SnsLoginPage.this);
					policyView.invalidate();
				}
			}
		});
		policyView.setFullText(full);
		// The container is revealed only after all views above are filled.
		this.showContainer();
	}

	@Override
	public void onDestroy(final Context context) {
		// Leaving the page without a logged-in user is reported as a cancelled login to the page's
		// listeners.
		if (!LoginManager.isLoggedIn()) {
			// 未登录时通知取消登录
			NotificationCenter.post("kt.login.cancel");
		}
		// The grid exists only in the plugin layout, so the lookup can be null. Clearing the
		// adapter before super.onDestroy detaches the item views from it.
		View contain = getRootView().findViewById(
		        ResourceIds.ViewIds.sns_grid);
		if (contain != null) {
			GridView gv = (GridView) contain;
			if (gv != null) {
				gv.setAdapter(null);
			}
		}
		super.onDestroy(context);
	}

	@Override
	public void handleNotification(Notification notification) {
		if (notification.matches("kt.snslogin.request")) {
			// The notification data must be a plugin name String; it is passed straight to SNS
			// authorization.
			String channelName = ((String) notification.data);
			loginWithSns(getAppContext(), channelName);
		} else if (notification.matches("kt.loginregister.finish")) {
			// When a register/login subpage reports it has finished, this page closes without
			// animation.
			hideWithoutAnimation(getAppContext());
		}
	}

	/**
	 * Returns whether any SNS plugin supports "authorize" for the current region; configure uses
	 * it to choose the grid layout over the untethered one.
	 */
	private boolean updateGlobalClose() {
		boolean china = EnvConfig.getRegion() == 0;
		ArrayList<KTPlugin> plugins = KTSNS
		        .pluginsWithActionSupported(getAppContext(),
		                "authorize",
		                china ? "China" : "International",
		                true);
		if (plugins == null || plugins.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Both the resume button and grid notifications call this; the plugin name is used for the
	 * authorization, the CoreSdk report and error messages.
	 */
	private void loginWithSns(final Context context, final String plugin) {
		String sns = plugin;
		LoginManager.authorizeSnsLogin(sns,
		        new KTAccountManager.KTLoginListener() {

			        @Override
			        public void onLoginResult(boolean isSuccess, KTUser user,
			                KTError error) {
				        // The callback can arrive after the page is gone; it is then dropped so
				        // nothing touches a destroyed page.
				        if (isDestroyed()) {
					        return;
				        }
				        if (isSuccess) {
					        // 成功登录
					        String msg = AppContext.getContext().getString(
					                ResourceIds.StringIds.sns_login_success);
					        msg = StringFormatter.format(msg, new Object[] { user.getNickname() });
					        StringFormatter.showToast(msg);
					        // CoreSdk is told about the SNS login before the shared finish
					        // handling runs with the logged-in user and the plugin name.
					        CoreSdk.getInstance().onSnsLogin(
					                LoginManager.getLoginUser(), plugin);
					        LoginManager.onLoginFinished(getAppContext(),
					                loginSettings,
					                SnsLoginPage.this);
				        } else {
					        // Codes 11001, 11005 and 11009 map to the not-installed message (with
					        // the plugin's localized name), the not-configured message and the
					        // network message. Any other code shows the error's own description.
					        switch (error.code) {
						        case 11001:
							        String template = AppContext.getContext()
							                .getString(
							                        ResourceIds.StringIds.plugin_not_installed);
							        String message = StringFormatter
							                .format(template,
							                        new Object[] { KTSNS
							                                .localizedName(
							                                        AppContext
							                                                .getContext(),
							                                        plugin,
							                                        null) });

							        StringFormatter
							                .showToast(message);
							        break;
						        case 11005:
							        StringFormatter
							                .showToast(ResourceIds.StringIds.plugin_not_configured);
							        break;
						        case 11009:
							        StringFormatter
							                .showToast(ResourceIds.StringIds.network_unavailable);
							        break;
						        default:
							        // 登录失败
							        StringFormatter.showToast(error.description);
							        break;
					        }
				        }
			        }
		        });
	}

	@Override
	public void onFinish(Context context) {
		// Mode 0 always closes the page; mode 1 closes it only when an account list exists and no
		// resume type is set, and otherwise the page stays open.
		if (loginSettings.loginMode == 0) {
			hideWithoutAnimation(context);
		} else if (loginSettings.loginMode == 1
		        && LoginRedirector.getAccounts(context, true) != null
		        && TextUtils.isEmpty(Tools.getResumeSnsType())) {
			hideWithoutAnimation(context);
		}
	}

	@Override
	protected boolean isFullScreen() {
		boolean hasSSOAccounts = LoginRedirector.getAccounts(
		        getAppContext(), true) != null;
		// The page is full screen only when back is disabled, the account lookup returned null and
		// the mode is not 1. An empty but non-null account list still counts as having accounts.
		return !(loginSettings.backEnabled || hasSSOAccounts || loginSettings.loginMode == 1);
	}
}
