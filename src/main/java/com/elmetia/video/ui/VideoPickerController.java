/*
 * Shows a grid picker of the device's videos read from the MediaStore, with a title-bar popup that
 * filters by folder and a done button that hands the selection to a VideoRequestListener. On
 * attach, input is blocked while a thread-pool task queries the MediaStore, fills the static
 * allVideos list and groups it by parent directory. The task then posts a message, and
 * handleMessage fills the grid on the UI thread. The selection lives in the static selectedVideos
 * list and holds at most one video; grid cells are re-marked from it whenever the adapter is
 * rebuilt. The static scanVideos and refreshVideo reuse the same row-to-VideoModel mapping for
 * callers outside the picker.
 */
package com.elmetia.video.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.Notification;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.bitmap.BitmapManager;
import com.elmetia.callback.VideoRequestListener;
import com.elmetia.cell.VideoItem;
import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ControllerManager;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.image.ImageLoader;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserModel;
import com.elmetia.model.VideoModel;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.validation.ViewEnabler;
import com.elmetia.validation.Validatable;
import com.elmetia.widget.menu.ActionDialog;
import com.elmetia.widget.menu.ActionMenu;
import com.elmetia.widget.menu.DialogConfig;
import com.elmetia.widget.menu.MenuItemImpl;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoPickerController extends PageController implements ItemActionListener{

	private ItemAdapter								gridAdapter;
	private ViewEnabler							pullRefresher;

	/**
	 * Static, so a videoMaxCount passed to one constructor stays in effect for later instances
	 * that pass none.
	 */
	public static int								maxVideoCount			= 9;

	private Validatable							refreshCondition;

	/**
	 * Static and recreated empty by each constructor; onItemAction and handleNotification keep it
	 * to at most one video, and MSG_CLOSE hands this same list object to the listener.
	 */
	public static ArrayList<VideoModel>			selectedVideos;

	private boolean								loaded;

	/**
	 * 0 means all videos (MENU_ID_FOR_ALL_VIDEOS); a value k means the folder at key k - 1 in
	 * videosByFolder.
	 */
	private int									selectedFolder;
	
	/**
	 * Filled by queryMediaStore only when it runs without a listener, in descending _ID order with
	 * disabled videos moved to the end.
	 */
	private static ArrayList<VideoModel> allVideos;
	/**
	 * Keys run 0..n-1 in the order each parent directory was first met, parallel to folderNames.
	 */
	private HashMap<Integer, ArrayList<VideoModel>>	videosByFolder;
	private GridView								gridView;
	private static HashMap<String, String>	pathToIdMap;
	private boolean								selectionDisabled;
	private ArrayList<String>					folderNames				= new ArrayList<String>();
	private VideoRequestListener				videoRequestListener;
	private boolean								showSelectView			= true;

	
	public VideoPickerController(Context context, Intent intent,
			HashMap<String, Object> paramObjects) {
		super(context, intent, paramObjects);
		getOptionsCopy().hideGlobalClose = true;
		videoRequestListener = (VideoRequestListener) paramObjects.get("videoRequestListener");
		// Each flag is read only when present, so the defaults stay otherwise; a present value of
		// another type throws ClassCastException on the cast.
		if (paramObjects.containsKey("isShowSelectView")) {
			showSelectView = (Boolean) paramObjects.get("isShowSelectView");
		}
		if (paramObjects.containsKey("videoMaxCount")) {
			maxVideoCount = (Integer) paramObjects.get("videoMaxCount");
		}
		setManager(ControllerManager.getInstance());
		// A fresh list for each controller, replacing whatever an earlier instance left in the
		// static field.
		selectedVideos = new ArrayList<VideoModel>();
	}

	@Override
	protected View createView(Context context) {
		View v = super.createView(context);
		return v;
	}

	@Override
	protected View createTitlebar(Context context) {
		ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
		options.showBackButton = !selectionDisabled;
		options.titleText = context.getResources().getString(
				ResourceIds.StringIds.videoPickerTitle);
		options.titleClickListener = new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				// The folder menu reads allVideos and videosByFolder, which exist only after the
				// background load sets loaded.
				if (loaded) {
					applyStatusBarMargin();
				}
			}
		};
		// 1000000 is the view id of the done button
		options.addButton(ResourceIds.DrawableIds.doneButton,
				new ThrottledClickListener() {
					@Override
					public void onSingleClick(View view) {
						updateGlobalClose();
					}
				}, 1000000, false);
		return ToolbarFactory.inflateToolbar(context, this, options);
	}

	protected void updateGlobalClose() {
		// Goes through the UI handler, so the listener is invoked from handleMessage rather than
		// from the caller's stack.
		getUiHandler().obtainMessage(MSG_CLOSE, selectedVideos).sendToTarget();
	}

	protected void applyStatusBarMargin() {

		Context context = getAppContext();
		final ActionMenu menu = new ActionMenu(context);

		MenuItemImpl firstItem = new MenuItemImpl(context);
		// Id 0 stands for all videos; folder entries below use i + 1, so onFolderSelected
		// subtracts one to get the videosByFolder key.
		firstItem.setItemId(MENU_ID_FOR_ALL_VIDEOS);
		firstItem.setTitle(context.getResources().getString(
				ResourceIds.StringIds.videoPickerTitle)
				+ " (" + allVideos.size() + ")");
		if (allVideos.size() > 0) {
			// Each entry's tag holds a thumbnail source that iconBinder loads as its icon; with no
			// videos the first entry has no tag.
			firstItem.setTag(allVideos.get(0).getThumbnailSource());
		}
		menu.add(firstItem);

		int folderCount = videosByFolder.size();
		for (int i = 0; i < folderCount; i++) {

			MenuItemImpl folderItem = new MenuItemImpl(context);
			folderItem.setItemId(i + 1);
			String folderName = folderNames.get(i);
			folderItem.setTitle(folderName + " ("
					+ videosByFolder.get(i).size() + ")");
			// Every folder list holds at least one video, because groupByFolder creates a list
			// only when adding a video to it.
			folderItem.setTag(videosByFolder.get(i).get(0).getThumbnailSource());
			menu.add(folderItem);
		}

		final PopupMenuHelper.MenuOptions options = new PopupMenuHelper.MenuOptions();

		DialogConfig config = new DialogConfig();
		config.iconSize = getAppContext().getResources().getDimensionPixelSize(
				ResourceIds.DimenIds.menuIconSize);
		config.iconBinder = new DialogConfig.IconBinder() {
			@Override
			public void bindIcon(ImageView iconView, MenuItem menuItem) {
				MenuItemImpl item = (MenuItemImpl) menuItem;
				ImageLoader loader = new ImageLoader(iconView,
						BitmapManager.getBitmapConfig());
				loader.load((String) item.getTag(),
						ImageConfig.thumbnailSize, ImageConfig.thumbnailSize,
						iconView, true);
			}
		};
		options.config = config;
		options.menu = menu;
		View titlebar = getTitlebar();
		options.anchorView = titlebar;
		// Marks the entry currently shown, and onItemChosen updates it so the options object
		// reflects the new choice.
		options.headerResId = selectedFolder;
		options.listener = new ActionDialog.ActionListener() {

			@Override
			public void onItemChosen(ActionDialog dialog, MenuItem item) {
				if (selectedFolder != item.getItemId()) {
					selectedFolder = item.getItemId();
					options.headerResId = selectedFolder;
					TextView titleView = (TextView) getTitlebar().findViewById(
							ResourceIds.ViewIds.toolbarTitle);
					String title = (String) item.getTitle();
					// Strips the count suffix, so "Camera (12)" becomes "Camera"; the cut is made
					// at the first " (" in the title.
					String folderTitle = (String) title.subSequence(0,
							title.indexOf(" ("));
					titleView.setText(folderTitle);
					onFolderSelected(selectedFolder, (String) item.getTitle());
				}
			}

			@Override
			public void onDismiss(ActionDialog dialog) {
			}
		};
		showPopupMenu(options);
	}

	void onFolderSelected(int extra, String title) {
		if (isInputBlocked()) {
			return;
		}
		// Example: choosing the third menu entry gives id 2, which shows the list at
		// videosByFolder key 1.
		if (extra == 0) {
			showVideos(allVideos);
		} else {
			ArrayList<VideoModel> videos = videosByFolder.get(extra - 1);
			if (videos.size() > 0) {
				showVideos(videos);
			}
		}
	}

	private void showVideos(ArrayList<VideoModel> videos) {

		// Items stay null for an empty or null list, and the adapter is still built and set, which
		// leaves the grid empty.
		ArrayList<ListItem> items = null;
		int len = videos == null ? 0 : videos.size();
		if (len > 0) {
			items = new ArrayList<ListItem>();
			for (int i = 0; i < len; i++) {
				VideoModel video = videos.get(i);
				VideoItem item = new VideoItem(this, video, showSelectView);
				items.add(item);
			}
		}

		gridView.setTag("ScrollListener");
		gridAdapter = new ItemAdapter(getAppContext(), gridView, items);
		
		// The adapter is rebuilt on every folder switch, so cells of chosen videos must be marked
		// again; findItem returns null for videos outside the shown list, and those are skipped.
		int count = selectedVideos.size();
		for (int i = 0; i < count; i++) {
			ListItem item = gridAdapter.findItem(selectedVideos.get(i).originalId);
			if (item != null) {
				// mark as selected
				item.onEvent(3, 0, null);
			}
		}
		
		gridView.setAdapter(gridAdapter);
	}

	@Override
	protected void onViewAttached(Context context, View parentView) {
		super.onViewAttached(context, parentView);
		initGrid(parentView);

		// Input stays blocked until handleMessage receives one of the three load results, and each
		// of them unblocks it.
		blockInput();
		inflateContent(context);

		// the done button is enabled only while a video is selected (or selection is not shown)
		pullRefresher = new ViewEnabler(parentView
				.findViewById(1000000));
		refreshCondition = new Validatable() {
			@Override
			public boolean isValid() {
				return !showSelectView || selectedVideos.size() > 0;
			}
		};

		pullRefresher.addCondition(refreshCondition);
		// Evaluates once now with an empty selection; onItemAction later calls notifyObservers on
		// the condition to check it again.
		pullRefresher.evaluate();
	}

	private void inflateContent(final Context context) {
		// Runs the MediaStore query off the UI thread; results return only as handler messages,
		// and loaded is set before the done message so title clicks can open the folder menu.
		BitmapUtil.getThreadPool().execute(new Runnable() {

			@Override
			public void run() {

				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					getUiHandler().sendEmptyMessage(MSG_LOAD_VIDEOS_NO_SD);
					return;
				}

				ArrayList<String> paths = queryMediaStore(context, null);
				// An empty list covers both a query with no rows and a null cursor.
				if (paths.size() == 0) {
					getUiHandler().sendEmptyMessage(MSG_LOAD_VIDEOS_FAILED);
					return;
				}
				groupByFolder(paths);
				loaded = true;
				getUiHandler().sendEmptyMessage(MSG_LOAD_VIDEOS_DONE);
			}
		});
	}

	/**
	 * queryMediaStore calls this once, with a video or with null when no rows are found.
	 */
	public interface VideoLoadListener {

		void onVideoLoaded(VideoModel video);
	}

	/**
	 * Synchronous; with a listener, queryMediaStore reports only the first row in descending _ID
	 * order, or null when there are no rows, and leaves allVideos and pathToIdMap untouched.
	 */
	public static void scanVideos(Context context, VideoLoadListener loadListener) {
		queryMediaStore(context, loadListener);
	}

	private static ArrayList<String> queryMediaStore(Context context,
			VideoLoadListener loadListener) {
		String sortOrder = MediaStore.Video.Media._ID + " DESC";
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, sortOrder);

		ArrayList<String> paths = new ArrayList<String>();
		// The static collections are reset only when rows exist and no listener is given; with no
		// rows they keep any earlier contents.
		if (cursor != null && cursor.getCount() > 0) {
			if (loadListener == null) {
				pathToIdMap = new HashMap<String, String>();
				allVideos = new ArrayList<VideoModel>();
			}
			while (cursor.moveToNext()) {

				String id = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
				String title = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
				String mimeType = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
				String path = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
				// The column is read with getInt into a long; a zero duration falls back to the
				// file's own metadata when a path exists.
				long duration = cursor.getInt(cursor
						.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
				long size = cursor.getLong(cursor
						.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));

				VideoModel video = new VideoModel();
				video.title = title;
				video.mimeType = mimeType;
				video.path = path;
				if (duration == 0 && !TextUtils.isEmpty(path)) {
					duration = extractDuration(path);
				}
				video.duration = (int) duration;
				video.size = size;
				video.originalId = id;
				Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
				video.uri = uri;
				// Both size and duration must be strictly below the ImageConfig limits, so a video
				// exactly at a limit is disabled.
				video.enabled = size < ImageConfig.maxVideoSize && duration < ImageConfig.maxVideoDuration;
				// With a listener the loop stops after the first row: that video is delivered, the
				// cursor is closed and null is returned.
				if (loadListener != null) {
					loadListener.onVideoLoaded(video);
					cursor.close();
					return null;
				}
				allVideos.add(video);
				paths.add(path);
				pathToIdMap.put(path, id);
			}
			cursor.close();
			// The move is stable: disabled videos keep their relative order at the tail.
			moveUnplayableToEnd(allVideos);
		} else if (loadListener != null) {
			loadListener.onVideoLoaded(null);
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}
		if (cursor != null) {
			cursor.close();
		}
		return paths;
	}

	@TargetApi(10)
	private static long extractDuration(String path) {
		// Parses the METADATA_KEY_DURATION string as a long and returns 0 when it is empty or when
		// any RuntimeException occurs, such as an unreadable source or a non-numeric value.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			String metaData = retriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			return TextUtils.isEmpty(metaData) ? 0 : Long
					.parseLong(metaData);
		} catch (RuntimeException e) {
			return 0;
		}
	}
	
	/**
	 * Looks the video up by its path and updates the given model in place; unlike queryMediaStore
	 * it does not fall back to file metadata for a zero duration, and the listener receives null
	 * when no row matches.
	 */
	public static void refreshVideo(Context context, VideoModel video,
			VideoLoadListener loadListener) {
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Video.Media.DATA + "=?", new String[] { video.path }, null);

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToNext()) {

				String id = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
				String title = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
				String mimeType = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
				long duration = cursor.getInt(cursor
						.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
				long size = cursor.getLong(cursor
						.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));

				video.title = title;
				video.mimeType = mimeType;
				video.duration = (int) duration;
				video.size = size;
				video.originalId = id;
				Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
				video.uri = uri;
				video.enabled = size < ImageConfig.maxVideoSize && duration < ImageConfig.maxVideoDuration;
				if (loadListener != null) {
					loadListener.onVideoLoaded(video);
				}
			}
			cursor.close();
		} else {
			if (cursor != null) {
				cursor.close();
			}
			if (loadListener != null) {
				loadListener.onVideoLoaded(null);
			}
		}
	}
	
	private void initGrid(View parentView) {
		gridView = (GridView) parentView.findViewById(ResourceIds.ViewIds.videoGrid);
		// The column count is fixed when the view attaches: 4 in landscape, 3 otherwise.
		int gridViewColumns = AppContext.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : 3;
		gridView.setNumColumns(gridViewColumns);
	}


	@Override
	protected void configure(PageOptions options) {
		super.configure(options);
		options.layoutRes = ResourceIds.LayoutIds.videoPicker;
	}
	
	/**
	 * Only paths.size() is used; the loop walks allVideos itself, whose length matches because
	 * both were filled in the same loop.
	 */
	private void groupByFolder(ArrayList<String> paths) {
		ArrayList<String> folders = new ArrayList<String>();
		videosByFolder = new HashMap<Integer, ArrayList<VideoModel>>();
		for (int i = 0; i < paths.size(); i++) {
			String path = allVideos.get(i).path;

			// Example: "/sdcard/DCIM/Camera/a.mp4" gives parent "/sdcard/DCIM/Camera" and leaf
			// "Camera"; folders are told apart by the full parent path, so two directories with
			// the same last segment become two entries with the same name.
			int length = path.lastIndexOf("/");
			String parent = path.substring(0, length);
			String leaf = parent.substring(parent.lastIndexOf("/") + 1);

			if (!folders.contains(parent)) {
				folderNames.add(leaf);
				folders.add(parent);
			}

			int index = folders.indexOf(parent);
			if (videosByFolder.containsKey(index)) {
				videosByFolder.get(index).add(allVideos.get(i));
			} else {
				ArrayList<VideoModel> videos = new ArrayList<VideoModel>();
				videos.add(allVideos.get(i));
				videosByFolder.put(index, videos);
			}
		}
		
		// Keeps each folder's disabled videos at its end, in the same order as in allVideos.
		for (int j = 0, len = folderNames.size(); j < len; j++) {
			ArrayList<VideoModel> subVideos = videosByFolder.get(j);
			moveUnplayableToEnd(subVideos);
		}
	}
	
	/**
	 * Example with enabled A, D and disabled B, C in the order A B C D: B is removed at index 1, j
	 * steps back so C, now at index 1, is checked and removed too, leaving A D, and then B C are
	 * appended to give A D B C.
	 */
	private static void moveUnplayableToEnd(ArrayList<VideoModel> list) {
		ArrayList<VideoModel> tempArray = new ArrayList<VideoModel>();
		for (int j = 0; j < list.size(); j++) {
			if(!list.get(j).enabled){
				tempArray.add(list.remove(j));
				j--;
			}
		}
		list.addAll(tempArray);
		tempArray.clear();
	}

	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
		// The listener reached through MSG_CLOSE received this same list object, so clearing it
		// here also empties it for anyone still holding it.
		if (selectedVideos != null) {
			selectedVideos.clear();
			selectedVideos = null;
		}
		if (allVideos != null) {
			allVideos.clear();
			allVideos = null;
		}
	}

	@Override
	public void onShow(Context context) {
		super.onShow(context);
	}
	
	@Override
	public void onHide(Context context) {
		super.onHide(context);
	}

	@Override
	public void onItemAction(ListItem item, int action, Object model) {
		VideoModel video = (VideoModel) model;
		switch (action) {
		case 0: // item body clicked
			if (!video.enabled) {
				// Limits are shown in whole units by integer division: for example, 300000 gives 5
				// minutes and 52428800 bytes gives 50.
				StringFormatter.showToast(StringFormatter.format(AppContext.getContext().getString(ResourceIds.StringIds.videoLimitFormat), ImageConfig.maxVideoDuration/60000, ImageConfig.maxVideoSize/1024/1024));
			}else {
				// The observers let the preview dialog's "kt_video_selected_ok" notification reach
				// handleNotification; the dialog gets the video, one VideoSelectLayer and the
				// logged-in user.
				NotificationCenter.addObserver(this, "kt_video_selected_ok");
				NotificationCenter.addObserver(this, "kt_more_image_selected_back");
				HashMap<String, Object> paramObjects = new HashMap<String, Object>();
				paramObjects.put("KTVideo", video);
				ArrayList<KTVideoPlayer.VideoLayer> layers = new ArrayList<KTVideoPlayer.VideoLayer>();
				VideoSelectLayer layer = new VideoSelectLayer();
				layers.add(layer);
				paramObjects.put("layers", layers);
				UserModel user = LoginManager.getLoginUser();
				paramObjects.put("creator", user);
				PageUtils.showVideoDialog(null, paramObjects, this);
			}
			break;
		case 1: // selection toggled
			// Membership is read before clearing, so tapping the selected video deselects it and
			// tapping another video replaces the selection.
			boolean contains = selectedVideos.contains(video);

			if (!selectedVideos.isEmpty()) {
				// i is never advanced: each remove(0) shifts the list, so the loop drains it and
				// unmarks each cell still present in the grid.
				for (int i = 0; i < selectedVideos.size();) {
					VideoModel v = selectedVideos.remove(i);
					ListItem cellItem = gridAdapter.findItem(v.originalId);
					if (cellItem != null) {
						// mark as unselected
						cellItem.onEvent(2, 0, null);
					}
				}
			}
			
			if (!contains) {
				selectedVideos.add(video);
				ListItem cellItem = gridAdapter.findItem(video.originalId);
				if (cellItem != null) {
					// mark as selected
					cellItem.onEvent(3, 0, null);
				}
			}

			gridAdapter.notifyDataSetChanged();
			// Checks the done-button condition again, so the button follows whether a video is now
			// selected.
			refreshCondition.notifyObservers();
			break;

		default:
			break;
		}
	}
	
	@Override
	public void handleNotification(Notification notification) {
		super.handleNotification(notification);
		if (notification.matches("kt_video_selected_ok")) {
			VideoModel video = (VideoModel) notification.data;
			// A confirmation from the preview replaces the selection with that single video and
			// sends it to the listener at once.
			selectedVideos.clear();
			selectedVideos.add(video);
			updateGlobalClose();
		}
	}
	
	@Override
	public void onFinish(Context context) {
		// Finishing is skipped while selectionDisabled is set, and the same flag hides the back
		// button.
		if (!selectionDisabled) {
			super.onFinish(context);
		}
	}

	/**
	 * Must stay 0 to match the extra == 0 check in onFolderSelected.
	 */
	private static final int				MENU_ID_FOR_ALL_VIDEOS	= 0;

	/**
	 * What codes for messages to the UI handler, sent by the load task and by updateGlobalClose.
	 */
	private static final int				MSG_LOAD_VIDEOS_DONE	= 0;
	private static final int				MSG_LOAD_VIDEOS_NO_SD	= 1;
	private static final int				MSG_LOAD_VIDEOS_FAILED	= 2;
	private static final int				MSG_CLOSE				= 3;

	@Override
	public boolean handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case MSG_LOAD_VIDEOS_DONE:
			unblockInput();
			showContainer();
			if (allVideos.size() > 0) {
				showVideos(allVideos);
			}
			break;
		case MSG_LOAD_VIDEOS_FAILED:
			unblockInput();
			StringFormatter.showToast(ResourceIds.StringIds.noVideosFound);
			break;
		case MSG_LOAD_VIDEOS_NO_SD:
			unblockInput();
			StringFormatter.showToast(ResourceIds.StringIds.noExternalStorage);
			break;
		case MSG_CLOSE:
			if (videoRequestListener != null) {
				// msg.obj is the selectedVideos list posted by updateGlobalClose;
				// showWithoutAnimation runs next whether or not a listener is set.
				videoRequestListener.onVideosSelected((ArrayList<VideoModel>) msg.obj);
			}
			showWithoutAnimation(getAppContext());
			break;
		default:
			break;
		}
		return false;
	}
}
