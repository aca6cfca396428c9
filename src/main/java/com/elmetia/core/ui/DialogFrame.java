package com.elmetia.core.ui;

import android.content.Context;

/**
 * What a {@link FrameDialog} shows: it is told its dialog, and gets the dialog's back key.
 */
public interface DialogFrame {

	void attach(FrameDialog dialog);

	void onBack(Context context);
}
