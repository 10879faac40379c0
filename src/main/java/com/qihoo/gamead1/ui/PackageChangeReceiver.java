/*
 * Tells OnlineWebAdView's page when a package is installed or removed. Every action other than
 * ACTION_PACKAGE_ADDED is reported as DEFAULT.
 */
package com.qihoo.gamead1.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 应用安装（INSTALLED）或卸载（DEFAULT）时告诉网页，控制面板显示的正是该应用时更新按钮
 */
class PackageChangeReceiver extends BroadcastReceiver {
	final OnlineWebAdView owner;

	PackageChangeReceiver(OnlineWebAdView owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Package broadcasts carry data of the form package:name, and the scheme-specific part is
		// the bare package name.
		String packageName = intent.getData().getSchemeSpecificPart();
		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
			owner.notifyAppStatus(packageName, "INSTALLED");
		} else {
			owner.notifyAppStatus(packageName, "DEFAULT");
		}
		if (owner.appInfo != null && packageName.equals(owner.appInfo.getPackageName())) {
			owner.setControlPanelStatus(owner.appInfo);
		}
	}
}
