/*
 * Runs on its own thread started by ConnectivityListener. It waits one second, then starts a
 * non-immediate upload only if DataStore holds records, and drops any exception, interruption
 * included.
 */
package com.qihoo.sdk.report;

import com.qihoo.sdk.report.common.StatUtils;
import com.qihoo.sdk.report.storage.DataStore;

class DelayedSendTask implements Runnable {
	
	final ConnectivityListener owner;
	
	DelayedSendTask(ConnectivityListener owner){
		this.owner = owner;
	}

	public void run() {
		try {
			Thread.sleep(1000L);
			if (!DataStore.isEmpty(owner.context)) {
				StatUtils.log("QHStatAgent",
						"has data, starting...");
				StatUtils.upload(owner.context, false);
			}
		} catch (Exception e) {

		}
	}
}
