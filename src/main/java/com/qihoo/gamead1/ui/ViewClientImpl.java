/*
 * WebViewClient for OnlineWebAdView. A finished page hides the loading status and marks statuses
 * pending, then shows the error state or pushes statuses and asks the page for its apps. Load
 * errors and non-http links set whiteBackground and show the error. http(s) links go to the host
 * listener, or back into this view when there is none.
 */
package com.qihoo.gamead1.ui;

import android.graphics.Bitmap;
import android.webkit.WebView;

import com.qihoo.gamead1.common.util.LogUtil;
import com.qihoo.gamead1.config.Config;
import com.qihoo.gamead1.ui.webview.AdWebViewClient;

class ViewClientImpl extends AdWebViewClient {
	final OnlineWebAdView owner;

	ViewClientImpl(OnlineWebAdView owner) {
		this.owner = owner;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (Config.debugLog) {
			LogUtil.log("OnlineWebView", "onPageFinished url = " + url);
		}
		if (owner.isLoading()) {
			owner.hideStatus();
		}
		// This is set for every finished page, including ones that end in the error state.
		owner.statusPending = true;
		// A page finishing after an earlier error or non-http link still shows the error, because
		// whiteBackground was already set then.
		if (owner.whiteBackground) {
			owner.showError();
		} else {
			owner.flushAppStatus();
			owner.requestAppInfos();
		}
		if (owner.eventListener != null) {
			owner.eventListener.onPageLoaded(url);
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (owner.eventListener != null) {
			owner.eventListener.onStart();
			// 非详情页清空应用名
			if (!url.contains("content.php")) {
				owner.eventListener.onShowApp("");
			}
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		owner.whiteBackground = true;
		owner.showError();
		if (owner.eventListener != null) {
			owner.eventListener.onError(failingUrl);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("http://") || url.startsWith("https://")) {
			// 由宿主（或本视图）加载，以显示加载面板
			if (owner.eventListener != null) {
				owner.eventListener.onLoadUrl(url);
			} else {
				owner.loadUrl(url);
			}
		} else {
			owner.whiteBackground = true;
			owner.showError();
		}
		// Returning true for every URL stops the WebView from loading links itself; all loading
		// goes through the branches above.
		return true;
	}
}
