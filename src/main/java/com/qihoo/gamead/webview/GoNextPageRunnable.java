/*
 * A Runnable that loads its stored URL in the owner's web view when it runs.
 */
package com.qihoo.gamead.webview;

class GoNextPageRunnable implements Runnable {

    final OnlineWebView owner;
    final String url;

    GoNextPageRunnable(OnlineWebView owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public void run() {
        owner.webView.loadUrl(url);
    }
}
