package com.qihoo.gamead.webview;

import com.qihoo.gamead.download.DownloadDBManager;
import com.qihoo.gamead1.info.AppInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从下载数据库读出各应用的状态，作为视图的 appStatuses
 */
class InitThread extends Thread {

    final OnlineWebView owner;

    InitThread(OnlineWebView owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        JSONObject statuses = new JSONObject();
        try {
            for (Object task : DownloadDBManager.getInstance().getAllTasks()) {
                AppInfo appInfo = (AppInfo) task;
                String status = com.qihoo.gamead1.ui.DownloadStatusReceiver.toPageStatus(appInfo.getDownloadStatus());
                if (status != null) {
                    statuses.put(appInfo.getPackageName(), status);
                }
            }
        } catch (JSONException e) {
        }
        owner.appStatuses = statuses;
    }
}
