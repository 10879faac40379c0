/*
 * Sorts the active connection into an index from 0 to 5, and getType turns that index into a label
 * from NAMES. init only logs that label. A missing or disconnected network gives 0 and wifi gives
 * 1. Any other connected type is classed by its mobile subtype.
 */
package com.qihoo.sdk.report.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.qihoo.sdk.report.common.StatUtils;

/**
 * The class of the active network: 0 none, 1 wifi, 2-5 mobile 2G to 5G.
 */
public class NetworkStatus {

	private static final String[] NAMES = {"none", "wifi", "2g", "3g", "4g", "5g"};

	/** Logs the network the agent starts on. */
	public static void init(Context context) {
		StatUtils.log("NetworkStatus", "start network: " + getType(context));
	}

	public static String getType(Context context) {
		return NAMES[getNetworkClass(context)];
	}

	public static int getNetworkClass(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 1;
		}
		// Subtypes not listed here, including unknown ones, fall to 3. For example,
		// NETWORK_TYPE_LTE returns 4, so getType gives NAMES[4], "4g".
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return 2;
		case TelephonyManager.NETWORK_TYPE_LTE:
			return 4;
		case TelephonyManager.NETWORK_TYPE_NR:
			return 5;
		default:
			return 3;
		}
	}
}
