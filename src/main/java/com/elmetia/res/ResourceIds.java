package com.elmetia.res;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

/**
 * The SDK's resource ids, loaded by name once at start ({@link #loadIds(Context)}).
 * A field stands for the resource named by the field in lower snake case (replyList and reply_list both
 * -> reply_list, FRAMEWORK_PAGE_LOADING -> framework_page_loading), of the type its nested class stands for
 * (TYPES). A field whose resource is missing stays 0.
 * The nested classes below hold the names the code uses, one class a resource type.
 */
public class ResourceIds {

	private static final String TAG = "ResourceIds";

	/** nested class -> resource type */
	private static final String[][] TYPES = {
		{"ViewIds", "id"}, {"LayoutIds", "layout"}, {"DrawableIds", "drawable"}, {"StringIds", "string"},
		{"EXT", "string"}, {"DimenIds", "dimen"}, {"ColorRes", "color"}, {"AnimRes", "anim"},
		{"IntegerIds", "integer"}, {"MenuIds", "menu"}, {"StyleIds", "style"}, {"XmlIds", "xml"},
		{"ArrayIds", "array"}, {"RawIds", "raw"}};

	public static void loadIds(Context context) {
		Resources res = context.getResources();
		String packageName = context.getPackageName();
		for (String[] kind : TYPES) {
			Class<?> nested;
			try {
				nested = Class.forName(ResourceIds.class.getName() + "$" + kind[0]);
			} catch (ClassNotFoundException e) {
				continue;
			}
			for (Field field : nested.getDeclaredFields()) {
				if (field.getType() != int.class || !Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				String name = resourceName(field.getName());
				int id = res.getIdentifier(name, kind[1], packageName);
				if (id == 0) {
					Log.w(TAG, "missing resource " + kind[1] + "/" + name + " (" + kind[0] + "." + field.getName() + ")");
				}
				try {
					field.setInt(null, id);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	/** replyList -> reply_list, FRAMEWORK_PAGE_LOADING -> framework_page_loading, reply_list stays. */
	static String resourceName(String fieldName) {
		return fieldName.replaceAll("([a-z0-9])([A-Z])", "$1_$2").replaceAll("([A-Z])([A-Z][a-z])", "$1_$2")
				.toLowerCase(Locale.US);
	}

	// ---- the names the code uses, by resource type ----

	/** id resources */
	public static class ViewIds {
		public static int account_edit_row, account_list_container, account_list_view, account_row, account_section;
		public static int accountNoticeText, action_button, actionArea, actionButton, actionButtonIcon, actionButtonText;
		public static int actionContainer, actionView, activity_content, activity_deeplink_button, activity_expand_button;
		public static int activity_icon, activity_notify_button, activity_reward_button, activity_time, activity_title;
		public static int activity_topic_button, addFriendButton, allRepliesButton, author_nickname, author_tag, authorAvatar;
		public static int avatar, avatar_image, avatar_row, avatarImage, backButton, badgeImage, badgeView, bannerIcon;
		public static int bannerReplyText, bannerRewardText, bannerShareButton, bannerText, bannerTime, bindIcon, bindingIcon;
		public static int bindTitle, bottomBar, center_play_button, chat_row, chat_target_action, chat_target_name, chatAvatar;
		public static int chatContent, chatImage, chatImageLayout, chatImageOverlay, chatInputField, chatLayout, chatNickname;
		public static int chatOverlay, chatPanelContainer, chatPanelToggle, chatSendButton, chatTargetLabel, chatTextLayout;
		public static int chatTime, chatVoiceClickLayout, chatVoiceContainer, chatVoiceDuration, chatVoiceIcon;
		public static int chatVoiceLayout, chatVoiceUnreadDot, chatWindowContent, checkBox, clearHistoryButton, clickableArea;
		public static int clickTarget, close_button, closeButton, collection_list, collectionBadge, collectionCounts;
		public static int collectionCover, collections_list, collectionsList, collectionSummary, collectionTitle;
		public static int commentButton, confirm_button, confirmButton, contactsEmpty, contactsFriends, contactsList;
		public static int container, content, content_list, contentContainer, contentOverlay, contentText, controls_layout;
		public static int count_layout, count_text, countryCodeButton, cover_view, coverFrame, coverImage, cropImage, cropMask;
		public static int cropTopSpace, current_time, defaultCover, deleteButton, deleteImage, dialogCloseButton;
		public static int dialogContent, distanceText, doneButton, draft_add_video, draft_content, draft_images;
		public static int draft_item_delete, draft_item_resend, draft_item_status, draft_item_text, draft_item_time;
		public static int draft_title, draft_video, drafts_empty, drafts_list, durationText, email_account, email_arrow;
		public static int email_id_login, email_label, email_login, email_password, email_phone_login, email_row, email_status;
		public static int email_verify_hint, emailText, emojiButton, emojiGrid, emojiKeyboardButton, emojiPageIndicator;
		public static int emojiPager, emojiSwitchButton, emojiText, empty_container, empty_image, emptyImage, emptyLayout;
		public static int emptyText, emptyView, end_view, errorLayout, errorText, errorView, expandReplies, extraText;
		public static int favorite_button, favoriteButton, feed_avatar, feed_container, feed_cover_image, feed_placeholder;
		public static int feed_text, feedAction, feedAvatar, feedContent, feedExtra, feedImage, feedImageGrid, feedReply;
		public static int feedSummary, feedTime, feedUserName, feedVideo, find_friends_button, follow_button, footer_text;
		public static int footerProgress, footerText, frameWindowContent, FRAMEWORK_DIALOG_GLOBAL_CLOSE;
		public static int FRAMEWORK_PAGE_LOADING, FRAMEWORK_PAGE_TITLEBAR_MASK, FRAMEWORK_PULLREFRESH_VIEW, friend_list;
		public static int friend_requests_button, friendActionButton, friendActionContainer, friendList, friendRequestsList;
		public static int friendsContainer, friendsHintView, functionButton, functionPanelContainer, galleryButton, game_icon;
		public static int game_list_grid, game_list_login, game_more_button, game_subtitle, game_title, gameContainer;
		public static int gameGallery, gameList, gameTitle, gender, gender_row, gender_text, genderIcon, grid_image;
		public static int grid_image_check, head_image, header_avatar, header_content, header_image_grid, header_like_button;
		public static int header_nickname, header_reply_count, header_single_image, header_status, header_time, header_title;
		public static int header_video, header_vote_button, header_vote_list, headerBadge, headerCounts, headerCover;
		public static int headerDescription, headerInfo, headerTitle, hintLabel, hintText, historyList, historyText;
		public static int historyTitle, hotCollectionsLayout, hotContainer, hotGameLayout, hotImageLayout, hotKeywordGrid;
		public static int hotKeywordLabel, hotScrollView, hotTitle, hotTopicLayout, hotUserLayout, hotVideoLayout, hotWordRank;
		public static int hotWordText, iconImage, idLoginAccount, idLoginSubmit, image, image_grid, imageGrid, imageGridThumb;
		public static int imagePager, incompatibleText, incompatibleView, input_flipper, inputBar, inputContainer, inputEdit;
		public static int inputScroll, intlRegisterButton, intlRegisterEmail, intlRegisterPassword, item_avatar, item_nickname;
		public static int itemLayout, keyboardButton, ktFriends, launch_mask, layer_container, layerBackButton;
		public static int layerSelectButton, layerTopBar, leftCell, like_button, like_layout, like_time, likeButton;
		public static int liked_count, loading_bar, loadingView, login_button, loginButton, logout_row, maskedPhone;
		public static int menu_delete, menu_male, menu_moderate, menu_report, menuBadge, menuBlock, menuCopy, menuDelete;
		public static int menuDeleteFailed, menuIcon, menuItemCheck, menuItemDetail, menuItemIcon, menuItemName, menuList;
		public static int menuModerate, menuProfile, menuReport, menuResend, menuTitle, message, message_content, message_empty;
		public static int message_image_container, message_image_grid, message_list, message_reference_layout;
		public static int message_reference_text, message_single_image, message_time, message_title, message_type_label;
		public static int messageList, moderate_category, moderate_category_wrap, moderate_highlight, moderate_highlight_text;
		public static int moderate_insert, moderate_insert_wrap, moderate_lock, moderate_lock_text, moderate_report;
		public static int moderate_tip, moderate_top, moderate_top_text, more_button, more_games_list, moreButton;
		public static int moreRepliesText, multi_image, nameText, navigationBar, nearbyEmpty, nearbyFriends, nearbyList;
		public static int new_badge, newChatButton, nickname, nickname_text, okButton, other_account_button, overlay_container;
		public static int PAGE_TITLEBAR_FORWARD_BTN, pageIndicator, paginationListenerTag, password_row, password_status;
		public static int passwordInput, phone_arrow, phone_row, phone_status, phoneInput, phoneLoginButton;
		public static int phoneLoginCountryCode, phoneLoginEmail, phoneLoginForgotPassword, phoneLoginNumber;
		public static int phoneLoginPassword, photoButton, pickedImage, play_button, playIcon, playTimesIcon, playTimesText;
		public static int pluginIcon, pluginName, policy_text, popupMenuList, popupMenuTitle, postImage, postImageGrid;
		public static int previewImage, primaryInput, promotion_container, promotionIcon, promotionImageGrid;
		public static int promotionSeeMoreLayout, promotionTextLayout, promotionTitle, promptText, quality_list, quality_text;
		public static int quoteContainer, quoteImage, quoteText, reasonCheckBox, reasonList, receive_new_checkbox;
		public static int recordOverlay, redeemButton, redeemCodeInput, redemptionResultAction, redemptionResultIcon;
		public static int redemptionRewardList, register_button, registerButton, registerCountryCode, registerGetVerifyCode;
		public static int registerPassword, registerPhoneNumber, registerPolicy, registerSuccessContinue, registerSuccessText;
		public static int registerVerifyCode, rejectRequestItem, relationText, relogin_button, relogin_tip, remaining_time;
		public static int reply_avatar, reply_button, reply_layout, reply_list, reply_text, replyButton, replyContainer;
		public static int replyContent, replyDivider, replyList, replyTextLayout, replyTime, report_row, request_banner;
		public static int request_count, request_entry, request_gallery, reward_icon, reward_items, reward_list_view;
		public static int reward_share_button, reward_time, reward_title, rewardItemIcon, rewardItemText, rightCell;
		public static int rightPanel, rootTab, round_image, saveButton, screenshotImage, search_result_count, secondaryInput;
		public static int secure_back, secure_failed_change_other, secure_failed_options, secure_failed_text;
		public static int secure_other_account, secure_success_continue, seek_bar, selectButton, selectCheckBox, selectedCount;
		public static int sendButton, sendCodeButton, sendProgress, sendStatus, sessionList, setPasswordButton;
		public static int setPasswordCountryCode, setPasswordGetVerifyCode, setPasswordNewPassword, setPasswordPhoneNumber;
		public static int setPasswordVerifyCode, signature, signature_avatar, signature_check, signature_container;
		public static int signature_empty, signature_icon, signature_image, signature_item_root, signatureContainer;
		public static int single_account_container, single_image, singleImage, sns_grid, sns_login_button, sns_login_icon;
		public static int sns_nickname, snsInviteButton, snsList, snsShareButton, sound_checkbox, sound_divider, sound_layout;
		public static int sourceText, standaloneContent, statusButton, statusText, submitButton, subtitle, talkButton;
		public static int textContent, thumbnailEmptyView, thumbnailPlaceholder, thumbnailView, time, timeText, tipLayout;
		public static int tipText, title_bar_back, titleBar, titleText, toolbar, toolbar_back_button, toolbar_search_button;
		public static int toolbarButtonBar, toolbarButtonIcon, toolbarItemBadge, toolbarItemIcon, toolbarLeftButton;
		public static int toolbarSearch, toolbarTitle, toolbarTitleIndicator, toolbarTitleLayout, top_bar, topic_body;
		public static int topic_content, topic_icon, topic_image_grid, topic_list, topic_single_image, topic_time, topic_title;
		public static int topicButton, topicList, topicPager, topUserGrid, topUserSection, untethered_login_button, urlTagKey;
		public static int user_avatar, user_gender, user_nickname, userGallery, userGrid, userLikeList, userList, userListTips;
		public static int username, username_arrow, username_divider, username_row, username_text, verify_email_link;
		public static int verifyCodeInput, version_text, video_checkbox, video_cover, video_cover_badge, video_duration;
		public static int video_layout, video_overlay, video_play, video_size, video_stats_left, video_stats_right, video_view;
		public static int videoContainer, videoGrid, videoPager, videoSignatureAvatar, videoSignatureIcon, videoSignatureImage;
		public static int videoSignatureName, videoSignatureText, videoView, voiceButton, volumeView, vote_option_bar;
		public static int vote_option_bar_layout, vote_option_check, vote_option_image, vote_option_marker, vote_option_state;
		public static int vote_option_summary, vote_option_title;
	}

	/** layout resources */
	public static class LayoutIds {
		public static int account_list, account_settings, accountEditPage, accountNotice, activeUsersSection, activity_item;
		public static int alert_dialog, alertDialog, chat_target_item, chatInputPanel, chatMessageItem, chatMessageSelfItem;
		public static int chatPage, chatSelectFriend, chatSessionList, chatSessions, chatWindow, checkableItem, city_item;
		public static int collection_detail, collectionHeader, collectionItem, collections_page, contactsFriendsPage;
		public static int datePickerItemLayout, datePickerLayout, dialogFrame, doubleUserCell, draft_item, draft_page;
		public static int drafts_page, emailBindResultPage, emailPasswordPage, emailSendPage, emojiItem, emojiPanel, emojiRow;
		public static int favoriteTopicListPage, feed_item, feedCell, frameWindow, friend_item, friend_search_page;
		public static int friendHeaderLayout, friendListLayout, friendRequests, grid_image_item, hidden_login;
		public static int hidden_login_tracked, hintFooterLayout, historyItem, hotCollectionsSection, hotGamesSection;
		public static int hotImageSection, hotPage, hotTopicSection, hotVideoSection, hotWordItem, idLoginPage, image_item;
		public static int image_list_item, image_picker, imageCrop, imageGridItem, imagePicker, imagePreview, imagePreviewItem;
		public static int internationalRegisterPage, inviteHeaderLayout, list_footer, listFooter, listFooterMore, locationPage;
		public static int login_email, login_game_list, login_secure_failed, login_secure_success, loginContainer, loginPrompt;
		public static int message_box_page, message_item, moderate_page, more_game_item, more_games_page, my_friends_page;
		public static int nearbyUserItem, PAGE_MORE_GAME, phoneBind, phoneBindCodeVerify, phoneBindPasswordVerify, phoneLogin;
		public static int photoStripItem, pickedImageItem, pluginItem, popupMenu, popupMenuAlternate, popupMenuItem, postItem;
		public static int profileMenuItem, profileTopicList, promotion_banner_item, promotion_card_item, promotionItem;
		public static int redemptionPage, redemptionResultPage, register, registerSuccessPage, reply_detail;
		public static int reply_detail_header, replyDetailActions, replyDetailHeader, replyDetailPage, replyItem, reportPage;
		public static int reportReasonItem, reportResultPage, requestItem, reward_header, reward_hint, reward_list, rewardItem;
		public static int round_image_item, screenshotPreview, search_result_header, searchHistoryFooter, searchPage;
		public static int selectableItem, setPassword, signature_item, sns_login, sns_resume_login, sns_user_item;
		public static int snsFriendListLayout, standalonePage, textPage, titleLayout, toolbar, toolbarBackButton;
		public static int toolbarButton, toolbarCloseButton, toolbarItem, toolbarSearchEditor, topic_action_bar, topic_item;
		public static int topic_reply_header, topic_search, topicHeaderBanner, topicList, topicReplyPage, untethered_login;
		public static int user_content_list, user_item, userCell, userItem, userLikeList, userListPage, userProfile;
		public static int video_item, video_player, videoPicker, videoSelectLayer, videoSignatureCard, vote_option_item;
		public static int wrap_item;
	}

	/** drawable resources */
	public static class DrawableIds {
		public static int action_button_background, add_image, addFriendButton, avatarLoading, badge_background;
		public static int bg_signature_item_normal, bg_signature_item_select, bindIconDefault, bindIconType2, bindIconType3;
		public static int bindingIconDefault, bindingIconType2, bindingIconType3, chatVoiceAnimation, clearRequestsIcon;
		public static int commentIcon, confirmIcon, cropConfirmIcon, default_avatar, default_head, default_image;
		public static int default_video_thumbnail, defaultAvatar, defaultImage, deleteFriendButton, deleteIcon, doneButton;
		public static int draft_send, favorite_icon, favoriteButton, favoriteIcon, frameTabFriends, frameTabHot, frameTabMe;
		public static int frameTabPlayers, friend_list_icon, gender_female, gender_male, genderFemale, genderFemaleIcon;
		public static int genderMale, genderMaleIcon, head_placeholder, image_background, image_placeholder, imageLoadFailed;
		public static int like_button_bg, like_icon, likeIcon, menuDraftsIcon, menuFavoriteIcon, menuFriendsIcon;
		public static int menuFriendTopicsIcon, menuItemChecked, menuLikesIcon, menuMineIcon, menuProfileIcon, menuReplyIcon;
		public static int menuVideoIcon, message_box_empty, messageButton, moreButton, newChatIcon, PAGE_TITLEBAR_BG;
		public static int PAGE_TITLEBAR_BG_LANDSCAPE, pageIndicatorNormal, pageIndicatorSelected, pendingFriendButton;
		public static int placeholder_image, quality_selected_bg, quotePlaceholder, reply_default_icon, reply_icon, replyIcon;
		public static int requestActionBackground, requestDoneBackground, requestWaitingBackground, rewardPlaceholder;
		public static int search_history_icon, search_suggestion_icon, searchIcon, settingsButton, share_icon, shareButton;
		public static int voteIcon;
	}

	/** string resources */
	public static class StringIds {
		public static int account_list_title, accountNotice, accountNoticeChina, addFriend, allImages, anonymous_content;
		public static int anonymousLabel, bind_account, bind_now, bindEmailTitle, bindEmailToolbarTitle, bindingDefaultLabel;
		public static int bindingType2Label, bindingType3Label, bindPasswordTitleDefault, bindPasswordTitleType2;
		public static int bindPhoneToolbarTitle, bindTitleDefault, bindTitleType2, bindTitleType3, blockedUserTitle;
		public static int blockUserConfirm, blockUserFailed, blockUserTitle, cancel, category_content, category_title;
		public static int chatMessageRemoved, chatSessionTitle, clearHistory, clearHistoryConfirm, clearRequestsMessage;
		public static int collection_not_loaded, collection_title, collectionMembers, collections_title, confirm;
		public static int confirmDelete, contactsPermissionMessage, contactsTitle, content_unavailable, count_format;
		public static int countLabelPrimary, countLabelSecondary, dayUnit, delete_confirm, delete_topic_confirm, deleteFriend;
		public static int deleteFriendConfirmFormat, distanceFormat, distanceUnitKilometer, distanceUnitMeter;
		public static int draft_delete_confirm, draft_empty, draft_images, draft_reply_title, draft_sending;
		public static int draft_status_reply, draft_status_sending, draft_status_topic, draft_topic_title;
		public static int draft_video_attached, drafts_title, editNicknameTitle, editUsernameTitle, elmetiaSdkVersion;
		public static int elmetiaServerUrl, email, email_account_hint, email_login_title, emailHint, emailInvalid;
		public static int emailPageTitle, emailRejected, emailResendWait, empty_content, errorAppUnavailable, errorBanned;
		public static int errorBannedUntil, favoriteTopicsEmpty, favoriteTopicsEmptyHint, favoriteTopicsTitle;
		public static int feature_unsupported, feedActionLiked, feedActionPosted, feedActionRepliedTo, feedContentUnavailable;
		public static int feedImageTag, feedReplyToComment, feedReplyToTopic, follow, followed, footer_empty, footer_end;
		public static int friendAdded, friendListFooter, friendRequestPending, friendRequestSent, friendRequestsTitle;
		public static int game_user_login_success, gender_female, gender_male, gender_unset, getVerifyCode, groupChat;
		public static int groupChatUnavailable, header_anonymous, header_reply_count, header_state_highlighted;
		public static int header_state_locked, header_state_top, highlight, highlight_content, highlight_title, holdToTalk;
		public static int hotPageTitle, idLoginTitle, image_placeholder, imageLoadFailed, imagePickerAlbum, imagePickerCamera;
		public static int imageSavedTo, imageSaveFailed, imageTag, insert_content, insert_title, insert_type_image;
		public static int insert_type_topic, insert_type_video, intlRegisterTitle, justNow, likesEmptyMessage, likesEmptyTitle;
		public static int listEmpty, listFooterAllLoaded, listFooterEmpty, listNoMore, locationPermissionMessage;
		public static int locationSettingsMessage, lock, lock_content, lock_title, login_failed_dialog_confirm;
		public static int login_failed_dialog_title, login_welcome, loginFailedPrompt, loginPromptFriends, loginPromptGeneral;
		public static int loginPromptTitle, loginWelcome, logout_anyway, logout_email_bind_hint, logout_phone_bind_hint;
		public static int logout_sns_bind_hint, maxImagesReached, me, menuDrafts, menuFavorite, menuFriends, menuFriendTopics;
		public static int menuLikes, menuMine, menuProfile, menuReply, menuVideo, message_box_title, message_delete_confirm;
		public static int message_empty_confirm, message_reward_claimed, message_type_like_reply, message_type_like_topic;
		public static int message_type_reply, message_type_topic, moderate_title, monthUnit, more_games_title, moreCollections;
		public static int moreRepliesFormat, myUserListTitle, nearbyTitle, network_unavailable, networkUnavailable;
		public static int newPasswordHint, nicknameHint, nicknameLabel, noExternalStorage, noImagesFound, noRewardReceived;
		public static int noSdCard, not_set, noUserFound, noVideosFound, noVideoSource, ok, oldPasswordHint, operation_success;
		public static int osVersionUnsupported, other, password_length_hint, password_modify, passwordCharsInvalid;
		public static int passwordInvalidCharacters, passwordLengthInvalid, passwordLengthRange, passwordSaved;
		public static int passwordSetSuccess, passwordTitle, passwordUnchanged, phoneBindSuccess, phoneBoundTitle;
		public static int phoneLoginTitle, plugin_not_configured, plugin_not_installed, pluginUnsupported, policy_clause;
		public static int policy_full, policyClause, policyText, pressAgainToExit, primaryCountLabel, quoteLabel;
		public static int recommended_badge, redemptionDone, redemptionLoginPrompt, redemptionLoginTitle;
		public static int redemptionResultTitle, redemptionTitle, registerSuccessTitle, registerTitle, relationLabel;
		public static int releaseToCancel, releaseToSend, relogin_tip_text, reply, reply_hint, reply_not_allowed, replyDeleted;
		public static int replyNotAllowed, replyTo, report_content, report_title, reportResultTitle, reportTitle;
		public static int requestActionLabel, requestDoneLabel, requestFailed, requestWaitingLabel, resend_email_wait;
		public static int resend_verify_email, resetMailSent, resetPassword, reward_claim, reward_received, reward_title;
		public static int rewardPrefix, sdcardUnavailable, search_topic_count, searchHint, searchNoResult, secondaryCountLabel;
		public static int secure_login_title, selectFriendTitle, selectLimitReached, setPasswordTitle, settings_title;
		public static int share_collection_content, share_no_reward, share_reward_deadline, share_reward_prefix;
		public static int share_reward_title, shareAppNotInstalled, shareCancelled, shareContentFormat, shareFailed;
		public static int shareFriendText, shareNotSupported, shareRewardWaiting, shareSuccess, sns_login_format;
		public static int sns_login_success, snsFriendHint, snsFriendsHeader, snsFriendsTitle, snsNoFriends, snsNotInstalled;
		public static int snsRateLimited, snsUnavailable, stat_close_notification_detail_page, stat_close_notification_page;
		public static int stat_close_reply_page, stat_close_topic_in_reply_page, talkStartFailed, timePrefix, tipFormat;
		public static int title_notifications, title_sent_notifications, title_user_media, title_user_topics;
		public static int tokenExpiredMessage, top, top_content, top_title, topic_post_failed_count, topic_post_success;
		public static int topic_time_label, topicDetailTitle, topicListDetail, topicListMessage, topicListTitle, topicLocked;
		public static int topicNotLoaded, unhighlight, unhighlight_content, unhighlight_title, unlock, unlock_content;
		public static int unlock_title, unsupportedMessage, untop, untop_content, untop_title, unverified, userGamesFormat;
		public static int userLikesTitle, userListTitle, usernameHint, usernameInvalid, usernameLabel, usernameLengthIllegal;
		public static int usernamePrefix, userProfileTitle, userSubtitle, verify_email_sent, verifyCodeCountdown;
		public static int verifyCodeSent, video_not_supported, videoLimitFormat, videoPickerTitle, vote_option_unavailable;
		public static int vote_option_voted, voteCountFormat, voteFailed, yearUnit;
	}

	/** string resources */
	public static class EXT {
		public static int FRIEND_CLOSED, FRIEND_SEARCH;
	}

	/** dimen resources */
	public static class DimenIds {
		public static int badge_height, badge_padding_horizontal, badge_padding_vertical, badge_text_size, badge_width;
		public static int badge_width_cn, cellFooterHeight, chatBottomMargin, datePickerColumnWidth, datePickerFooterHeight;
		public static int datePickerHeaderHeight, datePickerItemHeight, feed_margin, gridImageMaxWidth, gridSpacing;
		public static int incompatibleHeight, incompatibleWidth, loginTopMargin, menuIconSize, menuItemHeight, menuMargin;
		public static int menuOffset, message_grid_image_margin, message_grid_image_size, message_title_max_width;
		public static int PAGE_BODY_BOTTOM_PADDING, PAGE_STATUS_BAR_HEIGHT, pageIndicatorSpacing, popupMenuItemPadding;
		public static int popupMenuWidth, popupMenuWidthLarge, popupMenuWidthMax, replyItemMargin, screenPadding;
		public static int sectionMargin, sns_item_width, stripItemPaddingRight, voiceMaxWidth, voiceMinWidth;
		public static int vote_item_padding, vote_option_image_size;
	}

	/** color resources */
	public static class ColorRes {
		public static int nickname_normal, nickname_tagged, quality_normal_text, quality_selected_text, requestActionTextColor;
		public static int requestStatusTextColor, text_dark, text_gray, voteIconBackground;
	}

	/** anim resources */
	public static class AnimRes {
		public static int action_bar_hide, action_bar_show, controls_hide, controls_show, favoriteBounce, shake;
		public static int share_button_shake, slideInBottom, slideOutBottom, titleBarHide, titleBarShow, topBarHide;
		public static int topBarShow;
	}

	/** integer resources */
	public static class IntegerIds {
		public static int coverHeightRatio, coverWidthRatio, imageRatioHeight, imageRatioWidth, loginAspectHeight;
		public static int loginAspectWidth, ratioDenominator, ratioNumerator;
	}

	/** menu resources */
	public static class MenuIds {
		public static int failedMessageMenu, favoriteTopicMenu, friendRequestMenu, gender_menu, itemMore, messageMenu;
		public static int reply_menu, replyMenu, userChatMenu;
	}

	/** style resources */
	public static class StyleIds {
		public static int DIALOG_WINDOW, dialogEnter, vote_option_text, vote_result_text;
	}

	/** xml resources */
	public static class XmlIds {
		public static int featureConfig;
	}

	/** raw resources */
	public static class RawIds {
		public static int countries;
	}
}
