/*
 * Lists the device's images from MediaStore on a worker thread, groups them by parent folder and
 * shows them in a grid. Results come back through getUiHandler messages to handleMessage: 0 for
 * loaded, 1 for nothing found, 3 for decoded picks. In crop mode a tap pushes ImageCropPage.
 * Otherwise the user toggles up to maxSelectCount images or goes through a preview page, and both
 * report back by notification to handleNotification. The static selectedImages and maxSelectCount
 * are reset by each constructor and shared with the grid items and the preview. Picks are
 * delivered to the PhotoPickListener, either as URIs only or with bitmaps decoded off the UI
 * thread.
 */
package com.elmetia.gallery;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.callback.PhotoPickListener;
import com.elmetia.cell.GridImageItem;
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
import com.elmetia.model.ImageModel;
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

/**
 * render the content of the ImagePicker
 *
 */
public class ImagePickerPage extends PageController implements ItemActionListener {

	/**
	 * Crop mode: one tap opens ImageCropPage, there is no confirm button, and selection marks are
	 * hidden.
	 */
	private boolean needCrop;
	private Context context;
	private GridView gridView;
	/**
	 * The list the grid currently shows, either allImages or one folder's list; preview positions
	 * are indexes into it.
	 */
	private ArrayList<ImageModel> currentImages;
	/**
	 * folder index -&gt; images in that folder
	 */
	private HashMap<Integer, ArrayList<ImageModel>> imagesByFolder;
	/**
	 * all valid photos
	 */
	private ArrayList<ImageModel> allImages;
	private boolean imagesLoaded;
	/**
	 * Static, so the constructor overwrites it for every picker, with imageMaxCount or 9.
	 */
	public static int maxSelectCount = 9;

	/**
	 * imagePath -&gt; imageId
	 */
	private HashMap<String, String> pathToIdMap;
	/**
	 * Static and re-created by each constructor; onDestroy clears it and sets it to null.
	 */
	public static ArrayList<ImageModel> selectedImages;
	/**
	 * Parallel to imagesByFolder: folderNames.get(i) names the folder under key i.
	 */
	private ArrayList<String> folderNames = new ArrayList<String>();
	private int selectedFolderIndex;
	private PhotoPickListener photoRequestListener;
	private boolean disableBack;
	private ArrayList<ImageModel> tempImages = new ArrayList<ImageModel>();

	private Validatable selectCondition;
	private ItemAdapter imageAdapter;

	private boolean onlyUri; // return uri only
	private boolean showSelectView = true;

	/**
	 * paramObjects is dereferenced without a null check, so callers must pass a map.
	 */
	public ImagePickerPage(Context context, Intent intent, HashMap<String, Object> paramObjects) {
		super(context, intent, paramObjects);
		getOptionsCopy().hideGlobalClose = true;
		photoRequestListener = (PhotoPickListener) paramObjects.get("photoRequestListener");
		if (paramObjects.containsKey("isShowSelectView")) {
			showSelectView = (Boolean) paramObjects.get("isShowSelectView");
		}
		if (paramObjects.containsKey("imageMaxCount")) {
			maxSelectCount = (Integer) paramObjects.get("imageMaxCount");
		} else {
			maxSelectCount = 9;
		}
		if (intent != null) {
			needCrop = intent.getBooleanExtra("need_crop", false);
			// Crop mode always hides the selection marks, whatever isShowSelectView said.
			if (needCrop) {
				showSelectView = false;
			}
			disableBack = intent.getBooleanExtra("disable_back", false);
			onlyUri = intent.getBooleanExtra("only_uri", false);
		}
		this.context = context;
		this.setManager(ControllerManager.getInstance());
		selectedImages = new ArrayList<ImageModel>();
	}

	@Override
	protected void configure(PageOptions options) {
		super.configure(options);
		options.layoutRes = ResourceIds.LayoutIds.imagePicker;
	}

	@Override
	protected View createView(Context context) {
		View view = super.createView(context);
		return view;
	}

