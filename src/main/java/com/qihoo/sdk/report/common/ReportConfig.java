package com.qihoo.sdk.report.common;

import android.content.Context;

import com.qihoo.sdk.report.model.ReportItems;

import java.util.TimeZone;

/**
 * Reporting configuration, read from the agent's preferences (StatPrefs) so it can be changed at
 * run time: "ReportItems" (bit mask of header fields and data kinds, see ReportItems),
 * "SwitchFlags" (bit 1: send "sf", bit 2: report SDK errors as dcsdk events), "ReportSwitch_" +
 * item (0 turns a data kind off) and "sf".
 */
public class ReportConfig {

	/** Only pages (item 11) are reported unless "ReportItems" says otherwise. */
	static final long DEFAULT_ITEMS = 1L << 11;

	/** dcsdk events sent in this process; StatAgent stops at three. */
	public static int sdkErrorCount = 0;

	/** Keeps the previous app version as "LastVersion" when the version changed. */
	public static void init(Context context) {
		String version = StatUtils.getVersionName(context);
		String current = StatPrefs.getString(context, "CurrentVersion", null);
		if (current != null && !current.equals(version)) {
			StatPrefs.putString(context, "LastVersion", current);
		}
		StatPrefs.putString(context, "CurrentVersion", version);
	}

	public static void onStartup(Context context) {
		DateRecords.setDate(context, DateKey.StartDate.name());
	}

	public static ReportItems getReportItems(Context context) {
		return new ReportItems(StatPrefs.getLong(context, "ReportItems", DEFAULT_ITEMS));
	}

	public static boolean shouldReport(Context context, String item) {
		return StatPrefs.getLong(context, "ReportSwitch_" + item, 1L) != 0L;
	}

	public static long getSwitchFlags(Context context) {
		return StatPrefs.getLong(context, "SwitchFlags", 0L);
	}

	public static String getTimeZone() {
		return TimeZone.getDefault().getID();
	}

	/** The configured "sf" value, sent back to the server when switch flag bit 1 is set. */
	public static String getSfInfo(Context context) {
		return StatPrefs.getString(context, "sf", "");
	}
}
