/*
 * Decides whether to upload stored statistics when the network is available on screen-on or on a
 * connectivity change. reportIfNeeded checks two stored dates. With a start date but no last-send
 * date, it posts one immediate upload onto StatAgent's work handler, but only when immediate
 * reporting is enabled and none is already scheduled. With both dates set, it starts a thread that
 * uploads after a short delay.
 */
package com.qihoo.sdk.report;

import android.content.Context;

import com.qihoo.sdk.report.common.DateKey;
import com.qihoo.sdk.report.common.DateRecords;
import com.qihoo.sdk.report.common.NetworkListener;
import com.qihoo.sdk.report.common.StatUtils;

final class ConnectivityListener implements NetworkListener {
	
	/**
	 * Read by the tasks this listener creates, which reach preferences and storage through it.
	 */
	final Context context;

	ConnectivityListener(Context context){
		this.context = context;
	}

    @Override
	public void onScreenOn(boolean available, int networkClass) {
		StatUtils.log("QHStatAgent", "onScreenOn:networkIsAvailable="
				+ available + ",networkClass=" + networkClass);
		if (available) {
			reportIfNeeded();
		}
	}

	@Override
	public void onScreenOff(boolean available, int networkClass) {

	}

	private void reportIfNeeded() {
		if (DateRecords.isDateSet(context,
				DateKey.StartDate.name())) {
			if (!DateRecords.isDateSet(context,
					DateKey.LastSendDate.name())) {
				if (StatAgent.immediateReportEnabled) {
					StatUtils.log("QHStatAgent", "立即上报");
					// ImmediateReportTask clears this flag after its upload, so repeated callbacks
					// before then do not queue a second upload.
					if (!StatAgent.immediateReportScheduled) {
						StatAgent.immediateReportScheduled = true;
						Runnable immReportTask = new ImmediateReportTask(this);
						StatAgent.workHandler.post(immReportTask);
					}
				}
			} else {
				new Thread(new DelayedSendTask(this)).start();

			}
		}
	}

	@Override
	public void onConnectivityChanged(boolean available, int networkClass) {
		StatUtils.log("QHStatAgent",
				"onConnectivityChanged:networkIsAvailable="
						+ available + ",networkClass="
						+ networkClass);
		if (available) {
			reportIfNeeded();
		}
	}
}
