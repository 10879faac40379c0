/*
 * Routes tab-loading results back to the activity. Message 1 shows the wall, and message 2
 * finishes the activity after 500 ms. Any attached error text is not read.
 */
package com.qihoo.gamead1.activity;

import android.os.Handler;
import android.os.Message;

class MessageHandler extends Handler {

	final ExchangeAppActivity activity;

	MessageHandler(ExchangeAppActivity exchangeAppActivity) {
		this.activity = exchangeAppActivity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			activity.showWall(this.activity);
			break;
		case 2:
			postDelayed(new FinishRunnable(this), 500L);
			break;
		}
	}

}
