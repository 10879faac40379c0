package com.qihoo.sdk.report.model;

/**
 * Which optional items are reported: bit i of the mask enables item i. Items 0-10 and 13-15 are
 * header fields (see StatAgent.buildCommonParams), item 11 is page records.
 */
public class ReportItems {

	private final long mask;

	public ReportItems(long mask) {
		this.mask = mask;
	}

	public boolean isEnabled(int index) {
		return (mask & (1L << index)) != 0;
	}
}
