/*
 * Keeps the signed-in user as static state, restores it from preferences at start-up, and runs the
 * login dialog and every login, register, bind, reset and nickname request. Each entry point sends
 * its request through AccountApi, and each login-type result goes through handleLoginResult. That
 * method records the identifiers just used and hands the user to setLoginUser, which persists it,
 * toggles the session, posts login notifications and calls the status listener. When sync sign-on
 * is on, most entry points first save a LoginTrackInfo for the attempt. SNS flows authorize
 * through the plugin, then log in, bind or register, and may then copy the SNS profile to the
 * server.
 */
package com.elmetia.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.PluginRegistry;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.PrefsHelper;
import com.lanvotec.util.bitmap.BitmapCallback;
import com.lanvotec.util.bitmap.BitmapConfig;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account.login.AccountListPage;
import com.elmetia.account.login.SnsLoginPage;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.AppContext;
import com.elmetia.core.EnvConfig;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.SessionManager;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ElmeTiaAPIInternal.OnResetPasswordListener;
import com.elmetia.core.ui.ScreenInfo;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.error.NetRequestFactory;
import com.elmetia.model.AccountModel;
import com.elmetia.model.AppConfig;
import com.elmetia.model.CountryInfo;
import com.elmetia.model.RolePermissions;
import com.elmetia.model.UserModel;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTAccountManager.KTGameUserLoginListener;
import com.elmetia.open.KTAccountManager.KTLoginListener;
import com.elmetia.open.KTAccountManager.OnLoginStatusChangedListener;
import com.elmetia.open.KTAccountManager.OnSetNicknameListener;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.Tools;
import com.elmetia.widget.ControllerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * 管理登录，账号切换
 */
public class LoginManager {

	/**
	 * Single receiver of status changes, called on the main thread by notifyLoginStatusChanged;
	 * setting a new one replaces the old.
	 */
	private static KTAccountManager.OnLoginStatusChangedListener loginStatusListener;

	/**
	 * Current user, where null means logged out; isLoggedIn tests exactly this, and setLoginUser
	 * is the only method here that assigns it.
	 */
	private static UserModel loginUser;

	/**
	 * Set only after a successful bindSns; logout uses it to clear that plugin's authorization and
	 * then resets it to null.
	 */
	private static String lastSnsType;

	private static String pendingNickname;
	
	/**
	 * While true, the login and register entry points save a LoginTrackInfo describing the attempt
	 * before sending the request.
	 */
	private static boolean syncSignOn;

	/**
	 * 初始化
	 */
	public static final void init(Context context) {
		// Restores without saving, so preferences are not rewritten and the session is not
		// toggled. Because loginUser starts as null, a stored user still counts as a change and
		// posts kt.login, while an empty store posts nothing.
		UserModel user = loadLoginUser(context);
		LoginManager.setLoginUser(user,false);

		LoginRedirector.check(context);
	}

