/*
 * Static entry point for the reporting SDK. A single instance created at class load starts two
 * handler threads. workHandler runs startup, page, event and immediate-upload tasks; timelyHandler
 * runs resume and session tasks; each keeps its posting order. onResume records a start time and
 * activity name and queues a pending-data check, and reportSession later turns them into a session
 * end and page record. buildCommonParams assembles the device and app header, with each optional
 * field gated by a ReportItems bit unless withAll is set.
 */
package com.qihoo.sdk.report;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.qihoo.sdk.report.common.EventBuilder;
import com.qihoo.sdk.report.common.JsonHelper;
import com.qihoo.sdk.report.common.NetworkMonitor;
import com.qihoo.sdk.report.common.PrefsHelper;
import com.qihoo.sdk.report.common.ReportConfig;
import com.qihoo.sdk.report.common.SessionManager;
import com.qihoo.sdk.report.common.StatPrefs;
import com.qihoo.sdk.report.common.StatUtils;
import com.qihoo.sdk.report.location.GeoPoint;
import com.qihoo.sdk.report.model.ReportItems;
import com.qihoo.sdk.report.network.NetworkStatus;
import com.qihoo.sdk.report.storage.DataStore;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StatAgent {
	
	static Handler workHandler;
	private static Handler timelyHandler;
	private static String longitude;
	private static String latitude;
	private static boolean preferCachedLocation = true;
	/**
	 * Set by onResume; reportSession posts nothing while this is 0 or less.
	 */
	private static long sessionStartMillis = 0L;
	private static String currentActivity = null;
	private static long pendingDuration = 0L;
	private static String pendingReferer = null;
	/**
	 * Static fields initialize in textual order and this constructor assigns both handlers. A
	 * handler field given an initializer after this line would overwrite the handler it created.
	 */
	private static StatAgent INSTANCE = new StatAgent();
	/**
	 * Set at the end of init whether or not setup threw, so later init calls return at once.
	 */
	static boolean initialized = false;
	/**
	 * Loaded from preferences in init. When false, onPageTrack still records durations but posts
	 * no page report.
	 */
	private static boolean activityDurationTrack = true;
	/**
	 * Set by ConnectivityListener when it posts an immediate upload, and cleared by
	 * ImmediateReportTask once the upload returns.
	 */
	static boolean immediateReportScheduled = false;
	/**
	 * Turned on by sendCachedData when offline, so the next connectivity callback can post an
	 * immediate upload.
	 */
	static boolean immediateReportEnabled = false;
	private static boolean debugEnabled = false;
	private static boolean reportingDisabled = false;

	private StatAgent() {
		HandlerThread thread = new HandlerThread("QHStatAgent");
		thread.start();
		HandlerThread timelyThread = new HandlerThread("QHStatAgent_Timely");
		timelyThread.start();
		workHandler = new Handler(thread.getLooper());
		timelyHandler = new Handler(timelyThread.getLooper());
	}
	
	/**
	 * Returns whatever fields were added before any exception, since failures are caught and the
	 * object is still returned. If ReportConfig yields no report items, it adds a limit marker and
	 * uses an item set built from 0. Then only unconditional fields, plus those forced by withAll,
	 * are included.
	 */
	public static JSONObject buildCommonParams(Context context, boolean withAll){
		Context appContext = context.getApplicationContext();
		TelephonyManager tm = (TelephonyManager) appContext.getSystemService("phone");
		WifiManager wm = (WifiManager)appContext.getSystemService("wifi");
		WindowManager wmm = (WindowManager) appContext.getSystemService("window");
		DisplayMetrics dm = new DisplayMetrics();
		wmm.getDefaultDisplay().getMetrics(dm);
		JSONObject params = new JSONObject();
		try {
			String strLastVersion = PrefsHelper.getString(appContext, "LastVersion", null);
			String vn = StatUtils.getVersionName(appContext);
			ReportItems validRptItem = ReportConfig.getReportItems(appContext);
			if (validRptItem == null) {
				JsonHelper.putValue(params, "limit", "isnull");
				validRptItem = new ReportItems(0L);
			}
			// Falls back to an empty string when there is no telephony service, the id is null, or
			// the call throws, so the hashes below never get null.
			String strDeviceId = "";
			try {
				strDeviceId = tm == null ? "" : tm.getDeviceId() == null ? "" : tm.getDeviceId();
			} catch (Exception e) {
			}
			String strNetOperatorId = "";
			try {
				// Unlike the device id, a missing telephony service leaves this null, and a
				// throwing call leaves it empty.
				strNetOperatorId = tm == null ? null : tm.getSimOperator();
			} catch (Exception e) {
			}
			if (validRptItem.isEnabled(0) || withAll) {
				JsonHelper.putObject(params, "mo", Build.MODEL);
			}
			JsonHelper.putObject(params, "vc",
					StatUtils.getVersionCode(appContext));
			if (validRptItem.isEnabled(7) || withAll) {
				try {
					JsonHelper.putObject(params, "ma",
							wm.getConnectionInfo().getMacAddress());
				} catch (Exception e) {
				}
			}
			JsonHelper.putObject(params, "sv", "1.5.2");
			params.put("tt", NetworkStatus.getType(appContext));
			params.put("ti", StatUtils.getTimeInfo());
			params.put("os", "android");
			params.put("sc", dm.widthPixels + "x" + dm.heightPixels);
			params.put("ov", StatUtils.getOsVersion(appContext));
			if (validRptItem.isEnabled(9) || withAll) {
				params.put("im", strDeviceId);
			}
			params.put("m1", StatUtils.hashImei(strDeviceId));
			if (validRptItem.isEnabled(13) || withAll) {
				params.put("cp", StatUtils.getCpuInfo());
			}
			params.put("m2", StatUtils.getDeviceHash(appContext, strDeviceId));
			params.put("sn", 0);
			params.put("ls",
					StatPrefs.getLong(appContext, "TotalSession", 0L));
			params.put("ts",
					StatPrefs.getLong(appContext, "TodaySession", 0L));
			params.put("vn", vn);
			if (validRptItem.isEnabled(3) || withAll) {
				params.put("bo", Build.BOARD);
			}
			params.put("ct", System.currentTimeMillis());
			if (validRptItem.isEnabled(1) || withAll) {
				params.put("op",
						StatUtils.getOperatorName(strNetOperatorId));
			}
			if (validRptItem.isEnabled(2) || withAll) {
				params.put("co", Locale.getDefault().getCountry());
			}
			params.put("n", StatUtils.getNetworkName(appContext));
			params.put("ne", StatUtils.getNetworkDetail(appContext));
			if (validRptItem.isEnabled(5) || withAll) {
				params.put("mf", Build.MANUFACTURER);
			}
			params.put("lv", strLastVersion);
			if (validRptItem.isEnabled(4) || withAll) {
				params.put("br", Build.BRAND);
			}
			if (validRptItem.isEnabled(10) || withAll) {
				params.put("la", Locale.getDefault().getLanguage());
			}
			params.put("ch", StatUtils.getChannel(appContext));
			params.put("pa", appContext.getPackageName());
			params.put("k", StatUtils.getAppKey(appContext));
			if (validRptItem.isEnabled(8) || withAll) {
				params.put("tag",
						StatPrefs.getString(appContext, "tag", null));
			}
			if (validRptItem.isEnabled(6) || withAll) {
				params.put("u",
						StatPrefs.getString(appContext, "uid", null));
			}
			// Latitude uses bit 15 and longitude bit 14. The static coordinates are used only when
			// both are set; otherwise a location is fetched.
			if (validRptItem.isEnabled(14) || validRptItem.isEnabled(15) || withAll) {
				if ((longitude != null) && (latitude != null)) {

					if (validRptItem.isEnabled(15) || withAll) {
						params.put("lt", latitude);
					}
					if (validRptItem.isEnabled(14) || withAll) {
						params.put("lo", longitude);
					}
				} else {
					GeoPoint gpsLocation = StatUtils.getLocation(appContext, preferCachedLocation);
					if (validRptItem.isEnabled(15) || withAll) {
						params.put("lt", gpsLocation.latitude);
					}
					if (validRptItem.isEnabled(14) || withAll) {
						params.put("lo", gpsLocation.longitude);
					}
				}
			}
			JsonHelper.putValue(params, "tz", ReportConfig.getTimeZone());
			if (StatUtils.hasFlag(ReportConfig.getSwitchFlags(appContext), 1)) {
				JsonHelper.putValue(params, "sf",
						ReportConfig.getSfInfo(appContext));
			}
		} catch (Exception ex) {
			// Errors here become a dcsdk event only with switch flag 2; sendEventReport counts
			// those against its limit.
			if (StatUtils.hasFlag(ReportConfig.getSwitchFlags(appContext), 2)) {
				postEventReport(appContext,
						StatUtils.getStackTrace(ex), "dcsdk");
			}
			ex.printStackTrace();
		}

		return params;
	}
	/**
	 * Initializes first, then builds and sends client data only when
	 * SessionManager.checkNewSession returns true.
	 */
	static void sendPendingData(Context context) {
		init(context);
		Boolean pendingDataOnly = SessionManager.checkNewSession(context);
		if (pendingDataOnly) {
			sendCachedData(context, pendingDataOnly);
		}
	}

	/**
	 * Synchronized so concurrent callers run setup at most once. Services are set up with the
	 * application context before the network listener starts and the startup task is queued.
	 */
	public synchronized static void init(Context context) {
		if(!initialized){
			try{
				Context appContext = context.getApplicationContext();
				ReportConfig.init(appContext);
				NetworkStatus.init(appContext);
				DataStore.init(appContext);
				activityDurationTrack = PrefsHelper.getBoolean(appContext, "activityDurationTrack", 
						true);
				startListener(appContext);
				Runnable startupTask = new StartupTask(appContext);
				workHandler.post(startupTask);
			}catch(Exception ex){
				if(StatUtils.hasFlag(ReportConfig.getSwitchFlags(context), 2)){
					postEventReport(context, StatUtils.getStackTrace(ex), "dcsdk");
				}
				if(isDebug()){
					ex.printStackTrace();
				}
			}
			initialized = true;
		}
	}

	/**
	 * Initializes, then ignores any policy other than 0 or 1. Moving from a stored 0 to 1 starts a
	 * normal upload; moving from 1 to 0 cancels the scheduled upload. The new value is then stored
	 * as a Long, so calling with 1 twice uploads once and rewrites 1.
	 */
	@SuppressLint("InlinedApi")
	public static void setReportType(Context context, int reportPolicy) {
		init(context);
		Context appContext = context.getApplicationContext();
		StatUtils.log("reportType", ""+reportPolicy);
		if (reportPolicy != 0 && reportPolicy != 1) {
			return;
		}
		if ((reportPolicy == 1)
				&& (StatUtils.getReportPolicy(appContext) == 0)) {
			StatUtils.upload(appContext, false);
		} else if ((reportPolicy == 0)
				&& (StatUtils.getReportPolicy(appContext) == 1)) {
			StatUtils.cancelScheduledUpload(appContext);
		}
		PrefsHelper.putValue("QH_SDK_ReportPolicy", appContext,
				"local_report_policy", Long.valueOf(reportPolicy));
	}


	/**
	 * Saves the common parameters as client data at level L5, passing 3 when pendingDataOnly is
	 * true and 0 otherwise. Offline, it enables immediate reporting so the next connectivity
	 * callback can upload.
	 */
	private static void sendCachedData(Context context, Boolean pendingDataOnly) {
		JSONObject data = buildCommonParams(context, false);
		StatUtils.log("QHStatAgent", data.toString());
		DataStore.saveClientData(context, data, pendingDataOnly ? 3L
				: 0L, UploadLevel.L5);
		if (StatUtils.isNetworkAvailable(context)) {
			StatUtils.upload(context, pendingDataOnly);
		} else {
			StatUtils.log("clientData", data.toString());
			StatAgent.setImmediateReportEnabled(true);
		}
	}

	private static void postPageReport(Context context, String referer,
			long beginMillis, long endMillis, String attributes) {
		// PageReportTask takes the end time before the begin time, so the two are swapped here on
		// purpose.
		Runnable pageReportTask = new PageReportTask(context, referer, endMillis, beginMillis,
				attributes);
		workHandler.post(pageReportTask);
	}

	public static void postEventReport(Context context, String log,
			String eventRptType) {
		// The queued task keeps the application context rather than the one passed in.
		Context appContext = context.getApplicationContext();
		Runnable eventReportTask = new EventReportTask(appContext, log,
				eventRptType);
		workHandler.post(eventReportTask);
	}

	public static void setImmediateReportEnabled(boolean enabled) {
		immediateReportEnabled = enabled;
	}

	public static boolean isDebug() {
		return debugEnabled;
	}

	/**
	 * The current page goes under activities and the previous page under referer. A null label or
	 * prePage leaves that key out, since JSONObject.put with null removes the key.
	 */
	static JSONObject buildPageJson(String referer, long beginMillis,
			long endMillis, long duration, String attributes, String prePage,
			long pageDepths) {
		JSONObject result = new JSONObject();
		try {
			result.put("start_millis", beginMillis);
			result.put("end_millis", endMillis);
			result.put("duration", duration);
			result.put("activities", referer);
			result.put("label", attributes);
			result.put("referer", prePage);
			JsonHelper.putValue(result, "depths", pageDepths);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Uses the start time and activity from the last onResume, and only logs a warning if none was
	 * recorded. The end time is taken now, so a resume at 10000 ms and a report at 25000 ms gives
	 * a 15000 ms duration.
	 */
	public static void reportSession(Context context) {
		if (sessionStartMillis <= 0) {
			Log.w("QHStatAgent", "start is 0");
		} else {
			String referer = currentActivity;
			long beginMillis = sessionStartMillis;
			long endMillis = System.currentTimeMillis();
			Context appContext = context.getApplicationContext();
			Runnable sessionReportTask = new SessionReportTask(appContext, endMillis,
					referer, beginMillis);
			timelyHandler.post(sessionReportTask);
		}
	}

	/**
	 * The duration is always recorded with SessionManager; the page record is posted only when
	 * activity duration tracking is on.
	 */
	static void onPageTrack(Context context, String referer, long beginMillis, long endMillis) {
		if(!StatAgent.initialized){
			StatAgent.init(context);
		}
		SessionManager.recordPageDuration(context, referer, endMillis - beginMillis);
		if(activityDurationTrack){
			StatAgent.postPageReport(context, referer, beginMillis, endMillis, null);
		}
	}

	public static void setDebug(boolean debug) {
		debugEnabled = debug;
	}

	public static void onResume(Context context){
		Context appContext = context.getApplicationContext();
		try{
			// Stored before the activity name, so if getCurrentActivityName throws, the new start
			// time is kept and the previous name remains. The check task is queued either way.
			sessionStartMillis = System.currentTimeMillis();
			currentActivity = StatUtils.getCurrentActivityName(context);
			StatUtils.log("Session", "onResume------->" + currentActivity);
		}catch(Exception ex){
			if(isDebug()){
				ex.printStackTrace();
			}
		}
		Runnable resumeCheckTask = new ResumeCheckTask(appContext);
		timelyHandler.post(resumeCheckTask);
	}

	/**
	 * Initializes, applies the dcsdk limit (type matched without regard to case), saves the event
	 * under the current session and, in debug mode with a network, uploads at once.
	 */
	static void sendEventReport(Context context, String log, String eventRptType) {
		init(context);
		// SDK-internal error reports are limited to three
		if (eventRptType != null && eventRptType.equalsIgnoreCase("dcsdk")) {
			// The counter lives in ReportConfig and is not reset here, so once it reaches 3 each
			// further dcsdk report returns before saving.
			if (ReportConfig.sdkErrorCount >= 3) {
				return;
			}
			ReportConfig.sdkErrorCount += 1;
		}
		JSONObject result = EventBuilder.build(log, context, eventRptType);
		StatUtils.log("QHStatAgent", result.toString());

		DataStore.saveEvent(context.getApplicationContext(), SessionManager.getSessionId(context.getApplicationContext()),
				result, true);
		if(isDebugMode(context.getApplicationContext())){
			if(StatUtils.isNetworkAvailable(context.getApplicationContext())){
				StatUtils.upload(context, true);
			}
		}
	}
	
	/**
	 * Debug mode is a stored long equal to 1, separate from the in-memory flag returned by
	 * isDebug.
	 */
	public static boolean isDebugMode(Context context){
		return StatPrefs.getLong(context, "debugMode", 0L) == 1L;
	}
	
	public static boolean isBetaVersion(Context context){
		return StatPrefs.getLong(context, "betaVersion", 0L) == 1L;
	}

	/**
	 * Registers a ConnectivityListener holding the given context (init passes the application
	 * context), so network and screen changes can trigger uploads.
	 */
	private static void startListener(Context context) {
		StatUtils.log("QHStatAgent", "startListener");
		NetworkMonitor.register(context.getApplicationContext(),
				new ConnectivityListener(context));
	}

}
