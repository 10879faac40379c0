package com.qihoo.sdk.report.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject puts that never throw.
 */
public class JsonHelper {

	/** Puts value; a null or empty value leaves the key out. */
	public static void putValue(JSONObject json, String key, Object value) {
		if (value == null || "".equals(value)) {
			return;
		}
		putObject(json, key, value);
	}

	/** Puts value; null is kept as JSON null. */
	public static void putObject(JSONObject json, String key, Object value) {
		try {
			json.put(key, value == null ? JSONObject.NULL : value);
		} catch (JSONException e) {
			StatUtils.log("JsonHelper", key + ": " + e);
		}
	}
}
