/*
 * Stand-in for Google Mobile Ads' banner AdView: a plain amber view of the banner's size,
 * shown where the game places it. No ad network is reached.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	private AdSize adSize;

	public AdView(Context context) {
		super(context);
		setBackgroundColor(0xFFFFCA28);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
	}

	/**
	 * Never throws; the SDK requires size and unit id first.
	 */
	public void loadAd(AdRequest request) {
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (adSize == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (adSize.getWidth() * density), widthMeasureSpec),
				resolveSize((int) (adSize.getHeight() * density), heightMeasureSpec));
	}
}
