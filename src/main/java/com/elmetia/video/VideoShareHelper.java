/*
 * Builds the signature card for a shared video, fills it from the helper's prepared SignatureModel
 * and the creator, and adds it to the overlay above the player. Nothing is shown until
 * adHelper.getAd() returns the model, which AdHelper sets only after its bitmaps are made off the
 * UI thread. The card is registered with the helper before being added, so the helper's earlier
 * card is removed at once and a tap can fade this one out.
 */
package com.elmetia.video;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.model.UserModel;
import com.elmetia.res.ResourceIds;
import com.elmetia.video.ui.AdHelper;
import com.elmetia.video.ui.SignatureModel;
import com.elmetia.video.ui.SignatureViewHelper;
import com.elmetia.widget.KTMaskableImageView;

/**
 * Shows the signature card of a shared video over the player: the game's signature and icon, the creator's masked
 * avatar and name, and the topic's text. A tap on the card takes it away.
 */
public class VideoShareHelper {

	public static void showAd(Context context, final AdHelper adHelper, View player, ViewGroup overlay, UserModel creator,
			boolean animate, String topicContent) {
		SignatureModel ad = adHelper == null ? null : adHelper.getAd();
		if (ad == null || overlay == null) {
			return;
		}
		// Inflated against the overlay without attaching, so the card gets layout params of the
		// overlay's kind, which the width step below changes.
		View card = LayoutInflater.from(context).inflate(ResourceIds.LayoutIds.videoSignatureCard, overlay, false);
		((ImageView) card.findViewById(ResourceIds.ViewIds.videoSignatureImage)).setImageBitmap(ad.getSignatureBitmap());
		((ImageView) card.findViewById(ResourceIds.ViewIds.videoSignatureIcon)).setImageBitmap(ad.getIconBitmap());
		TextView name = (TextView) card.findViewById(ResourceIds.ViewIds.videoSignatureName);
		if (creator != null) {
			name.setText(creator.nickname);
			SignatureViewHelper.bindAvatar(context,
					creator, (KTMaskableImageView) card.findViewById(ResourceIds.ViewIds.videoSignatureAvatar), ad.getAvatarMask());
		} else {
			name.setVisibility(View.GONE);
		}
		((TextView) card.findViewById(ResourceIds.ViewIds.videoSignatureText)).setText(topicContent);
		// Before the player is laid out its width is 0 and the card keeps its layout width;
		// otherwise it takes two thirds, e.g. 900 px gives 600 px.
		if (player != null && player.getWidth() > 0) {
			ViewGroup.LayoutParams lp = card.getLayoutParams();
			lp.width = player.getWidth() * 2 / 3;
			card.setLayoutParams(lp);
		}
		card.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adHelper.cancel(false);
			}
		});
		adHelper.setShownView(card);
		overlay.addView(card);
		overlay.setVisibility(View.VISIBLE);
		if (animate) {
			AlphaAnimation fade = new AlphaAnimation(0f, 1f);
			fade.setDuration(300);
			card.startAnimation(fade);
		}
	}
}
