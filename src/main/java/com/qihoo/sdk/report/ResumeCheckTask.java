/*
 * Runs on StatAgent's timely handler after onResume and calls sendPendingData, which may send
 * client data for a new session. Exceptions become SDK error events only when switch flag 2 is
 * set.
 */
package com.qihoo.sdk.report;

import android.content.Context;

import com.qihoo.sdk.report.common.ReportConfig;
import com.qihoo.sdk.report.common.StatUtils;

final class ResumeCheckTask implements Runnable {
	
	final Context context;
	
	ResumeCheckTask(Context context){
		this.context = context;
	}
	
	@Override
	public void run() {
		try{
			StatAgent.sendPendingData(context);
		}catch (Exception ex) {
			if (StatUtils.hasFlag(ReportConfig.getSwitchFlags(context),
					2)) {
				StatAgent.postEventReport(context,
						StatUtils.getStackTrace(ex), "dcsdk");
			}
		}
	}

}
