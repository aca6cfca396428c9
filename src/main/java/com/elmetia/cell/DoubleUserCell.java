/*
 * Shows two topics side by side in one list row, each with a cover image, author avatar,
 * title-or-content text and a formatted time. createViewHolder hands off to createHolder, which
 * finds both halves' views once and sizes them from the screen width. bindView then fills each
 * half from leftModel and rightModel, and bindListeners sends avatar clicks as notifyAction(2001,
 * author) and cover clicks as notifyAction(2002, topic). A null rightModel hides the right half,
 * and recycle drops both models and releases the loaders.
 */
package com.elmetia.cell;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapCallback;
import com.lanvotec.util.bitmap.BitmapConfig;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.ScreenInfo;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.bitmap.BitmapManager;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.TopicModel;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.tools.Tools;
import com.elmetia.widget.HorizontalListView;
import com.elmetia.widget.KTEmojiText;

public class DoubleUserCell extends ListItem {

	/**
	 * Caches view references for both halves so binding does not search the tree again; the
	 * LevelIcon fields hold the views found by the authorAvatar id, and the Nickname fields hold
	 * the contentText views.
	 */
	static class DoubleUserCellHolder {
		public ImageView leftAvatar;
		public ImageView leftDefaultAvatar;
		public View leftAvatarFrame;
		public ImageView leftLevelIcon;
		public KTEmojiText leftNickname;
		public TextView leftTimeText;
		public ImageView rightAvatar;
		public ImageView rightDefaultAvatar;
		public View rightAvatarFrame;
		public ImageView rightLevelIcon;
		public KTEmojiText rightNickname;
		public TextView rightTimeText;
		public View leftContainer;
		public View rightContainer;
		public View rightPanel;
	}

	/**
	 * leftModel is also what getModel returns; rightModel may be null, which hides the right half
	 * both at holder creation and on every bind.
	 */
	private TopicModel leftModel;
	private TopicModel rightModel;
	/**
	 * Created lazily on the first bind that has a non-empty author head URL and kept until
	 * recycle; both halves share it because load receives the target ImageView on each call.
	 */
	private ImageLoader authorAvatarLoader;
	/**
	 * Built in the constructor from the image config and released in recycle; cover images in
	 * bindView are requested through BitmapManager.getImageConfig() instead.
	 */
	private ImageLoader imageLoader;

	@Override
	protected Object createViewHolder(View view) {
		return createHolder(view);
	}

	public DoubleUserCell(TopicModel leftModel, TopicModel rightModel, ItemActionListener l) {
		this.setActionListener(l);
		this.leftModel = leftModel;
		this.rightModel = rightModel;
		// init runs before the config is fetched; bindView repeats init before getAvatarConfig for
		// the same reason.
		BitmapManager.init();
		BitmapConfig imageConfig = BitmapManager.getImageConfig();
		imageLoader = new ImageLoader(this, imageConfig);
	}

	@Override
	public BaseModel getModel() {
		// Only the left topic is reported as this item's model, even when a right topic is
		// present.
		return leftModel;
	}

