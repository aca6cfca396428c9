/*
 * Hosts the redemption pages in a dialog whose back key pops the top page from the shared
 * ControllerManager instead of closing the dialog. Closing or detaching clears
 * RedemptionDialogManager.dialog, which show checks before opening a new dialog.
 */
package com.elmetia.t.redemption;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanvotec.util.DensityUtil;
import com.elmetia.core.ui.BaseDialog;
import com.elmetia.widget.ControllerManager;

/**
 * 兑换主页面的dialog
 */
public class RedemptionDialog extends BaseDialog {
    private ControllerManager dialogManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    public RedemptionDialog(Context context, ControllerManager dialogManager) {
        super(context);
        this.dialogManager = dialogManager;
    }

    @Override
    public void onBackPressed() {
        // Back navigation is delegated to the page stack, so leaving the first page depends on how
        // popController handles an empty stack.
        dialogManager.popController(getContext());
    }

    @Override
    public void onDialogClosed(Context context) {
        // Closing runs the detach hook directly before dismissing, and both the close and detach
        // paths clear the static reference.
        super.onDetachedFromWindow();
        DensityUtil.dismissDialog(this);
        RedemptionDialogManager.dialog = null;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        RedemptionDialogManager.dialog = null;
    }
}
