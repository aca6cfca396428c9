/*
 * Renders and drives an account settings screen for the logged-in user. It covers avatar,
 * username, nickname, gender, password, email and phone binding, the new-message and sound
 * switches, the chat list and logout. initViews builds the screen once from the current
 * LoginManager user, hides rows according to feature flags, region and sign-on mode, and calls one
 * refresh helper per section. onClick2 routes taps by view id to editor pages, the image picker,
 * the gender popup or AccountApi requests. Changes made elsewhere arrive as named notifications,
 * and handleNotification reruns only the helper for the affected section.
 */
package com.elmetia.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.error.NetRequestFactory;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.PrefsHelper;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.chat.controller.ChatSessionListController;
import com.elmetia.core.AppContext;
import com.elmetia.core.EnvConfig;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.FeatureSupport;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.SessionManager;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.friend.LogoutFlag;
import com.elmetia.gallery.ImagePickerPage;
import com.elmetia.login.LoginManager;
import com.elmetia.model.ImageModel;
import com.elmetia.model.UserModel;
import com.elmetia.open.KTError;
import com.elmetia.page.PageController;
import com.elmetia.callback.PhotoPickListener;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.SoundManager;
import com.elmetia.tools.StringFormatter;
import com.elmetia.tools.Tools;
import com.elmetia.widget.AlertDialogBuilder;
import com.elmetia.widget.KTLinkableTextView;
import com.elmetia.widget.menu.ActionDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 账户设置
 *
 */
public class AccountSettingsPage extends PageController implements CompoundButton.OnCheckedChangeListener {

    private boolean menuShowing;
    /**
     * Holds the password row. initViews hides it when the user has no email, no phone and no
     * password, and refreshEmailStatus and refreshPhoneStatus show it again once either credential
     * is bound, so it must be assigned before those helpers run.
     */
    private View bindLayout;
    /**
     * Assigned by refreshEmailStatus and null until its first call, which is why the region and
     * feature-flag code in initViews null-checks it.
     */
    private View emailVerifyHint;
    /**
     * Assigned only on the first initViews call; the section helpers look views up through
     * getRootView() instead.
     */
    private View rootView;
    private View accountSectionLayout;
    private View reportLayout;
    private View emailBindLayout;
    private View phoneBindLayout;
    /**
     * Holds the arrow beside the username row, visible only while the username can still be
     * edited.
     */
    private View nicknameLayout;
    private TextView nicknameText;
    private View chatLayout;
    /**
     * Decides whether a tap on the username row opens the editor; initViews can set it and
     * updateGlobalClose clears it once a new username exists.
     */
    private boolean nicknameEditable = false;

    /**
     * 构造方法
     */
    public AccountSettingsPage(Context context, Intent extra) {
        super(context, extra);
    }

    /**
     * 设置监听通知
     *
     * @return 通知名字
     */
    @Override
    protected String[] getNotificationNames() {
        // Each of these seven names has its own branch in handleNotification, which refreshes only
        // the matching section of the screen.
        return new String[]{
                "kt.email.bind.success",
                "kt.gender.changed",
                "kt.nickname.changed",
                "kt.avatar.changed",
                "kt.password.set",
                "kt.phone.bind.success",
                "kt.username.changed"
        };
    }

    /**
     * Points the base controller at the settings layout; every view id used below is looked up
     * inside that layout.
     */
    @Override
    protected void configure(PageOptions options) {
        super.configure(options);
        options.layoutRes = ResourceIds.LayoutIds.account_settings;
    }

    /**
     * initViews wires and fills every row before showContainer reveals the page.
     */
    @Override
    protected void onViewAttached(Context context, View rootView) {
        super.onViewAttached(context, rootView);
        initViews(rootView, true);
        showContainer();
    }

    /**
     * 创建自定义toolbar
     */
    @Override
    protected View createTitlebar(Context context) {
        // The toolbar gets a back button and the settings title and nothing else.
        ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
        options.showBackButton = true;
        options.titleText = context.getString(ResourceIds.StringIds.settings_title);
        return ToolbarFactory.inflateToolbar(context, this, options);
    }