	protected DoubleUserCellHolder createHolder(View view) {
		DoubleUserCellHolder holder = new DoubleUserCellHolder();
		View left = view.findViewById(ResourceIds.ViewIds.leftCell);
		holder.leftAvatar = (ImageView) left.findViewById(ResourceIds.ViewIds.coverImage);
		holder.leftDefaultAvatar = (ImageView) left.findViewById(ResourceIds.ViewIds.defaultCover);
		holder.leftAvatarFrame = left.findViewById(ResourceIds.ViewIds.coverFrame);
		holder.leftContainer = left;
		holder.leftLevelIcon = (ImageView) left.findViewById(ResourceIds.ViewIds.authorAvatar);
		holder.leftNickname = (KTEmojiText) left.findViewById(ResourceIds.ViewIds.contentText);
		holder.leftTimeText = (TextView) left.findViewById(ResourceIds.ViewIds.timeText);
		

		View right = view.findViewById(ResourceIds.ViewIds.rightCell);
		holder.rightAvatar = (ImageView) right.findViewById(ResourceIds.ViewIds.coverImage);
		holder.rightDefaultAvatar = (ImageView) right.findViewById(ResourceIds.ViewIds.defaultCover);
		holder.rightAvatarFrame = right.findViewById(ResourceIds.ViewIds.coverFrame);
		holder.rightContainer = right;
		holder.rightLevelIcon = (ImageView) right.findViewById(ResourceIds.ViewIds.authorAvatar);
		holder.rightTimeText = (TextView) right.findViewById(ResourceIds.ViewIds.timeText);
		holder.rightNickname = (KTEmojiText) right.findViewById(ResourceIds.ViewIds.contentText);
		holder.rightPanel = right.findViewById(ResourceIds.ViewIds.rightPanel);
		// Set again in bindView on every bind, so a holder whose right model later changes still
		// gets the right visibility.
		holder.rightPanel.setVisibility(rightModel == null ? View.GONE : View.VISIBLE);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// The placeholder params above are replaced by the left container's own params, and both
		// containers then share that one object.
		params=holder.leftContainer.getLayoutParams();
		Resources res = AppContext.getContext().getResources();
		// Three grid spacings are taken out (outer left, middle and outer right) before the rest
		// is split in two; for example, a 1080px screen with 10px spacing gives (1080 - 30) / 2 =
		// 525.
		int leftWidth =  (ScreenInfo.screenRect.width()- res.getDimensionPixelSize(ResourceIds.DimenIds.gridSpacing)*3) / 2;
		params.width=leftWidth;
		holder.leftContainer.setLayoutParams(params);
		holder.rightContainer.setLayoutParams(params);

		// Multiplying before dividing keeps integer precision; with a height ratio of 4 and a
		// width ratio of 3, the 525px width gives 4 * 525 / 3 = 700.
		int contentHeight = res.getInteger(ResourceIds.IntegerIds.coverHeightRatio) * leftWidth / res.getInteger(ResourceIds.IntegerIds.coverWidthRatio);

		ViewGroup.LayoutParams imageParams = holder.leftAvatar.getLayoutParams();
		// The footer height is removed so image and footer together fit the content height (700 -
		// 100 = 600 for a 100px footer); all four views below share this params object.
		imageParams.height = contentHeight - res.getDimensionPixelSize(ResourceIds.DimenIds.cellFooterHeight);
		
		holder.leftAvatar.setLayoutParams(imageParams);
		holder.rightAvatar.setLayoutParams(imageParams);
		holder.leftAvatarFrame.setLayoutParams(imageParams);
		holder.rightAvatarFrame.setLayoutParams(imageParams);

		return holder;
	}

