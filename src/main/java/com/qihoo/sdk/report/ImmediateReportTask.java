/*
 * Performs the immediate upload posted by ConnectivityListener, then clears
 * StatAgent.immediateReportScheduled so a later callback may schedule another.
 */
package com.qihoo.sdk.report;

import com.qihoo.sdk.report.common.StatUtils;

class ImmediateReportTask implements Runnable {
	
	final ConnectivityListener owner;
	
	ImmediateReportTask(ConnectivityListener owner){
		this.owner = owner;
	}
	
	public void run() {
		StatUtils.upload(owner.context, true);
		StatAgent.immediateReportScheduled = false;
	}
}