	@Override
	protected View createTitlebar(Context context) {
		ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
		options.showBackButton = !disableBack;
		options.titleText = context.getResources().getString(ResourceIds.StringIds.allImages);
		// The folder menu opens only after the background scan has set imagesLoaded, since it
		// reads allImages and imagesByFolder.
		options.titleClickListener = new ThrottledClickListener() {

			@Override
			public void onSingleClick(View v) {
				if (imagesLoaded) {
					applyStatusBarMargin();
				}
			}
		};
		if (!needCrop) {
			// The id 1000000 is the same id onViewAttached looks up to enable or disable this
			// button.
			options.addButton(ResourceIds.DrawableIds.confirmIcon, new ThrottledClickListener() {

				@Override
				public void onSingleClick(View view) {
					updateGlobalClose();
				}
			}, 1000000, false);
		}
		return ToolbarFactory.inflateToolbar(context, this, options);
	}

	/**
	 * Hands the current selection to photoRequestListener. With onlyUri the list is copied and
	 * passed straight away; otherwise each image's bitmap is decoded on the thread pool and
	 * message 3 delivers the list on the UI thread.
	 */
	protected void updateGlobalClose() {
		int size = selectedImages.size();
		if (onlyUri) {
			ArrayList<ImageModel> images = new ArrayList<ImageModel>(size);
			images.addAll(selectedImages);
			photoRequestListener.onImagesPicked(images);
			showWithoutAnimation(getAppContext());
		} else {
			// decode the selected images off the UI thread
			final ArrayList<ImageModel> picked = new ArrayList<ImageModel>(selectedImages);
			BitmapUtil.getThreadPool().execute(new Runnable() {

				@Override
				public void run() {
					int len = picked.size();
					for (int i = 0; i < len; i++) {
						ImageModel image = picked.get(i);
						image.bitmap = BitmapUtil.optimizeBitmap(image.path, ImageConfig.maxImageSize, ImageConfig.maxImageSize);
					}
					getUiHandler().obtainMessage(3, picked).sendToTarget();
				}
			});
		}
	}

	/**
	 * Builds the folder menu under the title bar. Item 0 is all images and item i + 1 is folder i,
	 * matching selectFolder's numbering. Each item's tag holds the path of its first image, which
	 * bindIcon loads as the icon thumbnail.
	 */
	protected void applyStatusBarMargin() {
		Context context = getAppContext();
		final ActionMenu menu = new ActionMenu(context);
		MenuItemImpl item;
		int itemId = 0;
		item = new MenuItemImpl(context);
		item.setItemId(itemId++);
		item.setTitle(context.getResources().getString(ResourceIds.StringIds.allImages) + " (" + allImages.size() + ")");
		if (allImages.size() > 0) {
			item.setTag(allImages.get(0).path);
		}
		menu.add(item);
		int folderCount = imagesByFolder.size();
		for (int i = 0; i < folderCount; i++) {
			item = new MenuItemImpl(context);
			item.setItemId(itemId++);
			String name = folderNames.get(i);
			// Keys 0 to n-1 are contiguous because groupImagesByFolder uses the index in filePaths
			// as the key, and each folder list is created with one image, so get(0) has an
			// element.
			item.setTitle(name + " (" + imagesByFolder.get(i).size() + ")");
			item.setTag(imagesByFolder.get(i).get(0).path);
			menu.add(item);
		}
		final PopupMenuHelper.MenuOptions options = new PopupMenuHelper.MenuOptions();
		DialogConfig config=new DialogConfig();
		config.iconSize=getAppContext().getResources().getDimensionPixelSize(ResourceIds.DimenIds.menuIconSize);
		config.iconBinder = new DialogConfig.IconBinder() {

			@Override
			public void bindIcon(ImageView iconView, MenuItem menuItem) {
				MenuItemImpl item=(MenuItemImpl) menuItem;
				ImageLoader loader=new ImageLoader(iconView, com.elmetia.bitmap.BitmapManager.getBitmapConfig());
				loader.load((String)item.getTag(), ImageConfig.thumbnailSize, ImageConfig.thumbnailSize, iconView, true);
			}
		};
		options.config=config;
		options.menu = menu;
		View titlebar = getTitlebar();
		options.anchorView = titlebar;
		// Passes the current selection index to the menu.
		options.headerResId = selectedFolderIndex;
		options.listener = new ActionDialog.ActionListener() {

			@Override
			public void onItemChosen(ActionDialog dialog, android.view.MenuItem item) {
				if (selectedFolderIndex != item.getItemId()) {
					selectedFolderIndex = item.getItemId();
					options.headerResId = selectedFolderIndex;
					TextView tv = (TextView) getTitlebar().findViewById(ResourceIds.ViewIds.toolbarTitle);
					String title = (String) item.getTitle();
					// Cuts the count suffix at the first " (": "Camera (12)" becomes "Camera".
					title = (String) title.subSequence(0, title.indexOf(" ("));
					tv.setText(title);
					selectFolder(selectedFolderIndex, (String) item.getTitle());
				}
			}

			@Override
			public void onDismiss(ActionDialog dialog) {
				
			}
		};
		showPopupMenu(options);
	}

