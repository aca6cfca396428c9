/*
 * Opens and tears down the redemption dialog through static state: the current dialog, the lazily
 * created ControllerManager holding the page stack, and an observer for "kt.dismiss". show checks
 * that the feature is enabled and that no dialog is showing, posts the settings to a main-looper
 * handler so showWithSettings builds the dialog on the UI thread, and registers the observer.
 * showWithSettings pushes a RedemptionController carrying a close listener, sizes the frame to the
 * screen and wires the close button. dismiss removes the observer and calls reset.
 */
package com.elmetia.t.redemption;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.core.AppContext;
import com.elmetia.core.ui.ScreenInfo;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.model.AppConfig;
import com.elmetia.open.KTError;
import com.elmetia.res.ResourceIds;
import com.elmetia.widget.ControllerManager;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * 兑换页面manager
 */
public class RedemptionDialogManager {
    /**
     * Cleared by RedemptionDialog when it closes or detaches; show uses it to skip opening while a
     * dialog is showing.
     */
    static RedemptionDialog dialog;
    static Observer dismissObserver;

    /**
     * A new handler per call, bound to the main looper so the message runs on the UI thread
     * whichever thread calls show; the callback ignores what and requires obj to be
     * DialogSettings.
     */
    static private Handler createHandler() {
        return new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                showWithSettings((DialogSettings) msg.obj);
                return false;
            }
        });

    }

    private static ControllerManager viewManager;

    /**
     * Synchronized so concurrent first calls create a single manager; reset sets it back to null,
     * so the next show gets a new page stack.
     */
    public static synchronized ControllerManager getViewManager() {
        if (viewManager == null) {
            viewManager = new ControllerManager(AppContext.getContext());
        }

        return viewManager;
    }

    public static void show(int skin) {


        if (!AppConfig.isEnabled())
            return;

        if (dialog != null && dialog.isShowing()) {
            return;
        }

        DialogSettings settings = new DialogSettings();
        settings.showCloseButton = true;
        settings.cancelable = false;
        settings.skin = skin;

        Handler handler = createHandler();
        // Dialog creation is deferred to the main looper, so show returns before the dialog
        // exists.
        handler.sendMessage(handler.obtainMessage(1, settings));

        // Dismisses when a "kt.dismiss" notification arrives; data that is null or not a
        // Notification is ignored.
        dismissObserver = new Observer() {

            @Override
            public void update(Observable observable, Object data) {
                if (data != null && data instanceof Notification) {
                    Notification notification = (Notification) data;
                    if ("kt.dismiss".equals(notification.name)) {
                        dismiss();
                    }
                }
            }

        };

        NotificationCenter.addObserver(dismissObserver, "kt.dismiss");

    }

    public static void showWithSettings(DialogSettings settings) {
        Context context = AppContext.getContext();
        Resources res = context.getResources();
        // Aspect ratio is numerator over denominator; Float.valueOf forces float division, so
        // values 4 and 3 give about 1.33 instead of the integer 1.
        ScreenInfo.aspectRatio = res.getInteger(ResourceIds.IntegerIds.ratioNumerator) / Float.valueOf(res.getInteger(ResourceIds.IntegerIds.ratioDenominator));
        ScreenInfo.topMargin = res.getDimensionPixelSize(ResourceIds.DimenIds.screenPadding);
        ScreenInfo.tablet = false;
        ScreenInfo.update(context);

        // Read after ScreenInfo.update, so the size reflects the values just written.
        int width = ScreenInfo.screenRect.width();
        int height = ScreenInfo.screenRect.height();

        ControllerManager m = getViewManager();
        CloseListener colseListener = new CloseListener() {
            @Override
            public void onClose() {
                dismiss();
            }
        };
        // The close listener travels in this map into the first page and from there to the result
        // page, whose action button calls it.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("closedialog", colseListener);
        RedemptionController redemptionController = new RedemptionController(context, null, params);
        dialog = new RedemptionDialog(context, m);

        m.push(context, redemptionController, null, null);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        settings.dialog = dialog;
        // The context must be an Activity here, because the frame is inflated with its layout
        // inflater.
        ViewGroup fl = (ViewGroup) ((Activity) context).getLayoutInflater().inflate(ResourceIds.LayoutIds.dialogFrame, null);
        dialog.setContentView2(fl);


        final View closeButton = fl.findViewById(ResourceIds.ViewIds.dialogCloseButton);

        dialog.show();
        ViewGroup contentView = (ViewGroup) fl.findViewById(ResourceIds.ViewIds.dialogContent);
        // The manager's view may still be attached to a previous dialog, and a view can have only
        // one parent, so it is detached before being added to the new content.
        ViewGroup vg = (ViewGroup) m.getView().getParent();
        if (vg != null && vg.indexOfChild(m.getView()) != -1) {
            vg.removeView(m.getView());
        }
        contentView.addView(m.getView());

        ViewGroup.LayoutParams p = fl.getLayoutParams();
        // The frame is forced to the screen rect measured above.
        p.width = width;
        p.height = height;
        fl.setLayoutParams(p);

        if (settings.showCloseButton) {
            closeButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    dismiss();
                    // The login listener, when set, receives a failure with a KTError whose three
                    // fields all read "Cancelled".
                    if (settings.loginListener != null) {
                        String cancelled = "Cancelled";
                        KTError error = new KTError(cancelled, cancelled, cancelled);

                        settings.loginListener.onLoginResult(false, null, error);
                    }
                }
            });
        } else {
            closeButton.setVisibility(View.GONE);
        }

    }

    /**
     * Each step checks for null, so with nothing open this only clears viewManager; after it runs,
     * the next show builds a new manager and dialog.
     */
    public static void reset() {
        if (viewManager != null) {
            viewManager.release(AppContext.getContext());
        }
        if (dialog != null) {
            dialog.onDialogClosed(AppContext.getContext());
        }
        viewManager = null;

    }

    public static void dismiss() {
        // Removes the observer stored by the latest show, then releases the pages and closes the
        // dialog.
        NotificationCenter.removeObserver(dismissObserver);
        reset();
    }

    public interface CloseListener {
        void onClose();
    }
}
