/*
 * Runs off the UI thread, reading every download task from the database into the owner's
 * appStatuses map.
 */
package com.qihoo.gamead1.ui;

import com.qihoo.gamead1.download.DownloadDBManager;

/**
 * 从下载数据库读出各应用的状态，作为视图的 appStatuses
 */
class InitThread extends Thread {
	final OnlineWebAdView owner;

	InitThread(OnlineWebAdView owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.appStatuses = DownloadStatusReceiver.pageStatuses(DownloadDBManager.getInstance().getAllTasks());
	}
}
