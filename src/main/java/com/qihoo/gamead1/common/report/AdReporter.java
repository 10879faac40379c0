package com.qihoo.gamead1.common.report;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.qihoo.gamead1.common.model.AdDownloadRecord;
import com.qihoo.gamead1.common.util.AdConfig;
import com.qihoo.gamead1.common.util.AdDownloadManager;
import com.qihoo.sdk.report.StatAgent;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the SDK's events to the statistics agent: the event name is the report type and its data
 * the report's text, as JSON.
 */
public class AdReporter {

    public static void init(Context context) {
        AdConfig.context = context.getApplicationContext();
        StatAgent.init(AdConfig.context);
    }

    public static void sendEvent(Context context, String event, Map data) {
        init(context);
        if ("360ad_down_finish".equals(event) && data != null) {
            recordDownload(data);
        }
        StatAgent.postEventReport(context, new JSONObject(data == null ? new HashMap() : data).toString(), event);
    }

    /**
     * Keeps a finished ad download, with the version the device had before, for the install and
     * first-start events; it replaces an older record of the same package.
     */
    private static void recordDownload(Map data) {
        AdDownloadRecord record = new AdDownloadRecord();
        record.packName = String.valueOf(data.get("packName"));
        record.credit = String.valueOf(data.get("credit"));
        record.cvc = String.valueOf(data.get("cvc"));
        record.cvn = String.valueOf(data.get("cvn"));
        record.appSize = String.valueOf(data.get("appSize"));
        try {
            PackageInfo installed = AdConfig.context.getPackageManager().getPackageInfo(record.packName, 0);
            record.lvc = String.valueOf(installed.versionCode);
            record.lvn = installed.versionName;
        } catch (Exception e) {
            // not installed before
        }
        AdDownloadManager.load();
        for (int i = AdDownloadManager.records.size() - 1; i >= 0; i--) {
            if (((AdDownloadRecord) AdDownloadManager.records.get(i)).packName.equals(record.packName)) {
                AdDownloadManager.records.remove(i);
            }
        }
        AdDownloadManager.records.add(record);
        AdDownloadManager.save();
    }
}
