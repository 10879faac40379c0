/*
 * Holds state shared by the floating icon code, chiefly the context that init sets once and the
 * handler that carries the icon's messages.
 */
package com.qihoo.gamead1.suspend;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;

import java.util.HashSet;
import java.util.Set;

public class SuspendManager {
    static Context context = null;
    public static Set sessions = new HashSet();
    private static boolean active = false;
    private static boolean visible = false;
    /**
     * The handler is created when the class loads and binds to that thread's looper, so the first
     * thread to use the class must have one.
     */
    public static Handler handler = new SuspendHandler();
    private static ActivityManager activityManager = null;
    private static ComponentName topComponent = null;
    private static String topPackage = "";
    private static String topClass = "";

    public static void init(Context ctx) {
        // Only the first call sets the context; later calls keep it.
        if (context == null) {
            context = ctx;
            context.getPackageName();
        }
    }
}