    /**
     * Shows newUsername on the username row when it is non-empty, otherwise username. A non-empty
     * newUsername also locks the row by clearing nicknameEditable and hiding its arrow. Runs at
     * the end of initViews and on kt.username.changed; when logged out it does nothing.
     */
    private void updateGlobalClose() {
        if (LoginManager.isLoggedIn()) {
            if (nicknameText != null) {
                nicknameText.setText(!TextUtils.isEmpty(LoginManager.getLoginUser().newUsername) ? LoginManager.getLoginUser().newUsername : LoginManager.getLoginUser().username);
            }
            if (nicknameLayout != null && !TextUtils.isEmpty(LoginManager.getLoginUser().newUsername)) {
                nicknameEditable = false;
                nicknameLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Copies the user's nickname into nickname_text; rerun on kt.nickname.changed and skipped when
     * logged out.
     */
    private void applyStatusBarMargin() {
        if (LoginManager.isLoggedIn()) {
            View view = getRootView();
            TextView nickText = (TextView) view.findViewById(ResourceIds.ViewIds.nickname_text);
            nickText.setText(LoginManager.getLoginUser().nickname);
        }
    }

    /**
     * Sets password_status to the modify label when passwordState is above zero and to the not-set
     * label otherwise. Called from initViews, refreshPhoneStatus, onShow and on kt.password.set.
     */
    private void flushPendingNotifications() {
        if (LoginManager.isLoggedIn()) {
            Context ctx = getAppContext();
            View view = getRootView();
            TextView passStatus = (TextView) view.findViewById(ResourceIds.ViewIds.password_status);
            if (isPasswordSet()) {
                passStatus.setText(ctx.getString(ResourceIds.StringIds.password_modify));
            } else {
                passStatus.setText(ctx.getString(ResourceIds.StringIds.not_set));
            }
        }
    }

    /**
     * Maps the numeric gender to a label: 1 gives male, 2 gives female, and any other value, such
     * as 0, gives the unset label.
     */
    private void getManager() {
        if (LoginManager.isLoggedIn()) {
            UserModel user = LoginManager.getLoginUser();
            View view = getRootView();
            TextView sexText = (TextView) view.findViewById(ResourceIds.ViewIds.gender_text);
            int stringRes;
            switch (user.gender) {
                case 1:
                    stringRes = ResourceIds.StringIds.gender_male;
                    break;
                case 2:
                    stringRes = ResourceIds.StringIds.gender_female;
                    break;
                default:
                    stringRes = ResourceIds.StringIds.gender_unset;
                    break;
            }
            sexText.setText(stringRes);
        }
    }

    /**
     * Prefers the user's cached avatar bitmap; with no bitmap and an empty headUrl it falls back
     * to the default drawable. With no bitmap but a non-empty headUrl the image view is left
     * unchanged.
     */
    private void showActions() {
        if (LoginManager.isLoggedIn()) {
            UserModel curUser = LoginManager.getLoginUser();
            View view = getRootView();
            ImageView headImage = (ImageView) view.findViewById(ResourceIds.ViewIds.avatar_image);
            final Bitmap img = curUser.getAvatar();
            if (img != null) {
                headImage.setImageBitmap(img);
            } else {
                if (TextUtils.isEmpty(curUser.headUrl)) {
                    headImage.setImageResource(ResourceIds.DrawableIds.default_avatar);
                }
            }
        }
    }

    /**
     * Order matters here: bindLayout is found first because refreshEmailStatus and
     * refreshPhoneStatus set its visibility, and the region, sign-on and feature-flag hiding runs
     * after those helpers so it overrides what they showed.
     */
    private void initViews(View view, boolean isFirstLoad) {// 初始化设置
        if (rootView == null) {
            rootView = view;
        }
        View exitAccount = view.findViewById(ResourceIds.ViewIds.logout_row);
        bindLayout = view.findViewById(ResourceIds.ViewIds.password_row);
        // Hides the password row when the account has no email, no phone and no password; a later
        // refresher may make it visible again.
        if (!isEmailBound() && !isPhoneBound() && !isPasswordSet()) {
            bindLayout.setVisibility(View.GONE);
        }

        accountSectionLayout = view.findViewById(ResourceIds.ViewIds.account_section);
        // The account section is hidden only when binding is disabled and the user has no email,
        // phone or password; any one of them keeps it visible.
        if (!FeatureFlags.accountBindingEnabled && !isEmailBound() && !isPhoneBound() && !isPasswordSet()) {
            accountSectionLayout.setVisibility(View.GONE);
        }
        view.findViewById(ResourceIds.ViewIds.version_text).setVisibility(View.VISIBLE);
        TextView version = (TextView) view.findViewById(ResourceIds.ViewIds.version_text);
        // The version row is forced visible and shows "v" followed by ImageConfig.getSdkVersion.
        version.setText("v" + ImageConfig.getSdkVersion(getAppContext()));

        applyStatusBarMargin();
        final UserModel curUser = LoginManager.getLoginUser();
        View cell = view.findViewById(ResourceIds.ViewIds.username_row);
        nicknameLayout = view.findViewById(ResourceIds.ViewIds.username_arrow);
        // The username row becomes editable when username is empty, or when it is set and
        // requireUsername is 1. With username "amy" and requireUsername 0 neither branch sets the
        // flag, so on a new page it stays false and the arrow and divider are hidden.
        if (cell != null) {
            if (!TextUtils.isEmpty(curUser.username)) {
                if (LoginManager.getLoginUser().requireUsername == 1) {
                    nicknameEditable = true;
                }
            } else {
                nicknameEditable = true;
            }
            nicknameLayout.setVisibility(nicknameEditable ? View.VISIBLE : View.GONE);
            view.findViewById(ResourceIds.ViewIds.username_divider).setVisibility(nicknameEditable ? View.VISIBLE : View.GONE);
            // Same display rule as updateGlobalClose: newUsername wins over username when
            // non-empty.
            nicknameText = (TextView) view.findViewById(ResourceIds.ViewIds.username_text);
            if (nicknameText != null) {
                nicknameText.setText(!TextUtils.isEmpty(LoginManager.getLoginUser().newUsername) ? LoginManager.getLoginUser().newUsername : LoginManager.getLoginUser().username);
            }
        }
        // One string serves both as the clickable phrase and as the full text, so the whole text
        // acts as the resend-verification link.
        KTLinkableTextView terms = (KTLinkableTextView) view.findViewById(ResourceIds.ViewIds.verify_email_link);
        String termsS = AppContext.getContext().getString(ResourceIds.StringIds.resend_verify_email);
        final String clause = AppContext.getContext().getString(ResourceIds.StringIds.resend_verify_email);
        terms.addLinkText(clause);
        terms.setOnLinkClickListener(new KTLinkableTextView.OnLinkClickListener() {
            @Override
            public void onLinkClick(View textView, String str) {
                // Rate-limits verification emails to one per five minutes (300000 ms), measured
                // from the time stored under lastEmailSendTime.
                if (clause.equals(str)) {
                    SharedPreferences pre = PrefsHelper.getPreferences(AppContext.getContext());
                    // timeN stays 0 when nothing was stored, and logout writes 0, so elapsed
                    // becomes the whole current epoch time, far beyond five minutes, and the email
                    // is sent.
                    long timeN = 0;
                    long timeS = 5 * 60 * 1000;
                    if (pre.contains("lastEmailSendTime")) {
                        timeN = pre.getLong("lastEmailSendTime", 0);
                    }
                    long now = System.currentTimeMillis() - timeN;
                    // Within the window a toast reports whole minutes left, rounded up: after
                    // 100000 ms elapsed, 200000 ms remain, integer division by 1000 gives 200 s,
                    // dividing by 60.0 gives about 3.33, and ceil yields 4. A stored time in the
                    // future makes elapsed negative, fails now > 0 and allows a send.
                    if (now < timeS && now > 0) {
                        int remain = (int) Math.ceil((timeS - now) / 1000 / 60.0f);
                        String msg = StringFormatter.format(AppContext.getContext().getString(ResourceIds.StringIds.resend_email_wait), new Object[]{remain});
                        StringFormatter.showToast(msg);
                    } else {
                        // The timestamp is saved before the request is made, so even a failed send
                        // starts a new five-minute wait.
                        SharedPreferences.Editor ed = pre.edit();
                        ed.putLong("lastEmailSendTime", System.currentTimeMillis());
                        PrefsHelper.commit(ed);
                        sendVerifyEmail();
                    }
                }
            }
        });
        terms.setFullText(termsS);
        // Per-section refreshes. refreshEmailStatus also assigns emailVerifyHint, which the region
        // and feature-flag checks further down rely on.
        getManager();
        flushPendingNotifications();
        refreshEmailStatus();
        refreshPhoneStatus();
        showActions();
        updateGlobalClose();
        // The listener is attached before setChecked, so when the stored value differs from the
        // box's current state CompoundButton calls onCheckedChanged, which writes the preference
        // back and, for sound, passes it to SoundManager. Both switches count as on when nothing
        // was stored.
        CheckBox receiveMsgCheck = (CheckBox) view.findViewById(ResourceIds.ViewIds.receive_new_checkbox);
        receiveMsgCheck.setOnCheckedChangeListener(this);
        boolean isMiddleNotificationEnable = PrefsHelper.getPreferences(AppContext.getContext())
                .getBoolean("kt_receive_new_status", true);
        receiveMsgCheck.setChecked(isMiddleNotificationEnable);

        CheckBox voiceCheck = (CheckBox) view.findViewById(ResourceIds.ViewIds.sound_checkbox);
        voiceCheck.setOnCheckedChangeListener(this);
        boolean isBoardNotificationEnable = PrefsHelper.getPreferences(AppContext.getContext()).getBoolean("kt_sound", true);
        voiceCheck.setChecked(isBoardNotificationEnable);

        // Under sync sign-on the logout row is hidden and the password row depends only on
        // hasPassword(), overriding the visibility set by the refreshers above.
        if (LoginManager.isSyncSignOn()) {
            exitAccount.setVisibility(View.GONE);
            bindLayout.setVisibility(LoginManager.getLoginUser().hasPassword() ? View.VISIBLE : View.GONE);
        }
        reportLayout = view.findViewById(ResourceIds.ViewIds.report_row);
        chatLayout = view.findViewById(ResourceIds.ViewIds.chat_row);
        // Report and chat rows are only ever made visible here; with the flag off they keep the
        // visibility the layout gives them.
        if (FeatureFlags.chatEnabled) {
            reportLayout.setVisibility(View.VISIBLE);
            chatLayout.setVisibility(View.VISIBLE);
        }
        emailBindLayout = view.findViewById(ResourceIds.ViewIds.email_row);
        phoneBindLayout = view.findViewById(ResourceIds.ViewIds.phone_row);
        // When EnvConfig.getRegion() returns 0 the email row and hint are hidden and the phone row
        // kept; any other region hides the phone row instead.
        boolean chinaSrv = EnvConfig.getRegion() == 0 ? true : false;
        if (chinaSrv) {
            emailBindLayout.setVisibility(View.GONE);
            if (emailVerifyHint != null) {
                emailVerifyHint.setVisibility(View.GONE);
            }
        } else {
            phoneBindLayout.setVisibility(View.GONE);
        }

        // With binding disabled both binding rows and the hint are hidden whatever the region.
        if (!FeatureFlags.accountBindingEnabled) {
            emailBindLayout.setVisibility(View.GONE);
            if (emailVerifyHint != null) {
                emailVerifyHint.setVisibility(View.GONE);
            }
            phoneBindLayout.setVisibility(View.GONE);
        }
        View soundSectionView = view.findViewById(ResourceIds.ViewIds.sound_layout);
        // The sound section and its divider show when either chat or sound is enabled.
        boolean hasSoundSwitcher = ((FeatureFlags.chatEnabled) || (FeatureFlags.soundEnabled)) ? true : false;
        soundSectionView.setVisibility(hasSoundSwitcher ? View.VISIBLE : View.GONE);
        view.findViewById(ResourceIds.ViewIds.sound_divider).setVisibility(hasSoundSwitcher ? View.VISIBLE : View.GONE);
    }

    /**
     * Sends only when an email is on file. A request that succeeds still counts as a failure
     * unless the JSON result field is 1; optInt yields 0 when the field is absent, and then the
     * error object is shown. The request tag is registered with the page through addRequestTag.
     */
    private void sendVerifyEmail() {
        if (!TextUtils.isEmpty(LoginManager.getLoginUser().email)) {
            int tag = AccountApi.sendVerifyEmail(LoginManager.getLoginUser().email, new KTNetRequestAdapter() {
                @Override
                public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object error) {
                    if (success) {
                        JSONObject dataObj = (JSONObject) data;
                        int result = dataObj.optInt("result");
                        if (result == 1) {
                            StringFormatter.showToast(AppContext.getContext().getString(ResourceIds.StringIds.verify_email_sent));
                        } else {
                            PageUtils.showKTError(error);
                        }
                    } else {
                        PageUtils.showKTError(error);
                    }
                }
            });
            addRequestTag(tag);
        }
    }

    /**
     * 刷新email状态
     */
    private void refreshEmailStatus() {
        View view = getRootView();
        Context ctx = getAppContext();
        // Reassigns emailVerifyHint on every call, so after the first call the null checks
        // elsewhere pass.
        emailVerifyHint = view.findViewById(ResourceIds.ViewIds.email_verify_hint);
        TextView emailStatus = (TextView) view.findViewById(ResourceIds.ViewIds.email_status);
        boolean isEmailActive = LoginManager.getLoginUser().emailVerified;
        // A verified address hides the hint before the branch below runs.
        if (isEmailActive) {
            emailVerifyHint.setVisibility(View.GONE);
        }
        String pendingVerifyString = " (" + AppContext.getContext().getString(ResourceIds.StringIds.unverified) + ")";
        if (isEmailBound()) {
            bindLayout.setVisibility(View.VISIBLE);
            view.findViewById(ResourceIds.ViewIds.email_arrow).setVisibility(View.GONE);
            if (!isEmailActive) {
                emailStatus.setTextColor(Color.parseColor("#EA0000"));
                emailVerifyHint.setVisibility(View.VISIBLE);
            }
            emailStatus.setText(isEmailActive ? (LoginManager.getLoginUser().email) : (LoginManager.getLoginUser().email + pendingVerifyString));
            TextView emailText = (TextView) view.findViewById(ResourceIds.ViewIds.email_label);
            emailText.setText(ctx.getString(ResourceIds.StringIds.email));
            view.findViewById(ResourceIds.ViewIds.email_row).setClickable(false);
        } else {
            // Unbound email: arrow and not-set text are shown and the hint hidden.
            view.findViewById(ResourceIds.ViewIds.email_arrow).setVisibility(View.VISIBLE);
            emailVerifyHint.setVisibility(View.GONE);
            emailStatus.setText(ctx.getString(ResourceIds.StringIds.not_set));
            TextView emailText = (TextView) view.findViewById(ResourceIds.ViewIds.email_label);
            if (LoginManager.getLastLoginEmail() != null) {
                emailText.setText(ctx.getString(ResourceIds.StringIds.email));
            } else {
                emailText.setText(ctx.getString(ResourceIds.StringIds.email));
            }
        }
    }

    /**
     * 刷新手机号码状态
     */
    private void refreshPhoneStatus() {
        View view = getRootView();
        Context ctx = getAppContext();
        TextView phoneStatus = (TextView) view.findViewById(ResourceIds.ViewIds.phone_status);
        UserModel curUser = LoginManager.getLoginUser();
        View phoneBinder = view.findViewById(ResourceIds.ViewIds.phone_row);
        // Bound phone: the password row is shown, the arrow hidden, the number displayed, and the
        // row loses its click listener and clickability. Unbound: arrow and not-set text are
        // shown.
        if (!TextUtils.isEmpty(curUser.phoneNumber)) {
            bindLayout.setVisibility(View.VISIBLE);
            view.findViewById(ResourceIds.ViewIds.phone_arrow).setVisibility(View.GONE);
            phoneStatus.setText(curUser.phoneNumber);
            phoneBinder.setOnClickListener(null);
            phoneBinder.setClickable(false);
        } else {
            view.findViewById(ResourceIds.ViewIds.phone_arrow).setVisibility(View.VISIBLE);
            phoneStatus.setText(ctx.getString(ResourceIds.StringIds.not_set));
        }
        // Refreshes the password status too, so a phone-bind notification also updates that row.
        flushPendingNotifications();
    }

    /**
     * Refreshes the password status each time the page is shown, for example when returning from
     * the password editor.
     */
    @Override
    public void onShow(Context context) {
        super.onShow(context);
        flushPendingNotifications();
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
    }

    /**
     * Treats any non-empty email as bound, whether verified or not.
     */
    private boolean isEmailBound() {
        return !TextUtils.isEmpty(LoginManager.getLoginUser().email);
    }

    private boolean isPhoneBound() {
        return !TextUtils.isEmpty(LoginManager.getLoginUser().phoneNumber);
    }

    /**
     * Any passwordState above zero counts as set; zero or a negative value means not set.
     */
    private boolean isPasswordSet() {
        return LoginManager.getLoginUser().passwordState > 0;
    }

    /**
     * Returns every clickable id except logout_row. Integer.valueOf selects the remove(Object)
     * overload; a bare int would be taken as a list index.
     */
    @Override
    protected List<Integer> getIgnoredTouchIds() {
        List<Integer> ids = new ArrayList<Integer>();
        for (int id : getClickableIds()) {
            ids.add(id);
        }
        ids.remove(Integer.valueOf(ResourceIds.ViewIds.logout_row));
        return ids;
    }

    /**
     * When FeatureSupport.isSupported(65536L) is true the list has ten rows including
     * account_edit_row; otherwise it has nine. onClick2 dispatches on these ids.
     */
    @Override
    public int[] getClickableIds() {
        if (FeatureSupport.isSupported(65536L)) {
            return new int[]{ResourceIds.ViewIds.avatar_row, ResourceIds.ViewIds.password_row, ResourceIds.ViewIds.email_row, ResourceIds.ViewIds.phone_row, ResourceIds.ViewIds.logout_row, ResourceIds.ViewIds.gender_row, ResourceIds.ViewIds.account_row, ResourceIds.ViewIds.chat_row, ResourceIds.ViewIds.username_row, ResourceIds.ViewIds.account_edit_row};
        }
        return new int[]{ResourceIds.ViewIds.avatar_row, ResourceIds.ViewIds.password_row, ResourceIds.ViewIds.email_row, ResourceIds.ViewIds.phone_row, ResourceIds.ViewIds.logout_row, ResourceIds.ViewIds.gender_row, ResourceIds.ViewIds.chat_row, ResourceIds.ViewIds.username_row, ResourceIds.ViewIds.account_row};
    }

    /**
     * Sends a copy of the user carrying the new gender, with headUrl cleared on the copy only; the
     * live user changes only after success. Input stays blocked until the callback, which unblocks
     * first on both paths. Success saves the user and posts kt.gender.changed, which this page
     * answers with getManager to redraw the label. Failure casts error to KTError and toasts its
     * description.
     */
    private void updateGender(final int gender) {
        blockInput();
        final UserModel curUser = LoginManager.getLoginUser();
        UserModel um = curUser.copy();
        um.headUrl = null;
        um.gender = gender;
        AccountApi.modifyProfile(um, null, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object error) {
                unblockInput();
                if (success) {
                    curUser.gender = gender;
                    UserModel user = LoginManager.getLoginUser();
                    user.gender = gender;
                    LoginManager.saveCurrentUser(getAppContext());
                    // 通知
                    NotificationCenter.post("kt.gender.changed");
                } else {
                    KTError err = (KTError) error;
                    KTLog.d("YpSettingsPage", "setEvent.netUserAccountModifyprofile failed, errorCode = " + err.code);
                    StringFormatter.showToast(err.description);
                }
            }
        });
    }

