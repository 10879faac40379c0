/*
 * Connects the error panel's retry action to the owning OnlineWebView, which reloads its page when
 * retry is called.
 */
package com.qihoo.gamead.webview;

/**
 * 点了错误面板的重试后重新加载网页
 */
class AdRetryListener implements com.qihoo.gamead1.ui.RetryListener {

    final OnlineWebView owner;

    AdRetryListener(OnlineWebView owner) {
        this.owner = owner;
    }

    @Override
    public void retry() {
        owner.reloadPage();
    }
}
