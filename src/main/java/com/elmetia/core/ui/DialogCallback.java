/*
 * Lets holders of this interface set a dialog's content and report its closing.
 */
package com.elmetia.core.ui;

import android.content.Context;
import android.view.View;

public interface DialogCallback {
	public void setContentView2(View view);
	public void onDialogClosed(Context context);
}