	@Override
	protected void bindView(Object holder, final boolean isListScrolling) {
		final DoubleUserCellHolder _holder = (DoubleUserCellHolder) holder;
		if (leftModel != null) {
			if(!TextUtils.isEmpty(leftModel.imageUrl)){			
				_holder.leftDefaultAvatar.setVisibility(View.GONE);
				// Clearing the bitmap and tagging the view with the URL before the async load lets
				// the callback check the tag, so a recycled view retagged for another topic never
				// shows a late image; a failed load leaves the view cleared.
				_holder.leftAvatar.setImageBitmap(null);
				final String leftUrl = StringFormatter.buildImageUrl(leftModel.imageUrl, ImageConfig.contentSize, ImageConfig.contentSize);
				_holder.leftAvatar.setTag(leftUrl);
				BitmapManager.getImageConfig().load(leftUrl, new BitmapCallback() {
					@Override
					public void onLoadFailed(String arg0) {
					}
					
					@Override
					public void onLoadComplete(String arg0, Bitmap arg1) {
						if (arg1 != null && leftUrl.equals(_holder.leftAvatar.getTag())) {
							_holder.leftAvatar.setImageBitmap(arg1);
						}
					}
				});	
			}else{
				// Clearing the tag makes any callback still pending from an earlier bind fail its
				// URL check, so the default cover stays visible.
				_holder.leftAvatar.setTag(null);
				_holder.leftAvatar.setImageBitmap(null);
				_holder.leftDefaultAvatar.setVisibility(View.VISIBLE);
				_holder.leftAvatar.setBackgroundColor(-14408668);
			}

			if(!TextUtils.isEmpty(leftModel.author.headUrl)){			
				// The loader binds to whichever avatar view is current at creation, and later
				// binds reuse it.
				if (authorAvatarLoader == null) {
					ImageView levelImage = _holder.leftLevelIcon;
					BitmapManager.init();
					BitmapConfig avatarConfig = BitmapManager.getAvatarConfig();
					authorAvatarLoader = new ImageLoader(levelImage, avatarConfig);
					authorAvatarLoader.setDefaultImage(ResourceIds.DrawableIds.defaultAvatar);
				}
				String url = StringFormatter.buildImageUrl(leftModel.author.headUrl, ImageConfig.avatarSize, ImageConfig.avatarSize);
				// The final argument is true only while the list is not scrolling.
				authorAvatarLoader.load(url, _holder.leftLevelIcon, !isListScrolling);
			
			}else{
				_holder.leftLevelIcon.setImageResource(ResourceIds.DrawableIds.defaultAvatar);
			}

			// An empty or null title falls back to the content text.
			if (!TextUtils.isEmpty(leftModel.title)) {
				_holder.leftNickname.setEmojiText(leftModel.title);
			} else {
				_holder.leftNickname.setEmojiText(leftModel.content);
			}

			_holder.leftTimeText.setText(Tools.formatTime(leftModel.createTime));
		}
		
		if (rightModel != null) {
			// Visibility is restored on purpose, because this reused holder may have been hidden
			// by an earlier bind that had no right model.
			_holder.rightAvatar.setVisibility(View.VISIBLE);
			_holder.rightAvatarFrame.setVisibility(View.VISIBLE);
			_holder.rightPanel.setVisibility(View.VISIBLE);
			_holder.rightLevelIcon.setVisibility(View.VISIBLE);
			if(!TextUtils.isEmpty(rightModel.imageUrl)){			
				_holder.rightDefaultAvatar.setVisibility(View.GONE);
				_holder.rightAvatar.setImageBitmap(null);
				final String rightUrl = StringFormatter.buildImageUrl(rightModel.imageUrl, ImageConfig.contentSize,ImageConfig.contentSize);
				_holder.rightAvatar.setTag(rightUrl);
				BitmapManager.getImageConfig().load(rightUrl, new BitmapCallback() {
					@Override
					public void onLoadFailed(String arg0) {
					}
					
					@Override
					public void onLoadComplete(String arg0, Bitmap arg1) {
						if (arg1 != null && rightUrl.equals(_holder.rightAvatar.getTag())) {
							_holder.rightAvatar.setImageBitmap(arg1);
						}
					}
				});	
			}else{
				_holder.rightAvatar.setTag(null);
				_holder.rightAvatar.setImageBitmap(null);
				_holder.rightDefaultAvatar.setVisibility(View.VISIBLE);
				_holder.rightAvatar.setBackgroundColor(-14408668);
			}
			if(!TextUtils.isEmpty(rightModel.author.headUrl)){			
				if (authorAvatarLoader == null) {
					ImageView levelImage = _holder.rightLevelIcon;
					BitmapManager.init();
					BitmapConfig avatarConfig = BitmapManager.getAvatarConfig();
					authorAvatarLoader = new ImageLoader(levelImage, avatarConfig);
					authorAvatarLoader.setDefaultImage(ResourceIds.DrawableIds.defaultAvatar);
				}
				String url = StringFormatter.buildImageUrl(rightModel.author.headUrl, ImageConfig.avatarSize, ImageConfig.avatarSize);
				authorAvatarLoader.load(url, _holder.rightLevelIcon, !isListScrolling);
			
			}else{
				_holder.rightLevelIcon.setImageResource(ResourceIds.DrawableIds.defaultAvatar);
			}

			if (!TextUtils.isEmpty(rightModel.title)) {
				_holder.rightNickname.setEmojiText(rightModel.title);
			} else {
				_holder.rightNickname.setEmojiText(rightModel.content);
			}

			_holder.rightTimeText.setText(Tools.formatTime(rightModel.createTime));

		} else {
			// Only the views are hidden; the old right-side text and tag stay on them until the
			// next bind with a right model.
			_holder.rightAvatar.setVisibility(View.GONE);
			_holder.rightAvatarFrame.setVisibility(View.GONE);
			_holder.rightPanel.setVisibility(View.GONE);
			_holder.rightLevelIcon.setVisibility(View.GONE);
		}
	}

	@Override
	protected void bindListeners(Object holder) {
		final DoubleUserCellHolder _holder = (DoubleUserCellHolder) holder;
		// Author taps turn off touch on HorizontalListView before the action is sent; the
		// right-side handlers check rightModel because that half can be bound without a model.
		_holder.leftLevelIcon.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onSingleClick(View v) {
				HorizontalListView.setTouchEnabled(false);
				notifyAction(2001, leftModel.author);
			}
		});
		_holder.rightLevelIcon.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onSingleClick(View v) {
				HorizontalListView.setTouchEnabled(false);
				if (rightModel != null) {
					notifyAction(2001, rightModel.author);
				}
			}
		});

		_holder.leftAvatar.setOnClickListener(new ThrottledClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				notifyAction(2002, leftModel);			
			}
		});
		_holder.rightAvatar.setOnClickListener(new ThrottledClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				if(rightModel !=null){
					 notifyAction(2002, rightModel);	
				}
			}
		});
	}

	@Override
	public String getKey() {
		// Returns no key for this item.
		return null;
	}

	@Override
	public void recycle() {
		// The models are cleared first and both loaders are released and nulled, so a later bind
		// creates authorAvatarLoader again lazily; the parent class cleanup runs last.
		leftModel = null;
		rightModel = null;
		if (authorAvatarLoader != null) {
			authorAvatarLoader.release();
			authorAvatarLoader = null;
		}
		if (imageLoader != null) {
			imageLoader.release();
			imageLoader = null;
		}
		super.recycle();
	}

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.doubleUserCell;
	}
	
}
