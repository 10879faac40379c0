/*
 * Reads and writes long and string values in one private SharedPreferences file named NAME. Every
 * accessor looks the file up through prefs, so all readers and writers share the same store.
 */
package com.qihoo.sdk.report.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The agent's own preferences (sessions, dates, flags, report items, page chain).
 */
public class StatPrefs {

	static final String NAME = "QH_SDK_Stat";

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static long getLong(Context context, String key, long def) {
		return prefs(context).getLong(key, def);
	}

	public static String getString(Context context, String key, String def) {
		return prefs(context).getString(key, def);
	}

	public static void putString(Context context, String key, String value) {
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// getString right after already sees the new value.
		prefs(context).edit().putString(key, value).apply();
	}

	public static void putLong(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).apply();
	}
}
