/*
 * Routes WebView page events to the owning OnlineWebView: page start updates the listener and
 * title, errors and non-http(s) links switch the owner to its error panel, and page finish either
 * shows that panel or sends app status to the page.
 */
package com.qihoo.gamead.webview;

import android.graphics.Bitmap;
import android.webkit.WebView;

import com.qihoo.gamead1.config.Config;
import com.qihoo.gamead1.common.util.LogUtil;
import com.qihoo.gamead1.ui.webview.AdWebViewClient;

class OnlineWebViewClient extends AdWebViewClient {

    final OnlineWebView owner;

    OnlineWebViewClient(OnlineWebView owner) {
        this.owner = owner;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (Config.debugLog) {
            LogUtil.log("OnlineWebView", "onPageFinished url = " + url);
        }
        if (owner.isLoading()) {
            owner.hideAd();
        }
        // pageLoaded is set before the branch so flushAppStatus can send; after a failed load the
        // flag stays set and the error panel is shown instead.
        owner.pageLoaded = true;
        if (owner.loadFailed) {
            owner.showNetworkError();
        } else {
            owner.flushAppStatus();
            owner.resetBridge();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (owner.pageListener != null) {
            owner.pageListener.onPageStarted(url);
            // 非content.php页面清空标题
            if (!url.contains("content.php")) {
                owner.pageListener.setTitle("");
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // The flag makes the onPageFinished that follows show the error panel rather than flush
        // status.
        owner.loadFailed = true;
        owner.showNetworkError();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            // 拦截非 http(s) 的 URL
            owner.showNetworkError();
            owner.loadFailed = true;
        } else {
            owner.loadUrl(url);
        }
        // the web view itself loads nothing: the owner loads an http(s) link, any other is refused
        return true;
    }
}
