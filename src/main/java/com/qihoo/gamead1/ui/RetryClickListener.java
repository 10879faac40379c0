/*
 * Retry button click: shows loading at once and calls retry 500 ms later, so with ReloadListener's
 * own delay the reload starts about 1000 ms after the click.
 */
package com.qihoo.gamead1.ui;

import android.view.View;

class RetryClickListener implements View.OnClickListener {
	final StatusView statusView;

	RetryClickListener(StatusView statusView) {
		this.statusView = statusView;
	}

	@Override
	public void onClick(View v) {
		if (statusView.retryListener == null)
			return;
		statusView.postDelayed(new RetryRunnable(this), 500);
		statusView.showLoading(true);
	}
}
