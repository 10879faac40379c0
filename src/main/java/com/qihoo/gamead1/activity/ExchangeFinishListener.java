/*
 * Back-action callback for the exchange activity. It calls finish only while the activity is not
 * already finishing.
 */
package com.qihoo.gamead1.activity;

import com.qihoo.gamead1.activity.widget.ActionBarCallback;

class ExchangeFinishListener implements ActionBarCallback {

	final ExchangeAppActivity activity;

	ExchangeFinishListener(ExchangeAppActivity exchangeAppActivity) {
		this.activity = exchangeAppActivity;
	}

	@Override
	public void onBack() {
		if (!this.activity.isFinishing()) {
			this.activity.finish();
		}
	}
}
