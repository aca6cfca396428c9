package com.lanvotec.plugin.sns;

/**
 * A user of an SNS (the logged-in user or a friend) as an SNS plugin reports it.
 */
public class KTSNSUser {

	private final String snsType;
	private final String userId;
	private final String nickname;
	private final String avatarUrl;
	private final String largeAvatarUrl;
	private final String city;
	/** 0 unknown, 1 male, 2 female */
	private final int gender;

	public KTSNSUser(String snsType, String userId, String nickname, String avatarUrl, String largeAvatarUrl, String city, int gender) {
		this.snsType = snsType;
		this.userId = userId;
		this.nickname = nickname;
		this.avatarUrl = avatarUrl;
		this.largeAvatarUrl = largeAvatarUrl;
		this.city = city;
		this.gender = gender;
	}

	public String getSnsType() {
		return snsType;
	}

	public String getUserId() {
		return userId;
	}

	public String getNickname() {
		return nickname;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getLargeAvatarUrl() {
		return largeAvatarUrl;
	}

	public String getCity() {
		return city;
	}

	public int getGender() {
		return gender;
	}
}
