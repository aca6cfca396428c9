/*
 * Shows a bottom-anchored AdMob banner and a full-screen interstitial for one Activity kept in
 * static state. init must run first, since every other method uses the stored Activity and the
 * interstitial it creates. The interstitial reloads itself after each close, so a fresh ad can be
 * ready for the next showAdmobInterstitial call.
 */
package com.obnenor.admob;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.obnenor.constants.Constants;

public class AdmobUtil {
	private static Activity context;

	private static AdView admobBanner = null;
	private static InterstitialAd admobInterstitial;

	public static LinearLayout layout = null;

	public static void init(Activity con) {
		context = con;
		initAdmobInterstitial();
	}

	public static void showAdmobBanner() {
		// The layout is created and attached to the Activity only once and reused afterwards;
		// MATCH_PARENT with bottom gravity pins the banner to the screen's lower edge.
		if (layout == null) {
			layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL); // 设置线性布局方式
			layout.setGravity(Gravity.BOTTOM); // 某一个布局在父窗口中的gravity位置
			context.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}

		if (admobBanner == null) {
			admobBanner = new AdView(context);
			admobBanner.setAdSize(AdSize.BANNER);
			admobBanner.setAdUnitId(Constants.Admob_BannerId);
			admobBanner.setEnabled(true);
			admobBanner.setVisibility(View.VISIBLE);
			layout.addView(admobBanner);

			AdRequest adRequest = new AdRequest.Builder().build();
			admobBanner.loadAd(adRequest);
		}
		// On repeat calls only this line runs, undoing an earlier removeBanner.
		admobBanner.setVisibility(View.VISIBLE);
	}

	public static void removeBanner() {
		if (admobBanner != null) {
			// Hidden but kept in the layout, so the banner is not reloaded when shown again.
			admobBanner.setVisibility(View.INVISIBLE);
		}
	}

	public static void initAdmobInterstitial() {
		admobInterstitial = new InterstitialAd(context);
		admobInterstitial.setAdUnitId(Constants.Admob_InterteristalId);
		admobInterstitial.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				System.out.println("dev admobInterstitial onAdClosed");
				requestAdmobInterstitial();
			}
		});

		requestAdmobInterstitial();

	}

	public static void requestAdmobInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().build();
		admobInterstitial.loadAd(adRequest);
	}

	public static void showAdmobInterstitial() {
		System.out.println("dev showAdmobInterstitial");
		// If no ad has finished loading, the call does nothing.
		if (admobInterstitial.isLoaded()) {
			System.out.println("dev isLoaded showAdmobInterstitial");
			admobInterstitial.show();
		}
	}
}
