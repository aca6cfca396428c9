package com.elmetia.core;

import com.elmetia.open.KTError;

/**
 * Callback types of the SDK's account calls that the public API does not publish.
 */
public class ElmeTiaAPIInternal {

	public interface OnResetPasswordListener {
		void onResetPasswordResult(boolean success, String email, KTError error);
	}
}
