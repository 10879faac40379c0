/*
 * Supplies StatusView's retry callback: retry waits 500 ms on the status view's queue, then
 * ReloadRunnable calls owner.reload.
 */
package com.qihoo.gamead1.ui;

class ReloadListener implements RetryListener {
	final OnlineWebAdView owner;

	ReloadListener(OnlineWebAdView owner) {
		this.owner = owner;
	}
	
	@Override
	public void retry() {
		owner.statusView.postDelayed(new ReloadRunnable(this), 500);
	}

}
