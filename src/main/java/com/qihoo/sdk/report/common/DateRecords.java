package com.qihoo.sdk.report.common;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates (yyyyMMdd) kept in the agent's preferences under a DateKey name.
 */
public class DateRecords {

	public static boolean isDateSet(Context context, String key) {
		return StatPrefs.getString(context, key, null) != null;
	}

	/** Records today's date under key. */
	public static void setDate(Context context, String key) {
		StatPrefs.putString(context, key,
				new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
	}
}
