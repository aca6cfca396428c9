/*
 * Static helper that runs one Baidu appx banner ad and one interstitial ad for a single Activity.
 * init must be called first: it stores the Activity and builds the interstitial, starting its
 * first load, and both show methods use that stored Activity. The banner is created on its first
 * show inside a full-screen vertical layout that sits at the bottom, and after that it is only
 * made visible or invisible. The interstitial asks for a new ad after a failed load or after it is
 * closed.
 */
package com.obnenor.utils;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.baidu.appx.BDBannerAd;
import com.baidu.appx.BDBannerAd.BannerAdListener;
import com.baidu.appx.BDInterstitialAd;
import com.baidu.appx.BDInterstitialAd.InterstitialAdListener;
import com.obnenor.constants.Constants;

public class BaiduADUtil {
	private static final String TAG = "BAIDUAD";
	public static Activity context = null;

	public static LinearLayout layout = null;
	private static BDBannerAd bannerAdView = null;
	private static BDInterstitialAd appxInterstitialAdView = null;

	public static void init(Activity con) {
		context = con;
		initBaiduInterstitial();
	}

	public static void showBanner() {
		// The overlay layout is added to the activity content only once, so calling showBanner
		// again does not stack more layers.
		if (layout == null) {
			layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.BOTTOM);
			context.addContentView(layout,
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT));
		}
		// The banner is built, given its listener and attached once, and later calls only change
		// its visibility.
		if (bannerAdView == null) {
			bannerAdView = new BDBannerAd(context,
					Constants.BAIDUAD_BANNER_KEY, Constants.BAIDUAD_BANNER_ID);
			bannerAdView.setAdSize(1);
			bannerAdView.setAdListener(new BannerAdListener() {

				@Override
				public void onAdvertisementDataDidLoadFailure() { // 请求广告失败时调用
					Log.e(TAG, "banner load failure");
				}

				@Override
				public void onAdvertisementDataDidLoadSuccess() { // 请求广告成功调用
					Log.e(TAG, "banner load success");
				}

				@Override
				public void onAdvertisementViewDidClick() { // 广告被点击时调用
					Log.e(TAG, "banner on click");
				}

				@Override
				public void onAdvertisementViewDidShow() { // 广告显示时调用
					Log.e(TAG, "banner on show");
				}

				@Override
				public void onAdvertisementViewWillStartNewIntent() {// 即将跳转到另一个Activity时调用
					Log.e(TAG, "banner leave app");
				}
			});
			layout.addView(bannerAdView);
		}

		bannerAdView.setVisibility(View.VISIBLE);
	}

	/**
	 * INVISIBLE keeps the banner's space in the layout, and showBanner can show it again without
	 * building a new one.
	 */
	public static void removeBanner() {
		if (bannerAdView != null)
			bannerAdView.setVisibility(View.INVISIBLE);
	}

	private static void initBaiduInterstitial() {

		/******** 插屏 广告 ************/

		appxInterstitialAdView = new BDInterstitialAd(context,
				Constants.BAIDUAD_FULLPAGE_KEY, Constants.BAIDUAD_FULLPAGE_ID);
		appxInterstitialAdView
				.setAdListener(new InterstitialAdListener() {

					@Override
					public void onAdvertisementDataDidLoadFailure() { // 请求广告失败时调用
						Log.e(TAG, "fullpage load failure");
						// Each failed load starts a new request at once.
						appxInterstitialAdView.loadAd();
					}

					@Override
					public void onAdvertisementDataDidLoadSuccess() { // 请求广告成功调用
						Log.e(TAG, "fullpage load success");
					}

					@Override
					public void onAdvertisementViewDidClick() { // 广告被点击时调用
						Log.e(TAG, "fullpage on click");
					}

					@Override
					public void onAdvertisementViewDidHide() { // 广告被关闭时调用
						Log.e(TAG, "fullpage on hide");
						// Loading again after the ad is closed keeps an ad ready for the next
						// showFullpage call.
						appxInterstitialAdView.loadAd();
					}

					@Override
					public void onAdvertisementViewDidShow() { // 广告显示时调用
						Log.e(TAG, "fullpage on show");
					}

					@Override
					public void onAdvertisementViewWillStartNewIntent() {// 即将跳转到另一个Activity时调用
						Log.e(TAG, "fullpage leave");
					}
				});
		appxInterstitialAdView.loadAd();
	}

	public static void showFullpage() {
		// init must have run before this, or the field is still null; when no ad is ready, the
		// call starts a load instead of showing one.
		if (appxInterstitialAdView.isLoaded()) {
			Log.e(TAG, "fullpage isLoaded showad");
			appxInterstitialAdView.showAd();
		}else {
			Log.e(TAG, "fullpage is not ready");
			appxInterstitialAdView.loadAd();
		}
	}

}
