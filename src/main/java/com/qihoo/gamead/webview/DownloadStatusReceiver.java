/*
 * Reads the packageName and downloadStatus extras, converts the code with toPageStatus and reports
 * the result through owner.reportAppStatus. updateButtonState runs only when the package is
 * owner.currentApp.
 */
package com.qihoo.gamead.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 把下载服务广播的状态告诉网页，控制面板显示的正是该应用时更新按钮
 */
class DownloadStatusReceiver extends BroadcastReceiver {

    final OnlineWebView owner;

    DownloadStatusReceiver(OnlineWebView owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = intent.getStringExtra("packageName");
        String status = com.qihoo.gamead1.ui.DownloadStatusReceiver.toPageStatus(intent.getIntExtra("downloadStatus", 0));
        // A code with no page status comes back null, and the broadcast is then ignored. A missing
        // code is read as 0.
        if (status == null) {
            return;
        }
        owner.reportAppStatus(packageName, status);
        if (owner.currentApp != null && owner.currentApp.getPackageName().equals(packageName)) {
            owner.updateButtonState(owner.currentApp);
        }
    }
}
