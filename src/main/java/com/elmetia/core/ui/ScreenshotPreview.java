/*
 * Shows a captured image full-screen as a page, plays a short shrink-and-return pulse on it, and
 * then closes the page by itself. The constructor takes the image location from the "image_path"
 * intent extra, which may be a file path String or a Uri. onViewAttached decodes it off the main
 * thread and hands the bitmap to the main looper for display. Once decoding fails or the animation
 * ends, the page is popped from the controller manager unless it is paused. onDestroy drops its
 * references and the shared bitmap cache.
 */
package com.elmetia.core.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.image.ImageLoader;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;

import java.util.HashMap;

/**
 * The snapshot preview
 */
public class ScreenshotPreview extends PageController {

    private ContentResolver resolver;
    /**
     * Typed Object because the extra may be a String or a Uri; any other type yields a null
     * bitmap, and the page closes.
     */
    private Object imagePath;

    public ScreenshotPreview(Context context, ContentResolver resolver, Intent intent, HashMap<String, Object> paramObjects) {
        super(context, intent, paramObjects);
        this.resolver = resolver;

        // With no extras, imagePath stays null; nothing is loaded and the page never closes by
        // itself.
        Bundle bunde = intent.getExtras();
        if (bunde != null) {
            imagePath = bunde.get("image_path");
        }
    }

    @Override
    protected void configure(PageOptions out) {
        super.configure(out);
        out.layoutRes = ResourceIds.LayoutIds.screenshotPreview;
    }

    @Override
    protected void onViewAttached(final Context context, View view) {
        super.onViewAttached(context, view);

        // Alpha 0xf5 (245 of 255) gives a nearly opaque black backdrop.
        view.setBackgroundColor(Color.argb(0xf5, 0, 0, 0));
        final ImageView image = (ImageView) view.findViewById(ResourceIds.ViewIds.screenshotImage);

        if (imagePath != null) {
            // Decoding runs on the shared BitmapUtil pool, limited to 1024 by 1024, which keeps
            // large images off the UI thread.
            BitmapUtil.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bmp;
                    if (imagePath instanceof String)
                        bmp = BitmapUtil.optimizeBitmap((String) imagePath, 1024, 1024);
                    else if (imagePath instanceof Uri)
                        bmp = BitmapUtil.optimizeBitmap(resolver, (Uri) imagePath, 1024, 1024);
                    else
                        bmp = null;

                    // The Handler is created on the worker thread but bound to the main looper, so
                    // handleMessage and every view update run on the UI thread.
                    Handler h = new Handler(Looper.getMainLooper(), new Handler.Callback() {

                        @Override
                        public boolean handleMessage(Message msg) {
                            Bitmap bitmap = (android.graphics.Bitmap) msg.obj;
                            if (bitmap == null) {
                                // A failed decode closes the page at once, except while it is
                                // paused.
                                if (!isPaused())
                                    getControllerManager().pop(context);
                                return false;
                            }

                            KTLog.d("LanvotecScreenshot", "Preview screenshot,size=" + bitmap.getWidth() + "x" + bitmap.getHeight());

                            image.setImageBitmap(bitmap);
                            // Scales to 96% width and 97% height around the centre over 500 ms;
                            // one reverse repeat brings it back, for about one second before
                            // onAnimationEnd.
                            ScaleAnimation animationScale = new ScaleAnimation(1f, 0.96f, 1f, 0.97f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                            animationScale.setDuration(500);
                            animationScale.setFillAfter(true);
                            animationScale.setRepeatCount(1);
                            animationScale.setRepeatMode(Animation.REVERSE);

                            animationScale.setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // After the pulse, the page closes itself unless it is paused.
                                    if (!isPaused())
                                        getControllerManager().pop(context);
                                }
                            });

                            image.setAnimation(animationScale);
                            animationScale.startNow();

                            return false;
                        }
                    });

                    // The bitmap, which may be null, is passed as msg.obj to the main-thread
                    // handler.
                    h.obtainMessage(0, bmp).sendToTarget();
                }
            });
        }

        // The container is shown right away, before the bitmap arrives, so the dark backdrop
        // appears first.
        showContainer();
    }

    @Override
    public void onDestroy(Context context) {
        // Drops the resolver and the path, and clears the shared BitmapManager cache, before the
        // base teardown runs.
        resolver = null;
        imagePath = null;
        com.elmetia.bitmap.BitmapManager.clearCache();
        super.onDestroy(context);
    }

    @Override
    public int[] getClickableIds() {
        // The page declares no clickable ids, which matches the empty onClick2 below.
        return null;
    }

    @Override
    public void onClick2(View v) {
    }


}
