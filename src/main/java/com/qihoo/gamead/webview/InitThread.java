/*
 * Runs on its own thread, reads every task from the download database and stores their page
 * statuses in owner.appStatuses in a single assignment.
 */
package com.qihoo.gamead.webview;

import com.qihoo.gamead.download.DownloadDBManager;
import com.qihoo.gamead1.ui.DownloadStatusReceiver;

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
        owner.appStatuses = DownloadStatusReceiver.pageStatuses(DownloadDBManager.getInstance().getAllTasks());
    }
}
