/*
 * Holds a player's profile and ranking data as it is handed to the game, filled only through
 * setters. Only the nickname has a getter, and toString prints every field.
 */
package com.elmetia.open;

/**
 * A player as the game sees it (built from the SDK's user and ranking models).
 */
public class KTUser {
	private String userId;
	private String nickname;
	private String headerUrl;
	/**
	 * The score is kept as display text, while originScore keeps the number.
	 */
	private String score;
	private long rank;
	private String scoreTag;
	private long originScore;
	/**
	 * Kept apart from userId, matching the separate gameUserId argument of the game-user login
	 * callback.
	 */
	private String gameUserId;
	private int gender;
	private String city;
	private String birthday;
	/**
	 * Stored as given; no code in this class acts on it.
	 */
	private boolean needPresentNickname;

	public String getNickname() {
		return nickname;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setHeaderUrl(String headerUrl) {
		this.headerUrl = headerUrl;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public void setRank(long rank) {
		this.rank = rank;
	}

	public void setScoreTag(String scoreTag) {
		this.scoreTag = scoreTag;
	}

	public void setOriginScore(long originScore) {
		this.originScore = originScore;
	}

	public void setGameUserId(String gameUserId) {
		this.gameUserId = gameUserId;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public void setNeedPresentNickname(boolean needPresentNickname) {
		this.needPresentNickname = needPresentNickname;
	}

	@Override
	public String toString() {
		// Prints all twelve fields, including userId and gameUserId, with none masked.
		return "KTUser{userId=" + userId + ", nickname=" + nickname + ", gameUserId=" + gameUserId + ", headerUrl="
				+ headerUrl + ", gender=" + gender + ", city=" + city + ", birthday=" + birthday + ", score=" + score
				+ ", rank=" + rank + ", scoreTag=" + scoreTag + ", originScore=" + originScore
				+ ", needPresentNickname=" + needPresentNickname + "}";
	}
}
