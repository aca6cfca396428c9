/*
 * Edits one Draft, taken from params or newly made by DraftFactory, through a title field, a
 * content field, an image picker and an optional video. The image picker runs inside its own
 * ControllerManager, and the video comes from a pushed VideoPickerController. Typed text reaches
 * the draft only through readFields, which both send and onDestroy call first. send posts through
 * TopicActions.postDraft and sets sent, so onDestroy then leaves the draft alone. An unsent page
 * instead saves a non-empty draft with status 0 or removes an empty one.
 */
package com.elmetia.reply;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.elmetia.callback.VideoRequestListener;
import com.elmetia.community.Draft;
import com.elmetia.community.DraftFactory;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.model.VideoModel;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.video.ui.VideoPickerController;
import com.elmetia.widget.ControllerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The compose page of a topic (title, text, images or a video) or of a reply to a topic (text, images).
 * Send hands the draft to TopicActions.postDraft (posted in the background) and closes the page; leaving the page
 * with something written keeps the draft in the drafts box.
 * Intent extras: "standalone-mode" (opened by the game on its own), "screenshot" (start with the latest screenshot).
 */
public class DraftController extends PageController {

	/**
	 * Never null after the constructor, so the later methods read its fields without checks.
	 */
	private Draft draft;
	private boolean standaloneMode;
	private boolean screenshot;
	/**
	 * Set only by a successful send. It decides whether onDestroy keeps the draft.
	 */
	private boolean sent;
	private EditText titleEdit;
	private EditText contentEdit;
	private TextView videoText;
	private View addVideoButton;
	/**
	 * Holds the image picker's own stack of controllers and is released in onDestroy.
	 */
	private ControllerManager imageManager;

	public DraftController(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		// A draft passed in params, as the drafts box does when reopening one, is edited in place.
		// Otherwise a new one is created.
		draft = params == null ? null : (Draft) params.get("draft");
		if (draft == null)
			draft = DraftFactory.createDraft(context);
		// A null intent leaves both flags false.
		standaloneMode = intent != null && intent.getBooleanExtra("standalone-mode", false);
		screenshot = intent != null && intent.getBooleanExtra("screenshot", false);
	}

	@Override
	protected void configure(PageOptions options) {
		super.configure(options);
		options.layoutRes = ResourceIds.LayoutIds.draft_page;
	}

	@Override
	protected View createTitlebar(Context context) {
		ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
		// Replies get the reply title, and every other type gets the topic title.
		options.titleText = context.getString(draft.type == Draft.TYPE_REPLY ? ResourceIds.StringIds.draft_reply_title
				: ResourceIds.StringIds.draft_topic_title);
		options.showBackButton = true;
		options.showCloseButton = standaloneMode;
		options.addButton(ResourceIds.DrawableIds.draft_send, new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				send();
			}
		});
		return ToolbarFactory.inflateToolbar(context, this, options);
	}

	@Override
	protected void onViewAttached(Context context, View view) {
		super.onViewAttached(context, view);
		titleEdit = (EditText) view.findViewById(ResourceIds.ViewIds.draft_title);
		contentEdit = (EditText) view.findViewById(ResourceIds.ViewIds.draft_content);
		videoText = (TextView) view.findViewById(ResourceIds.ViewIds.draft_video);
		addVideoButton = view.findViewById(ResourceIds.ViewIds.draft_add_video);

		// Replies have no visible title, and readFields only copies a title for topics.
		titleEdit.setVisibility(draft.type == Draft.TYPE_REPLY ? View.GONE : View.VISIBLE);
		if (draft.title != null)
			titleEdit.setText(draft.title);
		if (draft.content != null)
			contentEdit.setText(draft.content);

		// The image picker receives the same draft object and the screenshot flag through params.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("draft", draft);
		params.put("isShareScreenshot", screenshot);
		ImagePickerController imagePicker = new ImagePickerController(context, params);
		imagePicker.setManager(getControllerManager());
		imageManager = new ControllerManager(context, (ViewFlipper) view.findViewById(ResourceIds.ViewIds.draft_images));
		imageManager.push(context, imagePicker, null, null);

		addVideoButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				pickVideo();
			}
		});
		videoText.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				// Tapping the attached-video text removes the video. bindVideo may then show the
				// add button again.
				draft.video = null;
				bindVideo();
			}
		});
		bindVideo();
		showContainer();
	}

	private void bindVideo() {
		// Videos can only be added to topics while the video feature is on. A video already
		// attached is still shown when this is false.
		boolean videoAllowed = draft.type == Draft.TYPE_TOPIC && FeatureFlags.videoFeature.isEnabled();
		if (draft.video != null) {
			videoText.setVisibility(View.VISIBLE);
			videoText.setText(getAppContext().getString(ResourceIds.StringIds.draft_video_attached,
					new File(String.valueOf(draft.video.path)).getName()));
			addVideoButton.setVisibility(View.GONE);
		} else {
			videoText.setVisibility(View.GONE);
			addVideoButton.setVisibility(videoAllowed ? View.VISIBLE : View.GONE);
		}
	}

	private void pickVideo() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The picker is limited to a single video.
		params.put("videoMaxCount", 1);
		params.put("videoRequestListener", new VideoRequestListener() {
			@Override
			public void onVideosSelected(ArrayList<VideoModel> videos) {
				if (videos != null && !videos.isEmpty()) {
					// Only the first selected video is kept. The draft is updated even after the
					// page is destroyed, but the views are rebound only while it lives.
					draft.video = videos.get(0);
					if (!isDestroyed())
						bindVideo();
				}
			}
		});
		pushController(getAppContext(), new VideoPickerController(getAppContext(), new Intent(), params));
	}

	private void readFields() {
		// Text is trimmed, so a field holding only spaces counts as empty. The null checks cover
		// calls made before onViewAttached.
		if (titleEdit != null && draft.type == Draft.TYPE_TOPIC)
			draft.title = titleEdit.getText().toString().trim();
		if (contentEdit != null)
			draft.content = contentEdit.getText().toString().trim();
	}

	private boolean isEmptyDraft() {
		boolean noImages = draft.images == null || draft.images.isEmpty();
		return TextUtils.isEmpty(draft.content) && TextUtils.isEmpty(draft.title) && noImages && draft.video == null;
	}

	private void send() {
		readFields();
		// Sending needs content, images or a video, so a title alone is refused. isEmptyDraft, by
		// contrast, also counts the title.
		if (TextUtils.isEmpty(draft.content) && (draft.images == null || draft.images.isEmpty()) && draft.video == null) {
			StringFormatter.showToast(ResourceIds.StringIds.draft_empty);
			return;
		}
		// Set before posting, so onDestroy later neither saves nor removes this draft.
		sent = true;
		TopicActions.postDraft(draft);
		StringFormatter.showToast(ResourceIds.StringIds.draft_sending);
		showWithoutAnimation(getAppContext());
	}

	@Override
	public void onDestroy(Context context) {
		if (!sent) {
			readFields();
			if (!isEmptyDraft()) {
				// Status 0 is the state in which the drafts box lets a draft be opened, resent or
				// deleted.
				draft.status = 0;
				DraftFactory.save(draft);
			} else {
				// An unsent draft with nothing in it is removed, so reopening a draft and clearing
				// it drops it from the box.
				DraftFactory.remove(draft);
			}
		}
		// Released before the base destroy and nulled, so a repeated call skips this step.
		if (imageManager != null) {
			imageManager.release(context);
			imageManager = null;
		}
		super.onDestroy(context);
	}
}
