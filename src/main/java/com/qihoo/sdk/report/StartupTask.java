/*
 * Posted at most once, by StatAgent.init, to run ReportConfig.onStartup on the work handler
 * instead of the caller's thread; any exception is ignored.
 */
package com.qihoo.sdk.report;

import android.content.Context;

import com.qihoo.sdk.report.common.ReportConfig;

final class StartupTask implements Runnable {
	
	final Context context;
	
	StartupTask(Context context){
		this.context = context;
	}
	
	@Override
	public void run() {
		try {
			ReportConfig.onStartup(context);
		} catch (Exception ex) {

		}
	}

}
