package com.lanvotec.net;

/**
 * Turns the parsed body (the "mime" object, e.g. a JSONObject; null when there is no usable body) into the models
 * the listeners get.
 */
public interface KTNetModelParser {
	boolean checkSuccess(KTNetRequest request, KTNetResponse response, Object mime);

	Object parseSuccessModel(KTNetRequest request, KTNetResponse response, Object mime);

	Object parseFailureModel(KTNetRequest request, KTNetResponse response, Object mime);
}
