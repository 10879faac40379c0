package com.qihoo.sdk.report.common;

import android.content.Context;

import org.json.JSONObject;

/**
 * Builds the stored form of an event: its type, its text and the time it was built.
 */
public class EventBuilder {

	public static JSONObject build(String log, Context context, String eventType) {
		JSONObject event = new JSONObject();
		JsonHelper.putValue(event, "type", eventType);
		JsonHelper.putValue(event, "log", log);
		JsonHelper.putValue(event, "time", System.currentTimeMillis());
		return event;
	}
}
