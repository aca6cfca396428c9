/*
 * Static calls to three interstitial endpoints. query sends a placement point, while show and
 * click report an interstitial id together with its point. Each method builds a request through
 * NetRequestFactory with the caller's adapter, sends it, and returns the tag from sendRequest.
 */
package com.elmetia.interstial.api;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.core.ApiUrls;
import com.elmetia.model.InterstitialResult;
import com.elmetia.error.NetRequestFactory;

public class InterstitialApi {
	

	public static int query(String point,KTNetRequestAdapter l){
		KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/intersitial/query"), false, l);
		request.addParameter("point", point);
		// Only query sets a success class, so only its replies are parsed as InterstitialResult.
		// show and click set none.
		request.setSuccessClass(InterstitialResult.class);
		int tag = NetRequestFactory.sendRequest(request);
		return tag;
	}
	
	public static int show(String intersitail_id,String point,KTNetRequestAdapter l){
		KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/intersitial/show"), false, l);
		request.addParameter("intersitial_id", intersitail_id);
		request.addParameter("point", point);
		int tag = NetRequestFactory.sendRequest(request);
		return tag;
	}
	
	public static int click(String intersitail_id,String point,KTNetRequestAdapter l){
		KTNetRequest request =NetRequestFactory.createRequest(ApiUrls.buildUrl("game/intersitial/click"), false, l);
		request.addParameter("intersitial_id", intersitail_id);
		request.addParameter("point", point);
		int tag = NetRequestFactory.sendRequest(request);
		return tag;
	}
}
