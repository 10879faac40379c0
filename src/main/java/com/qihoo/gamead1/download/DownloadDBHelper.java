/*
 * Opens and versions the SQLite database that stores download records in one table, one row per
 * app package. A fresh database gets the full version-2 table in onCreate. A database created at
 * version 1 is brought up to date by onUpgrade, which adds the credit column.
 */
package com.qihoo.gamead1.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qihoo.gamead1.common.util.LogUtil;
import com.qihoo.gamead1.config.Config;

/**
 * 下载管理数据库
 */
public class DownloadDBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "qihoo_gamead_download";
    private static final int VER = 2;

    public DownloadDBHelper(Context context) {
        super(context, DB_NAME, null, VER);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // softPackageName is the primary key, so a package has at most one row. The other columns
        // hold the app's id, name, version, size, credit, logo and URL, plus status, progress,
        // time and an install flag. IF NOT EXISTS makes a repeat run harmless.
        String createTable = "CREATE TABLE IF NOT EXISTS qh_download_manager(" +
                "softId INTEGER, " +
                "softName VARCHAR, " +
                "softPackageName CHAR(64) PRIMARY KEY, " +
                "softVersionCode INTEGER, " +
                "softVersionName CHAR(32), " +
                "softSize INTEGER, " +
                "softCredit INTEGER, " +
                "softLogo VARCHAR, " +
                "softDownloadUrl VARCHAR, " +
                "softDownloadStatus INTEGER, " +
                "softDownloadProgress INTEGER, " +
                "time INTEGER, " + "toInstall INTEGER)";

        if (Config.debugLog) {
            LogUtil.debug("DownloadDBHelper", createTable);
        }

        db.execSQL(createTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from version 1 to 2 is handled; any other pair of versions leaves the
        // schema unchanged.
        if (oldVersion == 1 && newVersion == 2) {
            String updateTable = "ALTER TABLE qh_download_manager ADD COLUMN softCredit INTEGER";
            db.execSQL(updateTable);
        }
    }

}
