/*
 * Records one page view on StatAgent's work handler. It initializes the agent if needed, swaps the
 * stored previous page for this one and increments a stored depth counter. When report item 11 and
 * the activity check both allow it, it saves a page JSON record under the current session at the
 * configured upload level. In debug mode with a network it uploads at once. Any failure becomes an
 * SDK error event when switch flag 2 is set.
 */
package com.qihoo.sdk.report;

import android.content.Context;

import com.qihoo.sdk.report.common.ReportConfig;
import com.qihoo.sdk.report.common.SessionManager;
import com.qihoo.sdk.report.common.StatPrefs;
import com.qihoo.sdk.report.common.StatUtils;
import com.qihoo.sdk.report.storage.DataStore;

import org.json.JSONObject;

final class PageReportTask implements Runnable {
	
	final Context context;
	final String referer;
	final long endMillis;
	final long startMillis;
	final String label;
	
	
	PageReportTask(Context context, String referer, long endMillis, long startMillis, String attributes){
		this.context = context;
		this.referer = referer;
		this.endMillis = endMillis;
		this.startMillis = startMillis;
		this.label = attributes;
	}
	
	@Override
	public void run(){
		try {
			if(!StatAgent.initialized){
				StatAgent.init(context);
			}
			// Read before the write below, so prePage is the page of the previous report and
			// becomes this record's referer. On the very first report it is null.
			String prePage = StatPrefs.getString(context, "prePage", null);
			StatUtils.log("QHStatAgent", "referer=" + prePage);
			StatPrefs.putString(context, "prePage", referer);
			StatUtils.log("QHStatAgent", "setReferer=" + referer);
			// Depth starts at 1 when unset and is stored incremented, so the first three reports
			// carry depths 1, 2 and 3. Both the previous page and the depth advance even when the
			// report is skipped below.
			long pageDepths = StatPrefs.getLong(context, "PageDepths", 1L);
			StatUtils.log("QHStatAgent", "pageDepths=" + pageDepths);
			StatPrefs.putLong(context, "PageDepths", pageDepths + 1L);
			long duration = endMillis - startMillis;
			if ((!ReportConfig.getReportItems(context).isEnabled(11))
					|| !ReportConfig.shouldReport(context, "activity")) {
				StatUtils.log(
						"QHStatAgent",
						"ActivityFlag:"
								+ ReportConfig.getReportItems(context).isEnabled(11)
								+ ",shouldReport:"
								+ ReportConfig.shouldReport(context,
										"activity"));
			}else{
				// The key joins a prefix and the enum constant name, giving DataUploadLevelPage,
				// with L5 when unset. A stored value that is not an UploadLevel name makes valueOf
				// throw into the catch.
				String levelStr = StatPrefs.getString(
						context,
						"DataUploadLevel"
								+ DataCategory.Page.name(),
						"L5");
				JSONObject jsonPage = StatAgent.buildPageJson(referer, startMillis, endMillis,
						duration, label, prePage, pageDepths);
				StatUtils.log("QHStatAgent", jsonPage.toString());
				DataStore.saveRecord(context,
						SessionManager.getSessionId(context), jsonPage,
						UploadLevel.valueOf(levelStr));
				if(StatAgent.isDebugMode(context)){
					if(StatUtils.isNetworkAvailable(context)){
						StatUtils.log("activityInfo", jsonPage.toString());
						StatUtils.upload(context, true);
					}
				}
			}
		} catch (Exception ex) {
			if (StatUtils.hasFlag(ReportConfig.getSwitchFlags(context),
					2)) {
				StatAgent.postEventReport(context,
						StatUtils.getStackTrace(ex), "dcsdk");
			}
		}
	}
}
