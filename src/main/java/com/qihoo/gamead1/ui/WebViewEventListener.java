package com.qihoo.gamead1.ui;

/**
 * OnlineWebAdView 告诉宿主的事件
 */
public interface WebViewEventListener {

	/** 网页开始加载 */
	void onStart();

	void onPageLoaded(String url);

	void onError(String url);

	/** 网页要打开新地址 */
	void onLoadUrl(String url);

	/** 用户点了下载或继续 */
	void onDownloadStarted();

	/** 控制面板显示了应用，softName 为其名字（空串表示没有） */
	void onShowApp(String softName);

	/** 网页发来的消息 */
	void onWebMessage(String msg);
}
