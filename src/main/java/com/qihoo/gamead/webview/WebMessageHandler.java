/*
 * Turns messages from the page's JavaScript interface into calls on OnlineWebView, choosing the
 * call by the message's what code and passing msg.obj as the payload.
 */
package com.qihoo.gamead.webview;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

class WebMessageHandler extends Handler{


    final OnlineWebView owner;

    WebMessageHandler(OnlineWebView owner) {
        this.owner = owner;
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void handleMessage(Message msg) {
        // Unknown codes are ignored. 207 also passes arg1 as the show-or-hide type, where 0 hides
        // the panel. 208 sends status only while pageLoaded is set, whereas 209 sets it first.
        switch (msg.what) {
            case 201:
                owner.openApp(msg.obj);
                break;
            case 202:
                owner.startDownload(msg.obj);
                break;
            case 203:
                owner.pauseDownload(msg.obj);
                break;
            case 204:
                owner.downloadApp(msg.obj);
                break;
            case 205:
                owner.downloadAppArray(msg.obj);
                break;
            case 206:
                // The payload is cast to String, and the message is dropped when no page listener
                // is set.
                if (owner.pageListener != null) {
                    owner.pageListener.onJsMessage((String) msg.obj);
                }
                break;
            case 207://显示或隐藏按钮
                owner.showDownloadButton(msg.arg1, msg.obj);
                break;
            case 208:
                owner.flushAppStatus();
                break;
            case 209:
                owner.markPageReady();
                break;
            default:
                break;
        }
    }
}
