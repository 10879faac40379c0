/*
 * Runs CpsAppActivity.requestTabs on its own thread, keeping the blocking HTTP call off the main
 * thread.
 */
package com.qihoo.gamead1.lightapp.activity;

class TabLoaderThread extends Thread {
	final CpsAppActivity activity;

	TabLoaderThread(CpsAppActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.requestTabs();
	}

}
