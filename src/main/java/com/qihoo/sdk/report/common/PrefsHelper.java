package com.qihoo.sdk.report.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preference access for settings: the getters read the agent's preferences (StatPrefs), putValue
 * writes to the named preferences file.
 */
public class PrefsHelper {

	public static String getString(Context context, String key, String def) {
		return StatPrefs.prefs(context).getString(key, def);
	}

	public static boolean getBoolean(Context context, String key, Boolean def) {
		return StatPrefs.prefs(context).getBoolean(key, def);
	}

	/** Stores a Long, Integer, Boolean, Float or String (anything else as its toString). */
	public static void putValue(String prefsName, Context context, String key, Object value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE).edit();
		if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else {
			editor.putString(key, value == null ? null : value.toString());
		}
		editor.apply();
	}
}