    /**
     * Dispatches by view id among the rows returned by getClickableIds. The cast requires
     * getAppContext() to be an Activity, because the logout dialogs are built from it.
     */
    @Override
    public void onClick2(View v) {
        int vid = v.getId();
        final Activity activity = (Activity) getAppContext();
        final UserModel curUser = LoginManager.getLoginUser();
        // Opens the image picker with cropping requested. Only the first picked image is used: it
        // is JPEG-encoded and uploaded with a copy of the user. On success the returned headUrl is
        // stored through LoginManager and the user saved; a null list leaves the profile
        // untouched.
        if (vid == ResourceIds.ViewIds.avatar_row) {
            HashMap<String, Object> customParams = new HashMap<String, Object>();
            customParams.put("photoRequestListener", new PhotoPickListener() {
                @Override
                public void onImagesPicked(ArrayList<ImageModel> updateImages) {
                    if (updateImages != null) {
                        UserModel data = curUser.copy();
                        AccountApi.modifyProfile(data, BitmapUtil.bitmapToJpeg(updateImages.get(0).bitmap), new KTNetRequestAdapter() {
                            @Override
                            public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object error) {
                                if (success) {
                                    final UserModel result = (UserModel) data;
                                    LoginManager.setAvatarUrl(result.headUrl);
                                    LoginManager.saveCurrentUser(getAppContext());
                                } else {
                                    PageUtils.showKTError(error);
                                }
                            }
                        });
                    }
                }
            });
            Intent pickerExtra = new Intent();
            pickerExtra.putExtra("need_crop", true);
            ImagePickerPage gallery = new ImagePickerPage(AppContext.getContext(), pickerExtra, customParams);
            present(gallery);
        } else if (vid == ResourceIds.ViewIds.password_row) {
            // The password editor opens as type 0 when a password exists and as type 3 when none
            // is set.
            Intent pwdExtra = new Intent();
            if (isPasswordSet()) {
                pwdExtra.putExtra("type", 0);
                AccountEditPage changePage = new AccountEditPage(AppContext.getContext(), pwdExtra, null);
                pushController(AppContext.getContext(), changePage);
            } else {
                pwdExtra.putExtra("type", 3);
                AccountEditPage setPage = new AccountEditPage(AppContext.getContext(), pwdExtra, null);
                pushController(AppContext.getContext(), setPage);
            }
        } else if (vid == ResourceIds.ViewIds.email_row) {
            // The email editor (type 2) opens only while no email is bound, and receives this page
            // as originController.
            if (!isEmailBound()) {
                HashMap<String, Object> customParams = new HashMap<String, Object>();
                customParams.put("originController", this);
                Intent editExtra = new Intent();
                editExtra.putExtra("type", 2);
                AccountEditPage editPage = new AccountEditPage(AppContext.getContext(), editExtra, customParams);
                pushController(AppContext.getContext(), editPage);
            }
        } else if (vid == ResourceIds.ViewIds.phone_row) {
            // The phone bind page receives this page as originController; once a number is bound
            // refreshPhoneStatus removes the row's listener and clickability.
            HashMap<String, Object> customParams = new HashMap<String, Object>();
            customParams.put("originController", this);
            PhoneBindController phoneBindPage = new PhoneBindController(getAppContext(), null, customParams);
            pushController(getAppContext(), phoneBindPage);
        } else if (vid == ResourceIds.ViewIds.logout_row) {
            // Before logging out, a user lacking the credential for the environment is offered
            // binding: international with no email leads to the email editor, otherwise no phone
            // leads to the phone bind page, and both need accountBindingEnabled. Any other case
            // logs out at once.
            boolean isInternationalEnv = EnvConfig.isInternational();
            ArrayList<String> typeList = LoginManager.getLoginUser().getSnsKeys();
            boolean isSnsLogin = false;
            if (typeList != null && typeList.size() > 0) {
                isSnsLogin = true;
            }
            // Declared final so the dialog button listeners can capture it.
            final HashMap<String, Object> customParams = new HashMap<String, Object>();
            customParams.put("originController", this);
            if (isInternationalEnv && !isEmailBound() && FeatureFlags.accountBindingEnabled) {
                AlertDialogBuilder builder = new AlertDialogBuilder(activity, ResourceIds.LayoutIds.alert_dialog);
                // A non-empty SNS key list changes only the message and button label; the bind
                // action is the same in both branches.
                if (isSnsLogin) {
                    builder.setMessage(activity.getString(ResourceIds.StringIds.logout_sns_bind_hint));
                    builder.setPositiveButton(activity.getString(ResourceIds.StringIds.bind_now), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent editExtra = new Intent();
                            editExtra.putExtra("type", 2);
                            AccountEditPage editPage = new AccountEditPage(activity, editExtra, customParams);
                            pushController(activity, editPage);
                        }
                    });
                } else {
                    builder.setMessage(activity.getString(ResourceIds.StringIds.logout_email_bind_hint));
                    builder.setPositiveButton(activity.getString(ResourceIds.StringIds.bind_account), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent editExtra = new Intent();
                            editExtra.putExtra("type", 2);
                            AccountEditPage editPage = new AccountEditPage(activity, editExtra, customParams);
                            pushController(activity, editPage);
                        }
                    });
                }
                // The negative button logs out without binding.
                builder.setNegativeButton(activity.getString(ResourceIds.StringIds.logout_anyway), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                });
                builder.show();
            } else if (!isInternationalEnv && !isPhoneBound() && FeatureFlags.accountBindingEnabled) {
                AlertDialogBuilder builder = new AlertDialogBuilder(activity, ResourceIds.LayoutIds.alert_dialog);
                // Same pattern as the email dialog above, but the bind action opens the phone bind
                // page.
                if (isSnsLogin) {
                    builder.setMessage(activity.getString(ResourceIds.StringIds.logout_sns_bind_hint));
                    builder.setPositiveButton(activity.getString(ResourceIds.StringIds.bind_now), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PhoneBindController phoneBindPage = new PhoneBindController(activity, null, customParams);
                            pushController(activity, phoneBindPage);
                        }
                    });
                } else {
                    builder.setMessage(activity.getString(ResourceIds.StringIds.logout_phone_bind_hint));
                    builder.setPositiveButton(activity.getString(ResourceIds.StringIds.bind_account), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PhoneBindController phoneBindPage = new PhoneBindController(activity, null, customParams);
                            pushController(activity, phoneBindPage);
                        }
                    });
                }
                builder.setNegativeButton(activity.getString(ResourceIds.StringIds.logout_anyway), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                });
                builder.show();
            } else {
                // No binding prompt applies, so logout happens immediately.
                logout();
            }
        } else if (vid == ResourceIds.ViewIds.gender_row) {
            showGenderMenu();
        } else if (vid == ResourceIds.ViewIds.account_row) {
            PageUtils.loadAccountPage(this.getAppContext(), this);
        } else if (vid == ResourceIds.ViewIds.username_row) {
            // The username editor (type 4) opens only while nicknameEditable is true.
            if (nicknameEditable) {
                Intent pwdExtra = new Intent();
                pwdExtra.putExtra("type", 4);
                AccountEditPage changePage = new AccountEditPage(AppContext.getContext(), pwdExtra, null);
                pushController(AppContext.getContext(), changePage);
            }
        } else if (vid == ResourceIds.ViewIds.account_edit_row) {
            // Type 1 editor; this row is clickable only when the FeatureSupport check in
            // getClickableIds passes.
            Intent pwdExtra = new Intent();
            pwdExtra.putExtra("type", 1);
            AccountEditPage changePage = new AccountEditPage(AppContext.getContext(), pwdExtra, null);
            pushController(AppContext.getContext(), changePage);
        } else if (vid == ResourceIds.ViewIds.chat_row) {
            ChatSessionListController chatPage = new ChatSessionListController(getAppContext(), null);
            pushController(getAppContext(), chatPage);
        }
    }

    /**
     * 退出登录
     */
    private void logout() {
        // LogoutFlag is raised before LoginManager.logout runs. The page then shows itself without
        // animation and marks the session inactive.
        LogoutFlag.isLoggingOut = true;
        LoginManager.logout();
        showWithoutAnimation(getAppContext());
        SessionManager.getInstance().setActive(false);
        SharedPreferences.Editor ed = PrefsHelper.getPreferences(getAppContext()).edit();
        // Resets the resend timestamp to 0 so the next account can request a verification email at
        // once.
        ed.putLong("lastEmailSendTime", 0);
        PrefsHelper.commit(ed);
    }

    /**
     * 显示性别设置
     */
    private void showGenderMenu() {
        // Opens the popup only when menuShowing is false and PageUtils.checkLogin passes. The menu
        // is anchored to the gender row, shifted right by the row's width, with top-right gravity.
        if (!menuShowing && PageUtils.checkLogin(this)) {
            PopupMenuHelper.MenuOptions options = new PopupMenuHelper.MenuOptions();
            options.menuResId = ResourceIds.MenuIds.gender_menu;
            View view = getRootView();
            final View anchorView = view.findViewById(ResourceIds.ViewIds.gender_row);
            options.anchorView = anchorView;
            options.offsetX = anchorView.getWidth();
            options.gravity = Gravity.TOP | Gravity.RIGHT;
            options.listener = new ActionDialog.ActionListener() {
                @Override
                public void onItemChosen(ActionDialog dialog, MenuItem item) {
                    int vid = item.getItemId();
                    // Any item other than menu_male maps to gender 2; dismissing the menu does
                    // nothing.
                    int gender = vid == ResourceIds.ViewIds.menu_male ? 1 : 2;
                    updateGender(gender);
                }

                @Override
                public void onDismiss(ActionDialog dialog) {
                }
            };
            showPopupMenu(options);
        }
    }

    /**
     * 选中框监听
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The new-message switch only stores its preference, while the sound switch also updates
        // SoundManager at once. The keys match the ones initViews reads to restore the switches.
        int cb = buttonView.getId();
        if (cb == ResourceIds.ViewIds.receive_new_checkbox) {
            PrefsHelper.putBoolean(AppContext.getContext(), "kt_receive_new_status", isChecked);
        } else if (cb == ResourceIds.ViewIds.sound_checkbox) {
            SoundManager.setEnabled(isChecked);
            PrefsHelper.putBoolean(AppContext.getContext(), "kt_sound", isChecked);
        }
    }

    @Override
    public void handleNotification(Notification n) {
        // Email, phone and username changes first cancel the request tagged by
        // AccountApi.getUserRequestTag() and then refresh their section; the other notifications
        // only redraw one section.
        if (n.matches("kt.email.bind.success")) {
            NetRequestFactory.cancelRequest(AccountApi.getUserRequestTag());
            refreshEmailStatus();
        } else if (n.matches("kt.nickname.changed")) {
            applyStatusBarMargin();
        } else if (n.matches("kt.password.set")) {
            flushPendingNotifications();
        } else if (n.matches("kt.gender.changed")) {
            getManager();
        } else if (n.matches("kt.avatar.changed")) {
            showActions();
        } else if (n.matches("kt.phone.bind.success")) {
            NetRequestFactory.cancelRequest(AccountApi.getUserRequestTag());
            refreshPhoneStatus();
        } else if (n.matches("kt.username.changed")) {
            NetRequestFactory.cancelRequest(AccountApi.getUserRequestTag());
            updateGlobalClose();
        }
    }
}
