/*
 * Shows a list of images full screen in a swipeable pager and, outside preview mode, lets the user
 * pick up to a set number of them. Images come from the page parameters, and the start index and
 * mode flags come from the intent. Each page loads its bitmap from a local path, a URL or raw
 * bytes, and caches it by page index so the save button can write the visible image to external
 * storage. The selection list is edited in place by the select button and is handed back through a
 * notification when the user leaves by back, OK or finish.
 */
package com.elmetia.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapCallback;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.ImageModel;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import com.elmetia.tools.DateFormatter;
import com.elmetia.tools.StringFormatter;
import com.elmetia.widget.YoMoveImage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * 全屏预览大图页面
 */
public class ImagePreviewPage extends PageController {
    
    /**
     * Images shown by the pager, taken from the "image_urls" parameter; the constructor reads its
     * size at once, so that parameter must be present.
     */
    private List<ImageModel> imageList;
    /**
     * Starting page index from the intent; a negative value is raised to 0.
     */
    private int position;
    /**
     * True hides the OK button, count and bottom bar and keeps the bottom bar hidden when the
     * title bar is toggled back on.
     */
    private boolean isPreview;
    /**
     * When true in preview mode, bindViews leaves the save button's visibility as the layout sets
     * it.
     */
    private boolean fromOwnTopic;
    private ViewPager viewPager;
    private int imageCount;
    private ImageView backButton;
    private ImageView okButton;
    private ImageView saveButton;
    private TextView pageIndicator;
    
    private ImageView selectButton;    //点击选中
    private TextView selectedCountText;    //选中数目
    private ArrayList<ImageModel> selectedImages;  //选中的集合
    private int selectMaxCount;    //最多选中数目
    /**
     * Fallback for selectMaxCount when the intent carries no "image_select_max_count".
     */
    private int defaultMaxCount = ImageConfig.maxImages;
    
    private FrameLayout titleBar;
    private FrameLayout bottomBar;
    
    /**
     * 完整大图缓存
     */
    HashMap<Integer, Bitmap> bitmapCache;

    public ImagePreviewPage(Context context, Intent intent, HashMap<String, Object> paramObjects) {
        super(context, intent, paramObjects);
        imageList = (List<ImageModel>) paramObjects.get("image_urls");
        position = intent.getIntExtra("image_postion", 0);
        if (position < 0) {
            position = 0;
        }
        isPreview = intent.getBooleanExtra("image_isPreview", true);
        fromOwnTopic = intent.getBooleanExtra("image_from_own_topic", false);
        imageCount = imageList.size();
        selectMaxCount = intent.getIntExtra("image_select_max_count", defaultMaxCount);
        // The selection is copied into a new list, so adding and removing never touches the
        // caller's list; the copy is what the notifications send back.
        List<ImageModel> mySelectList = (List<ImageModel>) paramObjects.get("selected_image_urls");
        selectedImages = new ArrayList<ImageModel>();
        if (mySelectList != null) {
            selectedImages.addAll(mySelectList);
        }
        bitmapCache = new HashMap<Integer, Bitmap>();
    }

    @Override
    protected void configure(PageOptions options) {
        super.configure(options);
        options.layoutRes = ResourceIds.LayoutIds.imagePreview;
    }

    @Override
    protected void onViewAttached(Context context, View parentView) {
        super.onViewAttached(context, parentView);
        // Views must be bound before listeners and the pager are set up, since both read the bound
        // fields.
        bindViews(parentView);
        setupListeners();
        setupViewPager();
    }

    private void bindViews(View parentView) {
        viewPager = (ViewPager) parentView.findViewById(ResourceIds.ViewIds.imagePager);
        backButton = (ImageView) parentView.findViewById(ResourceIds.ViewIds.backButton);
        okButton = (ImageView) parentView.findViewById(ResourceIds.ViewIds.okButton);
        saveButton = (ImageView) parentView.findViewById(ResourceIds.ViewIds.saveButton);
        selectButton = (ImageView) parentView.findViewById(ResourceIds.ViewIds.selectButton);
        pageIndicator = (TextView) parentView.findViewById(ResourceIds.ViewIds.pageIndicator);
        selectedCountText = (TextView) parentView.findViewById(ResourceIds.ViewIds.selectedCount);
        titleBar = (FrameLayout) parentView.findViewById(ResourceIds.ViewIds.titleBar);
        bottomBar = (FrameLayout) parentView.findViewById(ResourceIds.ViewIds.bottomBar);
        // Only preview mode changes visibility here; in pick mode the layout's own defaults stand.
        if (isPreview) {
            okButton.setVisibility(View.GONE);
            selectedCountText.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            if (!fromOwnTopic) {
                saveButton.setVisibility(View.VISIBLE);
            }
        }
    }
    
