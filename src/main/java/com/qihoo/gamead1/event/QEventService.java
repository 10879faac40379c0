/*
 * On creation this service sets a static context that the package receiver and the monitor thread
 * share. It then sets up reporting, loads the ad download records, starts a thread that polls the
 * foreground app, and registers a package broadcast receiver. Each start intent that carries
 * extras becomes one reported event: the "qhId" extra names it and the other extras become its
 * data. On destruction it unregisters the receiver, clears the static context so the monitor loop
 * ends, and starts itself again. START_STICKY also asks the system to recreate it after it is
 * killed.
 */
package com.qihoo.gamead1.event;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.qihoo.gamead1.common.report.AdReporter;
import com.qihoo.gamead1.common.util.AdDownloadManager;
import com.qihoo.gamead1.common.util.AppInfoUtil;
import com.qihoo.gamead1.common.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

public class QEventService extends Service {
    static String tag = "QEventService";
    /**
     * This is set in onCreate and cleared in onDestroy. TopAppMonitor keeps looping only while
     * this still equals the context it captured.
     */
    public static Context appContext = null;
    private BroadcastReceiver packageReceiver = null;

    public static void startTopAppMonitor() {
        // Each call starts a new thread. The thread captures appContext when it is constructed, so
        // this must run after appContext is set.
        new TopAppMonitor().start();
    }

    /**
     * Makes sure this service runs, so that it sees the install of an app that the older download
     * service fetched; the event itself is reported by the caller.
     */
    public static void sendDownloadStatus(Context ctx, String event, String packageName, String credit) {
        ctx.startService(new Intent(ctx, QEventService.class));
    }

    private void registerPackageReceiver() {
        // The same receiver instance is reused if registration happens again.
        if (packageReceiver == null) {
            packageReceiver = new AppStatusReceiver(this);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PACKAGE_ADDED");
        filter.addAction("android.intent.action.PACKAGE_REMOVED");
        filter.addAction("android.intent.action.PACKAGE_REPLACED");
        // Package broadcasts carry a "package:" URI, so without this data scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        registerReceiver(packageReceiver, filter);
    }

    private void unregisterPackageReceiver() {
        if (packageReceiver != null) {
            unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only works through startService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This must come before startTopAppMonitor, which reads appContext when it constructs the
        // thread.
        appContext = this;

        LogUtil.log(tag, "onCreate");

        AdReporter.init(this);
        AdDownloadManager.load();
        startTopAppMonitor();
        registerPackageReceiver();

        String appId = AppInfoUtil.getMetaData(appContext, "QHOPENSDK_APPID");
        String channel = AppInfoUtil.getMetaData(appContext, "QHOPENSDK_CHANNEL");
        Log.d(tag, "appId: " + appId + ", channel: " + channel);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LogUtil.log(tag, "onDestroy");
        unregisterPackageReceiver();
        // Clearing the context makes the running TopAppMonitor leave its loop at its next check.
        appContext = null;
        // Restart itself so the service keeps running
        startService(new Intent(this, QEventService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            try {
                String action = intent.getAction();
                Bundle extras = intent.getExtras();
                LogUtil.log(tag, "***************");
                LogUtil.log(tag, "action: " + action);

                if (extras != null) {
                    // Without a qhId extra the event is sent with an empty name.
                    String logKey = "";
                    Object[] keys = extras.keySet().toArray();
                    Map dataMap = new HashMap();
                    for (int i = 0; i < keys.length; i++) {
                        String key = keys[i].toString();
                        // Every value is turned into a string; a null value gives "null".
                        String value = String.valueOf(extras.get(key));
                        LogUtil.log(tag, "key: " + key + ", value: " + value);
                        // "qhId" names the event, every other extra is sent as data
                        if ("qhId".equals(key)) {
                            logKey = value;
                        } else {
                            dataMap.put(key, value);
                        }
                    }

                    AdReporter.sendEvent(appContext, logKey, dataMap);
                }
            } catch (Exception e) {
                LogUtil.logError(tag, e);
            } catch (Error e) {
                LogUtil.logError(tag, e);
            }
        }

        // After a kill the system may recreate the service with a null intent, which the null
        // check above skips.
        return START_STICKY;
    }
}
