package com.elmetia.video.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.lanvotec.util.bitmap.BitmapUtil;

/**
 * The signature card of a video (shown over it by VideoShareHelper.showAd): prepares the signature's bitmaps off the
 * UI thread; getAd() is null until they are ready.
 */
public class AdHelper {

	private volatile SignatureModel ad;
	private View shownView;

	AdHelper(final SignatureModel signature) {
		BitmapUtil.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				signature.getSignatureBitmap();
				signature.getIconBitmap();
				signature.getAvatarMask();
				ad = signature;
			}
		});
	}

	public SignatureModel getAd() {
		return ad;
	}

	/** the card now shown for this helper (VideoShareHelper) */
	public void setShownView(View view) {
		cancel(true);
		shownView = view;
	}

	/** takes the shown card away (fading out unless immediately); the card can be shown again */
	public void cancel(boolean immediately) {
		final View view = shownView;
		shownView = null;
		if (view == null || !(view.getParent() instanceof ViewGroup)) {
			return;
		}
		final ViewGroup parent = (ViewGroup) view.getParent();
		if (immediately) {
			parent.removeView(view);
			return;
		}
		AlphaAnimation fade = new AlphaAnimation(1f, 0f);
		fade.setDuration(300);
		fade.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						parent.removeView(view);
					}
				});
			}
		});
		view.startAnimation(fade);
	}
}
