/*
 * Polls the foreground package every two seconds while the event service lives. When the
 * foreground changes to a package in the ad download records, it compares that record's size with
 * the installed APK size. On a match it reports an activation event with the record's version and
 * credit data, then removes the record and saves the list. A size mismatch leaves the record for a
 * later switch.
 */
package com.qihoo.gamead1.event;

import android.content.Context;

import com.qihoo.gamead1.common.model.AdDownloadRecord;
import com.qihoo.gamead1.common.report.AdReporter;
import com.qihoo.gamead1.common.util.AdDownloadManager;
import com.qihoo.gamead1.common.util.AppInfoUtil;
import com.qihoo.gamead1.common.util.LogUtil;

import java.util.HashMap;

final class TopAppMonitor extends Thread {
    // runs only as long as the service that started it
    private final Context context = QEventService.appContext;

    @Override
    public void run() {
        try {
            String preTopApp = "";

            // The loop ends once onDestroy clears appContext, or once a newer service instance
            // sets a different one, so an old monitor stops when it is replaced.
            while (context != null && context == QEventService.appContext) {
                String curTopPackName = AppInfoUtil.getTopPackageName(QEventService.appContext);
                // Only a change of foreground app triggers the scan; staying in the same app does
                // nothing.
                if (!preTopApp.equals(curTopPackName)) {
                    for (int i = 0; i < AdDownloadManager.records.size(); i++) {
                        AdDownloadRecord dab = (AdDownloadRecord) AdDownloadManager.records.get(i);
                        LogUtil.log(QEventService.tag, "currentTopApp: " + curTopPackName + ", dab.packName: " + dab.packName);
                        if (curTopPackName.equals(dab.packName)) {
                            AppInfo appInfo = EventHelper.queryAppInfo(curTopPackName);
                            LogUtil.log(QEventService.tag, "dab.appSize: " + dab.appSize + ", appInfo.appSize: " + appInfo.appSize);
                            // Both sizes are decimal strings, such as "10485760". A failed lookup
                            // gives an empty size, which matches only an empty recorded size.
                            if (dab.appSize.equals(appInfo.appSize)) {
                                HashMap map = new HashMap();
                                map.put("packName", dab.packName);
                                map.put("lvc", dab.lvc);
                                map.put("lvn", dab.lvn);
                                map.put("cvc", dab.cvc);
                                map.put("cvn", dab.cvn);
                                map.put("credit", dab.credit);
                                AdReporter.sendEvent(QEventService.appContext, "360ad_down_active", map);
                                // Removing while indexing is fine here, because the break below
                                // leaves the loop at once.
                                AdDownloadManager.records.remove(dab);
                                AdDownloadManager.save();
                            }
                            break;
                        }
                    }
                    preTopApp = curTopPackName;
                }
                // Any exception, including an interrupt during sleep, lands in the catch below and
                // ends the thread.
                sleep(2000L);
            }
        } catch (Exception e) {
            LogUtil.logError(QEventService.tag, e);
        } catch (Error e) {
            LogUtil.logError(QEventService.tag, e);
        }
    }
}
