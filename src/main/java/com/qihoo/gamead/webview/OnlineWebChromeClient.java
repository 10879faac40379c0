/*
 * Handles page progress and storage quota requests for an OnlineWebView.
 */
package com.qihoo.gamead.webview;

import android.webkit.WebStorage;
import android.webkit.WebView;

import com.qihoo.gamead1.ui.webview.AdWebChromeClient;

class OnlineWebChromeClient extends AdWebChromeClient {

    final OnlineWebView owner;

    OnlineWebChromeClient(OnlineWebView owner) {
        this.owner = owner;
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUnusedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // Grants a fixed 5 * 1024 * 1024 = 5,242,880 bytes whatever the page asks for; app cache
        // requests get the same figure.
        int quotaTotal = 5 * 1024 * 1024;
        quotaUpdater.updateQuota(quotaTotal);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // Past half progress the owner's loading panel is hidden without waiting for
        // onPageFinished; the isLoading check skips the call once the panel is already gone.
        if (newProgress >= 50 && owner.isLoading()) {
            owner.hideAd();
        }
    }

    @Override
    public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        int quotaTotal = 5 * 1024 * 1024;
        quotaUpdater.updateQuota(quotaTotal);
    }
}
