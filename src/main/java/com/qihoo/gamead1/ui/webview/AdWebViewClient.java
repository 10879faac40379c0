package com.qihoo.gamead1.ui.webview;

import android.webkit.WebViewClient;

/**
 * 广告网页的 WebViewClient 基类
 */
public class AdWebViewClient extends WebViewClient {
}
