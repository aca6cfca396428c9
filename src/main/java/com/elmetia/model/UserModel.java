/*
 * Holds one user's profile, counters and linked sns ids, filled from a server JSON object by
 * fromJSON or parse and written back by toJson with mostly the same keys, so a toJson result can
 * be fed to fromJSON again. mergeFrom folds a second instance into this one and keeps existing
 * values where the incoming ones are empty or not positive, unless told to overwrite. For the
 * logged-in user, getAvatar starts one asynchronous bitmap load of headUrl and returns the cached
 * bitmap once the callback has stored it. Copies made by clone or copy are shallow.
 */
package com.elmetia.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapCallback;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.image.ImageLoader;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTUser;
import com.elmetia.tools.StringFormatter;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 用户model<br/>
 * KT User Model<br/>
 */
public class UserModel implements BaseModel, TopicSummaryModel, Cloneable {

    /** 主键 **/
    public String                userId;

    public String                userToken;

    public String                nickname;

    /** 性别 **/
    public int                   gender           = 0;

    public String                username;

    public int                   requireUsername;

    public boolean               requireNickname;

    public String                phoneNumber;

    public String                phoneRegionCode;

    /**
     * fromJSON derives emailVerified (true only for 1) and emailBound (true for anything but -1)
     * from this value.
     */
    public int                   emailActive;                              // -1不存在；
                                                                            // 0
                                                                            // 未激活；
                                                                            // 1
                                                                            // 已激活

    /** 是否绑定邮箱 */
    public boolean               emailBound;

    public boolean               emailVerified;

    public String                newUsername;

    public String                email;

    /** 头像地址 **/
    public String                headUrl;
    /** 生日 **/
    public String                birthday;

    /** 所在城市 **/
    public String                city;

    /** 回复计数 **/
    public int                   replyCount;

    /** 发帖计数 **/
    public int                   topicCount;

    /** 关注话题计数 **/
    public int                   topicFollowCount;

    /** 赞被赞数 **/
    public int                   beLikedCount;

    /** 收藏数 **/
    public int                   favoriteCount;

    /** 是否设置过密码，0：没有设置过 1:已经设置过 **/
    public int                   passwordState;
    /** 最后一次点赞的时间（毫秒） **/
    public long                  lastLikeTimeMs;
    /**
     * Last like time in seconds as sent under last_like_date; fromJSON sets lastLikeTimeMs to this
     * times 1000, while toJson writes only this field.
     */
    public long                  lastLikeDate;
    /** 游戏内用户ID **/
    public String                gameUserId;
    /** 好友数量 **/
    public int                   friendsCount;

    public String                platformLoginCode;

    public boolean               newlyRegistered;

    public String                snsType          = null;
    /**
     * Maps each key of the sns_list object to its non-empty string value; it is created in the
     * constructor and cleared and refilled by fromJSON, and snsCount mirrors its size after
     * parsing.
     */
    public Hashtable<String, String> snsList;
    public int                   snsCount;
    public boolean               chatActive;
    public int                   videoWaitingCount;
    public int                   videoCount;
    /** 好友动态数 **/
    public int                   friendTopicCount;

    public int                   role;

