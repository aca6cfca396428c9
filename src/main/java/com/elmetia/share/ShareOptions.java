package com.elmetia.share;

import com.lanvotec.plugin.KTPluginExecutor;

/**
 * What a share posts and how the share menu behaves (see SnsShareUtils).
 */
public class ShareOptions {

	/** text typed by the player; wins over text and defaultText */
	public String customText;
	public String text;
	public String defaultText;
	public String title;
	/** the link shared; AppConfig.shareUrl when empty */
	public String url;
	public String imageUrl;
	public String thumbnailUrl;
	public String description;

	/** share of the game itself: the app icon stands for the image */
	public boolean isCampaign;
	/** Analytics event logged on success, with the target as "sns" */
	public String analyticsEvent;
	public String successNotification;
	public String tag;
	public String extra;

	/** ask the server for the share reward (GameApi.shareContent) after a successful post */
	public boolean requestReward;
	/** kind of the shared content: 0 topic, 1 collection */
	public int type;
	/** id of the shared topic or collection */
	public String contentId;

	/** the menu also offers the SNS that can invite friends */
	public boolean allowFriendInvite;
	public boolean plainShare;
	public boolean showAllPlatforms;
	public boolean autoClose;
	public boolean showCopyLink;
	public boolean showRepost;
	public boolean showSaveImage;

	/** told the plugin's result after the share's own handling */
	public KTPluginExecutor.Callback callback;
}
