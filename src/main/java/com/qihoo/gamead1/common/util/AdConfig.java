package com.qihoo.gamead1.common.util;

import android.content.Context;

/**
 * SDK-wide settings. mode picks the exchange wall's tabs (0: both tabs, 1 and 2: a single page);
 * context is the application context, set by AdReporter.init.
 */
public class AdConfig {

    public static boolean debug = false;

    public static int mode = 0;

    public static Context context = null;
}