    /**
     * Read by pickString and pickInt; mergeFrom sets it for the length of one merge and resets it
     * to false afterwards.
     */
    public boolean               forceReplace;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to copy, so the result is a shallow field copy: snsList and the cached avatar
        // bitmap are shared with the original.
        return copy();
    }

    /**
     * Default constructor.
     */
    public UserModel() {
        // Created here so fromJSON, toJson and getSnsKeys can use snsList without null checks.
        this.snsList = new Hashtable<String, String>();
    }

    /**
     * Builds a fresh instance and fills it from obj; a null obj yields a model with only default
     * field values.
     */
    public static final UserModel parse(JSONObject obj){
        UserModel userModel = new UserModel();
        userModel.fromJSON(obj, null);
        return userModel;
    }

    public JSONObject toJson() {
        // Any JSONException is logged and the object built so far is returned, so a failure yields
        // a partly filled result rather than null.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_token", this.userToken);
            jsonObject.put("user_id", this.userId);
            jsonObject.put("nickname", this.nickname);
            jsonObject.put("require_username", this.requireUsername);
            jsonObject.put("email_active", this.emailActive);
            jsonObject.put("newusername", this.newUsername);
            jsonObject.put("birthday", this.birthday);
            jsonObject.put("username", this.username);
            jsonObject.put("gender", this.gender);
            jsonObject.put("email", this.email);
            jsonObject.put("head_url", this.headUrl);
            jsonObject.put("city", this.city);
            jsonObject.put("reply_count", this.replyCount);
            jsonObject.put("topic_count", this.topicCount);
            jsonObject.put("topic_follow_count", this.topicFollowCount);
            jsonObject.put("be_liked_count", this.beLikedCount);
            jsonObject.put("favorite_count", this.favoriteCount);
            jsonObject.put("password", this.passwordState);
            jsonObject.put("last_like_date", lastLikeDate);
            jsonObject.put("login_user_id", this.gameUserId);
            // The friend count is nested as an object with a count key because fromJSON reads it
            // from a friends object.
            jsonObject.put("friends", new JSONObject().put("count", this.friendsCount));
            // Booleans are written as 1 or 0 since fromJSON treats any value above 0 as true.
            jsonObject.put("require_nickname", this.requireNickname?1:0);
            jsonObject.put("phone_number", this.phoneNumber);
            jsonObject.put("phone_regioncode", this.phoneRegionCode);
            jsonObject.put("platform_login_code", this.platformLoginCode);
            jsonObject.put("chat_active", this.chatActive ? 1 : 0);
            jsonObject.put("video_waiting_count", this.videoWaitingCount);
            jsonObject.put("video_count", this.videoCount);
            jsonObject.put("friend_topic_count", this.friendTopicCount);
            
            // sns_list is rebuilt from snsList; new_registered is not among the keys written, so
            // newlyRegistered reads back as false after a round trip.
            JSONObject js_snsList = new JSONObject();
            Enumeration<String> keys = this.snsList.keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                js_snsList.put(key, this.snsList.get(key));
            }
            jsonObject.put("sns_list", js_snsList);
            jsonObject.put("sns_type", this.snsType);
            jsonObject.put("role", this.role);
        } catch (JSONException e) {
            KTLog.e("UserModel", "toJson failed", e);
        }
        return jsonObject;

    }

    /**
     * Copies the keys of snsList into a new list in the Hashtable's iteration order, which follows
     * no sorting; an empty map gives an empty list.
     */
    public ArrayList<String> getSnsKeys(){
        Set<String> keys = snsList.keySet();
        ArrayList<String> snsKeys = new ArrayList<String>();
        if(keys != null){
            Iterator<String> key = keys.iterator();
            while(key.hasNext())
                snsKeys.add(key.next());
        }
        return snsKeys;
    }
    
    @Override
    public String getId() {
        return userId;
    }

    /**
     * Uses Object.clone, which copies field values only; on CloneNotSupportedException the stack
     * trace is printed and null is returned.
     */
    public UserModel copy() {
        UserModel newObj = null;
        try {
            newObj = (UserModel) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return newObj;
    }

    /**
     * Passes only city, gender, head URL, nickname, birthday, both ids and the nickname flag to
     * KTUser; counters, tokens and sns data are left out.
     */
    public KTUser toKTUser(){
        KTUser user = new KTUser();
        user.setCity(city);
        user.setGender(gender);
        user.setHeaderUrl(headUrl);
        user.setNickname(nickname);
        user.setBirthday(birthday);
        user.setUserId(userId);
        user.setGameUserId(gameUserId);
        user.setNeedPresentNickname(requireNickname);
        return user;
    }

    @Override
    public String toString() {
        // The string form is the toJson output, so it includes userToken and the other account
        // fields.
        return toJson().toString();
    }
    
    @Override
    public void fromJSON(JSONObject json, String jsonStr){
        // A null json leaves every field untouched, including snsList.
        if (json == null)
            return;
        // optString yields an empty string for absent keys and optInt yields 0, so missing keys
        // reset fields rather than keeping earlier values.
        userId = json.optString("user_id");
        role = json.optInt("role");
        requireUsername = json.optInt("require_username");
        emailActive = json.optInt("email_active");
        // Example: email_active -1 gives emailVerified false and emailBound false, 0 gives false
        // and true, 1 gives true and true.
        emailVerified = emailActive == 1;
        emailBound = emailActive == -1 ? false : true;
        nickname = json.optString("nickname");
        if (!TextUtils.isEmpty(nickname))
            nickname = nickname.trim();
        birthday = json.optString("birthday");
        if (!TextUtils.isEmpty(birthday))
            birthday = birthday.trim();
        username = json.optString("username");

        // Values of 3 or more fall back to 0, e.g. 5 becomes 0; negative values pass through
        // unchanged.
        int gen = json.optInt("gender");
        if (gen >= 3)
            gen = 0;
        gender = gen;

        email = json.optString("email");
        newUsername = json.optString("newusername");
        headUrl = json.optString("head_url");
        requireNickname = json.optInt("require_nickname") > 0 ? true : false;

        city = json.optString("city");
        replyCount = json.optInt("reply_count");
        topicCount = json.optInt("topic_count");
        topicFollowCount = json.optInt("topic_follow_count");
        beLikedCount = json.optInt("be_liked_count");
        favoriteCount = json.optInt("favorite_count");
        lastLikeDate = json.optLong("last_like_date");
        // The server value is in seconds; e.g. 1500 gives lastLikeTimeMs 1500000.
        lastLikeTimeMs = lastLikeDate * 1000L;
        userToken = json.optString("user_token");
        passwordState = json.optInt("password");
        gameUserId = json.optString("login_user_id");
        phoneNumber = json.optString("phone_number");
        phoneRegionCode = json.optString("phone_regioncode");
        newlyRegistered = json.optInt("new_registered") > 0;
        platformLoginCode = json.optString("platform_login_code");
        chatActive = json.optInt("chat_active") > 0;
        videoWaitingCount = json.optInt("video_waiting_count", 0);
        videoCount = json.optInt("video_count");
        friendTopicCount = json.optInt("friend_topic_count");
        // friendsCount keeps its earlier value when there is no friends object.
        JSONObject friends = (JSONObject) json.opt("friends");
        if (friends != null)
            friendsCount = friends.optInt("count");
        // Cleared before refilling so sns entries from a previous parse do not survive; only
        // entries with a non-empty value are kept and snsCount counts them, e.g. a list with a as
        // 42 and b as empty gives one entry and snsCount 1.
        snsList.clear();

        snsType = json.optString("sns_type");
        JSONObject list = json.optJSONObject("sns_list");
        if (list != null && list.length() > 0) {
            for (Iterator<String> iterator = list.keys(); iterator.hasNext();) {
                String key = iterator.next();
                String snsUserId = list.optString(key);
                if (!TextUtils.isEmpty(snsUserId))
                    snsList.put(key, snsUserId);
            }
        }
        snsCount = snsList.size();
    }

    /**
     * Compares this userId with the logged-in user's id from LoginManager; false whenever nobody
     * is logged in.
     */
    public boolean isCurrentUser() {
        if (LoginManager.isLoggedIn()) {
            UserModel user = LoginManager.getLoginUser();
            return user.userId.equals(userId);
        }
        return false;
    }

    /**
     * Cached avatar for the current user, set by the load callback and cleared by clearAvatar;
     * avatarLoading keeps a second load from starting while one is pending.
     */
    private Bitmap  avatar;
    private boolean avatarLoading;

    /**
     * For the current user a missing bitmap triggers loadAvatar and null is returned until the
     * asynchronous callback stores the result; for other users no load starts and whatever is
     * cached is returned.
     */
    public Bitmap getAvatar() {
        if (isCurrentUser()) {
            if (avatar != null)
                return avatar;
            loadAvatar();
        }
        return avatar;
    }

    /**
     * Each listed field takes the incoming value through pickString or pickInt, e.g. incoming
     * replyCount 0 with existing 7 keeps 7 unless enforce is true, in which case 0 is written; the
     * three booleans are always copied. Fields not listed, such as userToken, role, phoneNumber
     * and snsList, keep their values.
     */
    public synchronized void mergeFrom(UserModel user, boolean enforce) {
        this.forceReplace = enforce;
        if (user != null) {
            headUrl = pickString(user.headUrl, headUrl);
            nickname = pickString(user.nickname, nickname);
            // Because pickInt skips values of 0 or less, an incoming emailActive of 0 or -1
            // replaces the current one only when enforce is set.
            emailActive = pickInt(user.emailActive, emailActive);
            birthday = pickString(user.birthday, birthday);
            beLikedCount = pickInt(user.beLikedCount, beLikedCount);
            favoriteCount = pickInt(user.favoriteCount, favoriteCount);
            topicCount = pickInt(user.topicCount, topicCount);
            city = pickString(user.city, city);
            replyCount = pickInt(user.replyCount, replyCount);
            email = pickString(user.email, email);
            newUsername = pickString(user.newUsername, newUsername);
            friendsCount = pickInt(user.friendsCount, friendsCount);
            gender = pickInt(user.gender, gender);
            passwordState = pickInt(user.passwordState, passwordState);
            snsCount = pickInt(user.snsCount, snsCount);
            username = pickString(user.username, username);
            topicFollowCount = pickInt(user.topicFollowCount, topicFollowCount);
            userId = pickString(user.userId, userId);
            requireNickname = user.requireNickname;
            newlyRegistered = user.newlyRegistered;
            chatActive = user.chatActive;
            platformLoginCode = pickString(user.platformLoginCode, platformLoginCode);
            videoWaitingCount = pickInt(user.videoWaitingCount, videoWaitingCount);
        }
        
        // Between merges forceReplace is false.
        forceReplace = false;
    }

    public synchronized void mergeFrom(UserModel user){
        mergeFrom(user, false);
    }

    /**
     * Returns from when forcing or when from is non-empty; otherwise keeps def, so a null or empty
     * incoming string never erases a value in a normal merge.
     */
    private String pickString(String from, String def) {
        if (!forceReplace && TextUtils.isEmpty(from))
            return def;
        else
            return from;
    }

    /**
     * Returns from when forcing or when from is above 0; otherwise keeps def, so zero or negative
     * counters never erase a value in a normal merge.
     */
    private synchronized int pickInt(int from, int def) {
        if (!forceReplace && from <= 0)
            return def;
        else
            return from;
    }
    
    /**
     * Drops the cached bitmap so the next getAvatar call for the current user loads headUrl again,
     * provided no load is still pending.
     */
    public void clearAvatar() {
        avatar = null;
    }

    private synchronized void loadAvatar() {
        // Returns early while a load is already pending or when there is no head URL; in the
        // latter case avatarLoading stays false.
        if (avatarLoading || TextUtils.isEmpty(headUrl))
            return;
        avatarLoading = true;
        BitmapCallback callback = new BitmapCallback() {
            @Override
            public void onLoadFailed(String url) {
                avatarLoading = false;
            }

            @Override
            public void onLoadComplete(String url, Bitmap bitmap) {
                // A null bitmap leaves the cached avatar as it was and posts nothing; a non-null
                // one is stored and announced through NotificationCenter as kt.avatar.changed with
                // the bitmap as data.
                if (bitmap != null) {
                    avatar = bitmap;
                    Notification n = new Notification("kt.avatar.changed");
                    n.data = bitmap;
                    NotificationCenter.post(n);
                }
              // Cleared on both completion and failure so a later getAvatar call can start another
              // load.
              avatarLoading = false;
            }
        };

        // Requests a square image with side ImageConfig.avatarSize, with the address built from
        // headUrl by StringFormatter.
        String imgUrl = StringFormatter.buildImageUrl(headUrl, ImageConfig.avatarSize, ImageConfig.avatarSize);
        com.elmetia.bitmap.BitmapManager.getBitmapConfig().load(imgUrl, callback);
    }
    
    public boolean hasPassword() {
        return passwordState > 0;
    }
    
    /**
     * Returns the id stored for that sns key, or null when the key is absent.
     */
    public String getSnsUserId(String sns){
        return snsList != null ? snsList.get(sns) : null;
    }
}
