/*
 * Every getter falls back to "" (or 0 for the version) when nothing is stored, so callers test
 * with TextUtils.isEmpty rather than for null. The request token and the mall login are kept in
 * the user file too, so clearLoginInfo also removes them, and ActivityUtil.getHeaders then sends
 * no token. Writes use apply(), which updates the in-memory values at once and writes to disk in
 * the background.
 */
package com.belberix.inpar.user.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belberix.inpar.user.bean.user.UserInfo;
import com.belberix.inpar.user.bean.user.UserMallInfo;

/**
 * Login state and profile of the current user, kept in SharedPreferences. The login data lives in
 * FinalData.USER_INFO (wiped by clearLoginInfo); the device token and the version code live in
 * FinalData.APP_INFO and survive a logout.
 */
public class UserUtil {

    private static SharedPreferences getUserPreferences(Context context) {
        // Both files use MODE_PRIVATE, so only this app can read them.
        return context.getSharedPreferences(FinalData.USER_INFO, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getAppPreferences(Context context) {
        return context.getSharedPreferences(FinalData.APP_INFO, Context.MODE_PRIVATE);
    }

    /**
     * Saves the logged-in user's profile. A profile without an id (GetUserSummary may send none)
     * keeps the stored id.
     */
    public static void saveUserInfo(Context context, UserInfo info) {
        // One editor is used for all fields, so the profile is applied as a single change.
        SharedPreferences.Editor editor = getUserPreferences(context).edit();
        if (!TextUtils.isEmpty(info.getId())) {
            editor.putString(FinalData.S_USER_ID, info.getId());
        }
        // Android's putString with a null value acts as remove, so a null field makes its getter
        // return "" afterwards; unlike the id, these fields are always overwritten.
        editor.putString(FinalData.S_USER_NAME, info.getUserName());
        editor.putString(FinalData.S_NICKNAME, info.getNickname());
        editor.putString(FinalData.S_HEAD, info.getHeaderImg());
        editor.putString(FinalData.S_BRIEF, info.getSignature());
        editor.putString(FinalData.S_GENDER, info.getGender());
        editor.putString(FinalData.S_PROVINCE, info.getProvince());
        editor.putString(FinalData.S_CITY, info.getCity());
        editor.putString(FinalData.S_USER_POINTS, info.getPoints());
        editor.apply();
    }

    // 用户id，未登录时为""
    public static String getUserId(Context context) {
        return getUserPreferences(context).getString(FinalData.S_USER_ID, "");
    }

    // 用户头像，没有时为""
    public static String getUserHead(Context context) {
        return getUserPreferences(context).getString(FinalData.S_HEAD, "");
    }

    public static String getNickname(Context context) {
        return getUserPreferences(context).getString(FinalData.S_NICKNAME, "");
    }

    // 简介
    public static String getBrief(Context context) {
        return getUserPreferences(context).getString(FinalData.S_BRIEF, "");
    }

    public static void saveBrief(Context context, String brief) {
        // Changes the brief without touching the other profile fields.
        getUserPreferences(context).edit().putString(FinalData.S_BRIEF, brief).apply();
    }

    public static void saveToken(Context context, String token) {
        // Read back by getToken, which ActivityUtil.getHeaders sends as the token header when it
        // is not empty.
        getUserPreferences(context).edit().putString(FinalData.S_TOKEN, token).apply();
    }

    public static String getToken(Context context) {
        return getUserPreferences(context).getString(FinalData.S_TOKEN, "");
    }

    public static void saveMallInfo(Context context, UserMallInfo mallInfo) {
        // Name and password are written in one apply, and a null value for either removes its key.
        getUserPreferences(context).edit()
                .putString(FinalData.M_USERNAME, mallInfo.getUserName())
                .putString(FinalData.M_PWD, mallInfo.getPassword())
                .apply();
    }

    public static String getMallUsername(Context context) {
        return getUserPreferences(context).getString(FinalData.M_USERNAME, "");
    }

    public static String getMallPwd(Context context) {
        return getUserPreferences(context).getString(FinalData.M_PWD, "");
    }

    // 清空登录信息
    public static void clearLoginInfo(Context context) {
        // Removes every key in the user file at once, including keys not named in this class.
        getUserPreferences(context).edit().clear().apply();
    }

    public static void saveDeviceToken(Context context, String deviceToken) {
        getAppPreferences(context).edit().putString(FinalData.S_DEVICE_TOKEN, deviceToken).apply();
    }

    public static void saveVersion(Context context, int version) {
        getAppPreferences(context).edit().putInt(FinalData.S_VERSION, version).apply();
    }

    // 上次运行时的版本号，第一次运行时为0
    public static int getVersion(Context context) {
        return getAppPreferences(context).getInt(FinalData.S_VERSION, 0);
    }
}
