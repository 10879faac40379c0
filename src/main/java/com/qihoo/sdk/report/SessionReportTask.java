/*
 * Closes a session on StatAgent's timely handler. It stores the end time with SessionManager, then
 * passes the page's begin and end times to onPageTrack, which records the duration and may post a
 * page report. Both times are fixed when the task is created, not when it runs. Failures become
 * SDK error events when switch flag 2 is set.
 */
package com.qihoo.sdk.report;

import android.content.Context;

import com.qihoo.sdk.report.common.ReportConfig;
import com.qihoo.sdk.report.common.SessionManager;
import com.qihoo.sdk.report.common.StatUtils;

final class SessionReportTask implements Runnable {
	
	final Context context;
	final long endMillis;
	final String referer;
	final long beginMillis;
	
	SessionReportTask(Context context, long endMillis, String referer, long beginMillis){
		this.context = context;
		this.endMillis = endMillis;
		this.referer = referer;
		this.beginMillis = beginMillis;
	}
	
	@Override
	public void run(){
		try {
			SessionManager.setSessionEnd(context, endMillis);
			StatAgent.onPageTrack(context, referer, beginMillis, endMillis);
		} catch (Exception ex) {
			if (StatUtils.hasFlag(ReportConfig.getSwitchFlags(context), 2)) {
				StatAgent.postEventReport(context,
						StatUtils.getStackTrace(ex), "dcsdk");
			}
		}
	}
}
