package com.qihoo.gamead1.ui;

import android.view.View;

class RetryClickListener implements View.OnClickListener {
	final StatusView statusView;

	RetryClickListener(StatusView paramStatusView) {
		this.statusView = paramStatusView;
	}

	@Override
	public void onClick(View paramView) {
		if (statusView.retryListener == null)
			return;
		statusView.postDelayed(new RetryRunnable(this), 500);
		statusView.showLoading(true);
	}
}
