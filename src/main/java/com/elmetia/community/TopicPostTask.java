/*
 * Runs the post of one draft as a queued task, and every outcome ends in onDone. On success onDone
 * removes the draft and posts the notification; on failure it saves the draft back as unsent.
 * Replies and image topics send JPEG bytes, read from each image, in a single request. A video
 * topic chains three asynchronous steps: a server request for an upload key and token, the file
 * upload, and a confirm call. A failure at any step goes to onDone(false).
 */
package com.elmetia.community;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.model.ImageModel;
import com.elmetia.model.VideoModel;
import com.elmetia.res.ResourceIds;
import com.elmetia.topic.api.TopicApi;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.QueuedTask;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.qiniu.android.collect.Config;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Posts a draft in the background: a reply (topic/reply/create), a topic with images (game/topic/create), or a
 * video topic (game/video/create/qiniu, the file to Qiniu, then game/video/confirm). While it runs the draft is
 * stored with status 1; on success it leaves the store and "kt.createdreply" / "kt.createdtopic" is posted
 * (data = the draft); on failure it stays in the drafts box with status 0.
 */
public class TopicPostTask extends QueuedTask {

	public Draft draft;

	public TopicPostTask() {
		super("topic");
	}

	@Override
	protected void execute() throws Exception {
		// Saving first moves the draft to the front of the store with a fresh time, so it is
		// stored while the network calls run.
		DraftFactory.save(draft);
		try {
			// A video on a reply draft is ignored, so replies always take the image path.
			if (draft.video != null && draft.type == Draft.TYPE_TOPIC) {
				postVideo();
			} else {
				ArrayList<byte[]> images = readImages();
				if (draft.type == Draft.TYPE_REPLY) {
					TopicApi.createReply(draft.content, images, draft.topicId, createListener("kt.createdreply"));
				} else {
					TopicApi.createTopic(draft.title, draft.content, draft.category, images, createListener("kt.createdtopic"));
				}
			}
		} catch (Exception e) {
			// Only exceptions thrown synchronously here land in this catch, for example while
			// images are read. Failures reported later reach onDone through the listeners.
			KTLog.e("TopicPostTask", "post failed", e);
			onDone(false, null);
		}
	}

	private ArrayList<byte[]> readImages() {
		ArrayList<byte[]> list = new ArrayList<byte[]>();
		if (draft.images == null)
			return list;
		int max = ImageConfig.maxImageSize;
		for (ImageModel image : draft.images) {
			// Bytes that are already present are used as they are. Otherwise the in-memory bitmap,
			// then the file path, then the content URI are tried in that order, each loaded at up
			// to maxImageSize on both sides, and the bitmap is encoded as JPEG.
			byte[] bytes = image.data;
			if (bytes == null) {
				Bitmap bitmap = image.bitmap;
				if (bitmap == null && !TextUtils.isEmpty(image.path))
					bitmap = BitmapUtil.optimizeBitmap(image.path, max, max);
				if (bitmap == null && image.uri != null)
					bitmap = BitmapUtil.optimizeBitmap(AppContext.getContext().getContentResolver(), image.uri, max, max);
				if (bitmap != null)
					bytes = BitmapUtil.bitmapToJpeg(bitmap, ImageConfig.jpegQuality);
			}
			// An image that yields no bytes is dropped without notice, so the post can carry fewer
			// images than the draft holds.
			if (bytes != null)
				list.add(bytes);
		}
		return list;
	}

	private KTNetRequestAdapter createListener(final String notification) {
		return new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				// The notification name is passed only on success; on failure it is null, and
				// onDone does not read it.
				onDone(success, success ? notification : null);
			}
		};
	}

	private void postVideo() {
		final VideoModel video = draft.video;
		final File file = new File(video.path);
		// When the resolution is unknown, the server receives a width and height of 0.
		int[] size = video.getResolution();
		int width = size == null ? 0 : size[0];
		int height = size == null ? 0 : size[1];
		TopicApi.createVideoUpload(video.duration, file.length(), draft.category, width, height, draft.title,
				draft.content, video.signType, new KTNetRequestAdapter() {
					@Override
					public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
						if (!success) {
							onDone(false, null);
							return;
						}
						final VideoModel upload = (VideoModel) result;
						// The file goes up under the key and token that the server returned for
						// this video.
						new UploadManager(uploadConfiguration()).put(file, upload.key, upload.token, new UpCompletionHandler() {
							@Override
							public void complete(String key, ResponseInfo info, JSONObject response) {
								if (!info.isOK()) {
									// A failed upload is reported to the server with 0, without
									// waiting for an answer, and the draft goes back to unsent.
									TopicApi.confirmVideo(upload.videoId, 0, null);
									onDone(false, null);
									return;
								}
								TopicApi.confirmVideo(upload.videoId, 1, new KTNetRequestAdapter() {
									@Override
									public void onNetRequestComplete(KTNetRequest request, boolean success, Object result,
											Object error) {
										// Only a successful confirm counts as posted. A failed
										// confirm leaves the draft unsent even though the file was
										// uploaded.
										onDone(success, success ? "kt.createdtopic" : null);
									}
								});
							}
						}, null);
					}
				});
	}

	/** Qiniu's upload host is the SDK server's address (elmetia_server_url): a fixed zone, plain HTTP. */
	private static Configuration uploadConfiguration() {
		Config.isUpload = false; // the SDK's upload records would go to Qiniu's own log server
		String host = Uri.parse(AppContext.getContext().getString(ResourceIds.StringIds.elmetiaServerUrl)).getEncodedAuthority();
		return new Configuration.Builder().zone(new FixedZone(new String[] { host })).useHttps(false).build();
	}

	private void onDone(boolean success, String notification) {
		if (success) {
			DraftFactory.remove(draft);
			Notification n = new Notification(notification);
			n.data = draft;
			NotificationCenter.post(n);
		} else {
			// The status is reset to 0 before saving, so the draft shows as unsent in the drafts
			// box.
			draft.status = 0;
			DraftFactory.save(draft);
		}
		// Every success and failure path passes through here, so finish reports the task's result.
		finish(success);
	}
}