    private void setupListeners() {
        // Sets the count, the select button's state and the "n/total" indicator for the starting
        // page; for position 2 of 5 the indicator reads "3/5".
        selectedCountText.setText("" + selectedImages.size());
        boolean isChecked = selectedImages.contains(imageList.get(position));
        selectButton.setSelected(isChecked);
        pageIndicator.setText((position + 1) + "/" + imageCount);
        backButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Back and OK differ only in the notification name, so a listener can tell a
                // cancel from a confirm while still getting the current selection.
                Notification notification = new Notification("kt_more_image_selected_back");
                notification.data = selectedImages;
                NotificationCenter.post(notification);
                if (!isDestroyed()) {
                    getControllerManager().pop(getAppContext());
                }
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Notification notification = new Notification("kt_more_image_selected_ok");
                notification.data = selectedImages;
                NotificationCenter.post(notification);
                if (!isDestroyed()) {
                    getControllerManager().pop(getAppContext());
                }
            }
        });
        selectButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Uses the pager's current item rather than the outer position field, which only
                // holds the starting page.
                int position = viewPager.getCurrentItem();
                boolean isHave = selectedImages.contains(imageList.get(position));
                // The button's selected state drives the toggle. When unselected, an image not yet
                // chosen is added only if the limit allows: with a maximum of 9 and 9 already
                // chosen, 9 <= 9 shows the limit toast and nothing is added. When selected, the
                // image is removed if present and the button cleared.
                if (!selectButton.isSelected()) {
                    if (!isHave) {
                        if (selectMaxCount <= selectedImages.size()) {
                            StringFormatter.showToast(StringFormatter.format(AppContext.getContext().getString(ResourceIds.StringIds.selectLimitReached), selectMaxCount));
                            selectButton.setSelected(false);
                            return;
                        } else {
                            selectedImages.add(imageList.get(position));
                            selectButton.setSelected(true);
                        }
                    }
                } else {
                    if (isHave) {
                        selectedImages.remove(imageList.get(position));
                    }
                    selectButton.setSelected(false);
                }
                selectedCountText.setText("" + selectedImages.size());
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an image whose load has finished is in the cache, so tapping save on a page
                // still loading does nothing.
                final Bitmap currentShowBitmap = bitmapCache.get(viewPager.getCurrentItem());
                if (currentShowBitmap != null) {
                    // JPEG encoding and file writing run on the shared bitmap thread pool, off the
                    // main thread.
                    BitmapUtil.getThreadPool().execute(new Runnable() {

                        @Override
                        public void run() {
                            boolean sdcardAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
                            if (sdcardAvailable) {
                                // A non-null result is the directory the file went into, which is
                                // shown to the user in the success toast.
                                String msg = saveImageToSdcard(BitmapUtil.bitmapToJpeg(currentShowBitmap));
                                if (msg != null) {
                                    StringFormatter.showToast(StringFormatter.format(AppContext.getContext().getString(ResourceIds.StringIds.imageSavedTo), msg));
                                } else {
                                    StringFormatter.showToast(AppContext.getContext().getResources()
                                            .getString(ResourceIds.StringIds.imageSaveFailed));
                                }
                            } else 
                                StringFormatter.showToast(ResourceIds.StringIds.sdcardUnavailable);
                        }
                    });
                }
            }
        });
    }
    
    private void setupViewPager() {
        viewPager.setAdapter(new ImagePagerAdapter(imageList));
        viewPager.setCurrentItem(position);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The indicator uses the pager's current item, while the select state uses the
                // selected position passed in, so both follow the page just shown.
                pageIndicator.setText((viewPager.getCurrentItem() + 1) + "/" + imageCount);
                boolean isSelected = selectedImages.contains(imageList.get(position));
                selectButton.setSelected(isSelected);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    /**
     * 预览大图的Adapter
     */
    class ImagePagerAdapter extends PagerAdapter {
        private List<ImageModel> imageList;

        LayoutInflater inflater;

        /**
         * Maps page index to the inflated view so destroyItem can remove the right view by index
         * instead of using the object argument.
         */
        HashMap<Integer, View> viewCache;

        public ImagePagerAdapter(List<ImageModel> myImagePathList) {
            imageList = myImagePathList;
            inflater = ((Activity) AppContext.getContext()).getLayoutInflater();
            inflater = LayoutInflater.from(AppContext.getContext());
            viewCache = new HashMap<Integer, View>();
        }

        @Override
        public int getCount() {
            return imageList.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself, so identity comparison is enough.
            return arg0 == arg1;
        }

        @Override
        public int getItemPosition(Object object) {
            int pos = super.getItemPosition(object);
            return pos;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(viewCache.get(position));
            viewCache.remove(position);
            bitmapCache.remove(position);
        }

        @Override
        public Object instantiateItem(View container, final int position) {
            View t = inflater.inflate(ResourceIds.LayoutIds.imagePreviewItem, null);
            final YoMoveImage image = (YoMoveImage) t.findViewById(ResourceIds.ViewIds.previewImage);
            // Dragging is turned off on each page image before it is loaded.
            image.dragEnabled = false;
            loadImage(image, imageList.get(position), position);
            ((ViewPager) container).addView(t);
            viewCache.put(position, t);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on any page toggles the title bar with an animation; the bottom bar
                    // hides with it but only reappears when not in preview mode.
                    boolean isVis = titleBar.getVisibility() == View.VISIBLE ? true : false;
                    if (isVis) {
                        // 隐藏
                        Animation animationTitle = AnimationUtils.loadAnimation(AppContext.getContext(), ResourceIds.AnimRes.titleBarHide);
                        titleBar.startAnimation(animationTitle);
                        titleBar.setVisibility(View.GONE);
                        
                        bottomBar.setVisibility(View.GONE);
                    } else {
                        // 显示
                        Animation animationTitle = AnimationUtils.loadAnimation(AppContext.getContext(), ResourceIds.AnimRes.titleBarShow);
                        titleBar.startAnimation(animationTitle);
                        titleBar.setVisibility(View.VISIBLE);
                        
                        if(!isPreview){
                            bottomBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            return t;
        }
    }

    /**
     * 加载大图
     */
    private void loadImage(final YoMoveImage moveImage, final ImageModel image, final int position) {
        // Sources are tried in order: local path, then URL, then raw bytes; if all are empty the
        // image is only cleared and no loading view is shown.
        final byte[] imageData = image.data;
        final String imagePath = image.path;
        final String imageUrl = image.url;
        // Clears whatever a reused view last displayed before the new load starts.
        moveImage.setImageBitmap(null);
        if (!TextUtils.isEmpty(imagePath)) {
            showLoading();
            BitmapUtil.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // Decoding happens on the pool thread with 1024 by 1024 passed as the size
                    // bounds, and the result is posted to the main looper inside the message's obj
                    // field.
                    final Bitmap myBitmap = BitmapUtil.optimizeBitmap(imagePath, 1024, 1024);
                    // 在主线程更新UI
                    new Handler(Looper.getMainLooper(), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // Results that arrive after the page is destroyed are dropped without
                            // touching views or the cache.
                            if (!isDestroyed()) {
                            hideLoading();
                            Bitmap bitmap = (Bitmap) msg.obj;
                            // A null bitmap is stored too, so the save button finds nothing to
                            // write and the failure drawable is shown instead.
                            bitmapCache.put(position, bitmap);
                            if (bitmap == null) {
                                // 加载本地图失败
                                Drawable drawable = getAppContext().getResources().getDrawable(ResourceIds.DrawableIds.imageLoadFailed);
                                moveImage.setImageDrawable(drawable);
                            } else {
                                KTLog.d("AcmeScreenshot", "Preview screenshot,size=" + bitmap.getWidth() + "x" + bitmap.getHeight());
                                moveImage.setImageBitmap(bitmap);
                            }
                            moveImage.resetZoom(true);
                            }
                            return false;
                        }
                    }).obtainMessage(0, myBitmap).sendToTarget();
                }
            });
        } else if (!TextUtils.isEmpty(imageUrl)) {
            showLoading();
            // The remote request asks for a 768 by 1024 variant built from the stored URL.
            String url = StringFormatter.buildImageUrl(imageUrl, 768, 1024);
            com.elmetia.bitmap.BitmapManager.getBitmapConfig().load(url, new BitmapCallback() {
                @Override
                public void onLoadFailed(String destination) {
                    // Failure is routed into the completion path with a null bitmap, so both cases
                    // are handled in one place.
                    onLoadComplete(destination, null);
                }
                
                @Override
                public void onLoadComplete(String destination, Bitmap bitmap) {
                    if (!isDestroyed()) {
                            // Unlike the local branches, a failed remote load shows a toast and
                            // closes the whole page.
                            if (bitmap != null) {
                                hideLoading();
                                moveImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                bitmapCache.put(position, bitmap);
                                moveImage.setImageBitmap(bitmap);
                                moveImage.resetZoom(true);
                            } else {
                                StringFormatter.showToast(ResourceIds.StringIds.imageLoadFailed);
                                getControllerManager().pop(AppContext.getContext());
                        }
                    }
                }
            });
        } else if (imageData != null) {
            showLoading();
            BitmapUtil.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // Raw bytes are decoded at full size with no size limit, and the result goes
                    // back to the main thread the same way as the path branch.
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                    // 在主线程更新UI
                    new Handler(Looper.getMainLooper(), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            if(!isDestroyed()){
                                hideLoading();
                            Bitmap bitmap = (Bitmap) msg.obj;
                            bitmapCache.put(position, bitmap);
                            if (bitmap == null) {
                                Drawable drawable = getAppContext().getResources().getDrawable(ResourceIds.DrawableIds.imageLoadFailed);
                                moveImage.setImageDrawable(drawable);
                            } else {
                            KTLog.d("AcmeScreenshot", "Preview screenshot,size=" + bitmap.getWidth() + "x" + bitmap.getHeight());
                            moveImage.setImageBitmap(bitmap);
                            }
                            moveImage.resetZoom(true);
                            }
                            return false;
                        }
                    }).obtainMessage(0, bitmap).sendToTarget();
                }
            });
        }
    }
    
    /**
     * 标记正在加载中。
     */
    private void showLoading() {
        // One loading view serves the whole page, not each pager item.
        getRootView().findViewById(ResourceIds.ViewIds.loadingView).setVisibility(View.VISIBLE);
    }

    /**
     * 取消标记正在加载中。
     */
    private void hideLoading() {
        getRootView().findViewById(ResourceIds.ViewIds.loadingView).setVisibility(View.GONE);
    }
    
    @Override
    public void onDestroy(Context context) {
        // Drops cached bitmaps and lists before the parent's teardown runs.
        bitmapCache.clear();
        bitmapCache = null;
        imageList = null;
        imageCount = 0;
        position = 0;
        selectedImages = null;
        super.onDestroy(context);
    }

    @Override
    public int[] getClickableIds() {
        return null;
    }

    @Override
    public void onClick2(View view) {
    }
    
    @Override
    public void onFinish(Context context) {
        // Finishing reports the selection with the same back notification name as the back button.
        Notification notification = new Notification("kt_more_image_selected_back");
        notification.data = selectedImages;
        NotificationCenter.post(notification);
        if (!isDestroyed()) {
            getControllerManager().pop(getAppContext());
            super.onFinish(context);
        }
    }
    
    /**
     * Builds the target as the external storage directory plus "/elmetia/save/<package>/" and a
     * name from "elmetia_img_" plus the formatted current time and ".jpg"; a null package name
     * becomes the text "null" in the path.
     */
    private String saveImageToSdcard(byte[] data) {
        // 判断sd卡是否存在
        String fileName = null;
        File sdCardDir = Environment.getExternalStorageDirectory();
        if (sdCardDir != null) {
            long myDateNow = System.currentTimeMillis();
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(myDateNow);
            String bundle = getPackageNameSafely();
            fileName = writeImageFile(data, sdCardDir + "/elmetia/save/"+bundle+"/",
                    "elmetia_img_" + DateFormatter.format(getAppContext(), c.getTime()) + ".jpg");
        }
        return fileName;
    }

    /**
     * Creates the directory when absent, writes the bytes in one go and asks the media scanner to
     * index the new file. It returns the directory, not the full file path, and returns null on
     * any exception.
     */
    private String writeImageFile(byte[] bitmapArray, String dir, String imageName) {
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            File fileDir = new File(dir);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
            String filename = dir + imageName;
            File file = new File(filename);
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(bitmapArray);
            AppContext.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://"+filename)));
            return dir;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Both streams are closed in the finally block whatever the outcome, and each close
            // failure is only logged.
            if (bos != null)
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (fos != null)
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }
    
    /**
     * Returns the app's package name, or null if any step of the package lookup throws.
     */
    private String getPackageNameSafely() {
        Context mContext = AppContext.getContext();
        String bundle;
        try {
            bundle = mContext.getPackageName();
            String version = mContext.getPackageManager().getPackageInfo(bundle, 0).versionName;
            int buildNumber = mContext.getPackageManager().getPackageInfo(bundle, 0).versionCode;
        } catch (Exception e) {
            bundle = null;
        }
        return bundle;
    }
}
