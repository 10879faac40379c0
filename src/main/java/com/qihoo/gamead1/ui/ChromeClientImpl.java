/*
 * Chrome client for OnlineWebAdView. It hides the loading status once the page reports at least
 * half its progress, and it grants every storage quota request a fixed 5 * 1024 * 1024 = 5,242,880
 * bytes.
 */
package com.qihoo.gamead1.ui;

import android.webkit.WebStorage;
import android.webkit.WebView;

import com.qihoo.gamead1.ui.webview.AdWebChromeClient;

class ChromeClientImpl extends AdWebChromeClient {
	final OnlineWebAdView owner;

	ChromeClientImpl(OnlineWebAdView owner) {
		this.owner = owner;
	}

	@Override
	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
			long estimatedSize, long totalUnusedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		quotaUpdater.updateQuota(5 * 1024 * 1024);
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		// The isLoading check means later progress updates (60, 80, 100) don't call hideStatus
		// again.
		if (newProgress >= 50 && owner.isLoading()) {
			owner.hideStatus();
		}
	}

	@Override
	public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		quotaUpdater.updateQuota(5 * 1024 * 1024);
	}
}
