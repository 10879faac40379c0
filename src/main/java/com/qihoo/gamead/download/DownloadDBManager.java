/*
 * Keeps one record per package in the download table and gives the rest of the download code
 * synchronized read and write access to it. A single instance is shared, and init must run before
 * any other call, because every query goes through the static helper it creates. Each method
 * builds its SQL as a string, with text values quoted by DatabaseUtils.sqlEscapeString, then opens
 * the database, runs the statement and closes it again. Rows carry the insertion time, so both the
 * list of all tasks and the next-task lookup return the oldest records first.
 */
package com.qihoo.gamead.download;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.qihoo.gamead1.config.Config;
import com.qihoo.gamead1.info.AppInfo;

import java.util.ArrayList;

public class DownloadDBManager
{
	private static DownloadDBManager instance = null;
	/**
	 * Static and set only by init; it stays null until then, and every query method dereferences
	 * it.
	 */
	private static DownloadDBHelper dbHelper = null;
	
	/**
	 * Lazily creates the shared instance; the lock keeps two threads that arrive at the same
	 * moment from creating two instances.
	 */
	public static synchronized DownloadDBManager getInstance()
	{
		if (instance == null) {
			instance = new DownloadDBManager();
		}
		return instance;
	}
	
	/**
	 * Runs one write statement inside a transaction, and endTransaction sits in finally so a
	 * failing statement is rolled back rather than committed.
	 */
	synchronized private void executeSql(String sql)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL(sql);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
	}
	
	/**
	 * Returns the oldest row with the given status, or null when none match. The loop breaks after
	 * mapping the first row, and rows are ordered by time ascending. For example, with rows at
	 * times 100 and 200 both in status 1, the one at 100 is returned.
	 */
	synchronized public AppInfo getNextTaskByStatus(int status)
	{
		AppInfo taskInfo = null;
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ").append("qh_download_manager").append(" where ").append("softDownloadStatus").append(" = ").append(status);
		sql.append(" order by ").append("time").append(" ASC");
		if(Config.traceEnabled) {
			Log.v("DownloadDBManager", "getNextSameStatusTask = " + sql.toString());
		}
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql.toString(), null);
		if(cursor != null) {
			while(cursor.moveToNext()) {
				taskInfo = new AppInfo();
				taskInfo.setSoftId(cursor.getString(cursor.getColumnIndex("softId")));
				taskInfo.setSoftName(cursor.getString(cursor.getColumnIndex("softName")));
				taskInfo.setPackageName(cursor.getString(cursor.getColumnIndex("softPackageName")));
				taskInfo.setVersionCode(cursor.getInt(cursor.getColumnIndex("softVersionCode")));
				taskInfo.setVersionName(cursor.getString(cursor.getColumnIndex("softVersionName")));
				taskInfo.setApkSize(cursor.getLong(cursor.getColumnIndex("softSize")));
				taskInfo.setCredit(cursor.getInt(cursor.getColumnIndex("softCredit")));
				taskInfo.setLogoUrl(cursor.getString(cursor.getColumnIndex("softLogo")));
				taskInfo.setDownloadUrl(cursor.getString(cursor.getColumnIndex("softDownloadUrl")));
				taskInfo.setDownloadStatus(cursor.getInt(cursor.getColumnIndex("softDownloadStatus")));
				taskInfo.setDownloadProgress(cursor.getInt(cursor.getColumnIndex("softDownloadProgress")));
				taskInfo.setToInstall(cursor.getInt(cursor.getColumnIndex("toInstall")));
				break;
			}
			cursor.close();
		}
		db.close();
		return taskInfo;
	}
	
	/**
	 * Maps the row for pkgName, or returns null if there is none. Because the package name is the
	 * primary key, at most one row matches and the loop body runs at most once. String.valueOf
	 * turns a null name into the text "null" before it is quoted.
	 */
	synchronized public AppInfo getTaskByPackageName(String pkgName)
	{
		AppInfo taskInfo = null;
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ").append("qh_download_manager").append(" where ").append("softPackageName").append(" = ").append(DatabaseUtils.sqlEscapeString(String.valueOf(pkgName)));
		if(Config.traceEnabled) {
			Log.v("DownloadDBManager", "getOneTask = " + sql.toString());
		}
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql.toString(), null);
		if(cursor != null) {
			while(cursor.moveToNext()) {
				taskInfo = new AppInfo();
				taskInfo.setSoftId(cursor.getString(cursor.getColumnIndex("softId")));
				taskInfo.setSoftName(cursor.getString(cursor.getColumnIndex("softName")));
				taskInfo.setPackageName(cursor.getString(cursor.getColumnIndex("softPackageName")));
				taskInfo.setVersionCode(cursor.getInt(cursor.getColumnIndex("softVersionCode")));
				taskInfo.setVersionName(cursor.getString(cursor.getColumnIndex("softVersionName")));
				taskInfo.setApkSize(cursor.getLong(cursor.getColumnIndex("softSize")));
				taskInfo.setCredit(cursor.getInt(cursor.getColumnIndex("softCredit")));
				taskInfo.setLogoUrl(cursor.getString(cursor.getColumnIndex("softLogo")));
				taskInfo.setDownloadUrl(cursor.getString(cursor.getColumnIndex("softDownloadUrl")));
				taskInfo.setDownloadStatus(cursor.getInt(cursor.getColumnIndex("softDownloadStatus")));
				taskInfo.setDownloadProgress(cursor.getInt(cursor.getColumnIndex("softDownloadProgress")));
				taskInfo.setToInstall(cursor.getInt(cursor.getColumnIndex("toInstall")));
			}
			cursor.close();
		}
		db.close();
		return taskInfo;
	}
	
	/**
	 * Only the first context is kept; later calls leave the existing helper in place.
	 */
	synchronized public void init(Context context)
	{
		if (dbHelper == null) {
			dbHelper = new DownloadDBHelper(context);
		}
	}
	
	/**
	 * Overwrites both status and progress for the package's row; if no row has that package name,
	 * the update changes nothing.
	 */
	synchronized public void updateTaskStatus(String pkgName, int newStatus, int newProgress)
	{
		StringBuilder sql = new StringBuilder();
		sql.append("update ").append("qh_download_manager").append(" set ").append("softDownloadStatus").append(" = ").append(newStatus);
		sql.append(", ").append("softDownloadProgress").append(" = ").append(newProgress);
		sql.append(" where ").append("softPackageName").append(" = ").append(DatabaseUtils.sqlEscapeString(String.valueOf(pkgName)));
		if(Config.traceEnabled) {
			Log.v("DownloadDBManager", "updateTaskStatus = " + sql.toString());
		}
		executeSql(sql.toString());
	}
	
	/**
	 * Records a task and returns true when a row was inserted, false when an equal row already
	 * existed. Equal means the same version name and an apk size that newTask.matchesApkSize
	 * accepts. An equal row in status 5 is switched back to status 1. A row that differs is
	 * deleted and the new task is inserted in its place. For example, an existing row at version
	 * 1.0 and a new task at 1.1 produce a delete plus an insert, and the method returns true.
	 */
	synchronized public boolean addDownloadTask(AppInfo newTask)
	{
		StringBuilder sqlDelete = null;
		StringBuilder sqlInsert = null;
		StringBuilder sqlUpdate = null;
		boolean exist = false;
		
		StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("select * from ").append("qh_download_manager").append(" where ").append("softPackageName").append(" = ").append(DatabaseUtils.sqlEscapeString(String.valueOf(newTask.getPackageName())));
		if(Config.traceEnabled) {
			Log.v("DownloadDBManager", "addDownloadTask = " + sqlQuery.toString());
		}
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery(sqlQuery.toString(), null);
		// Only the first row is examined, and the primary key on package name allows no more than
		// one.
		if(cursor.moveToNext()) {
			String softVersionName = cursor.getString(cursor.getColumnIndex("softVersionName"));
			long softSize = cursor.getLong(cursor.getColumnIndex("softSize"));
			int softStatus = cursor.getInt(cursor.getColumnIndex("softDownloadStatus"));
			if (softVersionName.equals(newTask.getVersionName()) && newTask.matchesApkSize(softSize)) {
				exist = true;
				if (softStatus == 5) {
					sqlUpdate = new StringBuilder();
					sqlUpdate.append("update ").append("qh_download_manager").append(" set ").append("softDownloadStatus").append(" = ").append(1);
					sqlUpdate.append(" where ").append("softPackageName").append(" = ").append(DatabaseUtils.sqlEscapeString(String.valueOf(newTask.getPackageName())));
					if(Config.traceEnabled) {
						Log.v("DownloadDBManager", "addDownloadTask = " + sqlUpdate.toString());
					}
				}
			} else {
				sqlDelete = new StringBuilder();
				sqlDelete.append("delete from ").append("qh_download_manager").append(" where ").append("softPackageName").append(" = ").append(DatabaseUtils.sqlEscapeString(String.valueOf(newTask.getPackageName())));
				if(Config.traceEnabled) {
					Log.v("DownloadDBManager", "addDownloadTask = " + sqlDelete.toString());
				}
			}
		}
		cursor.close();
		
		// The insert stamps the current time in milliseconds, and getNextTaskByStatus and
		// getAllTasks order by that value.
		if(!exist) {
			sqlInsert = new StringBuilder();
			sqlInsert.append("insert into ").append("qh_download_manager").append(" (").append("softId").append(", ").append("softName").append(", ").append("softPackageName").append(", ").append("softVersionCode").append(", ").append("softVersionName").append(", ");
			sqlInsert.append("softSize").append(", ").append("softCredit").append(", ").append("softLogo").append(", ").append("softDownloadUrl").append(", ").append("softDownloadStatus").append(", ").append("softDownloadProgress").append(", ").append("time").append(", ").append("toInstall");
			sqlInsert.append(") values (").append(DatabaseUtils.sqlEscapeString(String.valueOf(newTask.getSoftId()))).append(", ").append(DatabaseUtils.sqlEscapeString(String.valueOf(newTask.getSoftName()))).append(", ").append(DatabaseUtils.sqlEscapeString(String.valueOf(newTask.getPackageName()))).append(", ").append(newTask.getVersionCode()).append(", ");
			sqlInsert.append(DatabaseUtils.sqlEscapeString(String.valueOf(newTask.getVersionName()))).append(", ").append(newTask.getApkSize()).append(", ").append(newTask.getCredit()).append(", ").append(DatabaseUtils.sqlEscapeString(String.valueOf(newTask.getLogoUrl()))).append(", ").append(DatabaseUtils.sqlEscapeString(String.valueOf(newTask.getDownloadUrl()))).append(", ").append(newTask.getDownloadStatus()).append(", ");
			sqlInsert.append(newTask.getDownloadProgress()).append(", ").append(System.currentTimeMillis()).append(", ").append(newTask.getToInstall()).append(")");
			if(Config.traceEnabled) {
				Log.v("DownloadDBManager", "addDownloadTask = " + sqlInsert.toString());
			}
		}
		
		// All pending statements share one transaction, so a replacement commits its delete and
		// its insert together or neither.
		if(sqlDelete != null || sqlUpdate != null || sqlInsert != null) {
			db.beginTransaction();
			try {
				if(sqlDelete != null) {
					db.execSQL(sqlDelete.toString());
				}
				if(sqlUpdate != null) {
					db.execSQL(sqlUpdate.toString());
				}
				if(sqlInsert != null) {
					db.execSQL(sqlInsert.toString());
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		
		db.close();
		// False means nothing new was inserted, even when the status-5 row was reactivated.
		return !exist;
	}
	
	/**
	 * Returns every row as an AppInfo, oldest first; an empty table yields an empty list, not
	 * null.
	 */
	synchronized public ArrayList getAllTasks()
	{
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ").append("qh_download_manager");
		sql.append(" order by ").append("time").append(" ASC");
		if(Config.traceEnabled) {
			Log.v("DownloadDBManager", "getAllTask = " + sql.toString());
		}
		
		ArrayList taskList = new ArrayList();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql.toString(), null);
		if(cursor != null) {
			while(cursor.moveToNext()) {
				AppInfo taskInfo = new AppInfo();
				taskInfo.setSoftId(cursor.getString(cursor.getColumnIndex("softId")));
				taskInfo.setSoftName(cursor.getString(cursor.getColumnIndex("softName")));
				taskInfo.setPackageName(cursor.getString(cursor.getColumnIndex("softPackageName")));
				taskInfo.setVersionCode(cursor.getInt(cursor.getColumnIndex("softVersionCode")));
				taskInfo.setVersionName(cursor.getString(cursor.getColumnIndex("softVersionName")));
				taskInfo.setApkSize(cursor.getLong(cursor.getColumnIndex("softSize")));
				taskInfo.setCredit(cursor.getInt(cursor.getColumnIndex("softCredit")));
				taskInfo.setLogoUrl(cursor.getString(cursor.getColumnIndex("softLogo")));
				taskInfo.setDownloadUrl(cursor.getString(cursor.getColumnIndex("softDownloadUrl")));
				taskInfo.setDownloadStatus(cursor.getInt(cursor.getColumnIndex("softDownloadStatus")));
				taskInfo.setDownloadProgress(cursor.getInt(cursor.getColumnIndex("softDownloadProgress")));
				taskInfo.setToInstall(cursor.getInt(cursor.getColumnIndex("toInstall")));
				taskList.add(taskInfo);
			}
			cursor.close();
		}
		db.close();
		return taskList;
	}
	
	/**
	 * Removes the package's row; a missing package leaves the table unchanged.
	 */
	synchronized public void deleteTask(String pkgName)
	{
		StringBuilder sql = new StringBuilder();
		sql.append("delete from ").append("qh_download_manager").append(" where ").append("softPackageName").append(" = ").append(DatabaseUtils.sqlEscapeString(String.valueOf(pkgName)));
		if(Config.traceEnabled) {
			Log.v("DownloadDBManager", "delete = " + sql.toString());
		}
		executeSql(sql.toString());
	}
}
