/*
 * Finishes the handler's activity. It is posted with a delay when tab loading fails.
 */
package com.qihoo.gamead1.activity;

class FinishRunnable implements Runnable {

	final MessageHandler handler;

	FinishRunnable(MessageHandler messageHandler) {
		this.handler = messageHandler;
	}

	@Override
	public void run() {
		this.handler.activity.finish();
	}

}
