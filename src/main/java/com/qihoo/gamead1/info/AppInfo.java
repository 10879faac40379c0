/*
 * Serializable record of one downloadable app, passed as the "appInfo" intent extra and used as
 * the download entry. Three static parsers build it from JSON with different key names. Each one
 * sets status 1, progress 0 and the status text DEFAULT, and they differ in the keys for name,
 * package and URL and in toInstall. The local logo path comes from a hash of the logo URL, and the
 * apk and temp paths come from the package name. It also checks file sizes, tests for missing key
 * fields and dumps itself for logs.
 */
package com.qihoo.gamead1.info;

import android.text.TextUtils;

import com.qihoo.gamead1.common.util.LogUtil;
import com.qihoo.gamead1.util.UrlHasher;

import java.io.Serializable;
import java.text.DecimalFormat;

import org.json.JSONObject;

/**
 * 应用信息，可由 JSON 解析得到
 */
public class AppInfo implements Serializable {
    private String softId;
    private String softName;
    private String logoUrl;
    private long versionCode;
    private String versionName;
    private String packageName;
    private String viewUrl;
    private String downloadUrl;
    private long apkSize;
    /**
     * The download service installs right away after download when this is 1. The string parsers
     * set 1 and parseFromJson sets 0.
     */
    private int toInstall;
    private int credit;

    private int type;

    private String localLogoPath;
    /**
     * Readable size such as "1.5M". Only setApkSize fills it, so the parsers, which assign apkSize
     * directly, leave it empty.
     */
    private String apkSizeStr;
    private String apkStatus;

    /**
     * Status code shared with the download service; the parsers start it at 1.
     */
    private int downloadStatus;
    private int downloadProgress;
    private String detail;
    private String md5;
    /**
     * The download service compares this with "exchange" to decide whether download events are
     * reported.
     */
    private String exchangeType = "";

    /**
     * Strings default to empty so most getters avoid null. localLogoPath stays null until a logo
     * URL is set.
     */
    public AppInfo() {
        this.softId = "";
        this.softName = "";
        this.logoUrl = "";
        this.versionCode = 0;
        this.versionName = "";
        this.packageName = "";
        this.apkSize = 0;
        this.downloadUrl = "";
        apkStatus = "DEFAULT";
        apkSizeStr = "";
        detail = "";
        md5 = "";
        viewUrl = "";
    }

