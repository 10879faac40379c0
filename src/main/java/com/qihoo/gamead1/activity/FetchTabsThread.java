/*
 * Worker thread that runs the activity's tab fetch, keeping the blocking HTTP request off the main
 * thread.
 */
package com.qihoo.gamead1.activity;

class FetchTabsThread extends Thread {

	final ExchangeAppActivity activity;

	FetchTabsThread(ExchangeAppActivity exchangeAppActivity) {
		this.activity = exchangeAppActivity;
	}

	@Override
	public void run() {
		this.activity.fetchTabs();
	}

}
