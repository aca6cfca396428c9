/*
 * Shares a status to a social network target through the KTSNS plugin layer, and builds the menu
 * that leads to it. showShareMenu collects every target from plugins that support postStatus. When
 * invites are allowed it also merges in targets from requestFriends plugins, ordered by priority,
 * and shows them all in an action menu. Choosing an item either posts a friend-invite notification
 * or calls postShare. postShare blocks page input, picks the text, title, link and image form the
 * chosen plugin asks for, then calls KTSNS.postStatus with one callback that reports the outcome
 * before handing it to options.callback.
 */
package com.elmetia.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MenuItem;

import com.lanvotec.imagecache.ImageCache;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapCallback;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreSdk;
import com.elmetia.core.EnvConfig;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.RewardManager;
import com.elmetia.core.api.GameApi;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.AppConfig;
import com.elmetia.model.RewardModel;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.widget.menu.ActionDialog;
import com.elmetia.widget.menu.ActionMenu;
import com.elmetia.widget.menu.MenuItemImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SnsShareUtils {
	
	/**
	 * Input is blocked first and is only unblocked inside a branch right before it calls
	 * postStatus. A path that ends without posting does not unblock input in this method.
	 */
	public static void postShare(final PageController controller, String snsType, final String target, Object image, final ShareOptions options) {
		controller.setInputBlocked(true, true);
		
		// Status text precedence is customText, then text, then defaultText. TextUtils.isEmpty
		// treats "" as missing, so customText "" with text "Hi" gives "Hi".
		String status = null;
		if (!TextUtils.isEmpty(options.customText)) {
			status = options.customText;
		} else if (!TextUtils.isEmpty(options.text)) {
			status = options.text;
		} else {
			status = options.defaultText;
		}
		
		CoreSdk.setBusy(true);
		boolean hasImageData = false;
		String imageDataUrl = null;
		if (image instanceof byte[]) {
			// the image bytes are not used any further
			byte[] imageData = (byte[])image;
		}
		
		final String snsType2 = snsType;
		final String target2 = target;
		// The app context is cast to Activity, so a non-Activity context throws ClassCastException
		// here.
		final Activity activity = (Activity)AppContext.getContext();
		// Every postStatus call below shares this callback. On success it logs analytics with the
		// target under key "sns" when an event name is set, shows a toast, may request a reward,
		// then forwards the result to options.callback.
		KTPluginExecutor.Callback callback = new KTPluginExecutor.CallbackAdapter() {
			@Override
			public void onExecutionSuccess(Object result) {
				if (!TextUtils.isEmpty(options.analyticsEvent)) {
					HashMap<String, String> data = new HashMap<String, String>();
					data.put("sns", target2);
					Analytics.logEvent(AppContext.getContext(), options.analyticsEvent, data);
				}
				
				StringFormatter.showToast(ResourceIds.StringIds.shareSuccess);
				if (options.requestReward) {
					
					// The reward request does not hold up the result: options.callback below runs
					// without waiting for it. Only a succeeded response with hasReward set
					// notifies RewardManager; a failure is only logged.
					GameApi.shareContent(options.type, options.contentId, null, new KTNetRequestAdapter() {

						@Override
						public void onNetRequestComplete(KTNetRequest request, boolean succeeded, Object lastSuccessData, Object lastFailedData) {
							if (succeeded) {
								RewardModel respData = (RewardModel)lastSuccessData;
								if (respData.hasReward) {
									RewardManager.getInstance().onRewardReceived();
								}
							} else {
								KTLog.d("KTSNSUtils","request reward to sns share fail");
							}
						}
					});
				}
				if (options.callback != null) {
					options.callback.onExecutionSuccess(result);
				}
				
			}

			@Override
			public void onExecutionFailure(KTPluginError error) {
				// Each known error code picks its own toast string. Code 11005 and any unlisted
				// code both show shareFailed.
				switch (error.code) {
					case 11001:
						// The format string is filled with the localized name of the plugin type,
						// with no target passed.
						String _string = activity.getString(ResourceIds.StringIds.shareAppNotInstalled);
						StringFormatter.showToast(StringFormatter.format(_string, KTSNS.localizedName(activity, snsType2, null)));
						break;
	            	case 11005:
						StringFormatter.showToast(ResourceIds.StringIds.shareFailed);
                		break;
                	case 11008:	
                		StringFormatter.showToast(ResourceIds.StringIds.shareCancelled);
                		break;
                	case 11009:
                		StringFormatter.showToast(ResourceIds.StringIds.shareNotSupported);
                		break;
                	default:
                		StringFormatter.showToast(ResourceIds.StringIds.shareFailed);
                		break;
            	}
				// The caller's callback hears of the failure after the toast, for every code.
				if (options.callback != null) {
					options.callback.onExecutionFailure(error);
				}
			}
		};
		
		final String url = options.imageUrl;
		// This repeats the precedence used for status, so txt and status end up equal; some
		// branches post one and some the other.
		Object text = null;
		if (!TextUtils.isEmpty(options.customText)) {
			text = options.customText;
		} else if (!TextUtils.isEmpty(options.text)) {
			text = options.text;
		} else {
			text = options.defaultText;
		}
		
		final boolean isShareCampaign = options.isCampaign;
		final Object txt = text;
		
		// Title falls back from options.title to AppConfig.appName, then to the formatter's
		// default title.
		String	title = null;
		if (!TextUtils.isEmpty(options.title)) {
			title = options.title;
		} else if (!TextUtils.isEmpty(AppConfig.appName)) {
			title = AppConfig.appName;
		} else {
			title = StringFormatter.getDefaultTitle();
		}
	
		String shareUrl = null;
		// An empty options.url falls back to AppConfig.shareUrl, which may itself be null or
		// empty.
		if (TextUtils.isEmpty(options.url)) {
			shareUrl = AppConfig.shareUrl;
		} else {
			shareUrl = options.url;
		}
		
		final String link = shareUrl;
		final String t = title;
		
		// Two plugin properties choose the image form. image.path.type picks url, path or data
		// delivery, and image.type says whether a photo is wanted. An empty path type takes the
		// last else branch; any other unlisted value matches no branch and posts nothing.
		String imageType = (String)KTSNS.getProperty(activity, snsType, "image.type");
		String imagePathType = (String)KTSNS.getProperty(activity, snsType, "image.path.type");
		String campaignIconUrl = AppConfig.appIconUrl;
		
		if (!TextUtils.isEmpty(imagePathType)) {
			if ("url".equals(imagePathType)) {
				// A photo plugin with a content URL gets that URL resized to 768 by 1024.
				if ("photo".equals(imageType) && url != null) {
					String imageUrl = StringFormatter.buildImageUrl(url, 768, 1024);
					if (controller != null && !controller.isDestroyed()) {
						controller.unblockInput();
						KTSNS.postStatus(activity, snsType, target, t, status, imageUrl, link, callback);
					}
					
				} else if(!TextUtils.isEmpty(isShareCampaign ? campaignIconUrl : url)) {
					// The target named here gets 768 by 1024; every other target gets a square of
					// ImageConfig.thumbnailSize.
					String tmpCampaignIconUrl = StringFormatter.buildImageUrl(campaignIconUrl, target.equals("facebook") ? 768 : ImageConfig.thumbnailSize, target.equals("facebook") ? 1024 : ImageConfig.thumbnailSize);
					String tmpUrl = StringFormatter.buildImageUrl(url, 768, 1024);
					KTLog.d("KTSNSUtils", "appIconUrl ="+tmpCampaignIconUrl);
					if (isShareCampaign) {
						if (controller != null && !controller.isDestroyed()) {
							controller.unblockInput();
							Object tmpData = tmpCampaignIconUrl;
							// For campaign shares only this target gets the content image, and
							// only when url is set; the rest get the icon.
							if (target.equals("facebook")) {
								if (url != null) {
									tmpData = tmpUrl;
								}
							}
							KTSNS.postStatus(activity, snsType, target, t, status, tmpData, link, callback);
						}
						
						// Returning here keeps the non-campaign post below from running as well.
						return;
						
					}
					if (controller != null && !controller.isDestroyed()) {
						controller.unblockInput();
						Object tmpData = null;
						// Non-campaign shares to this target always send the icon; others send the
						// content image when url is set, else the icon.
						if (target.equals("tencent_qzone")) {
							tmpData = tmpCampaignIconUrl;
						} else {
							tmpData = url != null ? tmpUrl : tmpCampaignIconUrl;
						}
						KTSNS.postStatus(activity, snsType, target, t,(String) txt, tmpData, link, callback);
					}
					
				} else {
					
					// Neither image URL qualified. Campaign shares post with no image. Others send
					// the raw app icon URL for the target checked below and the resized one
					// otherwise, or null when appIconUrl is null.
					if (isShareCampaign) {
						if (controller != null && !controller.isDestroyed()) {
							controller.unblockInput();
							KTSNS.postStatus(activity, snsType, target, t, status, null, link, callback);
						}
						
					} else {
						if (controller != null && !controller.isDestroyed()) {
							controller.unblockInput();
							Object tmpData = null;
							if (target.equals("tencent_qzone")) {
								tmpData = campaignIconUrl;
							} else {
								tmpData = campaignIconUrl == null ? null : StringFormatter.buildImageUrl(campaignIconUrl, 768, 1024);
							}
							KTSNS.postStatus(activity, snsType, target, t, (String)txt, tmpData, link, callback);
						}
					}
				}
			} else if ("path".equals(imagePathType)) {
				if ("photo".equals(imageType) && hasImageData) {

					String imageUrl = StringFormatter.buildImageUrl(imageDataUrl, ImageConfig.maxImageSize, ImageConfig.maxImageSize);
					String localPath = ImageCache.getCachedImagePath(imageUrl);
					if (localPath != null && controller != null && !controller.isDestroyed()) {
						controller.unblockInput();
						KTSNS.postStatus(activity, snsType, target, t, status, localPath, link, callback);
						return;
					}
					
				} else {
					// Cached file paths are looked up for both the icon and the content image at
					// 768 by 1024. The icon file is used only for a campaign share with a null
					// url.
					String tmpCampaignIconUrl = StringFormatter.buildImageUrl(campaignIconUrl, 768, 1024);
					String campaignIconFilePath = ImageCache.getCachedImagePath(tmpCampaignIconUrl);
					String tmpUrl = StringFormatter.buildImageUrl(url, 768, 1024);
					String filePath = ImageCache.getCachedImagePath(tmpUrl);
					// Example: a campaign share with url null tests the icon file. Every other
					// case tests the content file. An empty result means nothing is cached yet, so
					// the else branch loads it.
					if (!TextUtils.isEmpty(isShareCampaign ? (url == null ? campaignIconFilePath : filePath) : filePath)) {
						if (isShareCampaign) {
							if (controller != null && !controller.isDestroyed()) {
								controller.unblockInput();
								KTSNS.postStatus(activity, snsType, target, t, status, url == null ? campaignIconFilePath : filePath, link, callback);
								return;
							}
							
						} else {
							if (controller != null && !controller.isDestroyed()) {
								controller.unblockInput();
								KTSNS.postStatus(activity, snsType, target, t,(String) txt, filePath, link, callback);
								return;
							}
						}
					} else {
						// Both arms of the campaign test build the same URL: the content image
						// when url is set, else the app icon.
						com.elmetia.bitmap.BitmapManager.getBitmapConfig().load(StringFormatter.buildImageUrl(isShareCampaign ? (url == null ? AppConfig.appIconUrl : url) : (url == null ? AppConfig.appIconUrl : url), 768, 1024), new BitmapCallback() {

							@Override
							public void onLoadComplete(String source, final Bitmap bitmap) {
								String loadImagePath = null;
								if (bitmap != null) {
									// The load can report success before the file is in the cache,
									// so the path is polled up to 10 times, 500 ms apart, about 5
									// seconds at most. The sleeps block whichever thread delivers
									// this callback.
									for (int i = 0; i < 10; i++) {// retry until the image shows up in the cache
										loadImagePath = ImageCache.getCachedImagePath(StringFormatter.buildImageUrl(isShareCampaign ? (url == null ? AppConfig.appIconUrl : url) : (url == null ? AppConfig.appIconUrl : url), 768, 1024));
										if (!TextUtils.isEmpty(loadImagePath)) {
											break;
										}
										try {
											Thread.sleep(500);
										} catch (Exception e) {
											
										}
									}
								} 
								
								// A null bitmap, or a path still empty after polling, posts with a
								// null image. Both arms pass the same arguments.
								if (isShareCampaign) {
									if (controller != null && !controller.isDestroyed()) {
										controller.unblockInput();
										KTSNS.postStatus(activity, snsType, target, t, (String)txt, loadImagePath, link, callback);
									}
									
								} else {
									if (controller != null && !controller.isDestroyed()) {
										controller.unblockInput();
										KTSNS.postStatus(activity, snsType, target, t, (String)txt, loadImagePath, link, callback);
									}
								}
							}

							@Override
							public void onLoadFailed(String source) {
								// A failed load still posts, just without an image.
								if (controller != null && !controller.isDestroyed()) {
									controller.unblockInput();
									KTSNS.postStatus(activity, snsType, target, t, (String)txt, null, link, callback);
								}
							}
						});
					}
				}
				
			} else if ("data".equals(imagePathType)) {
				// Data plugins take an in-memory image. A null bitmap is replaced by the app icon
				// loaded through SysUtils.
				if ("photo".equals(imageType) && hasImageData) {
					String imageUrl = StringFormatter.buildImageUrl(imageDataUrl, ImageConfig.maxImageSize, ImageConfig.maxImageSize);
					com.elmetia.bitmap.BitmapManager.getBitmapConfig().load(imageUrl, new BitmapCallback() {
						@Override
						public void onLoadComplete(String source, Bitmap bitmap) {
							Object tempData = null;
							if (bitmap == null) {
								tempData = SysUtils.loadAppIcon(activity);
							} else {
								tempData = bitmap;
							}
							if (controller != null && !controller.isDestroyed()) {
								controller.unblockInput();
								KTSNS.postStatus(activity, snsType, target, t, (String)txt, tempData, link, callback);
							}
						}

						@Override
						public void onLoadFailed(String source) {
							
						}
					});
				} else {
					// Non-photo data plugins get the campaign icon as a square of
					// ImageConfig.iconSize.
					com.elmetia.bitmap.BitmapManager.getBitmapConfig().load(StringFormatter.buildImageUrl(campaignIconUrl, ImageConfig.iconSize, ImageConfig.iconSize), new BitmapCallback() {
						@Override
						public void onLoadComplete(String source, Bitmap bitmap) {
							Object tempData = null;
							if (bitmap == null) {
								tempData = SysUtils.loadAppIcon(activity);
							} else {
								tempData = bitmap;
							}
							if (isShareCampaign) {
								if (controller != null && !controller.isDestroyed()) {
									controller.unblockInput();
									KTSNS.postStatus(activity, snsType, target, t, (String)txt, tempData, link, callback);
								}
								
							} else {
								if (controller != null && !controller.isDestroyed()) {
									controller.unblockInput();
									KTSNS.postStatus(activity, snsType, target, t, (String)txt, tempData, link, callback);
								}
								
							}
						}

						@Override
						public void onLoadFailed(String source) {
							// A failed icon load still posts, using the bundled app icon instead.
							if (controller != null && !controller.isDestroyed()) {
								controller.unblockInput();
								KTSNS.postStatus(activity, snsType, target, t, (String)txt, SysUtils.loadAppIcon(activity), link, callback);
							}
						}
					});
				}
			} 
			
		} else {
			// Without the plugin properties, a post needs a cached local image, or no image at
			// all.
			if (hasImageData) {
				String imageUrl = StringFormatter.buildImageUrl(imageDataUrl, ImageConfig.maxImageSize, ImageConfig.maxImageSize);
				String localPath = ImageCache.getCachedImagePath(imageUrl);
				if (localPath != null && controller != null && !controller.isDestroyed()) {
					controller.unblockInput();
					KTSNS.postStatus(activity, snsType, target, t, status, localPath, link, callback);
				}
			} else if (controller != null && !controller.isDestroyed()) {
				controller.unblockInput();
				KTSNS.postStatus(activity, snsType, target, t, status, null, link, callback);
			}
		}
	}
	
	
	/**
	 * keys holds target names in display order. temp holds each key's priority at the same index.
	 * targetsMap maps each target to its plugin name. A menu item's id is its index in keys, which
	 * onItemChosen uses to find the target again.
	 */
	public static void showShareMenu(final PageController controller, Context ctx, final ShareOptions options, PopupMenuHelper.MenuOptions menuOptions) {
		final Activity activity = (Activity)AppContext.getContext();
		ArrayList<KTPlugin> plugins = null;
		
		KTPlugin plugin = null;
		String snsName;
		int priority;
		String[] targets;
		final ArrayList<String> keys = new ArrayList<String>();
		final HashMap<String, String> targetsMap = new HashMap<String, String>();
		// Region 0 selects the China plugin set; any other region selects the International set.
		String envirnment = EnvConfig.getRegion() == 0 ? "China" : "International";
		plugins = KTSNS.pluginsWithActionSupported(ctx, "postStatus", envirnment);
		
		ArrayList<Integer> temp = new ArrayList<Integer>();//用来记录优先级
		
		// postStatus targets keep the order the plugins arrive in. A target offered by two plugins
		// is added to keys twice, while targetsMap keeps the later plugin's name.
		for (int i = 0; i < plugins.size(); ++i) {
			plugin = plugins.get(i);
			snsName = plugin.getName(ctx);
			priority = plugin.getPriority(ctx);
			targets = KTSNS.shareableTargets(ctx, plugin.getName(ctx));
			for (int j = 0; j < targets.length; j++) {
				targetsMap.put(targets[j], snsName);
				keys.add(targets[j]);
				temp.add(priority);
			}
		}
		
		// requestFriends targets not already mapped are inserted before the first key whose
		// priority is less than or equal to theirs. Example: temp [5, 3] and a new target of
		// priority 4 lands at index 1, giving [5, 4, 3]. Priority 2 matches no key and is
		// appended, which count == keys.size() detects.
		if (options.allowFriendInvite) {//是否支持添加好友 如果支持的话
			plugins = KTSNS.pluginsWithActionSupported(ctx, "requestFriends", envirnment);
			for (int i = 0; i < plugins.size(); ++i) {
				plugin = plugins.get(i);
				snsName = plugin.getName(ctx);
				priority = plugin.getPriority(ctx);
				targets = KTSNS.shareableTargets(ctx, plugin.getName(ctx));
				for (int j = 0; j < targets.length; j++) {
					if (!targetsMap.containsKey(targets[j])) {
						targetsMap.put(targets[j], snsName);
						int count = keys.size();
						for (int z = 0; z < count; z ++) {
							if (temp.get(z) <= priority) {
								keys.add(z, targets[j]);
								temp.add(z, priority);
								break;
							}
						}
						if (count == keys.size()) {
							keys.add(targets[j]);
							temp.add(priority);
						}
					}
				}
			}
		}
		
		// When invites are allowed, plugins holds the requestFriends list, but supported is true
		// anyway. Otherwise at least one postStatus plugin is needed.
		boolean supported = (plugins != null && !plugins.isEmpty()) || options.allowFriendInvite;
		
		if (supported) {
			ActionMenu actionMenu = new ActionMenu(ctx);
			// The menu is stored on menuOptions so that PopupMenuHelper.showMenu shows it.
			menuOptions.menu = actionMenu;
			int i = 0;
			Iterator itr = keys.iterator();//用keys里的顺序来生成图标
			while (itr.hasNext()) {
				
				String target = (String)itr.next();
				String snsType = targetsMap.get(target);
				
				MenuItemImpl actionItem = new MenuItemImpl(ctx);
				Drawable drawable = KTSNS.localizedIcon(activity, snsType, "medium", target);
				actionItem.setIcon(drawable);
				CharSequence title = KTSNS.localizedName(activity, snsType, target);
				actionItem.setTitle(title);
				actionItem.setItemId(i);
				actionMenu.add(actionItem);
				i++;
			}
			
			menuOptions.listener = new ActionDialog.ActionListener() {

				@Override
				public void onItemChosen(ActionDialog dialog, MenuItem item) {

					// Item ids were assigned as indexes into keys, so this recovers the chosen
					// target.
					String target = keys.get(item.getItemId());
					String snsType = targetsMap.get(target);
					
					//requestFriends 先尝试请求sns的添加好友
					if (FeatureFlags.friendInviteEnabled && options.allowFriendInvite && KTSNS.isActionSupported(AppContext.getContext(), snsType, "requestFriends")) {
						// This runs only when the feature flag is on, invites are allowed and the
						// plugin supports requestFriends. It sends a kt.friend.snsinv notification
						// carrying the plugin name instead of sharing.
						Notification n = new Notification("kt.friend.snsinv");
						n.data = snsType;
						NotificationCenter.post(n);
					} else {
						
						// options.imageUrl is passed as the image argument.
						SnsShareUtils.postShare(controller, snsType, target, options.imageUrl, options);
					}
	        	
				}


				@Override
				public void onDismiss(ActionDialog dialog) {
					
				}
			};
			
			// The menu is shown on the Activity from AppContext, not on ctx.
			PopupMenuHelper.showMenu(activity, menuOptions);
		}
	}

}
