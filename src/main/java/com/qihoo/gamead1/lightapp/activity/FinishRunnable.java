/*
 * Finishes the activity held by the given ActivityHandler when the delayed post runs.
 */
package com.qihoo.gamead1.lightapp.activity;

class FinishRunnable implements Runnable {
	final ActivityHandler handler;

	FinishRunnable(ActivityHandler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		handler.activity.finish();
	}

}