	/**
	 * Builds a main-looper handler whose message 0 carries a LoginSettings and opens the dialog;
	 * any other message code is ignored.
	 */
	private static Handler createHandler() {
		Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 0: {
					showLoginDialog((LoginSettings)msg.obj);
					break;
				}
				default:
					break;
				}
				return false;
			}

		});
		return handler;
	}

	/**
	 * Last dialog opened; showLoginDialog checks it so a second dialog is not opened while this
	 * one is still showing.
	 */
	static LoginDialog currentDialog;

	/**
	 * Checks run in order: portal-disabled error (only once AppConfig is loaded), then an
	 * immediate success with the current user if already logged in, otherwise the dialog is
	 * queued. If AppConfig is not loaded yet, the dialog path is taken.
	 */
	public static void showLogin(boolean closable, int skin, KTAccountManager.KTLoginListener listener) {
		if (AppConfig.isLoaded() && !AppConfig.isEnabled()) {
			if (listener != null) {
				String elmetiaErrorMessage = "ElmeTia Feature is disabled in portal side";
				listener.onLoginResult(false, null,
						new KTError(elmetiaErrorMessage, elmetiaErrorMessage, elmetiaErrorMessage));
			}
		} else {
			if (isLoggedIn()) {
				if (listener != null) {
					listener.onLoginResult(true, getLoginUser().toKTUser(), null);
				}
			} else {
				// The observer registers for kt.login.dismiss as it is built and becomes the
				// settings' listener, so page results are held and reach the caller only when the
				// dialog is dismissed.
				DismissObserver lisenter1 = new DismissObserver(listener);
				LoginSettings loginset = new LoginSettings();
				loginset.closeable = closable;
				loginset.registerMode = false;
				loginset.listener = listener;
				loginset.fromApi = true;
				loginset.listener = lisenter1;
				loginset.skin = skin;
				// Display mode 1 makes finishLogin close this dialog instead of popping pages.
				loginset.displayMode = 1;
				Handler handler = createHandler();
				// Posted to the main looper so the dialog is always built on the UI thread, even
				// when showLogin is called from another thread.
				handler.sendMessage(handler.obtainMessage(0, loginset));
			}
		}
	}

	/**
	 * Does nothing while a dialog is showing. Otherwise it builds the first page and the dialog
	 * around it, wires the close button, sizes the content to ScreenInfo bounds, shows the dialog,
	 * and only then attaches the page view.
	 */
	public static void showLoginDialog (LoginSettings loginSettings){
		if (currentDialog == null || !currentDialog.isShowing()) {
			final Context context = AppContext.getContext();
			Resources r = context.getResources();
			// Float.valueOf forces float division; for example 16 and 9 give about 1.78, where
			// integer division would give 1.
			ScreenInfo.aspectRatio = r.getInteger(ResourceIds.IntegerIds.loginAspectWidth) / Float.valueOf(r.getInteger(ResourceIds.IntegerIds.loginAspectHeight));
			ScreenInfo.topMargin = r.getDimensionPixelSize(ResourceIds.DimenIds.loginTopMargin);
			ScreenInfo.fullScreen = false;
			ScreenInfo.update(context);

			int width = ScreenInfo.bounds.width();
			int height = ScreenInfo.bounds.height();

			ArrayList<AccountModel> userModels = LoginRedirector.getAccounts(AppContext.getContext(), true);

			ControllerManager controllerManager = new ControllerManager(context);

			HashMap<String, Object> params = new HashMap<String, Object>();

			params.put("login_settings", loginSettings);

			PageController page;


			// The saved-account list is shown only when accounts exist, no pending login code is
			// set and sync sign-on is off; any other case opens the SNS page.
			if(userModels != null && userModels.size() != 0 && TextUtils.isEmpty(Tools.getPendingLoginCode()) && !isSyncSignOn()){
				params.put("userModels", userModels);
				page = new AccountListPage(context,null,params);
			}else{
				page = new SnsLoginPage(context, null, params);
			}

			final LoginDialog dialog = new LoginDialog(context, controllerManager);

			controllerManager.push(context, page, null, null);
			final LoginDialog d = dialog;
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

			currentDialog = dialog;

			// Stored so that finishLogin can later close this dialog or pop back to this root
			// page.
			loginSettings.dialog = dialog;
			loginSettings.rootPage = page;
			// Casts the app context to an Activity to get its inflater, so AppContext.getContext
			// must be an Activity when this runs.
			ViewGroup contentrootView = (ViewGroup) ((Activity) context).getLayoutInflater().inflate(
					ResourceIds.LayoutIds.loginContainer, null);

			dialog.setContentRoot(contentrootView);
			View closeButton = contentrootView.findViewById(ResourceIds.ViewIds.closeButton);

			// A non-closable dialog hides and disables the close button, leaving page actions as
			// the only way out.
			if(loginSettings.closeable){
				closeButton.setOnClickListener(new ThrottledClickListener() {

					@Override
					public void onSingleClick(View v) {
						d.close(context);
					}
				});
			}else{
				closeButton.setVisibility(View.GONE);
				closeButton.setEnabled(false);
			}

			ViewGroup.LayoutParams contentlayout = contentrootView.getLayoutParams();
			contentlayout.width = width;
			contentlayout.height = height;
			contentrootView.setLayoutParams(contentlayout);

			dialog.show();

			// The controller's view is added to the container after show(), once the content root
			// is attached to the dialog.
			ViewGroup contentView = (ViewGroup) contentrootView.findViewById(ResourceIds.ViewIds.contentContainer);
			contentView.addView(controllerManager.getView());

			Analytics.reportFirstLaunch(context);
		}
	}

	/**
	 * Called from handleLoginResult after setLoginUser, so the notification carries the newly set
	 * user.
	 */
	private static void notifyRegistered() {
		/* 检测到注册成功，发出通知 */
		Notification notification = new Notification("kt.register");
		notification.data = LoginManager.getLoginUser();
		NotificationCenter.post(notification);
	}


	/**
	 * Logs out any current user before the request, so even a failed request leaves nobody logged
	 * in. The wrapper adds gameUserId to each result, and the return value is whatever AccountApi
	 * returns.
	 */
	public static final int loginWithGameUserId(final String gameUserId, final KTGameUserLoginListener listener) {
		if (isSyncSignOn()) {
			LoginTrackInfo info = new LoginTrackInfo();
			info.loginType = 4;
			info.gameUserId = gameUserId;
			info.save(AppContext.getContext());
		}
		if (LoginManager.isLoggedIn()) {
			LoginManager.logout();
		}

		KTLoginListener innerListener = new KTLoginListener() {
			@Override
			public void onLoginResult(boolean success, KTUser user, KTError error) {
				if (listener != null) {
					listener.onLoginResult(success, gameUserId, user, error);
				}
			}
		};

		return AccountApi.loginWithGameUserId(gameUserId,
				new KTNetRequestAdapter() {
					@Override
					public void onNetRequestComplete(KTNetRequest request, boolean succeeded, Object result,
													 Object errorObj) {
						handleLoginResult(succeeded, result, errorObj, innerListener);

						if (succeeded) {
							UserModel user = (UserModel) result;
							// Posted after handleLoginResult, which has already posted kt.register
							// for a newly registered user.
							if (user.newlyRegistered) {
								NotificationCenter.post("kt.register.dispatch");
							}
						}
					}
				});
	}

	public static final int loginWithUsername(String username, String password, final KTLoginListener listener) {
		if (isSyncSignOn()) {
			LoginTrackInfo info = new LoginTrackInfo();
			info.loginType = 2;
			info.username = username;
			info.password = password;
			info.save(AppContext.getContext());
		}
		return AccountApi.loginWithUsername(username, password, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean succeeded, Object result, Object errorObj) {

				LoginManager.handleLoginResult(succeeded, result, errorObj, listener);
			}
		});
	}

	/**
	 * Unlike the other entry points, this one records no LoginTrackInfo even when sync sign-on is
	 * on.
	 */
	public static final int loginWithPlatformCode(String playformCode, String selectToken, int selectIndex, final KTLoginListener listener) {
		return AccountApi.loginWithPlatformCode(playformCode, selectToken, selectIndex, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean succeeded, Object result, Object errorObj) {

				LoginManager.handleLoginResult(succeeded, result, errorObj, listener);
			}
		});
	}

	/**
	 * countryInfo must be non-null, since its regionCode is read for both tracking and the
	 * request.
	 */
	public static final int loginWithPhoneAndCode(CountryInfo countryInfo, String phoneNum, String pinCode, String trustCode,
												  final KTLoginListener listener) {
		if (isSyncSignOn()) {
			LoginTrackInfo info = new LoginTrackInfo();
			info.loginType = 5;
			info.phoneNumber = phoneNum;
			info.password = pinCode;
			info.regionCode = countryInfo.regionCode;
			info.save(AppContext.getContext());
		}
		int result = AccountApi.loginWithPhoneCode(countryInfo.regionCode, phoneNum, pinCode, trustCode, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean succeeded, Object result, Object errorObj) {

				LoginManager.handleLoginResult(succeeded, result, errorObj, listener);
			}
		});
		return result;
	}

	public static final int loginWithPhone(CountryInfo countryInfo, String phoneNum, String pinCode, final KTLoginListener listener) {
		if (isSyncSignOn()) {
			LoginTrackInfo info = new LoginTrackInfo();
			info.loginType = 5;
			info.phoneNumber = phoneNum;
			info.password = pinCode;
			info.regionCode = countryInfo.regionCode;
			info.save(AppContext.getContext());
		}
		int result = AccountApi.loginWithPhone(countryInfo.regionCode, phoneNum, pinCode, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean succeeded, Object result, Object errorObj) {

				LoginManager.handleLoginResult(succeeded, result, errorObj, listener);
			}
		});
		return result;
	}

	public static final int registerWithUsername(String username, String password, final KTLoginListener listener) {
		if (isSyncSignOn()) {
			LoginTrackInfo info = new LoginTrackInfo();
			info.loginType = 2;
			info.username = username;
			info.password = password;
			info.save(AppContext.getContext());
		}
		return AccountApi.registerWithUsername(username, password, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean succeeded, Object result, Object errorObj) {

				LoginManager.handleLoginResult(succeeded, result, errorObj, listener);
			}
		});
	}

	public static final int registerWithEmail(String email, String password, final KTLoginListener listener) {
		if (isSyncSignOn()) {
			LoginTrackInfo info = new LoginTrackInfo();
			info.loginType = 6;
			info.email = email;
			info.password = password;
			info.save(AppContext.getContext());
		}
		return AccountApi.registerWithEmail(email, password, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean succeeded, Object result, Object errorObj) {
				LoginManager.handleLoginResult(succeeded, result, errorObj, listener);
			}
		});
	}

	/**
	 * snsUser must be non-null. Any error gets the SNS user id as its context before it reaches
	 * the listener.
	 */
	public static final int loginWithSns(final String snsType, final KTSNSUser snsUser, final KTLoginListener listener) {
		if (isSyncSignOn()) {
			LoginTrackInfo info = new LoginTrackInfo();
			info.loginType = 3;
			info.snsType = snsType;
			info.snsUserId = snsUser.getUserId();
			info.save(AppContext.getContext());
		}
		final String snsUserId = snsUser.getUserId();
		return AccountApi.loginWithSns(snsType, snsUserId,
				new KTNetRequestAdapter() {
					@Override
					public void onNetRequestComplete(KTNetRequest request, boolean succeeded, Object result,
													 Object errorObj) {

						if (errorObj != null) {
							KTError error = (KTError) errorObj;
							error.context = snsUserId;
						}
						LoginManager.handleLoginResult(succeeded, result, errorObj, listener);

						if (succeeded) {
							// The result is copied, so syncSnsProfile edits a separate object and
							// the live user changes only after the server confirms. Sync is not
							// forced here, so the nickname is sent only if the account requires
							// one.
							UserModel user = ((UserModel) result).copy();
							syncSnsProfile(user, snsUser, false);
						}
					}
				});
	}

	/**
	 * Authorizes with the SNS plugin, turns the account into an SNS user and logs in. Plugin
	 * failures are reported through reportSnsError.
	 */
	public static final void authorizeSnsLogin(final String snsType, final KTLoginListener listener) {
		KTSNS.authorize(AppContext.getContext(), snsType,
				new KTPluginExecutor.CallbackAdapter() {
					@Override
					public void onExecutionSuccess(Object result) {
						KTSNSAccount account = (KTSNSAccount) result;
						if (account != null) {
							KTSNSUser snsUser = account.toSNSUser();

							loginWithSns(snsType, snsUser, listener);
						} else {
							reportSnsError((KTPluginError) result, listener);
						}
					}

					@Override
					public void onExecutionFailure(KTPluginError pluginError) {
						reportSnsError(pluginError, listener);
					}
				});
	}

	/**
	 * lastSnsType is recorded only on success, so logout clears authorization only for an SNS that
	 * was actually bound.
	 */
	public static final int bindSns(final String snsType, final String snsUserId, final KTLoginListener listener) {
		if (isSyncSignOn()) {
			LoginTrackInfo info = new LoginTrackInfo();
			info.loginType = 3;
			info.snsType = snsType;
			info.snsUserId = snsUserId;
			info.save(AppContext.getContext());
		}
		return AccountApi.bindSns(snsType, snsUserId, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean succeeded, Object result, Object errorObj) {
				if (succeeded) {
					LoginManager.lastSnsType = snsType;
				}

				if (errorObj != null) {
					KTError error = (KTError) errorObj;
					error.context = snsUserId;
				}

				LoginManager.handleLoginResult(succeeded, result, errorObj, listener);
			}
		});
	}

	public static final void authorizeSnsBind(final String snsType, final KTLoginListener listener) {
		KTSNS.authorize(AppContext.getContext(), snsType,
				new KTPluginExecutor.CallbackAdapter() {
					@Override
					public void onExecutionSuccess(Object result) {
						KTSNSAccount account = (KTSNSAccount) result;
						if (account != null) {
							bindSns(snsType, account.getUserId(), listener);
						} else {
							reportSnsError((KTPluginError) result, listener);
						}
					}

					@Override
					public void onExecutionFailure(KTPluginError pluginError) {
						reportSnsError(pluginError, listener);
					}
				});
	}

	/**
	 * Copies the plugin error's description, reason, suggestion and code into a KTError. A null
	 * plugin error gets a generic message, and a null listener gets nothing.
	 */
	private static final void reportSnsError(KTPluginError pluginError, KTLoginListener listener) {
		if (listener != null) {
			if (pluginError != null) {
				KTError error = new KTError(pluginError.description, pluginError.failureReason,
						pluginError.recoverySuggestion);
				error.code = pluginError.code;
				listener.onLoginResult(false, null, error);
			} else {
				String snsErrorMessage = "SNS Plugin Error";
				KTError error = new KTError(snsErrorMessage, snsErrorMessage, snsErrorMessage);
				listener.onLoginResult(false, null, error);
			}
		}
	}

	/**
	 * Echoes the email back to the listener on both success and failure.
	 */
	public static final void resetPassword(final String email, final OnResetPasswordListener listener) {
		AccountApi.resetPassword(email, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result,
											 Object errorObj) {
				if (listener != null) {
					if (success) {
						listener.onResetPasswordResult(true, email, null);
					} else {
						KTError error = (KTError) errorObj;
						listener.onResetPasswordResult(false, email, error);
					}
				}
			}
		});
	}


	/**
	 * Fails at once with the unauthorized error when nobody is logged in, without any request.
	 * Otherwise it sends a copy with the new nickname, and only on success writes the nickname
	 * into the live user and persists it.
	 */
	public static final void setNickname(String nickname, final OnSetNicknameListener listener) {
		if (!LoginManager.isLoggedIn()) {
			if (listener != null) {
				listener.onSetNicknameResult(false, nickname, null, LoginManager.createUnauthorizedError());
			}
			return;
		}

		final UserModel user = LoginManager.getLoginUser().copy();
		user.nickname = nickname;

		AccountApi.modifyProfile(user, null, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result,
											 Object errorObj) {
				if (success) {
					UserModel user = (UserModel) result;
					UserModel current = LoginManager.getLoginUser();
					if (current != null) {
						current.nickname = nickname;
						saveCurrentUser(AppContext.getContext());
					}
					if (listener == null) {
						return;
					}
					// The listener gets the server-returned user, not the locally edited copy.
					listener.onSetNicknameResult(true, nickname, user.toKTUser(), null);
				} else {
					if (listener == null) {
						return;
					}
					KTError error = (KTError) errorObj;
					listener.onSetNicknameResult(false, nickname, null, error);
				}
			}
		});
	}

	/**
	 * Asks the plugin for the SNS profile and writes its city, gender and nickname into the copy.
	 * If the user has no avatar but the SNS has one, the image is downloaded, JPEG-encoded and
	 * uploaded with the profile. Otherwise the profile is sent only if a nickname is required or
	 * force is set and the SNS nickname is non-empty. Plugin failures and failed image loads send
	 * nothing.
	 */
	private static void syncSnsProfile(final UserModel user, final KTSNSUser snsUser, final boolean force) {
		KTSNS.requestUserInfo(AppContext.getContext(), snsUser.getSnsType(), new KTPluginExecutor.CallbackAdapter() {
			@Override
			public void onExecutionSuccess(Object result) {
				// On server success, copies five fields from the reply into the live login user,
				// persists it and posts one change notification per field; failures are only
				// logged.
				final KTNetRequestAdapter listener = new KTNetRequestAdapter() {
					@Override
					public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object errorObj) {
						if(success){
							UserModel userModelChange = (UserModel)result;
							UserModel loginUser = LoginManager.getLoginUser();
							if(userModelChange != null && loginUser != null){
								loginUser.headUrl = userModelChange.headUrl;
								loginUser.city = userModelChange.city;
								loginUser.gender = userModelChange.gender;
								loginUser.nickname = userModelChange.nickname;
								loginUser.username = userModelChange.username;
								saveCurrentUser(AppContext.getContext());
								NotificationCenter.post("kt.avatar.changed");
								NotificationCenter.post("kt.gender.changed");
								NotificationCenter.post("kt.city.changed");
								NotificationCenter.post("kt.nickname.changed");
								NotificationCenter.post("kt.username.changed");
							}
						}else{
							KTError error = (KTError)errorObj;
							KTLog.d("KTLoginManager", "setValueAndEventNickName.netUserAccountModifyprofile failed, errorCode = " + error.code);
						}
					}

				};

				KTSNSUser snsUser = (KTSNSUser) result;
				user.city = snsUser.getCity();
				user.gender = snsUser.getGender();
				KTLog.v("KTLoginManager", "syncSNS:sns.nickname=" + snsUser.getNickname());

				user.nickname = snsUser.getNickname();
				KTLog.v("KTLoginManager", "syncSNS:user.nickname=" + user.nickname);

				// The large avatar is preferred, with the normal one used when the large URL is
				// empty.
				String avaterUrl = snsUser.getLargeAvatarUrl();
				if (TextUtils.isEmpty(avaterUrl)) {
					avaterUrl = snsUser.getAvatarUrl();
				}
				if (!TextUtils.isEmpty(avaterUrl) && TextUtils.isEmpty(user.headUrl)) {
					BitmapConfig loader = new BitmapConfig();
					loader.setUseCache(true);
					loader.load(avaterUrl, new BitmapCallback() {
						@Override
						public void onLoadFailed(String url) {

						}

						@Override
						public void onLoadComplete(String url, Bitmap bitmap) {
							byte[] imageBytes = null;
							// A null bitmap leaves imageBytes null, so the profile is still sent,
							// just without an image.
							if (bitmap != null) {
								imageBytes = BitmapUtil.bitmapToJpeg(bitmap, ImageConfig.jpegQuality);
							}
							AccountApi.modifyProfile(user, imageBytes, listener);

						}
					});
				} else if ((user.requireNickname || force) && !TextUtils.isEmpty(snsUser.getNickname())) {
					AccountApi.modifyProfile(user, null, listener);
				}
			}

			@Override
			public void onExecutionFailure(KTPluginError pluginError) {

			}
		});
	}

	/**
	 * 使用sns完成注册
	 */
	public static final int registerWithSns(final String snsType, final KTSNSUser snsUser, final String nickname,
											final boolean syncSNSUserProfile, final KTLoginListener listener) {
		// snsUser must be non-null. The nickname is recorded too, since this path creates the
		// account.
		if (isSyncSignOn()) {
			LoginTrackInfo info = new LoginTrackInfo();
			info.loginType = 3;
			info.snsType = snsType;
			info.snsUserId = snsUser.getUserId();
			info.nickname = nickname;
			info.save(AppContext.getContext());
		}
		return AccountApi.registerWithSns(snsType, snsUser.getUserId(), nickname, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean succeeded, Object result,
											 Object errorObj) {
				// The copy is taken before handleLoginResult stores the result as the live user,
				// so the later profile sync edits a separate object.
				final UserModel user = succeeded ? ((UserModel) result).copy() : null;
				LoginManager.handleLoginResult(succeeded, result, errorObj, listener);
				// Sync here passes force, so the SNS nickname is sent even when the account does
				// not require one.
				if (succeeded && syncSNSUserProfile) {
					syncSnsProfile(user, snsUser, true);
				}
			}
		});
	}

	public static final void authorizeSnsWithNickname(final String snsType, final String nickname,
													  final boolean syncSNSUserProfile, final KTLoginListener listener) {
		KTSNS.authorize(AppContext.getContext(), snsType, new KTPluginExecutor.CallbackAdapter() {
			@Override
			public void onExecutionSuccess(Object result) {
				KTSNSAccount account = (KTSNSAccount) result;
				if (account != null) {
					KTSNSUser snsUser = account.toSNSUser();
					registerWithSns(snsType, snsUser, nickname, syncSNSUserProfile, listener);
				} else {
					reportSnsError((KTPluginError) result, listener);
				}
			}

			@Override
			public void onExecutionFailure(KTPluginError pluginError) {
				reportSnsError(pluginError, listener);
			}
		});
	}

	public static final UserModel getLoginUser() {
		return LoginManager.loginUser;
	}

	/**
	 * With no current user this removes the stored entry.
	 */
	public static final boolean saveCurrentUser(Context context) {
		return saveLoginUser(context, getLoginUser());
	}

	/**
	 * Stores the user as Base64 of its UTF-8 JSON under kt_login_user and also adds it to the
	 * redirector's account list. Returns false if any step throws. A null user removes the key and
	 * returns true.
	 */
	public static final boolean saveLoginUser(Context context, UserModel user) {
		boolean result = true;
		if (user != null) {
			try {
				byte[] userData = user.toJson().toString().getBytes("utf-8");
				String userDatas = Base64.encodeToString(userData, Base64.DEFAULT);
				PrefsHelper.putString(context, "kt_login_user", userDatas);
				LoginRedirector.saveAccount(context, user);
			} catch (Exception ex) {
				result = false;
			}
		} else {
			PrefsHelper.remove(context, "kt_login_user");
		}
		return result;
	}

	/**
	 * Reverses saveLoginUser. Empty, undecodable or unparsable data is logged and yields null, so
	 * start-up then treats the user as logged out.
	 */
	private static final UserModel loadLoginUser(Context context) {
		String userDatas = PrefsHelper.getPreferences(context).getString("kt_login_user", null);
		UserModel user = null;
		if (!TextUtils.isEmpty(userDatas)) {
			try {
				byte[] userdata = Base64.decode(userDatas, Base64.DEFAULT);
				String userDatas4utf8 = new String(userdata, "utf-8");
				JSONObject json = new JSONObject(userDatas4utf8);
				user = UserModel.parse(json);
			} catch (Exception ex) {
				KTLog.e("KTLoginManager", "loadUserInfo failed", ex);
			}
		}
		return user;
	}

	/**
	 * The one-argument form always persists.
	 */
	public static void setLoginUser(UserModel user) {
		setLoginUser(user,true);
	}

	/**
	 * Changes the live user's avatar without saving it; it does nothing when logged out.
	 */
	public static final void setAvatarUrl(String url) {
		UserModel user = getLoginUser();
		if (user != null) {
			user.headUrl = url;
			user.clearAvatar();
			Notification notify = new Notification("kt.avatar.changed");
			NotificationCenter.post(notify);
		}
	}

	/**
	 * loggedIn means the identity changed: a different reference, except when both users are
	 * non-null, where only userId counts. For example, a new object with the same userId gives
	 * false, so no notifications are posted, but the field is still replaced.
	 */
	public static final void setLoginUser(UserModel user, boolean save) {
		KTLog.v("LanvotecAccount", "setLoginUser:" + user);
		boolean loggedIn = false;
		boolean avatarChanged = false;
		if (LoginManager.loginUser != user) {
			loggedIn = true;
		}
		if (LoginManager.loginUser != null && user != null) {
			if (!LoginManager.loginUser.userId.equals(user.userId))
				loggedIn = true;
			else
				loggedIn = false;
		}
		// Avatar counts as changed only when identity changed and either side is null or the
		// headUrls differ; for example null to a user gives true.
		if (loggedIn
				&& (LoginManager.loginUser == null
						|| user == null
						|| (LoginManager.loginUser.headUrl != null && !LoginManager.loginUser.headUrl
								.equals(user.headUrl)) || (user.headUrl != null && !user.headUrl
						.equals(LoginManager.loginUser.headUrl)))) {
			avatarChanged = true;
		}
		LoginManager.loginUser = user;

		Context context = AppContext.getContext();
		if (save && context != null) {
			saveLoginUser(context, user);
		}
		if (loggedIn && save) { // another player (at the start, setLoginUser(user, false) brings back the same one)
			SessionManager.getInstance().setActive(user != null);
		}

		Notification notification = null;
		// Notification order is kt.login or kt.logout, then kt.loginstatus.changed, then the
		// status listener, then kt.avatar.changed.
		if (loggedIn) {
			notification = new Notification(user != null ? "kt.login"
					: "kt.logout");
			notification.data = user;
			NotificationCenter.post(notification);
		}

		if (loggedIn) {
			notification = new Notification("kt.loginstatus.changed");
			notification.data = user;
			NotificationCenter.post(notification);
			notifyLoginStatusChanged(user != null ? user.toKTUser() : null);
		}

		if (avatarChanged) {
			notification = new Notification("kt.avatar.changed");
			NotificationCenter.post(notification);
		}
	}

	/**
	 * These four getters return what handleLoginResult last stored, or null if it never stored
	 * that field.
	 */
	public static final String getLastLoginUsername() {
		return PrefsHelper.getPreferences(AppContext.getContext()).getString("kt_last_login_username", null);
	}

	public static final String getLastLoginEmail() {
		return PrefsHelper.getPreferences(AppContext.getContext()).getString("kt_last_login_email", null);
	}

	public static final String getLastLoginRegionCode() {
		return PrefsHelper.getPreferences(AppContext.getContext()).getString("kt_last_login_phone_regioncode", null);
	}

	public static final String getLastLoginPhoneNumber() {
		return PrefsHelper.getPreferences(AppContext.getContext()).getString("kt_last_login_phonenumber", null);
	}

	/**
	 * On success it commits each non-empty identifier in one edit, sets and saves the user,
	 * fetches permissions, announces new registrations, then reports to the listener. On failure
	 * errorObj must be a KTError; codes 150101 and 150104 also clear the current user before the
	 * failure is reported, and other codes leave it untouched.
	 */
	public static final void handleLoginResult(boolean success, Object result, Object errorObj, KTLoginListener listener) {

		if (success) {
			UserModel user = (UserModel) result;
			SharedPreferences.Editor loginTokenEditor = PrefsHelper.getEditor(AppContext.getContext());
			if (!TextUtils.isEmpty(user.username)) {
				loginTokenEditor.putString("kt_last_login_username", user.username);
			}
			if (!TextUtils.isEmpty(user.email)) {
				loginTokenEditor.putString("kt_last_login_email", user.email);
			}
			if (!TextUtils.isEmpty(user.phoneRegionCode)) {
				loginTokenEditor.putString("kt_last_login_phone_regioncode", user.phoneRegionCode);
			}
			if (!TextUtils.isEmpty(user.phoneNumber)) {
				loginTokenEditor.putString("kt_last_login_phonenumber", user.phoneNumber);
			}
			PrefsHelper.commit(loginTokenEditor);
			setLoginUser(user);
			RolePermissions.fetchPermissions();
			if (success && user.newlyRegistered) {
				LoginManager.notifyRegistered();
			}
			if (listener != null) {
				listener.onLoginResult(true, user.toKTUser(), null);
			}
		} else {
			KTError error = (KTError) errorObj;
			switch (error.code) {
			case 150101:
			case 150104:
				LoginManager.setLoginUser((UserModel) null);
				break;
			default:
				break;
			}
			if (listener != null) {
				listener.onLoginResult(false, null, error);
			}
		}
	}

	/**
	 * Clearing the user posts kt.logout and removes the stored entry. After that the last bound
	 * SNS plugin, if still registered, clears its authorization.
	 */
	public static final void logout() {
		LoginManager.setLoginUser((UserModel) null);
		if (lastSnsType != null) {
			KTPlugin plugin = PluginRegistry.getPlugin(lastSnsType);
			if (plugin != null) {
				KTPluginExecutor.execute(AppContext.getContext(), lastSnsType, "clearAuthorization", null, null);
			}
			lastSnsType = null;
		}
	}

	/**
	 * Holds the latest login result until kt.login.dismiss arrives, then reports once to the
	 * wrapped listener. If no success was recorded, it falls back to whether a user is now logged
	 * in. A failure with no error becomes Cancelled.
	 */
	static class DismissObserver implements KTLoginListener, Observer {

		DismissObserver(KTLoginListener listener) {
			externalListener = listener;
			NotificationCenter.addObserver(this, "kt.login.dismiss");
		}

		@Override
		public void onLoginResult(boolean success, KTUser user, KTError errorCode) {
			resultSuccess = success;
			resultUser = user;
			resultError = errorCode;
		}

		private boolean resultSuccess;

		private KTUser resultUser;

		private KTError resultError;

		private KTLoginListener externalListener;

		@Override
		public void update(Observable observable, Object data) {
			// Unregisters first, on whatever notification arrives, so the wrapped listener is
			// called at most once.
			NotificationCenter.removeObserver(this);
			Notification aNotification = (Notification) data;
			if (aNotification.matches("kt.login.dismiss") && externalListener != null) {
				if (!resultSuccess) {
					resultSuccess = LoginManager.isLoggedIn();
					if (resultSuccess) {
						resultUser = LoginManager.getLoginUser().toKTUser();
					}
				}
				if (!resultSuccess && resultError == null) {
					String message = "Cancelled";
					resultError = new KTError(message, message, message);
				}
				externalListener.onLoginResult(resultSuccess, resultUser, resultError);
			}
			// Clearing the fields, including the wrapped listener, makes any later result or
			// notification a no-op.
			resultSuccess = false;
			resultError = null;
			resultUser = null;
			externalListener = null;
		}

	}

	public static final boolean isLoggedIn() {
		return loginUser != null;
	}

	public static final boolean isSyncSignOn() {
		return LoginManager.syncSignOn;
	}

	public static final void setSyncSignOn(boolean syncOn) {
		syncSignOn = syncOn;
	}

	/**
	 * Records a type 1 entry with no credentials, and only while sync sign-on is on.
	 */
	public static final void notifySyncSignOn() {
		if (syncSignOn) {
			LoginTrackInfo info = new LoginTrackInfo();
			info.loginType = 1;
			info.save(AppContext.getContext());
		}
	}


	public static final void setPendingNickname(String nickname) {
		pendingNickname = nickname;
	}


	/**
	 * Built fresh on each call with the not-logged-in code, so callers may change it freely.
	 */
	public static final KTError createUnauthorizedError() {
		String unauthorizedMessage = "UnauthorizeError,please login";
		KTError error = new KTError(unauthorizedMessage, unauthorizedMessage, unauthorizedMessage);
		error.code = NetRequestFactory.ERROR_NOT_LOGGED_IN;
		return error;
	}
	
	public static void setLoginStatusListener(OnLoginStatusChangedListener listener) {
		LoginManager.loginStatusListener = listener;
	}
	
	/**
	 * Creates a new main-looper handler per call. The listener field is read when the message
	 * runs, so a listener set in between receives the call.
	 */
	public static void notifyLoginStatusChanged(final KTUser user) {
		if (LoginManager.loginStatusListener != null) {
			Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

				@Override
				public boolean handleMessage(Message msg) {
					if (user == null) {
						LoginManager.loginStatusListener.onLoginStatusChanged(false, null);
					} else {
						LoginManager.loginStatusListener.onLoginStatusChanged(true, user);
					}
					return false;
				}
			});
			handler.sendEmptyMessage(0);
		}
	}


	/**
	 * Always closes the login UI.
	 */
	public static void onLoginFinished(final Context context, final LoginSettings settings, final PageController page) {
		finishLogin(context, settings, page, true);
	}

	/**
	 * Posts kt.loginregister.finish on every call. With isClose, display mode 1 with a dialog
	 * closes the dialog. Any other case pops back to the root page and then pops it too, or hides
	 * the page if no root is set, and reports success with the current user, so a user must be
	 * logged in.
	 */
	public static void finishLogin(final Context context, final LoginSettings settings, final PageController page, boolean isClose) {

		NotificationCenter.post("kt.loginregister.finish");

		if (isClose) {
			if (settings.displayMode != 1 || settings.dialog == null) {

				if (settings.rootPage != null) {
					ControllerManager m = page.getControllerManager();
					m.popTo(context, settings.rootPage);
					m.pop(context, null, null);
				} else {
					page.hideWithoutAnimation(context);
				}
				if (settings.listener != null) {
					settings.listener.onLoginResult(true, getLoginUser().toKTUser(), null);
				}
			} else {
				settings.dialog.close(context);
			}
		}

	}


	/**
	 * Returns false whenever the profile check flag is off. Otherwise the user must be logged in.
	 * International builds count a missing or unverified email as incomplete; other builds count a
	 * missing phone number.
	 */
	public static boolean isProfileIncomplete() {

		boolean result = false;
		if (FeatureFlags.profileCheckEnabled) {
			boolean isI18n = EnvConfig.isInternational();

			UserModel userModel = LoginManager.getLoginUser();
			if (isI18n) {
				if (!(TextUtils.isEmpty(userModel.email) || !userModel.emailVerified)) {
					result = false;
				} else {
					result = true;
				}
			} else {
				if (TextUtils.isEmpty(userModel.phoneNumber)) {
					result = true;
				} else {
					result = false;
				}
			}
		}
		return result;
	}
}
