/*
 * Holds basic facts about one installed app as strings, each empty until filled in, and can log
 * them line by line under a tag.
 */
package com.qihoo.gamead1.event;

import android.text.TextUtils;

import com.qihoo.gamead1.common.util.LogUtil;

public class AppInfo {
    private static String tag = "QAppInfo";
    public String appName = "";
    public String packName = "";
    public String versionCode = "";
    public String versionName = "";
    public String appSize = "";

    public void printInfo(String t) {
        // A null or empty tag falls back to the class's own tag.
        if (TextUtils.isEmpty(t)) {
            t = tag;
        }
        LogUtil.log(t, "*******************");
        LogUtil.log(t, "appName: " + this.appName);
        LogUtil.log(t, "packName: " + this.packName);
        LogUtil.log(t, "versionCode: " + this.versionCode);
        LogUtil.log(t, "versionName: " + this.versionName);
        LogUtil.log(t, "appSize: " + this.appSize);
    }
}
