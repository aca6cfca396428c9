/*
 * Filters clicks so that a subclass's onSingleClick runs only when enough time has passed since
 * this listener's last click and, unless overridden, since the last click on any listener. Every
 * tap updates both timestamps, even a dropped one. With the 600 ms default, taps at 1000, 1500 and
 * 2200 ms fire at 1000, drop at 1500 and fire again at 2200.
 */
package com.elmetia.core.ui;

import android.os.SystemClock;
import android.view.View;

/**
 * <p>简化View的在短时间内重复点击的处理，让用户点击View时不必担心因为重复点击造成扰人的应用响应逻辑。</p>
 * <p>继承该监听器时，在保证运行在UI线程前提下可以随便写点击事件的逻辑，不用担心重复点击。
 * 比如弹出对话框，不用担心点击两下会弹出两次。弹出网络窗口，不用担心点击两下会发两次网络请求。</p>
 */
public abstract class ThrottledClickListener implements View.OnClickListener {

    /**
     * 重写以忽略全局点击间隔（200毫秒）。
     * 默认为false。
     * @return true - 忽略全局点击间隔。false - 全局间隔内的点击被消耗。
     */
    public boolean isRepeatClickAllowed(){
        return false;
    }

    private long lastClickTime;
    
    /**
     * 重写以提供间隔时长。
     * @return 两次点击的间隔时长（毫秒）。
     */
    public long getIntervalMillis(){
        return 600L;
    }

    @Override
    public final void onClick(View v) {
        long currentClickTime = SystemClock.uptimeMillis();
        long elapsedTime = currentClickTime - lastClickTime;
        long globalElapsedTime = currentClickTime - lastGlobalClickTime;
        lastClickTime = currentClickTime;
        lastGlobalClickTime = lastClickTime;
        if (elapsedTime > getIntervalMillis() &&
                (isRepeatClickAllowed() || globalElapsedTime > 200)) {
            onSingleClick(v);
        }
    }
    /**
     * Static, so every instance shares it; a click handled by one view blocks all others for 200
     * ms.
     */
    private static long lastGlobalClickTime;

    public abstract void onSingleClick(View v);
}
