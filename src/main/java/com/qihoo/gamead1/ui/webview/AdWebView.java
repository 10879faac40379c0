/*
 * A WebView subclass that adds nothing beyond the base constructor.
 */
package com.qihoo.gamead1.ui.webview;

import android.content.Context;
import android.webkit.WebView;

/**
 * 承载广告网页的 WebView
 */
public class AdWebView extends WebView {

	public AdWebView(Context context) {
		super(context);
	}
}
