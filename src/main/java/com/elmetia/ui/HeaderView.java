/*
 * Builds a standalone header for a collection. It inflates a layout, fills the title, topic count,
 * primary and secondary counts and description from the Collection model, and fetches the cover
 * image asynchronously. Tapping the cover opens an image preview. Event type 1 or a new model
 * rebinds the text and reloads the cover. Although it extends ListItem, its list overrides return
 * 0 or null or have empty bodies, so the view is obtained through getHeaderView.
 */
package com.elmetia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapCallback;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ScreenInfo;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.Collection;
import com.elmetia.model.ImageModel;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTEmojiText;

import java.util.HashMap;

public class HeaderView extends ListItem implements ItemActionListener {

	/**
	 * model and membersLabel must be set before initialize, because bindData reads both.
	 */
	public HeaderView(Collection collection, ItemActionListener listener) {
		model = collection;
		setActionListener(listener);
		Context context = AppContext.getContext();
		membersLabel = context.getString(ResourceIds.StringIds.collectionMembers);
		initialize();
	}

	/**
	 * Inflation must come first, since bindData and bindListeners use the view fields that
	 * inflateHeader assigns.
	 */
	private void initialize() {
		inflateHeader();
		bindData();
		bindListeners();
	}

	/**
	 * The cover click listener reads the model field at tap time, so it uses the new coverUrl
	 * without being rebound.
	 */
	public void setModel(Collection collection) {
		model = collection;
		refresh(false);
	}

	/**
	 * The cover is requested at coverWidth by coverHeight. An empty coverUrl, a failed load or a
	 * null bitmap leaves whatever coverImage already shows.
	 */
	public void loadCover() {
		binder = new ImageLoader(coverImage, null, ScreenInfo.contentWidth);
		if (!TextUtils.isEmpty(model.coverUrl)) {

			com.elmetia.bitmap.BitmapManager.getBitmapConfig().load(
					StringFormatter.buildImageUrl(model.coverUrl,
							ImageConfig.coverWidth, ImageConfig.coverHeight),
					new BitmapCallback() {

						@Override
						public void onLoadFailed(String url) {
						}

						@Override
						public void onLoadComplete(String url, Bitmap bitmap) {
							if (bitmap != null) {
								coverImage.setImageBitmap(bitmap);
							}
						}
					});
		}

	}

	private void inflateHeader() {
		Context context = AppContext.getContext();

		// AppContext.getContext() must be an Activity, otherwise this cast throws
		// ClassCastException.
		View header = ((Activity) context).getLayoutInflater().inflate(
				ResourceIds.LayoutIds.collectionHeader, null);

		coverImage = (ImageView) header
				.findViewById(ResourceIds.ViewIds.headerCover);
		ViewGroup.LayoutParams params = coverImage.getLayoutParams();
		params.width = ScreenInfo.screenRect.width();
		// Height is two fifths of the screen width in integer math. Example: 1080 px wide gives
		// 432 px high.
		params.height = params.width * 2 / 5;
		coverImage.setLayoutParams(params);

		titleText = (KTEmojiText) header
				.findViewById(ResourceIds.ViewIds.headerTitle);
		countText = (TextView) header
				.findViewById(ResourceIds.ViewIds.headerCounts);
		descText = (KTEmojiText) header
				.findViewById(ResourceIds.ViewIds.headerDescription);
		infoText = (TextView) header.findViewById(ResourceIds.ViewIds.headerInfo);

		headerView = header;
	}

	private void bindData() {
		AppContext.getContext();
		// model.title and model.description must be non-null, or trim() throws
		// NullPointerException.
		titleText.setEmojiText(model.title.trim());
		infoText.setText(membersLabel + " " + model.topics.size());

		// Visibility is reset first because an earlier bind may have hidden the line. If both
		// counts are 0 the line is hidden. If one count is 0, only the other is shown with its
		// label. Otherwise both are shown, joined by " · ". Each number passes through
		// Tools.formatCount.
		countText.setVisibility(View.VISIBLE);
		if (model.primaryCount == 0 && model.secondaryCount == 0) {
			countText.setVisibility(View.GONE);
		} else if (model.primaryCount == 0) {
			countText
					.setText(AppContext.getContext().getString(
							ResourceIds.StringIds.countLabelSecondary)
							+ " " + Tools.formatCount(model.secondaryCount));
		} else if (model.secondaryCount == 0) {
			countText.setText(AppContext.getContext().getString(
					ResourceIds.StringIds.countLabelPrimary)
					+ " " + Tools.formatCount(model.primaryCount));
		} else {
			countText.setText(AppContext.getContext().getString(
					ResourceIds.StringIds.countLabelPrimary)
					+ " "
					+ Tools.formatCount(model.primaryCount)
					+ " · "
					+ AppContext.getContext().getString(
							ResourceIds.StringIds.countLabelSecondary)
					+ " "
					+ Tools.formatCount(model.secondaryCount));
		}

		descText.setEmojiText(model.description.trim());

		// The topic line keeps its text but is hidden when the collection has no topics.
		if (model.topics.size() > 0) {
			infoText.setVisibility(View.VISIBLE);
		} else {
			infoText.setVisibility(View.GONE);
		}
	}

	private void bindListeners() {

		coverImage.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				// The cover URL travels inside an ImageModel under the params key
				// image_single_url, while the Intent carries only the preview flag.
				ImageModel imageModel = new ImageModel();
				imageModel.url = model.coverUrl;
				Intent previewIntent = new Intent();
				HashMap<String, Object> params = new HashMap<String, Object>();
				previewIntent.putExtra("image_isPreview", true);
				params.put("image_single_url", imageModel);

				PageUtils.showImagePreview(previewIntent, params, null);
			}

		});

	}

	/**
	 * Only event type 1 is acted on; arg and param are ignored.
	 */
	@Override
	public void onEvent(int eventType, int arg, Object param) {
		switch (eventType) {
		case 1:
			refresh(true);
			break;
		}
	}

	/**
	 * Rebinds every text field from model, then restarts the cover load through loadCover.
	 */
	public void refresh(boolean donnotUpdateImages) {
		bindData();
		loadCover();
	}

	public View getHeaderView() {
		return headerView;
	}

	private ItemAdapter holder = null;
	private View headerView;
	private ImageView coverImage;
	private KTEmojiText titleText;
	private TextView countText;
	private KTEmojiText descText;
	private TextView infoText;
	/**
	 * Loaded once in the constructor and prefixed to the topic count in infoText.
	 */
	private String membersLabel;
	private Collection model;

	@Override
	protected int getLayoutId() {
		return 0;
	}

	@Override
	protected Object createViewHolder(View mView) {
		return null;
	}

	@Override
	protected void bindView(Object mHolder, boolean abortIfScrolling) {

	}

	@Override
	protected void bindListeners(Object mHolder) {

	}

	@Override
	public BaseModel getModel() {
		return null;
	}

	@Override
	public String getKey() {
		return null;
	}

	/**
	 * Actions from list rows are not handled here; this header reacts to events only through
	 * onEvent.
	 */
	@Override
	public void onItemAction(ListItem item, int action, Object param) {

	}

	@Override
	public View getView(View view, boolean isScrolling) {
		return null;
	}
}
