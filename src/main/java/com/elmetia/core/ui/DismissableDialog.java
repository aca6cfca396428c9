/*
 * A dialog whose back key pops the top controller of a given ControllerManager instead of
 * dismissing. It observes the "kt.dismiss" notification and posts it when detached from its
 * window. On a matching notification it unregisters itself and closes through
 * DensityUtil.dismissDialog.
 */
package com.elmetia.core.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.DensityUtil;
import com.elmetia.widget.ControllerManager;

import java.util.Observable;
import java.util.Observer;

public class DismissableDialog extends BaseDialog implements Observer {
    private ControllerManager panelManager;

    public DismissableDialog(Context context, ControllerManager panelManager) {
        super(context);
        this.panelManager = panelManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This registration lasts until a matching "kt.dismiss" notification reaches update.
        NotificationCenter.addObserver(this, "kt.dismiss");
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back pops one controller and does not dismiss the dialog.
        panelManager.popController(getContext());
    }

    @Override
    public void onDialogClosed(Context context) {
        DensityUtil.dismissDialog(DismissableDialog.this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching posts the notification, so every DismissableDialog still registered closes
        // too.
        NotificationCenter.post("kt.dismiss");
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data != null && data instanceof Notification) {
            if (((Notification) data).matches("kt.dismiss")) {
                // Unregistering before closing keeps later posts from closing this dialog again.
                NotificationCenter.removeObserver(DismissableDialog.this);
                onDialogClosed(null);
            }
        }
    }
}
