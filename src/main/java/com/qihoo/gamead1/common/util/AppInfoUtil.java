package com.qihoo.gamead1.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.qihoo.gamead1.util.AndroidUtils;

import java.util.List;
import java.util.UUID;

public class AppInfoUtil {

    /**
     * Reads the host application's meta-data. Numbers come back as their text; a missing key or
     * any failure gives null.
     */
    public static String getMetaData(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            if (metaData != null && metaData.get(key) != null) {
                return String.valueOf(metaData.get(key));
            }
        } catch (Exception e) {
            LogUtil.logError("AppInfoUtil", e);
        }
        return null;
    }

    /**
     * An app id from the open platform is a number.
     */
    public static boolean isValidAppId(String appId) {
        return !TextUtils.isEmpty(appId) && TextUtils.isDigitsOnly(appId);
    }

    /**
     * A random id made on first use and kept in the SDK's config, so the ad server sees one user
     * per installation.
     */
    public static String getUserId(Context context) {
        String userId = AndroidUtils.getConfig(context, "user_id");
        if (TextUtils.isEmpty(userId)) {
            userId = UUID.randomUUID().toString().replace("-", "");
            AndroidUtils.saveConfig(context, "user_id", userId);
        }
        return userId;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * The package of the activity in front, or "" when it can't be told.
     */
    public static String getTopPackageName(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null) {
                return tasks.get(0).topActivity.getPackageName();
            }
        } catch (Exception e) {
            LogUtil.logError("AppInfoUtil", e);
        }
        return "";
    }

    /**
     * The exchange wall loads its tabs from the network, so it opens only when there is one.
     */
    public static boolean canOpenExchange(Context context) {
        return AndroidUtils.isNetworkAvailable(context);
    }
}
