/*
 * Bound at construction to one ExchangeAppActivity, which it ends on each broadcast it receives.
 */
package com.qihoo.gamead1.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Finishes the wall on "cn.u360.lightapp.PACKAGE_FINISH".
 */
class PackageFinishReceiver extends BroadcastReceiver {

	final ExchangeAppActivity activity;

	PackageFinishReceiver(ExchangeAppActivity exchangeAppActivity) {
		this.activity = exchangeAppActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Skips finish when the activity is already finishing, so repeated broadcasts have no
		// further effect.
		if (!this.activity.isFinishing()) {
			this.activity.finish();
		}
	}
}
