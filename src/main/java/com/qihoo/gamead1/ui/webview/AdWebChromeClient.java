package com.qihoo.gamead1.ui.webview;

import android.webkit.WebChromeClient;

/**
 * 广告网页的 WebChromeClient 基类
 */
public class AdWebChromeClient extends WebChromeClient {
}
