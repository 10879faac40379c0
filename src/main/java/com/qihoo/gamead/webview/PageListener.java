package com.qihoo.gamead.webview;

/**
 * OnlineWebView 告诉宿主的事件
 */
public interface PageListener {

    /** 网页开始加载 */
    void onPageStarted(String url);

    /** 控制面板显示的应用名（空串表示没有） */
    void setTitle(String title);

    /** 网页发来的消息 */
    void onJsMessage(String msg);
}
