/*
 * Handles clicks on the ad view's single action button by reading the button's current label,
 * which setControlPanelStatus chose, and turning it into a download-service command, an app launch
 * or an APK install for the owner's current appInfo.
 */
package com.qihoo.gamead1.ui;

import android.view.View;

import com.qihoo.gamead1.download.DownloadService1;
import com.qihoo.gamead1.util.AndroidUtils;

class DownloadButtonListener implements View.OnClickListener {
	final OnlineWebAdView owner;

	DownloadButtonListener(OnlineWebAdView owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		// The label is the only state consulted, so the click action always follows the last
		// setButtonText call; a label with no matching branch, such as 待下载, does nothing.
		String text = owner.actionButton.getText().toString();
		if (text.equals("下载")) {
			if (owner.checkNetwork()) {
				if (!AndroidUtils.isSdCardMounted()) {
					AndroidUtils.showToast(owner.context, "存储卡不可用");
					return;
				}
				if (this.owner.eventListener != null) {
					if (owner.appInfo != null) {
						owner.sendDownloadCommand(owner.appInfo, DownloadService1.DOWNLOAD_START);
						owner.eventListener.onDownloadStarted();
					}
				}
			}
		} else if (text.equals("暂停")) {
			if ((this.owner.eventListener != null)
					&& (owner.appInfo != null))
				owner.sendDownloadCommand(owner.appInfo, DownloadService1.DOWNLOAD_PAUSE);
		} else if (text.equals("继续")) {
			if (owner.checkNetwork()) {
				if ((this.owner.eventListener != null)
						&& (owner.appInfo != null)) {
					// Resuming sends DOWNLOAD_PENDING rather than DOWNLOAD_START, and like a fresh
					// start it needs network.
					owner.sendDownloadCommand(owner.appInfo, DownloadService1.DOWNLOAD_PENDING);
					owner.eventListener.onDownloadStarted();
				}
			}
		} else if (text.equals("打开")) {
			if (owner.appInfo != null)
				AndroidUtils.launchApp(owner.context, owner.appInfo.getPackageName());
		} else if ((text.equals("安装")) && (owner.appInfo != null))
			AndroidUtils.installApk(owner.context, owner.appInfo.getApkPath());
	}
}
