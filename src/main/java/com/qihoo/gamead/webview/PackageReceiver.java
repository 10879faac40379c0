/*
 * Maps package add and remove broadcasts to the INSTALLED or DEFAULT status for
 * owner.reportAppStatus. It refreshes the button only when the package is owner.currentApp.
 */
package com.qihoo.gamead.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 应用安装（INSTALLED）或卸载（DEFAULT）时告诉网页，控制面板显示的正是该应用时更新按钮
 */
class PackageReceiver extends BroadcastReceiver {

    final OnlineWebView owner;

    PackageReceiver(OnlineWebView owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A package broadcast carries a package: URI as its data, and the scheme-specific part of
        // that URI is the bare package name.
        String packageName = intent.getData().getSchemeSpecificPart();
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            owner.reportAppStatus(packageName, "INSTALLED");
        } else {
            owner.reportAppStatus(packageName, "DEFAULT");
        }
        if (owner.currentApp != null && packageName.equals(owner.currentApp.getPackageName())) {
            owner.updateButtonState(owner.currentApp);
        }
    }
}
