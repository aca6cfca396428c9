/*
 * Stand-in for the Baidu appx interstitial: loadAd loads on the main thread and tells the
 * listener; showAd shows nothing and hides at once, as a user closing the ad would.
 */
package com.baidu.appx;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class BDInterstitialAd {

	public interface InterstitialAdListener {
		void onAdvertisementDataDidLoadFailure();

		void onAdvertisementDataDidLoadSuccess();

		void onAdvertisementViewDidClick();

		void onAdvertisementViewDidHide();

		void onAdvertisementViewDidShow();

		void onAdvertisementViewWillStartNewIntent();
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private InterstitialAdListener listener;
	private boolean loaded;

	public BDInterstitialAd(Activity activity, String appKey, String adId) {
	}

	public void setAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		handler.post(new Runnable() {
			public void run() {
				loaded = true;
				if (listener != null) {
					listener.onAdvertisementDataDidLoadSuccess();
				}
			}
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void showAd() {
		if (!loaded) {
			return;
		}
		loaded = false;
		if (listener != null) {
			listener.onAdvertisementViewDidShow();
		}
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onAdvertisementViewDidHide();
				}
			}
		});
	}
}
