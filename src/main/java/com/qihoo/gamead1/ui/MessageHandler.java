package com.qihoo.gamead1.ui;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

class MessageHandler extends Handler {
	final OnlineWebAdView owner;

	MessageHandler(OnlineWebAdView paramAnonymousOnlineWebAdView) {
		this.owner = paramAnonymousOnlineWebAdView;
	}

	@Override
	@SuppressLint({ "HandlerLeak" })
	public void handleMessage(Message paramMessage) {
		switch (paramMessage.what) {
		case 201:
			owner.openApp(paramMessage.obj);
			break;
		case 202:
			owner.startDownload(paramMessage.obj);
			break;
		case 203:
			owner.pauseDownload(paramMessage.obj);
			break;
		case 204:
			owner.downloadApp(paramMessage.obj);
			break;
		case 205:
			owner.downloadAppArray(paramMessage.obj);
			break;
		case 206:
			if(owner.eventListener != null){
				owner.eventListener.onWebMessage((String)paramMessage.obj);
			}
			break;
		case 207:
			owner.showDownloadButton(paramMessage.arg1, paramMessage.obj);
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
