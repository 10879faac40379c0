package com.qihoo.sdk.report;

/**
 * Upload level stored with each record. Levels are kept by name, so a stored name is read back
 * with valueOf; L5 is the default.
 */
public enum UploadLevel {
	L5
}
