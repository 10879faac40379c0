/*
 * Holds process-wide settings. Every log, trace and stats switch copies AdConfig.debug once, when
 * the class loads, so they all change together. The URL, version and host strings are mutable and
 * start empty, and both counts start at 1.
 */
package com.qihoo.gamead1.config;

import com.qihoo.gamead1.common.util.AdConfig;

public class Config {

    private static final boolean debugEnabled = AdConfig.debug;
    public static final boolean traceEnabled = debugEnabled;
    public static final boolean debugLog = debugEnabled;
    public static final boolean netLogEnabled = debugEnabled;
    public static final boolean warnLog = debugEnabled;
    public static final boolean statsEnabled = debugEnabled;

    public static String firstTabUrl = "";
    public static String secondTabUrl = "";
    public static String thirdTabUrl = "";
    public static String fourthTabUrl = "";
    public static String versionName = "";

    public static String hostUrl = "";

    public static int downloadThreads = 1;
    public static int retryCount = 1;
}
