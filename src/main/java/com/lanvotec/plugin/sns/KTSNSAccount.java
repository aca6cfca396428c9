package com.lanvotec.plugin.sns;

/**
 * The result of an SNS authorization: the authorized account, its access token and its user.
 */
public class KTSNSAccount {

	private final String snsType;
	private final String userId;
	private final String accessToken;
	private final KTSNSUser user;

	public KTSNSAccount(String snsType, String userId, String accessToken, KTSNSUser user) {
		this.snsType = snsType;
		this.userId = userId;
		this.accessToken = accessToken;
		this.user = user;
	}

	public String getUserId() {
		return userId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public KTSNSUser toSNSUser() {
		return user != null ? user : new KTSNSUser(snsType, userId, null, null, null, null, 0);
	}
}
