/*
 * Listens for package broadcasts on behalf of the event service. When a newly added package is one
 * that the ad download records track, it reports an install event through the service's shared
 * static context.
 */
package com.qihoo.gamead1.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.qihoo.gamead1.config.Config;
import com.qihoo.gamead1.common.report.AdReporter;
import com.qihoo.gamead1.common.util.AdDownloadManager;
import com.qihoo.gamead1.common.util.LogUtil;

import java.util.HashMap;

class AppStatusReceiver extends BroadcastReceiver {
    final QEventService service;

    AppStatusReceiver(QEventService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            if (Config.debugLog) {
                LogUtil.log(QEventService.tag, "appStatusChangeReceiver " + intent.getAction() + " : " + intent.getDataString());
            }
            // The data string is a package URI such as "package:com.example.game". Everything
            // after the first colon is kept, giving "com.example.game".
            String packName = intent.getDataString();
            if (!TextUtils.isEmpty(packName)) {
                // Strip the "package:" scheme prefix
                int i = packName.indexOf(":");
                // A colon at index 0, or no colon at all, leaves the string unchanged.
                if (i > 0) {
                    packName = packName.substring(i + 1);
                }

                if ("android.intent.action.PACKAGE_ADDED".equals(intent.getAction())) {
                    HashMap map = new HashMap();
                    map.put("packName", packName);
                    if (AdDownloadManager.isAdDownload(packName)) {
                        // The service's static context is set in onCreate and cleared in
                        // onDestroy.
                        AdReporter.sendEvent(QEventService.appContext, "360ad_down_install", map);
                    }
                } else if ("android.intent.action.PACKAGE_REMOVED".equals(intent.getAction())) {
                } else if ("android.intent.action.PACKAGE_REPLACED".equals(intent.getAction())) {
                }
            }
        }
    }
}
