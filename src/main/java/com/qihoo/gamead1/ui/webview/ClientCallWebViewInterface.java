/*
 * Calls JavaScript functions in the page by loading javascript: URLs, each posted onto the
 * WebView's thread.
 */
package com.qihoo.gamead1.ui.webview;

import android.webkit.WebView;

import org.json.JSONObject;

/**
 * 客户端调用网页中的 js 方法（通过 javascript: 地址，在 WebView 的线程中执行）
 */
public class ClientCallWebViewInterface {
	private final WebView webView;

	public ClientCallWebViewInterface(AdWebView webView) {
		this.webView = webView;
	}

	/**
	 * 请网页重新报告其中的应用
	 */
	public void getAppInfos() {
		callJs("getAppInfos()");
	}

	/**
	 * 告诉网页应用的状态变化，json 为 {包名: 状态}
	 */
	public void clientAppStatusChange(String json) {
		// JSONObject.quote makes the JSON a JS string literal, so {"a":"B"} arrives as the text
		// "{\"a\":\"B\"}", not as an object.
		callJs("clientAppStatusChange(" + JSONObject.quote(json) + ")");
	}

	private void callJs(String call) {
		// Posting lets callers on any thread use this, because loadUrl then runs on the view's
		// thread.
		webView.post(new JsCall(webView, "javascript:" + call));
	}

	private static class JsCall implements Runnable {
		private final WebView webView;
		private final String url;

		JsCall(WebView webView, String url) {
			this.webView = webView;
			this.url = url;
		}

		@Override
		public void run() {
			webView.loadUrl(url);
		}
	}
}
