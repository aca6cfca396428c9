package com.elmetia.t.redemption;

import com.elmetia.open.KTAccountManager;

/**
 * 兑换页面参数设置
 */
public class DialogSettings {
    public RedemptionDialog dialog;

    /**
     * Show the close button on this dialog.
     */
    public boolean showCloseButton = true;
    /**
     * Set if the user can close this dialog.
     */
    public boolean cancelable;
    /**
     * The skin of the dialog
     */
    public int skin;


    /**
     * The login result listener
     */
    public KTAccountManager.KTLoginListener loginListener;
}
