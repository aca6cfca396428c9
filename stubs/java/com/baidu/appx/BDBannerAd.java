/*
 * Stand-in for the Baidu appx banner (the real SDK jar is not on Maven Central): a plain cyan
 * banner-sized view that reports a loaded and shown ad once it is on screen.
 */
package com.baidu.appx;

import android.app.Activity;
import android.view.View;

public class BDBannerAd extends View {

	public interface BannerAdListener {
		void onAdvertisementDataDidLoadFailure();

		void onAdvertisementDataDidLoadSuccess();

		void onAdvertisementViewDidClick();

		void onAdvertisementViewDidShow();

		void onAdvertisementViewWillStartNewIntent();
	}

	private BannerAdListener listener;
	private int adSize;

	public BDBannerAd(Activity activity, String appKey, String adId) {
		super(activity);
		setBackgroundColor(0xFF26C6DA);
	}

	public void setAdSize(int adSize) {
		this.adSize = adSize;
	}

	public void setAdListener(BannerAdListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (listener != null) {
			listener.onAdvertisementDataDidLoadSuccess();
			listener.onAdvertisementViewDidShow();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		int height = (int) ((adSize == 1 ? 50 : 90) * density);
		setMeasuredDimension(resolveSize((int) (320 * density), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}
}
