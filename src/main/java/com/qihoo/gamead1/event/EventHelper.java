/*
 * Looks up one installed app by package name and fills an AppInfo with its label, version and APK
 * file size. On a miss, or on any exception or error, the returned AppInfo keeps its empty fields.
 */
package com.qihoo.gamead1.event;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.qihoo.gamead1.common.util.AdConfig;
import com.qihoo.gamead1.common.util.LogUtil;

import java.io.File;
import java.util.List;

public class EventHelper {
    private static String tag = "QEventHelper";

    public static AppInfo queryAppInfo(String packName) {
        AppInfo appInfo = new AppInfo();
        try {
            PackageManager pm = AdConfig.context.getPackageManager();
            // This lists apps including those uninstalled with their data kept, and the loop below
            // scans them linearly for the wanted name.
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
            if (packages != null) {
                for (ApplicationInfo app : packages) {
                    // Only user-installed apps and updated system apps
                    if ((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 || (app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        if (app.packageName.equals(packName)) {
                            String apkPath = app.publicSourceDir;
                            // The size is the APK file length in bytes, cast to int and later
                            // stored as a decimal string. A missing file gives 0.
                            int size = (int) new File(apkPath).length();
                            appInfo.appName = app.loadLabel(pm).toString();
                            appInfo.packName = app.packageName;
                            // Concatenation turns the int version code into a string, so 42
                            // becomes "42".
                            appInfo.versionCode = "" + pm.getPackageInfo(app.packageName, 0).versionCode;
                            appInfo.versionName = pm.getPackageInfo(app.packageName, 0).versionName;
                            appInfo.appSize = "" + size;
                            appInfo.printInfo(tag);
                            // The scan stops at the first matching package name.
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.logError(tag, e);
        } catch (Error e) {
            LogUtil.logError(tag, e);
        }

        return appInfo;
    }
}
