/*
 * Builds and sends the two redeem-code requests: one checks that a code is valid and the other
 * claims it. Both parse the reply's "contents" list into KTRewardItem entries inside a Pagination.
 * Both return the tag from NetRequestFactory.sendRequest, which callers register with their page.
 * The result reaches the caller only through the adapter passed in.
 */
package com.elmetia.t.redeem;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.core.ApiUrls;
import com.elmetia.model.Pagination;
import com.elmetia.error.NetRequestFactory;
import com.elmetia.open.KTRewardItem;

/**
 * 礼包兑换api
 */
public class RedemptionApi {

    /**
     * 检查兑换码是否有效
     */
    public static int checkRedeemCode(String redeem_code, KTNetRequestAdapter runner) {
        KTNetRequest request = NetRequestFactory.createRequest(
                ApiUrls.buildUrl("game/redeem/check"),
                false,
                runner);
        request.addParameter("redeem_code", redeem_code);
        request.setSuccessObject(new Pagination("contents",KTRewardItem.class));
        request.setHttpMethod(1);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 兑换某兑换码
     */
    public static int useRedeemCode(String redeem_code, long time, KTNetRequestAdapter runner) {
        KTNetRequest request = NetRequestFactory.createRequest(
                ApiUrls.buildUrl("game/redeem/usage"),
                true,
                runner);
        request.addParameter("redeem_code", redeem_code);
        // The caller's send time goes out with the request; RedemptionResultController later
        // passes the same value to matchesTimestamp on the reply before it shows any rewards.
        request.addParameter("time", time);
        request.setHttpMethod(1);
        request.setSuccessObject(new Pagination("contents",KTRewardItem.class));
        return NetRequestFactory.sendRequest(request);
    }

}
