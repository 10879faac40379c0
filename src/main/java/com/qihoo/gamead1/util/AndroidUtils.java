/*
 * Static helpers over Android services: launching and installing apps, checking network, SD card,
 * free space and installed package versions, reading private files, and a small "u360_config"
 * preferences store. getApkChannel builds on that store, caching the channel read from the APK by
 * Reader.loadChannel, so only the first successful read touches the APK.
 */
package com.qihoo.gamead1.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.widget.Toast;

import com.qihoo.channel.Reader;
import com.qihoo.gamead1.common.util.LogUtil;

import java.io.FileInputStream;

public class AndroidUtils {
	/**
	 * 启动包名对应的应用
	 * 
	 * @param context
	 * @param packageName
	 */
	public static void launchApp(Context context, String packageName) {
		// Any failure, such as a package with no launch intent, is swallowed, so a failed launch
		// is silent.
		try {
			PackageManager pm = context.getPackageManager();
			Intent intent = pm.getLaunchIntentForPackage(packageName);
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}

	public static boolean isSdCardMounted() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 检测网络连接状态
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetworkAvailable(Context context) {
		// Returns true as soon as any network is connected or connecting; a missing service, a
		// null list or any Throwable yields false.
		try {
			ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (mgr == null) {
				return false;
			}
			NetworkInfo[] info = mgr.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].isConnectedOrConnecting()) {
						return true;
					}
				}
			} else {
				return false;
			}
		} catch (Throwable e) {
			return false;
		}
		return false;
	}

	public static boolean isPackageVersionMatch(Context context, String packageName, long versionCode) {
		boolean match = false;
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(packageName, 0);
			// The installed versionCode must equal the requested one exactly; the package name is
			// compared ignoring case, and an uninstalled package gives false.
			match = (info != null && packageName.equalsIgnoreCase(info.packageName) && versionCode == info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {

		}
		return match;
	}

	public static boolean saveConfig(Context context, String key, String value) {
		// commit writes synchronously and returns whether the write succeeded.
		return context.getSharedPreferences("u360_config", Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static String getConfig(Context context, String key) {
		// Returns null when the key has never been saved.
		return context.getSharedPreferences("u360_config", Context.MODE_PRIVATE).getString(key, null);
	}

	public static long getAvailableStorageSize() {
		StatFs storageStats = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long blockSize = storageStats.getBlockSize();
		// getBlockSize is assigned to a long, so the product is computed in long arithmetic:
		// 4096-byte blocks times 1,000,000 free blocks gives 4,096,000,000, beyond the int range.
		return blockSize * storageStats.getAvailableBlocks();
	}

	public static String getApkChannel(Context context) {
		// A cached value from an earlier successful read is returned without touching the APK.
		String channel = AndroidUtils.getConfig(context, "apk_channel");
		LogUtil.log("getApkChannel", "loadApkChannel=" + channel);
		if (TextUtils.isEmpty(channel)) {
			channel = DEFAULT_CHANNEL;
			ApplicationInfo info = context.getApplicationInfo();
			// 这里是获取该app所在目录
			String appSourceDir = info.sourceDir;
			if (!TextUtils.isEmpty(appSourceDir)) {

				// Reads the channel from the installed APK file at sourceDir.
				String result = Reader.loadChannel(appSourceDir);
				LogUtil.log("Reader loadChannel", "Channel=" + result);
				if (!TextUtils.isEmpty(result)) {
					String ERROR = "err";
					// 以 err 开头时保留其后的错误码
					if (result.startsWith(ERROR) && result.length() > ERROR.length()) {
						// For example "err3" becomes "qch_default3"; a bare "err" is not longer
						// than the prefix and is kept as is.
						result = DEFAULT_CHANNEL + result.substring(ERROR.length());
					}
					// Only a non-empty result is cached; an empty one returns DEFAULT_CHANNEL
					// uncached, so the next call reads the APK again.
					if (!TextUtils.isEmpty(result)) {
						channel = result;
						AndroidUtils.saveConfig(context, "apk_channel", channel);
						LogUtil.log("getApkChannel", "saveApkChannel=" + channel);
					}
				}
			}
		}
		return channel;
	}

	static final String DEFAULT_CHANNEL = "qch_default";

	/**
	 * 安装apk
	 * 
	 * @param context
	 * @param apkPath
	 */
	public static void installApk(Context context, String apkPath) {
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setDataAndType(Uri.parse("file:///" + apkPath), "application/vnd.android.package-archive");
		// Needed because the context may not be an Activity, and starting an activity from such a
		// context requires a new task.
		install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(install);
	}

	public static boolean isPackageVersionAtLeast(Context context, String packageName, long versionCode) {
		boolean match = false;
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(packageName, 0);
			// Unlike isPackageVersionMatch, a newer install also passes: requesting 5 with 7
			// installed gives true, while 7 requested with 5 installed gives false.
			match = (info != null && packageName.equalsIgnoreCase(info.packageName) && versionCode <= info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {

		}
		return match;
	}

	/**
	 * 显示Toast信息
	 * 
	 * @param context
	 * @param info
	 */
	public static void showToast(Context context, String info) {
		Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
	}

	public static String readFileAsString(Context context, String fileName) {
		// Stays empty if opening, reading or decoding throws.
		String result = "";
		try {
			FileInputStream in = context.openFileInput(fileName);
			// The whole file is read with a single read call into a buffer sized by available(),
			// then decoded as UTF-8.
			int length = in.available();
			byte[] buffer = new byte[length];
			in.read(buffer);
			result = new String(buffer, "UTF-8");
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
