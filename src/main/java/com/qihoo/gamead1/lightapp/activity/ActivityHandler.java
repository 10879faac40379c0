/*
 * Routes CpsAppActivity's status messages: what 1 shows the action-bar view, and what 2 finishes
 * the activity after a 500 ms delay; any message object is ignored.
 */
package com.qihoo.gamead1.lightapp.activity;

import android.os.Handler;
import android.os.Message;

class ActivityHandler extends Handler {
	final CpsAppActivity activity;

	ActivityHandler(CpsAppActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			activity.showActionBarView(activity);
			break;
		case 2:
			postDelayed(new FinishRunnable(this), 500);
			break;
		}
	}

}
