/*
 * Methods the page calls through the JavaScript bridge. Each one only posts a message to the given
 * Handler, with the page's string as obj. The actual work therefore runs on the Handler's thread,
 * not on the bridge thread that made the call.
 */
package com.qihoo.gamead1.ui.webview;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

/**
 * 网页调用客户端的方法（注册名为 "webview"），每个方法把消息（201-209）交给界面线程的 Handler
 */
public class WebViewCallClientInterface {
	private final Handler handler;

	public WebViewCallClientInterface(Context context, Handler handler) {
		this.handler = handler;
	}

	/** 打开应用：已安装则启动，已下载则安装，否则下载 */
	@JavascriptInterface
	public void openApp(String appInfo) {
		send(201, 0, appInfo);
	}

	@JavascriptInterface
	public void startDownloadApp(String appInfo) {
		send(202, 0, appInfo);
	}

	@JavascriptInterface
	public void pauseDownloadApp(String appInfo) {
		send(203, 0, appInfo);
	}

	/** 继续下载 */
	@JavascriptInterface
	public void downloadApp(String appInfo) {
		send(204, 0, appInfo);
	}

	/** 查询一组应用（json 数组）的状态 */
	@JavascriptInterface
	public void downloadAppArray(String appInfos) {
		send(205, 0, appInfos);
	}

	/** 网页发给宿主的消息 */
	@JavascriptInterface
	public void sendMessage(String message) {
		send(206, 0, message);
	}

	/** type 非 0 时显示应用的下载按钮，否则隐藏 */
	@JavascriptInterface
	public void showDownloadBtn(int type, String appInfo) {
		// type travels in arg1; every other method sends 0 there.
		send(207, type, appInfo);
	}

	/** 取回待发的应用状态 */
	@JavascriptInterface
	public void flushAppStatus() {
		// Like pageReady, this sends only the code, with a null obj.
		send(208, 0, null);
	}

	/** 网页已就绪，可以接收应用状态 */
	@JavascriptInterface
	public void pageReady() {
		send(209, 0, null);
	}

	private void send(int what, int arg1, Object obj) {
		// obtainMessage takes a pooled Message, and arg2 is always 0.
		handler.sendMessage(handler.obtainMessage(what, arg1, 0, obj));
	}
}