	/**
	 * select different folder 
	 * @param selectedIndex 0 for all images, otherwise folder index + 1
	 * @param title 
	 */
	void selectFolder(int selectedIndex, String title) {
		if (!isDestroyed()) {
			if (selectedIndex == 0) {
				currentImages = allImages;
				displayImages(allImages);
			} else {
				ArrayList<ImageModel> images = imagesByFolder.get(selectedIndex - 1);
				if (images.size() > 0) {
					currentImages = images;
					displayImages(images);
				}
			}
		}
	}

	/**
	 * A fresh adapter is built on every call. Selected images get the same event onItemAction
	 * sends on select, so their marks survive a folder switch. A null or empty list gives the
	 * adapter null items.
	 */
	private void displayImages(ArrayList<ImageModel> allImages) {
		int len = allImages == null ? 0 : allImages.size();
		ArrayList<ListItem> items = null;
		if (len > 0) {
			items = new ArrayList<ListItem>();
			for (ImageModel model : allImages) {
				GridImageItem item = new GridImageItem(this, model, showSelectView);
				items.add(item);
			}
		}
		gridView.setTag("ScrollListener");
		imageAdapter = new com.elmetia.core.ItemAdapter(getAppContext(), gridView, items);
		int count = selectedImages.size();
		for (int i = 0; i < count; i++) {
			ListItem item = imageAdapter.findItem(selectedImages.get(i).id);
			if (item != null) {
				item.onEvent(3, 0, null);
			}
		}
		gridView.setAdapter(imageAdapter);
	}

	@Override
	protected void onViewAttached(Context context, View parentView) {
		super.onViewAttached(context, parentView);
		initGridView(parentView);
		// Input stays blocked until handleMessage receives message 0 or 1 from the scan.
		blockInput();
		inflateContent(context);
		if (!needCrop) {
			ViewEnabler enabler = new ViewEnabler(parentView.findViewById(1000000));
			// Re-checked when onItemAction or handleNotification call notifyObservers. With marks
			// shown, the confirm button needs at least one pick; without marks it is always
			// enabled.
			selectCondition = new Validatable() {

				@Override
				public boolean isValid() {
					return showSelectView ? selectedImages.size() > 0 : true;
				}
			};
			enabler.addCondition(selectCondition);
			enabler.evaluate();
		}
	}

