/*
 * Runs on the looper of the thread that created the owning view and turns each message code posted
 * through the web page's JavaScript bridge into one call on OnlineWebAdView, passing msg.obj
 * through; unknown codes are ignored.
 */
package com.qihoo.gamead1.ui;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

class MessageHandler extends Handler {
	final OnlineWebAdView owner;

	MessageHandler(OnlineWebAdView owner) {
		this.owner = owner;
	}

	@Override
	@SuppressLint({ "HandlerLeak" })
	public void handleMessage(Message msg) {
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
			if(owner.eventListener != null){
				// For this code msg.obj must be a String.
				owner.eventListener.onWebMessage((String)msg.obj);
			}
			break;
		case 207:
			owner.showDownloadButton(msg.arg1, msg.obj);
			break;
		case 208:
			owner.flushAppStatus();
			break;
		case 209:
			owner.scheduleStatusFlush();
			break;
		default:
			break;
		}
	}
}
