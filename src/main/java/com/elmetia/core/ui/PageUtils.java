/*
 * Static helpers that page controllers call to route the user and to fill list rows. Login checks
 * either let the caller continue or replace the current page with a login page, and account
 * binding opens an email or phone flow. Image previews, screenshot previews and video playback are
 * built inside full-screen dialogs from a Handler on the main looper, so callers may be on any
 * thread. The video dialog and its widgetManager are static and shared: they are built once and
 * reused until the manager detaches. The binding helpers tag each ImageView with the URL it was
 * bound to under urlTagKey, which lets a reused row skip reloading an image it already shows.
 */
package com.elmetia.core.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.DensityUtil;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapCallback;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account.login.AccountListPage;
import com.elmetia.account.login.SnsLoginPage;
import com.elmetia.analytics.Analytics;
import com.elmetia.cell.ImageGridItem;
import com.elmetia.core.AppContext;
import com.elmetia.core.CompatibilityChecker;
import com.elmetia.core.CountryHelper;
import com.elmetia.core.EnvConfig;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ImageRequestQueue;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.image.ImageLoader;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginRedirector;
import com.elmetia.login.LoginSettings;
import com.elmetia.model.AccountModel;
import com.elmetia.model.AppConfig;
import com.elmetia.model.CountryInfo;
import com.elmetia.model.ImageModel;
import com.elmetia.model.TextResult;
import com.elmetia.model.TopicModel;
import com.elmetia.model.UserModel;
import com.elmetia.model.VideoModel;
import com.elmetia.open.KTError;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.elmetia.standalone.ui.StandalonePage;
import com.elmetia.tools.DateFormatter;
import com.elmetia.tools.SoundManager;
import com.elmetia.tools.StringFormatter;
import com.elmetia.tools.Tools;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.reply.TopicReplyController;
import com.elmetia.account.AccountEditPage;
import com.elmetia.account.EmailSendController;
import com.elmetia.account.PhoneBindController;
import com.elmetia.account.UserProfilePage;
import com.elmetia.validation.LengthRule;
import com.elmetia.validation.NotEmptyRule;
import com.elmetia.validation.TextViewValidator;
import com.elmetia.video.ui.KTVideoPlayer;
import com.elmetia.video.ui.TopicActionBar;
import com.elmetia.video.ui.VideoOptions;
import com.elmetia.video.ui.VideoSelectLayer;
import com.elmetia.widget.Controller;
import com.elmetia.widget.ControllerManager;
import com.elmetia.widget.DatePicker;
import com.elmetia.widget.KTNoScrollGridView;
import com.elmetia.widget.menu.ActionMenu;
import com.elmetia.widget.menu.MenuItemImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class PageUtils {

	/**
	 * Does nothing for a null controller. Policy 1 shows the expiry toast and opens login with the
	 * given settings. Policy 2 shows the toast and also sets forceLogin. Policy 3 opens login
	 * silently. Any other value does nothing.
	 */
	public static void resolveUserTokenExpired(PageController controller, int resolvePolicy, LoginSettings settings) {
		if (controller != null) {
			Context context = AppContext.getContext();

			KTLog.v("YpPageUtils", "processUserTokenExpired " + controller.getClass().getName());

			switch (resolvePolicy) {
				case 1:
					StringFormatter.showToast(ResourceIds.StringIds.tokenExpiredMessage);
					openLoginPage(controller, settings);
					break;
				case 2:
					StringFormatter.showToast(ResourceIds.StringIds.tokenExpiredMessage);
					// Policy 2 needs an object to carry forceLogin. Policies 1 and 3 pass a null
					// settings through unchanged, and createLoginController substitutes a default
					// for it.
					if (settings == null) {
						settings = new LoginSettings();
					}
					settings.forceLogin = true;
					openLoginPage(controller, settings);
					break;
				case 3:
					openLoginPage(controller, settings);
					break;

			}
		}
	}

	/**
	 * The forceLogin settings are used only when nobody is logged in; a logged-in user goes
	 * straight to the binding flow. The analytics event is logged in both cases.
	 */
	public static void requestAccountBinding(PageController controller, int bindingType) {
		Context context = AppContext.getContext();
		LoginSettings settings = new LoginSettings();
		settings.forceLogin = true;
		boolean loggedIn = LoginManager.isLoggedIn();
		if (loggedIn) {
			openAccountBinding(controller, context, bindingType);
		} else {
			openLoginPage(controller, settings);
		}
		// The pending "account_binding" params are reused and extended with "type", which is
		// "email" in the international environment and "phone" otherwise.
		HashMap<String, Object> params = (HashMap<String, Object>) Analytics.takePendingParam("account_binding", false);
		params.put("type", EnvConfig.isInternational() ? "email" : "phone");
		Analytics.logEventWithParams(context, "account_binding_request", params);
	}

	/**
	 * Only called after LoginManager.isLoggedIn() returned true, so curLoginUser is dereferenced
	 * without a null check. Nothing happens while the feature flag is off. The params give every
	 * target page the binding type and the originating controller.
	 */
	private static void openAccountBinding(PageController controller, Context context, int bindingType) {
		boolean isInternationalEnv = EnvConfig.isInternational();
		boolean accountBindingEnabled = FeatureFlags.accountBindingEnabled;
		if (accountBindingEnabled) {
			final UserModel curLoginUser = LoginManager.getLoginUser();
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("bindingType", bindingType);
			params.put("originController", controller);
			if (isInternationalEnv) {
				// International: an unverified email gets the email-send controller presented, and
				// a missing email gets AccountEditPage pushed with type 2. When the email is
				// already verified, no page is opened at all.
				if (!TextUtils.isEmpty(curLoginUser.email)) {
					if (!curLoginUser.emailVerified) {
						params.put("email", curLoginUser.email);
						EmailSendController ktEmailBindingSendController = new EmailSendController(context, params);
						controller.present(ktEmailBindingSendController);
					}
				} else {
					Intent intent = new Intent();
					intent.putExtra("type", 2);
					AccountEditPage c = new AccountEditPage(context, intent, params);
					controller.pushController(context, c);
				}
			} else {
				// Outside the international environment, phone binding is always pushed, whatever
				// the user's current phone state.
				PhoneBindController c = new PhoneBindController(context, null, params);
				controller.pushController(context, c);
			}
		}
	}

	/**
	 * Returns true only when a user is logged in, so callers should continue their action only on
	 * true. Otherwise the token-expired handling runs with the given policy and the result is
	 * false.
	 */
	public static boolean resolveIfNotLoggedIn(PageController controller, int resolvePolicy, LoginSettings settings) {
		boolean result = false;

		if (!LoginManager.isLoggedIn()) {
			PageUtils.resolveUserTokenExpired(controller, resolvePolicy, settings);
		} else {

			result = true;
		}

		return result;
	}

	public static boolean checkLoginWithSettings(PageController controller, LoginSettings settings) {
		// Policy 3 opens the login page without a toast.
		return resolveIfNotLoggedIn(controller, 3, settings);
	}

	public static boolean checkLogin(PageController controller) {
		LoginSettings settings = new LoginSettings();
		return checkLoginWithSettings(controller, settings);
	}

	/**
	 * Manager inside the shared full-screen video dialog. It is assigned when showVideoDialog
	 * builds that dialog, and the dialog's back handling reads it.
	 */
	public static ControllerManager widgetManager;

	/**
	 * Takes either "image_single_url" (one ImageModel) or a non-empty "image_urls" list. When both
	 * are present the list wins and the single image is ignored. When neither is present nothing
	 * is shown. A single image is wrapped into a one-element list, so the preview page always
	 * receives a list, plus "selected_image_urls" as given (possibly null).
	 */
	public static void showImagePreview(final Intent intent, final HashMap<String, Object> params, final PageController controller) {

		final ImageModel singleImage = (ImageModel) params.get("image_single_url");
		List<ImageModel> images = (List<ImageModel>) params.get("image_urls");
		final List<ImageModel> selectedImages = (List<ImageModel>) params.get("selected_image_urls");

		if ((singleImage != null) || (images != null && images.size() > 0)) {
			if (images == null) {
				images = new ArrayList<ImageModel>();
				images.add(singleImage);
			}
			final HashMap<String, Object> mParams = new HashMap<String, Object>();
			mParams.put("image_urls", images);
			mParams.put("selected_image_urls", selectedImages);

			// The dialog is built inside the callback of a main-looper Handler, so the work runs
			// on the UI thread once the empty message is delivered, whatever thread the caller
			// used.
			Handler mUIHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

				@Override
				public boolean handleMessage(Message arg0) {

					final Context context = AppContext.getContext();

					// When the dialog window goes away, the calling controller gets onShow, which
					// pairs with the onHide issued just before the dialog is shown.
					final Dialog dlg = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
						@Override
						public void onDetachedFromWindow() {
							if (controller != null) {
								controller.onShow(AppContext.getContext());
							}
						}
					};

					ImagePreviewPage previewPage = new ImagePreviewPage(context, intent, mParams);
					// Closing the last preview page detaches this manager, and that is what
					// dismisses the dialog. super.onDetach runs first so the manager finishes its
					// own teardown before the dialog goes.
					ControllerManager manager = new ControllerManager(context) {

						@Override
						public void onDetach(Context context) {
							super.onDetach(context);
							DensityUtil.dismissDialog(dlg);
						}

					};

					View rootView = manager.getView();

					dlg.setContentView(rootView);

					// The page is shown inside the manager before the dialog appears, and the
					// caller is hidden only after that. A null controller, as bindContentImage
					// passes, skips both the hide and the later onShow.
					manager.show(context, previewPage, null, null);
					if (controller != null) {
						controller.onHide(context);
					}
					dlg.show();
					dlg.getWindow().setWindowAnimations(ResourceIds.StyleIds.dialogEnter);

					return false;
				}
			});
			mUIHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * One dialog shared by every video request. It is created lazily and set back to null in
	 * widgetManager.onDetach. While it exists, later calls only re-show it, so their intent and
	 * params are not used and the existing player stays.
	 */
	private static Dialog fullscreenDialog;

	public static void showVideoDialog(final Intent intent, final HashMap<String, Object> params, final PageController controller) {

		Handler mUIHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

			@Override
			public boolean handleMessage(Message arg0) {

				final Context context = AppContext.getContext();

				if (fullscreenDialog == null) {
					fullscreenDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
						@Override
						public void onDetachedFromWindow() {
							// On dismissal, whichever controller is on top of the app-wide current
							// manager is resumed, not the controller passed to showVideoDialog.
							ControllerManager m = com.elmetia.core.ui.ControllerManager.getCurrentManager();
							if (m != null) {
								Controller c = m.peek();
								if (c != null) {
									c.onShow(context);
								}
							}
						}

						@Override
						public void onBackPressed() {
							Controller c = widgetManager.peek();
							if (c != null) {
								c.onFinish(context);
							}
						}
					};

					// Detaching this manager dismisses the dialog and clears fullscreenDialog, so
					// the next call builds a fresh dialog and a new player from its own params.
					widgetManager = new ControllerManager(context) {

						@Override
						public void onDetach(Context context) {
							super.onDetach(context);
							DensityUtil.dismissDialog(fullscreenDialog);
							fullscreenDialog = null;
						}

					};

					fullscreenDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
					KTVideoPlayer videoPlayer = new KTVideoPlayer(context, intent, params);
					View rootView = widgetManager.getView();
					fullscreenDialog.setContentView(rootView);
					widgetManager.show(context, videoPlayer, null, null);
				}

				// The caller is hidden on every call, including calls that only re-show an
				// existing dialog.
				if (controller != null) {
					controller.onHide(context);
				}
				fullscreenDialog.getWindow().setWindowAnimations(ResourceIds.StyleIds.dialogEnter);

				fullscreenDialog.show();

				return false;
			}
		});
		mUIHandler.sendEmptyMessage(0);
	}

	/**
	 * Pushes the player onto the app-wide current manager's stack as a normal page instead of
	 * opening a dialog.
	 */
	public static void pushVideoPlayer(final Intent intent, final HashMap<String, Object> params,
			final PageController controller) {
		Context context = AppContext.getContext();
		KTVideoPlayer controller1 = new KTVideoPlayer(context, intent, params);
		com.elmetia.core.ui.ControllerManager.getCurrentManager().push(context, controller1, null, null);
	}

	/**
	 * A null src does nothing. A String or Uri becomes the "image_path" extra. An empty String, or
	 * any other type, still opens the preview, but with no "image_path" extra. SoundManager is
	 * muted and then asked to play sound 1 before the preview is posted.
	 */
	public static void previewImageSource(final ContentResolver resolver, final Object src) {
		if (src != null) {
			SoundManager.setMuted(true);
			SoundManager.playSound(1);

			Handler mUIHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

				@Override
				public boolean handleMessage(Message arg0) {

					final Context context = AppContext.getContext();

					final Intent intent = new Intent();
					HashMap<String, Object> params = null;
					// The same "image_path" key carries either a String or a Uri extra, depending
					// on the type of src.
					if (src instanceof String) {
						if (!TextUtils.isEmpty((String) src)) {
							intent.putExtra("image_path", (String) src);
						}
					} else if (src instanceof Uri) {
						intent.putExtra("image_path", (Uri) src);
					}

					final Dialog dlg = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

					final ScreenshotPreview controller = new ScreenshotPreview(context, resolver, intent, params);

					// Closing the preview dismisses the dialog and posts "kt_image_preview_finish"
					// through NotificationCenter, so observers learn the preview ended.
					ControllerManager manager = new ControllerManager(context) {

						@Override
						public void onDetach(Context context) {
							DensityUtil.dismissDialog(dlg);

							Notification notification = new Notification("kt_image_preview_finish");
							NotificationCenter.post(notification);
						}

					};

					View rootView = manager.getView();
					dlg.setContentView(rootView);
					manager.show(context, controller, null, null);
					dlg.show();
					return false;
				}
			});
			mUIHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Only KTError values produce a toast with their description. Null or any other object is
	 * ignored silently.
	 */
	public static final void showKTError(Object obj) {
		if (obj instanceof KTError) {
			KTError error = (KTError) obj;
			StringFormatter.showToast(error.description);
		}
	}

	/**
	 * A null controller, or a user that is not a UserModel, is ignored. Otherwise UserProfilePage
	 * is pushed with the user under "model".
	 */
	public static final void openUserProfile(PageController controller, Object user) {
		if (user != null && user instanceof UserModel && controller != null) {
			Context context = AppContext.getContext();
			UserModel userModel = (UserModel) user;
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("model", userModel);

			UserProfilePage profileController = new UserProfilePage(context, null, params);
			controller.pushController(context, profileController);
		}
	}

	public static final void openLoginDefault(PageController controller) {
		LoginSettings settings = new LoginSettings();
		openLoginPage(controller, settings);
	}

	/**
	 * The login page replaces the calling controller instead of being pushed on top of it. The
	 * controller must be non-null here, because it is dereferenced without a check.
	 */
	public static final void openLoginPage(PageController controller, LoginSettings settings) {
		PageController c = createLoginController(settings);

		controller.replaceController(AppContext.getContext(), c);
	}

	/**
	 * The login page chosen depends on saved accounts and sign-on state. settings.targetPage is
	 * pointed back at the created page, so the settings object and the page reference each other.
	 */
	public static final PageController createLoginController(LoginSettings settings) {
		if (settings == null) {
			settings = new LoginSettings();
		}

		ArrayList<AccountModel> userModels = LoginRedirector.getAccounts(AppContext.getContext(), true);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("login_settings", settings);
		PageController c;
		// Example: saved accounts returned (even an empty list), no pending login code, and sync
		// sign-on off gives AccountListPage with "userModels". A non-empty pending code, sync
		// sign-on, or a null account list gives SnsLoginPage.
		if (userModels != null && TextUtils.isEmpty(Tools.getPendingLoginCode()) && !LoginManager.isSyncSignOn()) {
			params.put("userModels", userModels);
			c = new AccountListPage(AppContext.getContext(), null, params);
		} else {
			c = new SnsLoginPage(AppContext.getContext(), null, params);
		}
		if (settings != null) {
			settings.targetPage = c;
		}

		return c;
	}

	public static final void openMainPage() {
		// Standalone mode presents StandalonePage with the "standalone-mode" extra. Otherwise the
		// normal main page is shown.
		if (FeatureFlags.standaloneMode) {
			Intent intent = new Intent();
			intent.putExtra("standalone-mode", true);

			StandalonePage controller = new StandalonePage(AppContext.getContext(), intent);
			com.elmetia.core.ui.ControllerManager.presentPage(controller);
		} else {
			com.elmetia.core.ui.ControllerManager.showMainPage();
		}

	}

	/**
	 * Adds a NotEmptyRule and a LengthRule with bounds 6 and 18 to the validator. Each call adds
	 * both rules again.
	 */
	public static final void applyAgeRestriction(TextViewValidator condition) {
		condition.addRule(NotEmptyRule.getInstance());
		condition.addRule(new LengthRule(6, 18));
	}

	/**
	 * Returns null unless the context is an Activity. The layout is inflated with a null root, so
	 * the parent argument is not used and no parent layout params are applied.
	 */
	public static View createTitleView(final Context context, final String title, final ViewGroup parent) {
		TextView tv = null;
		if (context != null && context instanceof Activity) {
			tv = (TextView) ((Activity) context).getLayoutInflater().inflate(ResourceIds.LayoutIds.titleLayout, null);
			tv.setText(title);
		}
		return tv;
	}

	/**
	 * Input stays blocked from the request until its callback. The callback does nothing for a
	 * destroyed controller. Otherwise it unblocks input, then either pushes a TextPage with the
	 * returned text or toasts the failure. The returned value is the tag AccountApi gives for the
	 * request.
	 */
	public static int loadAccountPage(final Context context, final PageController controller) {
		controller.blockInput();

		int tag = AccountApi.fetchBindingPage(new KTNetRequestAdapter() {

			@Override
			public void onNetRequestComplete(final KTNetRequest request, boolean success, Object successObj,
					final Object failureObj) {
				if (!controller.isDestroyed()) {
					controller.unblockInput();
					if (success) {
						TextResult model = (TextResult) successObj;
						TextPage c = new TextPage(AppContext.getContext(), model.text, null);
						controller.pushController(context, c);
					} else {
						PageUtils.showKTError(failureObj);
					}
				}
			}

		});

		return tag;
	}

	/**
	 * Calls clearFocus on each direct child of parent. A null parent does nothing.
	 */
	public static void clearChildFocus(final ViewGroup parent) {
		if (parent != null) {
			int count = parent.getChildCount();
			for (int i = 0; i < count; ++i) {
				View v = parent.getChildAt(i); // 获取到了子View
				v.clearFocus();
			}
		}
	}

	/**
	 * setOnScrollListener replaces any scroll listener already set on lv. Focus is cleared only
	 * when a touch-driven scroll starts; fling and idle states are ignored.
	 */
	public static void clearFocusOnScroll(final AbsListView lv) {
		if (lv != null) {

			lv.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
						clearChildFocus((ViewGroup) view);
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				}

			});
		}
	}

	/**
	 * Compares visible items by identity (==), not equals. Child views are indexed from the first
	 * visible position. Example: first visible position 10, match at position 12, so
	 * getChildAt(2). Returns null when the item is off screen or adapterView is null.
	 */
	public static final View findViewForItem(final AdapterView adapterView, final Object obj) {
		if (adapterView != null) {
			int start = adapterView.getFirstVisiblePosition();
			int len = adapterView.getLastVisiblePosition();
			for (int i = start; i <= len; ++i) {
				Object itemObj = adapterView.getItemAtPosition(i);
				boolean match = itemObj == obj;
				if (match) {
					return adapterView.getChildAt(i - start);
				}
			}
		}

		return null;
	}

	/**
	 * Looks the item up by model id in the view's ItemAdapter. Items that are missing or not valid
	 * both give null.
	 */
	public static final ListItem findAdapterItem(final AdapterView adapterView, final String modelId) {
		ItemAdapter adapter = ItemAdapter.from(adapterView);
		ListItem item = adapter.findItem(modelId);
		if (item != null && item.isValid()) {
			return item;
		}

		return null;
	}

	/**
	 * With no info, the device locale's country is used to pick the preselected entry. Each menu
	 * item gets "name( +dialCode )" as its title, its list index as its id, and the CountryInfo as
	 * its tag. The context must be an Activity because of the cast below.
	 */
	public static void showCountryCodePicker(final Context context, CountryInfo info,
			final PopupMenuHelper.MenuOptions options) {
		if (info == null) {
			Locale locale = context.getResources().getConfiguration().locale;
			String countryCode = locale.getCountry();
			info = CountryHelper.getCountryInfo(context, countryCode);
		}
		ArrayList<CountryInfo> countries = CountryHelper.getCountries(context);

		ActionMenu menu = new ActionMenu(context);
		int index = 0;
		for (CountryInfo c : countries) {
			MenuItemImpl item = new MenuItemImpl(context);
			item.setTitle(c.name + "( +" + c.dialCode + " )");
			item.setItemId(index);
			item.setTag(c);

			// Region codes are matched case-insensitively, and headerResId is set to the index of
			// the matching country, so a match on the third country gives 2. If several entries
			// match, the last one wins. If none match, headerResId keeps its previous value.
			if (info != null && c.regionCode.equalsIgnoreCase(info.regionCode)) {
				options.headerResId = index;
			}

			menu.add(item);
			++index;
		}

		options.menu = menu;

		PopupMenuHelper.showMenu((Activity) context, options);
	}

	/**
	 * The button is looked up inside the controller's title bar, and the badge view inside the
	 * button. The badge lookup is dereferenced directly, so any button passed here must contain
	 * that view.
	 */
	public static void setButtonBadgeVisible(PageController controller, int buttonId, boolean show) {
		if (controller != null && !controller.isDestroyed()) {
			View v = controller.getTitlebar();
			if (v != null) {
				View button = v.findViewById(buttonId);
				if (button != null) {
					button.findViewById(ResourceIds.ViewIds.badgeView).setVisibility(show ? View.VISIBLE : View.GONE);
				}
			}
		}
	}

	/**
	 * Null or empty lists hide both views. One URL uses singleImageView as an ImageView; two or
	 * more use multiImageView as a GridView, so the views must be of those types. lists holds an
	 * ImageModel for every URL and is handed to each grid cell.
	 */
	public static void bindImageViews(final List<String> l, final View singleImageView, final View multiImageView,
			final boolean isScolling, int limitWidth, final ImageLoader imageLoader) {
		if (l == null || l.isEmpty()) {
			singleImageView.setVisibility(View.GONE);
			multiImageView.setVisibility(View.GONE);
		} else {
			final ArrayList<ImageModel> lists = new ArrayList<ImageModel>();
			for (int i = 0; i < l.size(); i++) {
				ImageModel images = new ImageModel();
				images.url = l.get(i);
				lists.add(images);

			}
			ImageModel oneimage = new ImageModel();
			oneimage.url = l.get(0);
			
			if (l.size() == 1) {
				ImageView imageView = (ImageView) singleImageView;
				imageView.setVisibility(View.VISIBLE);
				multiImageView.setVisibility(View.GONE);
				bindContentImage(l.get(0), imageView, isScolling, limitWidth, oneimage, imageLoader);
			} else {
				GridView gridView = (GridView) multiImageView;
				gridView.setVisibility(View.VISIBLE);
				singleImageView.setVisibility(View.GONE);
				bindImageGrid(l, gridView, isScolling, limitWidth, null, lists);
			}
		}
	}

	/**
	 * limitWidth is only logged. urlTagKey remembers which URL this view was last bound to, so a
	 * reused view can tell whether its current bitmap still belongs to url.
	 */
	private static void bindContentImage(final String url, final ImageView imageView, boolean isScrolling,
			int limitWidth, final ImageModel image, final ImageLoader imageLoader) {
		KTLog.v("YpPageUtils", "updateContentImage,limitWidth=" + limitWidth);
		// bind url
		final int key = ResourceIds.ViewIds.urlTagKey;
		String downloadingUrl = (String) imageView.getTag(key);

		// A different URL drops the old bitmap, so the view never shows an image that belongs to
		// another URL.
		if (!url.equals(downloadingUrl)) {
			imageView.setImageBitmap(null);
		}
		// While scrolling, nothing is loaded and the tag is left unchanged, so the next bind that
		// is not scrolling loads the image. A view that already holds a bitmap for this URL is
		// only invalidated.
		if (!isScrolling) {
			if (url.equals(downloadingUrl) && imageView.getDrawable() != null
					&& imageView.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) imageView.getDrawable()).getBitmap() != null) {
				imageView.invalidate();
			} else {
				// not downloaded, and not in the downloading queue
				imageView.setTag(key, url);
				// A tap opens the full-screen preview for this single image with a null
				// controller, so no page is hidden or resumed around the preview.
				imageView.setOnClickListener(new ThrottledClickListener() {

					@Override
					public void onSingleClick(View v) {
						Intent intent = new Intent();
						HashMap<String, Object> params = new HashMap<String, Object>();
						intent.putExtra("image_isPreview", true);
						params.put("image_single_url", image);
						PageUtils.showImagePreview(intent, params, null);
					}
				});
				// Loads a thumbnail-sized URL built from ImageConfig.thumbWidth and thumbHeight.
				// The last argument is always true here, because this branch runs only when not
				// scrolling.
				imageLoader.load(StringFormatter.buildImageUrl(url, ImageConfig.thumbWidth, ImageConfig.thumbHeight),
						imageView, !isScrolling);
			}

		}
	}

	private static void bindImageGrid(List<String> l, GridView gridView, boolean isScrolling, int limitWidth,
			ImageModel image, ArrayList<ImageModel> lists) {
		// Reuses the current adapter when it already shows the same URLs in order, updating only
		// its scrolling flag. The adapter must be an ItemAdapter holding ImageGridItem entries.
		ItemAdapter existAdapter = (ItemAdapter) gridView.getAdapter();
		if (existAdapter != null) {
			int count = existAdapter.getCount();
			int size = l.size();

			// reuse the existing adapter when it already shows the same images
			boolean equals = (size == count) || (size > count && count == ImageConfig.maxGridImages);
			if (equals) {
				for (int i = 0; i < count; i++) {
					ImageGridItem item = (ImageGridItem) existAdapter.getItem(i);
					ImageModel m = item.getImage();

					if (m.url.equals(l.get(i)) == false) {
						equals = false;
						break;
					}
				}

				if (equals) {
					existAdapter.setScrolling(isScrolling);
					existAdapter.notifyDataSetChanged();
					return;
				}
			}
		}

		ArrayList<ListItem> items = new ArrayList<ListItem>();
		Context context = AppContext.getContext();

		// Cell width is a third of limitWidth minus 2dp, capped at gridImageMaxWidth. Example:
		// limitWidth 900 at density 3 gives 300 - 6 = 294 px before the cap.
		int gridW = limitWidth / 3 - DensityUtil.dip2px(context, 2f);
		gridW = Math.min(gridW, context.getResources().getDimensionPixelSize(ResourceIds.DimenIds.gridImageMaxWidth));
		gridView.setColumnWidth(gridW);
		int gridViewWidth = 0;
		int gridViewHeight = 0;
		ViewGroup.LayoutParams lp = gridView.getLayoutParams();

		// Sizes the grid to its rows and columns with a 2dp gap between cells: 2 is 2x1, 3 is 3x1,
		// 4 is 2x2, 5 to 6 is 3x2, and 7 or more is 3x3. Example with 294 px cells and a 6 px gap:
		// 4 images give a 594 x 594 px grid.
		switch (l.size()) {
			case 2:
				gridViewWidth = gridW * 2 + DensityUtil.dip2px(context, 2f) * 1;
				gridViewHeight = gridW;
				break;
			case 3:
				gridViewWidth = gridW * 3 + DensityUtil.dip2px(context, 2f) * 2;
				gridViewHeight = gridW;
				break;
			case 4:
				gridViewWidth = gridW * 2 + DensityUtil.dip2px(context, 2f) * 1;
				gridViewHeight = gridW * 2 + DensityUtil.dip2px(context, 2f) * 1;
				break;
			case 5:
			case 6:
				gridViewWidth = gridW * 3 + DensityUtil.dip2px(context, 2f) * 2;
				gridViewHeight = gridW * 2 + DensityUtil.dip2px(context, 2f) * 1;
				break;
			case 7:
			case 8:
			case 9:
				gridViewWidth = gridW * 3 + DensityUtil.dip2px(context, 2f) * 2;
				gridViewHeight = gridW * 3 + DensityUtil.dip2px(context, 2f) * 2;
				break;
			default:
				gridViewWidth = gridW * 3 + DensityUtil.dip2px(context, 2f) * 2;
				gridViewHeight = gridW * 3 + DensityUtil.dip2px(context, 2f) * 2;
				break;
		}

		// Existing layout params are edited in place. New ones are created only when the grid has
		// none yet.
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(gridViewWidth, gridViewHeight);
		} else {
			lp.width = gridViewWidth;
			lp.height = gridViewHeight;
		}

		gridView.setLayoutParams(lp);

		// At most maxGridImages cells are created. Each receives the cell width, the image
		// argument (null from bindImageViews), and the full model list.
		int minCount = Math.min(l.size(), ImageConfig.maxGridImages);
		for (int i = 0; i < minCount; i++) {
			ImageModel img = new ImageModel();
			img.url = l.get(i);
			ImageGridItem item = new ImageGridItem(img, gridW, image, lists);
			items.add(item);
		}
		// Four images use two columns to match the 2x2 size computed above; every other count uses
		// three. The grid must be a KTNoScrollGridView, whose interceptor here returns false for
		// every event.
		gridView.setNumColumns(l.size() == 4 ? 2 : 3);
		((KTNoScrollGridView) gridView).setTouchInterceptor(new KTNoScrollGridView.TouchInterceptor() {

			@Override
			public boolean intercept(int motionEvent) {
				return false;
			}
		});

		// A new adapter is built whenever reuse failed, and it receives the current scrolling flag
		// before it is attached.
		ItemAdapter adapter = new ItemAdapter(AppContext.getContext(), gridView, items, true);
		adapter.setScrolling(isScrolling);
		gridView.setAdapter(adapter);
	}

	/**
	 * With a topic, a view is reported and the player gets topicId, the title (or the content when
	 * the title is empty), the author as creator, and a TopicActionBar layer. Without one, the
	 * logged-in user is the creator and a VideoSelectLayer is added. Playback always goes through
	 * the shared video dialog.
	 */
	public static void openVideoPlayer(final VideoModel video, TopicModel topic, PageController controller) {

		HashMap<String, Object> params = new HashMap<String, Object>();

		if (topic != null) {
			// The topic id is cast to int, and that int is used both for the view report and for
			// "topicId".
			int id = (int) topic.id;
			PageUtils.reportTopicView(id);
			params.put("topicId", id);
			params.put("topicContent", TextUtils.isEmpty(topic.title) ? topic.content : topic.title);
			params.put("creator", topic.author);
		} else {
			UserModel user = LoginManager.getLoginUser();
			params.put("creator", user);
		}

		params.put("KTVideo", video);

		if (topic != null) {
			ArrayList<KTVideoPlayer.VideoLayer> layers = new ArrayList<KTVideoPlayer.VideoLayer>();
			layers.add(new TopicActionBar(topic));
			params.put("layers", layers);
		} else {
			ArrayList<KTVideoPlayer.VideoLayer> layers = new ArrayList<KTVideoPlayer.VideoLayer>();
			layers.add(new VideoSelectLayer());
			params.put("layers", layers);
		}

		PageUtils.showVideoDialog(null, params, controller);

	}

	public static void bindVideoView(final VideoOptions options) {

		final int key = ResourceIds.ViewIds.urlTagKey;
		final Context context = AppContext.getContext();
		final View videoView = options.root.findViewById(ResourceIds.ViewIds.videoView);
		final View incompatibleView = options.root.findViewById(ResourceIds.ViewIds.incompatibleView);
		final View thumbnailEmptyView = options.root.findViewById(ResourceIds.ViewIds.thumbnailEmptyView);

		// init views
		videoView.setVisibility(View.GONE);
		// All three state views start GONE on every bind, so a reused root shows only the state
		// chosen below.
		thumbnailEmptyView.setVisibility(View.GONE);
		incompatibleView.setVisibility(View.GONE);

		CompatibilityChecker.Result check = FeatureFlags.compatibility.check();

		// When incompatible, the root's layout params are edited to the incompatible size, keeping
		// the width if fillWidth is set. The message is picked for "osVersion" or "plugin"
		// reasons, compared case-insensitively. Any other reason leaves the text as it was.
		if (!check.compatible) {
			incompatibleView.setVisibility(View.VISIBLE);

			ViewGroup.LayoutParams lp = options.root.getLayoutParams();
			Resources res = context.getResources();

			if (!options.fillWidth) {
				lp.width = res.getDimensionPixelSize(ResourceIds.DimenIds.incompatibleWidth);
			}
			lp.height = res.getDimensionPixelSize(ResourceIds.DimenIds.incompatibleHeight);
			TextView tv = (TextView) incompatibleView.findViewById(ResourceIds.ViewIds.incompatibleText);

			if ("osVersion".equalsIgnoreCase(check.reason)) {
				tv.setText(ResourceIds.StringIds.osVersionUnsupported);
			} else if ("plugin".equalsIgnoreCase(check.reason)) {
				tv.setText(ResourceIds.StringIds.pluginUnsupported);
			}

		} else { // COMPATIBLE STARTS

			final TextView playTimesView = (TextView) options.root.findViewById(ResourceIds.ViewIds.playTimesText);
			final View playTimesIcon = options.root.findViewById(ResourceIds.ViewIds.playTimesIcon);

			// With a topic, this text view shows the video's timestamp formatted by
			// Tools.formatTime. Without a topic, both the text and its icon are hidden.
			if (options.topic != null) {
				playTimesView.setText(Tools.formatTime((int) options.video.timestamp));
				playTimesView.setVisibility(View.VISIBLE);
			} else {
				playTimesView.setVisibility(View.GONE);
				playTimesIcon.setVisibility(View.GONE);
			}

			TextView durationView = (TextView) options.root.findViewById(ResourceIds.ViewIds.durationText);
			// With no local path, duration is multiplied by 1000 before formatting; with a path,
			// it is used as is. Example: a remote video with duration 75 passes 75000 to
			// formatDuration.
			long duration = TextUtils.isEmpty(options.video.path) ? options.video.duration * 1000L : options.video.duration;
			durationView.setText(DateFormatter.formatDuration(duration));

			final ImageView thumbnailView = (ImageView) options.root.findViewById(ResourceIds.ViewIds.thumbnailView);

			// Remote URLs with no network give a toast, even if a local path also exists. URLs
			// with a network, or a non-null path, open the player for the top controller of the
			// current manager, which must be a PageController. Neither gives the no-source toast.
			videoView.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onSingleClick(View v) {
					ArrayList<VideoModel.VideoUrl> video = options.video.urls;
					String videoPath = options.video.path;
					if (video != null && video.size() > 0 && !SysUtils.isNetworkAvailable(AppContext.getContext())) {
						StringFormatter.showToast(ResourceIds.StringIds.networkUnavailable);
					} else if (((video != null && video.size() > 0) || videoPath != null)) {
						PageUtils.openVideoPlayer(options.video, options.topic,
								(PageController) com.elmetia.core.ui.ControllerManager.getCurrentManager().peek());
					} else {
						StringFormatter.showToast(ResourceIds.StringIds.noVideoSource);
					}
				}
			});

			ViewGroup.LayoutParams lp = options.root.getLayoutParams();
			// Height follows the aspect ratio. Example: width 720 and aspectRatio 1.5 give a root
			// of 720 x 480.
			int imgW = options.width;
			int imgH = (int) (options.width / options.aspectRatio);
			lp.width = imgW;
			lp.height = imgH;

			// thumbnail
			options.root.setLayoutParams(lp);
			// Uses the same URL-tag check as bindContentImage. A thumbnail already shown for this
			// URL reveals the video view at once and hides the placeholder.
			String thumbnail = options.video.getThumbnailSource();
			if (!TextUtils.isEmpty(thumbnail)) {
				final View placeholder = options.root.findViewById(ResourceIds.ViewIds.thumbnailPlaceholder);
				placeholder.setVisibility(View.VISIBLE);
				thumbnailView.setVisibility(View.VISIBLE);
				String downloadingUrl = (String) thumbnailView.getTag(key);
				if (!thumbnail.equals(downloadingUrl)) {
					thumbnailView.setImageBitmap(null);
				}
				if (thumbnail.equals(downloadingUrl) && thumbnailView.getDrawable() != null) {
					videoView.setVisibility(View.VISIBLE);
					thumbnailView.invalidate();
					placeholder.setVisibility(View.GONE);
				} else {
					// The tag is set before loading so a later bind can see the load is for this
					// URL. The callback is installed on the shared options.imageLoader.
					thumbnailView.setTag(key, thumbnail);
					options.imageLoader.setCallback(new BitmapCallback() {
						@Override
						public void onLoadComplete(String destination, Bitmap bitmap) {
							// A null bitmap clears the tag, so the next bind tries again. Either
							// way the video view appears and the placeholder goes. onLoadFailed
							// changes nothing, so after a failure the placeholder stays and the
							// video view stays hidden.
							if (bitmap != null) {
								thumbnailView.setImageBitmap(bitmap);
							} else {
								thumbnailView.setTag(key, null);
							}
							videoView.setVisibility(View.VISIBLE);
							placeholder.setVisibility(View.GONE);
						}

						@Override
						public void onLoadFailed(String destination) {
						}
					});

					// Unlike bindContentImage, the load is started even while scrolling, with
					// !options.isScrolling passed as the loader's flag.
					options.imageLoader.load(
							StringFormatter.buildImageUrl(options.video.getThumbnailSource(), ImageConfig.thumbWidth, ImageConfig.thumbHeight),
							thumbnailView, !options.isScrolling);
				}
			} else {
				// With no thumbnail source, the empty-thumbnail view is shown and the video view
				// stays clickable.
				thumbnailView.setVisibility(View.GONE);
				videoView.setVisibility(View.VISIBLE);
				thumbnailEmptyView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Fire-and-forget report of a topic view under AppConfig.appId. Both success and failure are
	 * ignored.
	 */
	public static void reportTopicView(int topicId) {
		TopicApi.playTopic(AppConfig.appId, topicId, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
			}

		});
	}

	public static void noOp() {
	}

	/**
	 * Left and right come from the side margins, and top is the title bar height. Bottom is half
	 * the screen height minus the title bar height. Example: 1920 px high with a 144 px title bar
	 * gives top 144 and bottom 816, so the menu area is 672 px tall.
	 */
	public static void setMenuBounds(PopupMenuHelper.MenuOptions options) {
		// calculate bounds
		options.bounds = new Rect();
		options.bounds.left = ScreenInfo.sideMarginRect.left;
		options.bounds.top = ScreenInfo.titleBarRect.height();
		options.bounds.right = ScreenInfo.sideMarginRect.right;

		DisplayMetrics dm = AppContext.getContext().getResources().getDisplayMetrics();
		options.bounds.bottom = (dm.heightPixels >> 1) - ScreenInfo.titleBarRect.height();
	}

	public static void bindExpandableText(final TextView contentView, final String content, final View moreView,
			final ImageRequestQueue contextExpandFlag, final Vector<ViewTreeObserver.OnPreDrawListener> predrawListeners) {
		// Listeners recorded in the caller's vector are removed from contentView and the vector is
		// emptied, so rebinding a reused row does not pile up listeners.
		for (ViewTreeObserver.OnPreDrawListener l : predrawListeners) {
			contentView.getViewTreeObserver().removeOnPreDrawListener(l);
		}
		predrawListeners.clear();
		contentView.getWidth(); // 获取视图宽度
		// getLineCount reflects the current layout and is 0 before the TextView has one, in which
		// case the "more" view stays hidden.
		int contentLines = contentView.getLineCount();
		Paint paint = contentView.getPaint();
		paint.measureText(contentView.getText().toString()); // 获取文字长度
		// "More" is offered only when the text is not yet marked expanded and runs over 10 lines.
		if (!contextExpandFlag.expanded && contentLines > 10) {
			moreView.setVisibility(View.VISIBLE);
			moreView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener removes itself so it acts only once. It lifts the line limit,
					// hides "more", and records expanded on the shared flag object, so later binds
					// with the same flag keep "more" hidden.
					v.setOnClickListener(null);
					if (moreView.getVisibility() == View.VISIBLE) {
						contentView.setMaxLines(Integer.MAX_VALUE);
						moreView.setVisibility(View.GONE);
						contextExpandFlag.expanded = true;
					}

				}
			});
		} else {

			moreView.setVisibility(View.GONE);
		}

	}

	/**
	 * A size of 0 makes loadAvatarWithSize use ImageConfig.avatarSize.
	 */
	public static final void loadAvatar(String avatarUrl, final ImageLoader imageLoader, final ImageView avatarView,
			final boolean isScrolling) {
		loadAvatarWithSize(avatarUrl, imageLoader, avatarView, isScrolling, 0);
	}

	public static final void loadAvatarWithSize(String avatarUrl, final ImageLoader imageLoader, final ImageView avatarView,
			final boolean isScrolling, int size) {
		// An empty or null URL clears the urlTagKey tag that the binders here compare against, and
		// shows the default avatar, so a later bind with a real URL is not treated as already
		// loaded.
		if (!TextUtils.isEmpty(avatarUrl)) {
			if (size == 0) {
				size = ImageConfig.avatarSize;
			}
			imageLoader.load(StringFormatter.buildImageUrl(avatarUrl, size, size), avatarView, !isScrolling);
		} else {
			avatarView.setTag(ResourceIds.ViewIds.urlTagKey, null);
			avatarView.setImageResource(ResourceIds.DrawableIds.defaultAvatar);
		}
	}

	/**
	 * Only a TopicModel that is not hidden opens its detail page. Anything else, including null,
	 * is ignored. The page receives the topic under "model" and the "from_topic_list" extra.
	 */
	public static final void openTopicDetail(Context context, PageController controller, Object obj) {
		if (obj != null && obj instanceof TopicModel) {
			TopicModel topic = (TopicModel) obj;
			if (topic.isHidden() == false) {
				Intent intent = new Intent();
				intent.putExtra("from_topic_list", true);
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("model", topic);
				TopicReplyController c = new TopicReplyController(context, intent, params);
				controller.pushController(context, c);
			}
		}
	}

	/**
	 * Years start at 1900. Any language "zh" locale, simplified or traditional, gets year, month
	 * and day formats with unit strings appended. Other locales set only an abbreviated month name
	 * and keep DatePicker's own year and day formats. Each SimpleDateFormat uses the default
	 * locale.
	 */
	public static void showDatePicker(final Context context, final View anchor, final Handler handler) {
		Resources res = context.getResources();

		DatePicker.Options options = new DatePicker.Options();
		options.startYear = 1900;
		options.layoutResId = ResourceIds.LayoutIds.datePickerLayout;
		options.itemResId = ResourceIds.LayoutIds.datePickerItemLayout;
		options.anchor = anchor;
		options.itemHeight = res.getDimensionPixelSize(ResourceIds.DimenIds.datePickerItemHeight);
		Locale locale = Locale.getDefault();
		if (Locale.SIMPLIFIED_CHINESE.getLanguage().equalsIgnoreCase(locale.getLanguage())) {
			options.yearFormat = new SimpleDateFormat("yyyy" + res.getString(ResourceIds.StringIds.yearUnit));
			options.monthFormat = new SimpleDateFormat("MM" + res.getString(ResourceIds.StringIds.monthUnit));
			options.dayFormat = new SimpleDateFormat("dd" + res.getString(ResourceIds.StringIds.dayUnit));
		} else {
			options.monthFormat = new SimpleDateFormat("MMM");
		}

		// The popup is five column widths wide and seven item rows tall, plus the header and
		// footer. Example: items 120 px high, with a 150 px header and a 150 px footer, give 840 +
		// 300 = 1140 px.
		int w = res.getDimensionPixelSize(ResourceIds.DimenIds.datePickerColumnWidth) * 5;
		int h = options.itemHeight * 7 + res.getDimensionPixelSize(ResourceIds.DimenIds.datePickerHeaderHeight)
				+ res.getDimensionPixelSize(ResourceIds.DimenIds.datePickerFooterHeight);

		options.popupBounds = new Rect(0, 0, w, h);

		// offsetY is half the difference between ScreenInfo's screen height and the display
		// metrics height. Example: 1920 against 1794 gives 63.
		DisplayMetrics dm = res.getDisplayMetrics();
		int screenH = dm.heightPixels;

		// offset from center
		options.offsetY = (ScreenInfo.screenRect.height() - screenH) / 2;

		DatePicker selector = new DatePicker();
		selector.show(context, options, handler);
	}

}
