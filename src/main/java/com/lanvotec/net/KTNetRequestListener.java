package com.lanvotec.net;

/**
 * Gets the end of a request: the success model, or the failure model (req is null when the request could not even be built).
 */
public interface KTNetRequestListener {
	void onNetRequestComplete(KTNetRequest req, boolean success, Object successModel, Object failureModel);
}
