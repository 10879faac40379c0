package com.qihoo.gamead1.common.util;

import android.util.Log;

/**
 * The SDK's one logger. log and debug write only while AdConfig.debug is on; errors are always
 * written.
 */
public class LogUtil {

    public static void log(String tag, String msg) {
        if (AdConfig.debug) {
            Log.i(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (AdConfig.debug) {
            Log.d(tag, msg);
        }
    }

    public static void logError(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t), t);
    }
}
