package com.qihoo.sdk.report.common;

/**
 * Names of the dates DateRecords keeps.
 */
public enum DateKey {
	/** Set by the start-up task on every start. */
	StartDate,
	/** Set after a batch was accepted by the statistics server. */
	LastSendDate
}
