package com.lanvotec.plugin.sns;

/**
 * The result of an SNS authorization: the authorized account and its user.
 */
public class KTSNSAccount {

	private final String snsType;
	private final String userId;
	private final KTSNSUser user;

	public KTSNSAccount(String snsType, String userId, KTSNSUser user) {
		this.snsType = snsType;
		this.userId = userId;
		this.user = user;
	}

	public String getUserId() {
		return userId;
	}

	public KTSNSUser toSNSUser() {
		return user != null ? user : new KTSNSUser(snsType, userId, null, null, null, null, 0);
	}
}
