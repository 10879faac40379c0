/*
 * Runs the retry callback; RetryClickListener only posts it when that callback is non-null.
 */
package com.qihoo.gamead1.ui;

class RetryRunnable implements Runnable {
	final RetryClickListener clickListener;

	RetryRunnable(RetryClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void run() {
		clickListener.statusView.retryListener.retry();
	}
}
