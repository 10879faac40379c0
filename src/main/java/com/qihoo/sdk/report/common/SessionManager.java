package com.qihoo.sdk.report.common;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Sessions: a resume more than SESSION_TIMEOUT after the last recorded activity starts a new
 * session. A new session gets a new id, is counted in "TotalSession" and "TodaySession", and
 * restarts the page chain (referer and depth) and the session duration.
 */
public class SessionManager {

	static final long SESSION_TIMEOUT = 30000L;

	public static String getSessionId(Context context) {
		return StatPrefs.getString(context, "SessionId", "");
	}

	public static void setSessionEnd(Context context, long endMillis) {
		StatPrefs.putLong(context, "SessionEnd", endMillis);
	}

	/** Returns true when this resume starts a new session. */
	public static Boolean checkNewSession(Context context) {
		long now = System.currentTimeMillis();
		if (StatPrefs.getString(context, "SessionId", null) != null
				&& now - StatPrefs.getLong(context, "SessionEnd", 0L) < SESSION_TIMEOUT) {
			return false;
		}
		StatPrefs.putString(context, "SessionId", UUID.randomUUID().toString());
		StatPrefs.putLong(context, "SessionEnd", now);
		StatPrefs.putLong(context, "TotalSession", StatPrefs.getLong(context, "TotalSession", 0L) + 1);
		String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		long todayCount = today.equals(StatPrefs.getString(context, "SessionDay", null))
				? StatPrefs.getLong(context, "TodaySession", 0L) : 0L;
		StatPrefs.putString(context, "SessionDay", today);
		StatPrefs.putLong(context, "TodaySession", todayCount + 1);
		StatPrefs.putString(context, "prePage", null);
		StatPrefs.putLong(context, "PageDepths", 1L);
		StatPrefs.putLong(context, "SessionDuration", 0L);
		return true;
	}

	/** Adds a page's time to the session duration. */
	public static void recordPageDuration(Context context, String page, long durationMillis) {
		StatPrefs.putLong(context, "SessionDuration",
				StatPrefs.getLong(context, "SessionDuration", 0L) + durationMillis);
	}
}
