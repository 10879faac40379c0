/*
 * Web view event listener for the detail activity. Only URL-load requests are acted on, and they
 * load the given URL in the same web view. Every other event is ignored.
 */
package com.qihoo.gamead1.activity;

import com.qihoo.gamead1.ui.WebViewEventListener;

class WebViewListenerImpl implements WebViewEventListener {

	final AppDetailActivity activity;

	WebViewListenerImpl(AppDetailActivity appDetailActivity) {
		this.activity = appDetailActivity;
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onPageLoaded(String url) {
	}

	@Override
	public void onError(String url) {
	}

	@Override
	public void onLoadUrl(String url) {
		this.activity.webView.loadUrl(url);
	}

	@Override
	public void onDownloadStarted() {
	}

	@Override
	public void onShowApp(String softName) {
	}

	@Override
	public void onWebMessage(String msg) {
	}
}
