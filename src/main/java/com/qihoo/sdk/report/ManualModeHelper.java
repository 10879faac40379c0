/*
 * Reads the stored manual-mode flag. Only the value 1 counts as enabled, and when nothing is
 * stored the default of 0 means disabled.
 */
package com.qihoo.sdk.report;

import android.content.Context;

import com.qihoo.sdk.report.common.StatPrefs;

public class ManualModeHelper {
	/**
	 * 关闭 默认为0，1：开启
	 */
	private static long manualModeFlag = 0l;
	/**
	 * 是否启用手动模式
	 */
	public static boolean isManualModeEnabled(Context context) {
		return StatPrefs.getLong(context, "enabledManualMode", manualModeFlag) == 1L;
	}

}
