/*
 * Carries an event log and its type onto StatAgent's work handler, where run hands them to
 * StatAgent.sendEventReport. Any exception is dropped, so a failing report never throws out of the
 * handler thread.
 */
package com.qihoo.sdk.report;

import android.content.Context;

final class EventReportTask implements Runnable{
    
    final Context context;
    final String log;
    final String eventType;
    
    EventReportTask(Context context, String log, String eventRptType){
        this.context = context;
        this.log = log;
        this.eventType = eventRptType;
    }
    
    @Override
    public void run() {
        try {
            StatAgent.sendEventReport(context, log, eventType);
        } catch (Exception ex) {
            ;
        }
    }
}
