/*
 * Creates and migrates the SQLite database that holds download records: one table keyed by package
 * name, built on first open and, for a database still at schema version 1, given the softCredit
 * column that version 2 added.
 */
package com.qihoo.gamead.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qihoo.gamead1.config.Config;
import com.qihoo.gamead1.common.util.LogUtil;

public class DownloadDBHelper extends SQLiteOpenHelper
{
	public DownloadDBHelper(Context context)
	{
		// Passing version 2 is what makes the framework call onUpgrade for databases created at
		// version 1.
		super(context, "qihoo_gamead_download", null, 2);
	}
	
	public void onCreate(SQLiteDatabase db)
	{
		if(Config.debugLog) {
			LogUtil.log("DownloadDBHelper", "CREATE TABLE IF NOT EXISTS qh_download_manager(softId INTEGER, softName VARCHAR, softPackageName CHAR(64) PRIMARY KEY, softVersionCode INTEGER, softVersionName CHAR(32), softSize INTEGER, softCredit INTEGER, softLogo VARCHAR, softDownloadUrl VARCHAR, softDownloadStatus INTEGER, softDownloadProgress INTEGER, time INTEGER, toInstall INTEGER)");
		}
		
		db.execSQL("CREATE TABLE IF NOT EXISTS qh_download_manager(softId INTEGER, softName VARCHAR, softPackageName CHAR(64) PRIMARY KEY, softVersionCode INTEGER, softVersionName CHAR(32), softSize INTEGER, softCredit INTEGER, softLogo VARCHAR, softDownloadUrl VARCHAR, softDownloadStatus INTEGER, softDownloadProgress INTEGER, time INTEGER, toInstall INTEGER)");
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Only the 1 to 2 step is handled; any other version pair leaves the existing table as it
		// is.
		if(oldVersion == 1 && newVersion == 2) {
			db.execSQL("ALTER TABLE qh_download_manager ADD COLUMN softCredit INTEGER");
		}
	}
}
