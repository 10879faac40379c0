/*
 * Back-action callback for the detail activity. It calls finish only when the activity is not
 * already finishing.
 */
package com.qihoo.gamead1.activity;

import com.qihoo.gamead1.activity.widget.ActionBarCallback;

class FinishListener implements ActionBarCallback {

	final AppDetailActivity activity;

	FinishListener(AppDetailActivity appDetailActivity) {
		this.activity = appDetailActivity;
	}

	@Override
	public void onBack() {
		if (!this.activity.isFinishing()) {
			this.activity.finish();
		}
	}
}