    public static AppInfo parseFromStringWithView(String appInfoString) {

        AppInfo info = null;
        if (!TextUtils.isEmpty(appInfoString)) {
            try {
                JSONObject object = new JSONObject(appInfoString);
                if (object != null) {
                    info = new AppInfo();
                    info.softId = object.optString("soft_id");
                    info.softName = object.optString("name");
                    info.logoUrl = object.optString("logo_url");
                    info.localLogoPath = buildLogoPath(info.logoUrl);
                    // The version code is read as an int and widened to the long field.
                    info.versionCode = object.optInt("version_code");
                    info.versionName = object.optString("version_name");
                    info.apkSize = object.optLong("apk_size");
                    info.credit = object.optInt("credit");
                    info.packageName = object.optString("apkid");
                    info.downloadUrl = object.optString("down_url");
                    info.md5 = object.optString("signature_md5");
                    info.viewUrl = object.optString("view_url");
                    info.apkStatus = "DEFAULT";
                    info.downloadStatus = 1;
                    info.downloadProgress = 0;
                    info.toInstall = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    /**
     * Same contract, but this format uses "soft_name", "pname" and "download_url", has no md5 or
     * view URL, and logs the raw input.
     */
    public static AppInfo parseFromString(String appInfoString) {
        AppInfo info = null;
        if (!TextUtils.isEmpty(appInfoString)) {
            try {
                JSONObject object = new JSONObject(appInfoString);
                if (object != null) {
                    info = new AppInfo();
                    info.softId = object.optString("soft_id");
                    info.softName = object.optString("soft_name");
                    info.logoUrl = object.optString("logo_url");
                    info.localLogoPath = buildLogoPath(info.logoUrl);
                    info.versionCode = object.optInt("version_code");
                    info.packageName = object.optString("pname");
                    info.versionName = object.optString("version_name");
                    info.apkSize = object.optLong("apk_size");
                    info.credit = object.optInt("credit");
                    info.downloadUrl = object.optString("download_url");
                    info.apkStatus = "DEFAULT";
                    info.downloadStatus = 1;
                    info.downloadProgress = 0;
                    info.toInstall = 1;
                    LogUtil.debug("AppInfo", "appInfoString:" + appInfoString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    public static AppInfo parseFromJson(JSONObject jsonObject) {
        // Takes an already parsed object, so it returns null only for a null argument. Keys match
        // parseFromStringWithView minus md5 and view URL, and toInstall is 0.
        AppInfo info = null;
        if (jsonObject != null) {
            try {
                info = new AppInfo();
                info.softId = jsonObject.optString("soft_id");
                info.softName = jsonObject.optString("name");
                info.logoUrl = jsonObject.optString("logo_url");
                info.localLogoPath = buildLogoPath(info.logoUrl);
                info.versionCode = jsonObject.optInt("version_code");
                info.packageName = jsonObject.optString("apkid");
                info.versionName = jsonObject.optString("version_name");
                info.apkSize = jsonObject.optLong("apk_size");
                info.credit = jsonObject.optInt("credit");
                info.downloadUrl = jsonObject.optString("down_url");
                info.apkStatus = "DEFAULT";
                info.downloadStatus = 1;
                info.downloadProgress = 0;
                info.toInstall = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    private static String buildLogoPath(String logoUrl) {
        // The same URL always maps to the same file under the icon directory, through UrlHasher.
        // An empty URL gives null.
        if (!TextUtils.isEmpty(logoUrl)) {
            return "sdcard/u360/icon/" + UrlHasher.hash(logoUrl);
        }
        return null;
    }

    private static String formatSize(long apkSize) {
        // Bytes to megabytes with at most two decimals: 1572864 gives "1.5M" and 1048576 gives
        // "1M".
        float sizeM = (float) apkSize / 1024 / 1024;
        String format = "%sM";
        DecimalFormat df = new DecimalFormat("#.##");
        return String.format(format, df.format(sizeM));
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public void setVersionCode(long versionCode) {
        this.versionCode = versionCode;
    }

    // 关键字段缺失时视为不合法
    public boolean isInvalid() {
        LogUtil.debug("AppInfo", "isInvalid():" + this.toString());
        // Any one of these marks the entry unusable. Each call also logs the full record.
        return this.apkSize == 0 || TextUtils.isEmpty(downloadUrl)
                || TextUtils.isEmpty(softId) || TextUtils.isEmpty(softName) || TextUtils.isEmpty(packageName);
    }

    public String getSoftId() {
        return softId;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public boolean matchesApkSize(long length) {
        // Accepts a length equal to apkSize or up to 68 bytes more. With apkSize 1000, lengths
        // 1000 to 1068 match, but 999 and 1069 do not.
        return (apkSize == length) || (apkSize < length && (length <= apkSize + 68));
    }

    public String getSoftName() {
        return softName;
    }

    public void setToInstall(int toInstall) {
        this.toInstall = toInstall;
    }

    public void setApkSize(long apkSize) {
        // Keeps apkSizeStr in step with the size; assigning apkSize anywhere else does not.
        this.apkSize = apkSize;
        this.apkSizeStr = formatSize(this.apkSize);
    }

    public void setSoftId(String softId) {
        this.softId = softId;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setSoftName(String softName) {
        this.softName = softName;
    }

    public void setCredit(int credit) {
        this.credit = credit;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
        // Recomputes the local path so it always follows the current URL.
        this.localLogoPath = buildLogoPath(logoUrl);
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getViewUrl() {
        return viewUrl;
    }

    public void setViewUrl(String viewUrl) {
        this.viewUrl = viewUrl;
    }

    public long getApkSize() {
        return apkSize;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setExchangeType(String exchangeType) {
        this.exchangeType = exchangeType;
    }

    public String getApkPath() {
        // Dots become dashes: "com.example.game" gives "com-example-game.apk" in the apk
        // directory. The result is null without a package name.
        if (!TextUtils.isEmpty(packageName)) {
            return "sdcard/u360/apk/" + packageName.replace('.', '-') + ".apk";
        } else {
            return null;
        }
    }

    public String getTempPath() {
        if (!TextUtils.isEmpty(packageName)) {
            // Adding the version code gives each version its own partial file: version 12 gives
            // "com-example-game-12.tmp".
            return "sdcard/u360/apk/" + packageName.replace('.', '-') + "-" + versionCode + ".tmp";
        } else {
            return null;
        }
    }

    public String getLocalLogoPath() {
        return localLogoPath;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public int getToInstall() {
        return toInstall;
    }

    public int getCredit() {
        return credit;
    }

    public String getExchangeType() {
        return exchangeType;
    }

    @Override
    public String toString() {

        // One padded "label:value" line per field, for debug logs; viewUrl and exchangeType are
        // left out.
        StringBuilder info = new StringBuilder();
        info.append("          softId").append(":").append(softId).append("\n");
        info.append("        softName").append(":").append(softName).append("\n");
        info.append("         logoUrl").append(":").append(logoUrl).append("\n");
        info.append("     versionCode").append(":").append(versionCode).append("\n");
        info.append("     versionName").append(":").append(versionName).append("\n");
        info.append("     packageName").append(":").append(packageName).append("\n");
        info.append("         apkSize").append(":").append(apkSize).append("\n");
        info.append("       toInstall").append(":").append(toInstall).append("\n");
        info.append("       apkStatus").append(":").append(apkStatus).append("\n");
        info.append("          credit").append(":").append(credit).append("\n");
        info.append("   localLogoPath").append(":").append(localLogoPath).append("\n");
        info.append("    downloadUrls").append(":").append(downloadUrl).append("\n");
        info.append("  downloadStatus").append(":").append(downloadStatus).append("\n");
        info.append("downloadProgress").append(":").append(downloadProgress).append("\n");
        info.append("            type").append(":").append(type).append("\n");
        info.append("      apkSizeStr").append(":").append(apkSizeStr).append("\n");
        info.append("          detail").append(":").append(detail).append("\n");
        info.append("             md5").append(":").append(md5);
        return info.toString();
    }
}
