package com.qihoo.sdk.report.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.qihoo.sdk.report.StatAgent;
import com.qihoo.sdk.report.location.GeoPoint;
import com.qihoo.sdk.report.storage.DataStore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers of the agent: logging, the upload to the statistics server, and device and app facts
 * for the common header.
 */
public class StatUtils {

	static final String UPLOAD_URL = "http://stat.example/upload";
	/** Marks the queued (not immediate) upload, so a newer request replaces it and it can be cancelled. */
	private static final Object UPLOAD_TOKEN = new Object();
	private static Handler uploadHandler;
	/** One upload at a time, so a batch is not sent twice. */
	private static final Object SEND_LOCK = new Object();

	public static void log(String tag, String msg) {
		if (StatAgent.isDebug()) {
			Log.d(tag, msg);
		}
	}

	/**
	 * Sends the stored data. immediate sends on the calling thread (callers are the agent's
	 * background threads); otherwise the upload is queued on the upload thread, replacing a queued
	 * one that has not started yet.
	 */
	public static void upload(Context context, boolean immediate) {
		Context appContext = context.getApplicationContext();
		if (immediate) {
			send(appContext);
			return;
		}
		Handler handler = uploadHandler();
		handler.removeCallbacksAndMessages(UPLOAD_TOKEN);
		Message msg = Message.obtain(handler, new UploadTask(appContext));
		msg.obj = UPLOAD_TOKEN;
		handler.sendMessage(msg);
	}

	/** Drops a queued upload that has not started yet. */
	public static void cancelScheduledUpload(Context context) {
		uploadHandler().removeCallbacksAndMessages(UPLOAD_TOKEN);
	}

	private static synchronized Handler uploadHandler() {
		if (uploadHandler == null) {
			HandlerThread thread = new HandlerThread("QHStatAgent_Upload");
			thread.start();
			uploadHandler = new Handler(thread.getLooper());
		}
		return uploadHandler;
	}

	static final class UploadTask implements Runnable {
		final Context context;

		UploadTask(Context context) {
			this.context = context;
		}

		public void run() {
			send(context);
		}
	}

	/**
	 * POSTs {"header": common header, "data": stored rows} as JSON. Only a 200 answer removes the
	 * sent rows and records the last send date.
	 */
	static void send(Context context) {
		synchronized (SEND_LOCK) {
			sendLocked(context);
		}
	}

	private static void sendLocked(Context context) {
		try {
			JSONArray rows = DataStore.getRows(context);
			if (rows.length() == 0) {
				return;
			}
			JSONObject body = new JSONObject();
			body.put("header", StatAgent.buildCommonParams(context, false));
			body.put("data", rows);
			HttpURLConnection conn = (HttpURLConnection) new URL(UPLOAD_URL).openConnection();
			try {
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
				int code = conn.getResponseCode();
				log("QHStatAgent", "upload " + rows.length() + " rows: " + code);
				if (code == 200) {
					DataStore.remove(context, rows.getJSONObject(rows.length() - 1).getLong("id"));
					DateRecords.setDate(context, DateKey.LastSendDate.name());
				}
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			log("QHStatAgent", "upload failed: " + e);
		}
	}

	/** Policy set with StatAgent.setReportType, 0 by default. */
	public static int getReportPolicy(Context context) {
		return (int) context.getSharedPreferences("QH_SDK_ReportPolicy", Context.MODE_PRIVATE)
				.getLong("local_report_policy", 0L);
	}

	/** True when bit number bit of flags is set. */
	public static boolean hasFlag(long flags, int bit) {
		return (flags & (1L << bit)) != 0;
	}

	public static String getStackTrace(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/** "WIFI", "MOBILE", ... or "" without a network. */
	public static String getNetworkName(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info == null ? "" : info.getTypeName();
	}

	/** The mobile network's subtype, e.g. "LTE", or "". */
	public static String getNetworkDetail(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info == null || info.getSubtypeName() == null ? "" : info.getSubtypeName();
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static String hashImei(String deviceId) {
		return md5(deviceId);
	}

	/** MD5 of the device id and the Android id. */
	public static String getDeviceHash(Context context, String deviceId) {
		return md5(deviceId + Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID));
	}

	/** First line of /proc/cpuinfo, or Build.HARDWARE. */
	public static String getCpuInfo() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			try {
				String line = reader.readLine();
				if (line != null) {
					return line.trim();
				}
			} finally {
				reader.close();
			}
		} catch (Exception e) {
		}
		return Build.HARDWARE;
	}

	/** The local time, yyyy-MM-dd HH:mm:ss. */
	public static String getTimeInfo() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	public static String getOsVersion(Context context) {
		return Build.VERSION.RELEASE;
	}

	/** The SIM operator code (MCC+MNC) as given, "" when unknown. */
	public static String getOperatorName(String simOperator) {
		return simOperator == null ? "" : simOperator;
	}

	private static String getMetaData(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Object value = info.metaData == null ? null : info.metaData.get(key);
			return value == null ? "" : value.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** Meta-data QHOPENSDK_CHANNEL. */
	public static String getChannel(Context context) {
		return getMetaData(context, "QHOPENSDK_CHANNEL");
	}

	/** Meta-data QHOPENSDK_APPID. */
	public static String getAppKey(Context context) {
		return getMetaData(context, "QHOPENSDK_APPID");
	}

	/**
	 * The last known location, from the passive (fixes other apps asked for) or network provider
	 * first when preferCached, else from GPS first; an empty GeoPoint when there is none.
	 */
	public static GeoPoint getLocation(Context context, boolean preferCached) {
		GeoPoint point = new GeoPoint();
		String[] providers = preferCached
				? new String[] {LocationManager.PASSIVE_PROVIDER, LocationManager.NETWORK_PROVIDER,
						LocationManager.GPS_PROVIDER}
				: new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
						LocationManager.PASSIVE_PROVIDER};
		try {
			LocationManager lm = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : providers) {
				Location location = lm.getLastKnownLocation(provider);
				if (location != null) {
					point.latitude = String.valueOf(location.getLatitude());
					point.longitude = String.valueOf(location.getLongitude());
					break;
				}
			}
		} catch (Exception e) {
			log("QHStatAgent", "location: " + e);
		}
		return point;
	}

	/** The activity's class name, else the top activity of the running task, else "". */
	public static String getCurrentActivityName(Context context) {
		if (context instanceof Activity) {
			return context.getClass().getName();
		}
		try {
			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			return am.getRunningTasks(1).get(0).topActivity.getClassName();
		} catch (Exception e) {
			return "";
		}
	}
}
