package com.qihoo.sdk.report.location;

/**
 * A location as decimal degree strings; both are empty when no location is known.
 */
public class GeoPoint {

	public String latitude = "";
	public String longitude = "";
}
