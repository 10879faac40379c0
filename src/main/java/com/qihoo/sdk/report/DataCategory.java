package com.qihoo.sdk.report;

/**
 * Kinds of collected data. The name is part of the preference key "DataUploadLevel" + name that
 * holds the category's upload level.
 */
enum DataCategory {
	Page
}
