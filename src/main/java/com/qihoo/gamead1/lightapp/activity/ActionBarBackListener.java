/*
 * Closes the owning CpsAppActivity when the action bar's back callback fires, unless it is already
 * finishing.
 */
package com.qihoo.gamead1.lightapp.activity;

import com.qihoo.gamead1.activity.widget.ActionBarCallback;

class ActionBarBackListener implements ActionBarCallback {
	final CpsAppActivity activity;

	ActionBarBackListener(CpsAppActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onBack() {
		if (!activity.isFinishing()) {
			activity.finish();
		}
	}

}
