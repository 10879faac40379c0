/*
 * Delayed step of ReloadListener: calls reload on the owning OnlineWebAdView from the status
 * view's thread.
 */
package com.qihoo.gamead1.ui;

import android.util.Log;

class ReloadRunnable implements Runnable {
	final ReloadListener listener;

	ReloadRunnable(ReloadListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		Log.e("test","重新加载了sdq2es");
		listener.owner.reload();
	}
}
