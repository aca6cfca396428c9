/*
 * Keeps the current user's role and permission names in static fields shared by every instance, so
 * each parse overwrites the process-wide values that hasPermission reads. fetchPermissions
 * requests them from the server only while a user is logged in.
 */
package com.elmetia.model;

import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.core.BaseModel;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.login.LoginManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RolePermissions implements BaseModel, TopicSummaryModel, Cloneable {

    public static int                               role;
    static public ArrayList<String>                 permissions = new ArrayList<String>();

    /**
     * An empty or null name asks whether any permission is held at all. Otherwise the name must
     * equal one entry exactly: with permissions ["delete"], "delete" is true and "Delete" false.
     */
    public static boolean hasPermission(String permission) {
        if (!TextUtils.isEmpty(permission)) {
            for (int i = 0; i < permissions.size(); i++) {
                if (permission.equals(permissions.get(i))) {
                    return true;
                }
            }
            return false;
        } else {
            return permissions.size() > 0 ? true : false;
        }
    }

    /**
     * fetch user's manage permissions<br/>
     * 获取管理员权限
     */
    public static void fetchPermissions() {
        if (LoginManager.isLoggedIn()) {
            TopicApi.getManagePermission(String.valueOf(AppConfig.appId), new KTNetRequestAdapter() {
                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean isSucceeded, Object resultObj, Object errObj) {
                }
            });
        }
    }
    
    public RolePermissions() {
    }
    
    @Override
    public String getId() {
        return null;
    }
    
    @Override
    public void fromJSON(JSONObject json, String jsonStr){
        if (json == null)
            return;
        role = json.optInt("role");
        JSONArray permission = json.optJSONArray("permission");
        // Clearing first means a response without a permission array leaves no permissions, so
        // hasPermission(null) then returns false.
        permissions.clear();
        if (permission != null) {
            for (int i = 0; i < permission.length(); i++) {
                permissions.add(permission.optString(i));
            }
        }
    }
}
