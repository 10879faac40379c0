/*
 * Handles taps on the control panel's button by reading the button's current label and acting on
 * owner.currentApp. The download, pause and resume labels send ops 11, 13 and 12 through
 * sendDownloadOp, and the open and install labels hand the app to AndroidUtils. Any other label
 * does nothing.
 */
package com.qihoo.gamead.webview;

import android.view.View;

import com.qihoo.gamead1.util.AndroidUtils;

/**
 * 控制面板按钮：按其文字下载、暂停、继续、打开或安装当前应用
 */
class ActionButtonClickListener implements View.OnClickListener {

    final OnlineWebView owner;

    ActionButtonClickListener(OnlineWebView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        String text = owner.actionButton.getText().toString();
        if (text.equals("下载")) {
            // A new download or a resume needs the network, and a new download also needs a
            // mounted card. Only the card failure shows a toast.
            if (owner.isNetworkAvailable()) {
                if (!AndroidUtils.isSdCardMounted()) {
                    AndroidUtils.showToast(owner.context, "存储卡不可用");
                    return;
                }
                owner.sendDownloadOp(owner.currentApp, 11);
            }
        } else if (text.equals("暂停")) {
            owner.sendDownloadOp(owner.currentApp, 13);
        } else if (text.equals("继续")) {
            if (owner.isNetworkAvailable()) {
                owner.sendDownloadOp(owner.currentApp, 12);
            }
        } else if (text.equals("打开")) {
            if (owner.currentApp != null) {
                AndroidUtils.launchApp(owner.context, owner.currentApp.getPackageName());
            }
        } else if (text.equals("安装") && owner.currentApp != null) {
            AndroidUtils.installApk(owner.context, owner.currentApp.getApkPath());
        }
    }
}
