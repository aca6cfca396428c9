package com.elmetia.reward;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.core.ApiUrls;
import com.elmetia.core.RewardManager;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.data.model.RewardPagination;
import com.elmetia.error.NetRequestFactory;
import com.elmetia.open.KTRewardItem;
import com.elmetia.page.PageController;

/**
 * Claims the rewards of a message (share rewards, message box rewards).
 */
public class RewardApi {

	/**
	 * Claims the rewards of the message msgId ("game/rewards/request", needs login) and hands them to the game.
	 * When nobody is logged in it opens the login page and returns 0: the page asks again on "kt.login".
	 *
	 * @param silent false: the page's input is blocked while the request runs and a failure is shown
	 */
	public static int claimReward(final PageController page, String msgId, final boolean silent, final KTNetRequestAdapter listener) {
		if (!PageUtils.checkLogin(page)) {
			return 0;
		}
		if (!silent) {
			page.blockInput();
		}
		KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/rewards/request"), true, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object successModel, Object failureModel) {
				if (!silent) {
					page.unblockInput();
				}
				if (success) {
					RewardManager.getInstance().dispatchRewards(((RewardPagination) successModel).getItems());
				} else if (!silent) {
					PageUtils.showKTError(failureModel);
				}
				if (listener != null) {
					listener.onNetRequestComplete(req, success, successModel, failureModel);
				}
			}
		});
		request.addParameter("msg_id", msgId);
		request.setHttpMethod(1);
		request.setSuccessObject(new RewardPagination("contents", KTRewardItem.class));
		int tag = NetRequestFactory.sendRequest(request);
		page.addRequestTag(tag);
		return tag;
	}
}