	/**
	 * Runs the MediaStore query on the thread pool and reports through getUiHandler: message 1
	 * when storage is not mounted or no rows come back, message 0 once allImages and the folders
	 * are built.
	 */
	private void inflateContent(final Context context) {
		BitmapUtil.getThreadPool().execute(new Runnable() {

			@Override
			public void run() {
				if (!Environment.getExternalStorageState().equals(
				/*
				 * getExternalStorageState() :get SD card's state MEDIA_MOUNTED:mounted state, is can read and
				 * writeMEDIA_MOUNTED_READ_ONLY:mounted state, can read only
				 */
						Environment.MEDIA_MOUNTED)) {
					getUiHandler().sendEmptyMessage(1);
				} else {
					String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
					Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);

					ArrayList<String> arrayListId = new ArrayList<String>();
					ArrayList<String> arrayListPath = new ArrayList<String>();
					ArrayList<Uri> uris = new ArrayList<Uri>();
					if (cursor != null) {
						Uri mUri = Uri.parse("content://media/external/images/media");
						int IDcolumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
						int dataColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
						pathToIdMap = new HashMap<String, String>();
						while (cursor.moveToNext()) {
							String imageId = cursor.getString(IDcolumnIndex);
							String fullPath = cursor.getString(dataColumnIndex);
							// Inserting at index 0 reverses cursor order: rows A, B, C end up as
							// C, B, A. The three lists stay parallel by index.
							arrayListId.add(0, imageId);
							arrayListPath.add(0, fullPath);
							pathToIdMap.put(fullPath, imageId);
							// The content URI is the external images base with the row id
							// appended.
							Uri uri = Uri.withAppendedPath(mUri, imageId);
							uris.add(0, uri);
						}
						cursor.close();
					}
					if (arrayListId.size() == 0 || arrayListPath.size() == 0) {
						getUiHandler().sendEmptyMessage(1);
					} else {
						allImages = new ArrayList<ImageModel>();
						int idCount = arrayListId.size();
						for (int i = 0; i < idCount; i++) {
							// create images
							ImageModel ktLocalImage = new ImageModel();
							ktLocalImage.id = arrayListId.get(i);
							ktLocalImage.path = arrayListPath.get(i);
							ktLocalImage.uri = uris.get(i);
							ktLocalImage.url = ktLocalImage.path;
							allImages.add(ktLocalImage);
						}
						groupImagesByFolder(arrayListPath);
						imagesLoaded = true;
						// The data is still built, but no message is sent to a page already
						// destroyed.
						if (!isDestroyed()) {
							getUiHandler().sendEmptyMessage(0);
						}
					}
				}
			}

		});
	}

	private void initGridView(View parentView) {
		gridView = (GridView) parentView.findViewById(ResourceIds.ViewIds.imageGrid);
		int gridViewColumns = 3;
		// Four columns in landscape, three otherwise.
		if (AppContext.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			gridViewColumns = 4;
		} else {
			gridViewColumns = 3;
		}
		gridView.setNumColumns(gridViewColumns);
	}

	/**
	 * groups the images by their parent folder
	 */
	private void groupImagesByFolder(ArrayList<String> list) {
		ArrayList<String> filePaths = new ArrayList<String>();
		imagesByFolder = new HashMap<Integer, ArrayList<ImageModel>>();
		for (int i = 0; i < list.size(); i++) {
			String fullPath = list.get(i);

			int end = fullPath.lastIndexOf("/");
			String trimLastStr = fullPath.substring(0, end);

			int start = trimLastStr.lastIndexOf("/");
			int firstStart = trimLastStr.indexOf("/");
			String fileName = trimLastStr.substring(start + 1);
			String fileSubPath = fullPath.substring(firstStart, end);
			// The two strings are equal only when the path starts with "/" (firstStart 0); any
			// other path is left out of every folder but stays in allImages.
			if (trimLastStr.equals(fileSubPath)) {
				if (!filePaths.contains(fileSubPath)) {
					folderNames.add(fileName);
					filePaths.add(fileSubPath);
				}
				int key = filePaths.indexOf(fileSubPath);
				if (imagesByFolder.containsKey(key)) {
					imagesByFolder.get(key).add(allImages.get(i));
				} else {
					ArrayList<ImageModel> images = new ArrayList<ImageModel>();
					images.add(allImages.get(i));
					imagesByFolder.put(key, images);
				}
			}
		}
	}

	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
		// The shared static list is emptied and set to null, so it is unusable until the next
		// constructor re-creates it.
		if (selectedImages != null) {
			selectedImages.clear();
			selectedImages = null;
		}
		if (allImages != null) {
			allImages.clear();
			allImages = null;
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
		final ImageModel image = (ImageModel)model;
		switch (action) {
		case 0: {
			// preview
			if (needCrop) {
				// The observer is registered just before the crop page opens, so its
				// kt_image_cropped post reaches handleNotification.
				NotificationCenter.addObserver(this, CropImageNotification);
				Intent intent = new Intent();
				intent.putExtra("image_path", image.path);
				ImageCropPage controller = new ImageCropPage(getAppContext(), intent, null);
				pushController(context, controller);
			} else {
				NotificationCenter.addObserver(this, ImagePickerPreviewNotification);
				NotificationCenter.addObserver(this, PreSelectImagesNotification);
				Intent intent = new Intent();
				HashMap<String, Object> params = new HashMap<String, Object>();
				intent.putExtra("image_isPreview", false);
				// The preview gets the tapped image's position in currentImages, the limit, and
				// both lists; it answers with either of the two notifications registered above.
				intent.putExtra("image_postion", currentImages.indexOf(image));
				intent.putExtra("image_select_max_count", maxSelectCount);
				params.put("image_urls", currentImages);
				params.put("selected_image_urls", ImagePickerPage.selectedImages);
				PageUtils.showImagePreview(intent, params, this);
			}
			break;
			}
		case 1: {
			// check & uncheck
			if (ImagePickerPage.selectedImages.size() == maxSelectCount && !ImagePickerPage.selectedImages.contains(model)) {
				StringFormatter.showToast(StringFormatter.format(AppContext.getContext().getString(ResourceIds.StringIds.maxImagesReached), new Object[]{maxSelectCount}));
				return;
			}
			if (ImagePickerPage.selectedImages.contains(image)) {
				selectedImages.remove(image);
				ListItem imageItem=imageAdapter.findItem(image.id);
				if(imageItem!=null){
					imageItem.onEvent(2, 0, null);
				}
			} else {
				ImagePickerPage.selectedImages.add(image);
				ListItem imageItem=imageAdapter.findItem(image.id);
				if(imageItem!=null){
					imageItem.onEvent(3, 0, null);
				}
			}
			imageAdapter.notifyDataSetChanged();
			// Re-evaluates the confirm button's enabled state after the selection changed.
			selectCondition.notifyObservers();
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * handles the results of the crop page and the preview page
	 * @param notification
	 */
	@Override
	public void handleNotification(Notification notification) {
		// Routes the three notifications this page registered for in onItemAction.
		super.handleNotification(notification);
		if (notification.matches(CropImageNotification)) {
			Bitmap bitmap = (Bitmap) notification.data;
			if (photoRequestListener != null) {
				ArrayList<ImageModel> images=new ArrayList<ImageModel>();
				// The cropped result is wrapped in a new ImageModel whose only field set is
				// bitmap.
				ImageModel temp = new ImageModel();
				temp.bitmap=bitmap;
				images.add(temp);
				photoRequestListener.onImagesPicked( images);
			}
			showWithoutAnimation(getAppContext());
		} else if (notification.matches(ImagePickerPreviewNotification)) {
			// The preview's confirm replaces the selection and delivers it at once through
			// updateGlobalClose.
			ArrayList<ImageModel> images = (ArrayList<ImageModel>) notification.data;
			selectedImages.clear();
			selectedImages.addAll(images);
			updateGlobalClose();
		} else if (notification.matches(PreSelectImagesNotification)) {
			// Returning from the preview: old marks are cleared, the preview's list is marked, and
			// it becomes the selection.
			ArrayList<ImageModel> images = (ArrayList<ImageModel>) notification.data;
			for (ImageModel image : selectedImages) {
				ListItem item = imageAdapter.findItem(image.id);
				if (item != null) {
					item.onEvent(2, 0, null);
				}
			}
			selectedImages.clear();
			for (ImageModel image : images) {
				ListItem item = imageAdapter.findItem(image.id);
				if (item != null) {
					item.onEvent(3, 0, null);
				}
			}
			selectedImages.addAll(images);
			imageAdapter.notifyDataSetChanged();
			selectCondition.notifyObservers();
		}
	}

	@Override
	public void onFinish(Context context) {
		// With disable_back the base finish is skipped, so finishing does nothing.
		if (!disableBack) {
			super.onFinish(context);
		}
	}

	/**
	 * Notification names; kt_image_cropped is the name ImageCropPage posts.
	 */
	private static final String CropImageNotification = "kt_image_cropped";
	private static final String ImagePickerPreviewNotification = "kt_more_image_selected_ok";
	private static final String PreSelectImagesNotification = "kt_more_image_selected_back";

	@Override
	public boolean handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		// Scan done: input is unblocked and the page shows all images.
		case 0:
			unblockInput();
			showContainer();
			if (allImages.size() > 0) {
				currentImages = allImages;
				displayImages(allImages);
			}
			break;
		case 1:
			// Nothing found: input is unblocked and a toast is shown, without calling
			// showContainer.
			unblockInput();
			StringFormatter.showToast(ResourceIds.StringIds.noImagesFound);
			break;
		case 3:
			// Message 3 carries the list whose bitmaps updateGlobalClose decoded.
			if (photoRequestListener != null) {
				photoRequestListener.onImagesPicked((ArrayList<ImageModel>) msg.obj);
			}
			showWithoutAnimation(getAppContext());
			break;
		}
		return false;
	}
}
