package com.qihoo.gamead1.ui;

class RetryRunnable implements Runnable {
	final RetryClickListener clickListener;

	RetryRunnable(RetryClickListener paramRetryClickListener) {
		this.clickListener = paramRetryClickListener;
	}

	@Override
	public void run() {
		clickListener.statusView.retryListener.retry();
	}
}
