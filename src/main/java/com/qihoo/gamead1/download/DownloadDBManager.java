/*
 * Keeps download tasks as rows of one SQLite table, looked up and written by package name, behind
 * a lazily created singleton. init must run before any query or write, since every one of them
 * gets its database from the static helper that init creates. Read methods map each row's columns
 * onto a new AppInfo. Writes run inside transactions: one statement through executeSql, or
 * addDownloadTask's delete, update and insert grouped in one transaction. Every instance method is
 * synchronized on the singleton, and each query or write method closes its database before it
 * returns.
 */
package com.qihoo.gamead1.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.qihoo.gamead1.config.Config;
import com.qihoo.gamead1.info.AppInfo;

import java.util.ArrayList;

public class DownloadDBManager
{
  /**
   * Static and null until init is called; a query made before that throws a NullPointerException
   * when it dereferences the helper.
   */
  private static DownloadDBHelper dbHelper;
  private static DownloadDBManager instance;

	/**
	 * Locks on the class rather than the instance, so two threads cannot create two managers;
	 * creating the instance does not set the helper.
	 */
	public static synchronized DownloadDBManager getInstance() {
		if (instance == null) {
			instance = new DownloadDBManager();
		}
		return instance;
	}

	/**
	 * A failed execSQL skips setTransactionSuccessful, so endTransaction in the finally block
	 * rolls the statement back and the exception reaches the caller.
	 */
	private synchronized void executeSql(String sql, Object[] bindArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL(sql, bindArgs);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
	}
	
	/**
	 * Returns the oldest row with the given status, because rows are sorted by their insert time
	 * ascending and only the first is read; null when no row has that status.
	 */
	public synchronized AppInfo getNextSameStatusTask(int downloadStatus) {
		StringBuilder sb = new StringBuilder();
		sb.append("select * from ").append("qh_download_manager").append(" where ");
		// The status is an int appended as a number, so no bind argument is needed here.
		sb.append("softDownloadStatus").append(" = ").append(downloadStatus);
		sb.append(" order by ").append("time").append(" ASC");
		
		if (Config.traceEnabled) Log.v("DownloadDBManager", "getNextSameStatusTask = " + sb.toString());
		
  		SQLiteDatabase db = dbHelper.getReadableDatabase();
  		Cursor c = db.rawQuery(sb.toString(), null);
  		AppInfo appInfo = null;
  		if (c != null) {
  			// On a new cursor, moveToNext moves to the first row; it returns false when the result
  			// is empty.
  			if (c.moveToNext()) {
	  			appInfo = new AppInfo();
	  			appInfo.setSoftId(c.getString(c.getColumnIndex("softId")));
	  			appInfo.setSoftName(c.getString(c.getColumnIndex("softName")));
	  			appInfo.setPackageName(c.getString(c.getColumnIndex("softPackageName")));
	  			appInfo.setVersionCode(c.getInt(c.getColumnIndex("softVersionCode")));
	  			appInfo.setVersionName(c.getString(c.getColumnIndex("softVersionName")));
	  			appInfo.setApkSize(c.getLong(c.getColumnIndex("softSize")));
	  			appInfo.setCredit(c.getInt(c.getColumnIndex("softCredit")));
	  			appInfo.setLogoUrl(c.getString(c.getColumnIndex("softLogo")));
	  			appInfo.setDownloadUrl(c.getString(c.getColumnIndex("softDownloadUrl")));
	  			appInfo.setDownloadStatus(c.getInt(c.getColumnIndex("softDownloadStatus")));
	  			appInfo.setDownloadProgress(c.getInt(c.getColumnIndex("softDownloadProgress")));
	  			appInfo.setToInstall(c.getInt(c.getColumnIndex("toInstall")));
  			}
  			c.close();
  		}
  		db.close();
  		return appInfo;
	}
	

	/**
	 * @return 查找packageName相关的task
	 */
	public synchronized AppInfo getOneTask(String packageName) {
		// Builds an AppInfo for every matching row, each replacing the last, so with duplicate
		// package names the cursor's final row is returned; null when none match.
		StringBuilder sb = new StringBuilder();
		sb.append("select * from ").append("qh_download_manager").append(" where ");
		sb.append("softPackageName").append(" = ?");

		if (Config.traceEnabled) Log.v("DownloadDBManager", "getOneTask = " + sb.toString());
		
  		SQLiteDatabase db = dbHelper.getReadableDatabase();
  		// String.valueOf turns a null package name into the text "null", so a null argument
  		// matches only a row stored with that text.
  		Cursor c = db.rawQuery(sb.toString(), new String[] { String.valueOf(packageName) });
  		AppInfo appInfo = null;
  		if (c != null) {
  			while (c.moveToNext()) {
	  			appInfo = new AppInfo();
	  			appInfo.setSoftId(c.getString(c.getColumnIndex("softId")));
	  			appInfo.setSoftName(c.getString(c.getColumnIndex("softName")));
	  			appInfo.setPackageName(c.getString(c.getColumnIndex("softPackageName")));
	  			appInfo.setVersionCode(c.getInt(c.getColumnIndex("softVersionCode")));
	  			appInfo.setVersionName(c.getString(c.getColumnIndex("softVersionName")));
	  			appInfo.setApkSize(c.getLong(c.getColumnIndex("softSize")));
	  			appInfo.setCredit(c.getInt(c.getColumnIndex("softCredit")));
	  			appInfo.setLogoUrl(c.getString(c.getColumnIndex("softLogo")));
	  			appInfo.setDownloadUrl(c.getString(c.getColumnIndex("softDownloadUrl")));
	  			appInfo.setDownloadStatus(c.getInt(c.getColumnIndex("softDownloadStatus")));
	  			appInfo.setDownloadProgress(c.getInt(c.getColumnIndex("softDownloadProgress")));
	  			appInfo.setToInstall(c.getInt(c.getColumnIndex("toInstall")));
  			}
  			c.close();
  		}
  		db.close();
  		return appInfo;
	}

	/**
	 * Creates the helper only on the first call; later calls with another context keep the first
	 * helper.
	 */
	public synchronized void init(Context context) {
		if (dbHelper == null) dbHelper = new DownloadDBHelper(context);
	}

	/**
	 * Sets status and progress on every row with this package name; if none match, nothing changes
	 * and no error is raised.
	 */
	public synchronized void updateTaskStatus(String packageName, int status, int progress) {
		StringBuilder sb = new StringBuilder();
		sb.append("update ").append("qh_download_manager").append(" set ");
		sb.append("softDownloadStatus").append(" = ").append(status).append(", ");
		sb.append("softDownloadProgress").append(" = ").append(progress);
		sb.append(" where ");
		sb.append("softPackageName").append(" = ?");
		if (Config.traceEnabled) Log.v("DownloadDBManager", "updateTaskStatus = " + sb.toString());
		executeSql(sb.toString(), new Object[] { String.valueOf(packageName) });
	}
	

	/**
	 * @return 插入下载任务到数据库中，返回true表明是新的任务，返回false表示老的任务
	 */
	public synchronized boolean addDownloadTask(AppInfo appInfo) {
		// Stored and compared as text, matching how the other methods bind the package name.
		String packageName = String.valueOf(appInfo.getPackageName());
		StringBuilder queryCmd = new StringBuilder();
		queryCmd.append("select * from ").append("qh_download_manager").append(" where ");
		queryCmd.append("softPackageName").append(" = ?");

		if (Config.traceEnabled) Log.v("DownloadDBManager", "addDownloadTask = " + queryCmd.toString());
  		boolean taskInDBExist = false;

  		StringBuilder insertSql = null;
  		StringBuilder updateSql = null;
		StringBuilder deleteSql = null;
		Object[] insertArgs = null;

  		SQLiteDatabase db = dbHelper.getWritableDatabase();
  		// Read and write share one writable database, so the query and the later transaction use
  		// the same connection.
  		Cursor c = db.rawQuery(queryCmd.toString(), new String[] { packageName });
  	// Only the first matching row is examined.
  	if (c.moveToNext()) {
		    String taskInDBVersionName = c.getString(c.getColumnIndex("softVersionName"));
		    long taskInDBApkSize = c.getLong(c.getColumnIndex("softSize"));
		    long nextDownloadStatus = c.getInt(c.getColumnIndex("softDownloadStatus"));

		    // A stored row counts as the same task only when its version name equals the new one
		    // and appInfo.matchesApkSize accepts its stored size.
		    boolean relationMatch = taskInDBVersionName.equals(appInfo.getVersionName()) && appInfo.matchesApkSize(taskInDBApkSize);
		    if (relationMatch)
		    {
		      taskInDBExist = true;
		      // A matching row with status 5 is reset to status 1, progress untouched; any other
		      // status leaves the row as it is and nothing is written.
		      if (nextDownloadStatus == 5)
		      {
		        nextDownloadStatus = 1;
		        updateSql = new StringBuilder();
		        updateSql.append("update ").append("qh_download_manager").append(" set ");
		        updateSql.append("softDownloadStatus").append(" = ").append(nextDownloadStatus);
		        updateSql.append(" where ");
		        updateSql.append("softPackageName").append(" = ?");
		        if (Config.traceEnabled) Log.v("DownloadDBManager", "addDownloadTask = " + updateSql.toString());
		      }
		      
		    } else
	      {
	        // the stored task belongs to another version; it is replaced by a new one
	        deleteSql = new StringBuilder();
	        deleteSql.append("delete from ").append("qh_download_manager").append(" where ");
	        deleteSql.append("softPackageName").append(" = ?");
	        if (Config.traceEnabled) Log.v("DownloadDBManager", "addDownloadTask = " + deleteSql.toString());
	      }
	    }
  		c.close();
		// Reached with no stored row or with a mismatched one; in the second case the delete built
		// above runs first in the same transaction, so the old row is replaced. Example: stored
		// version "1.0", new "1.1", gives delete then insert, and true is returned.
		if (!(taskInDBExist))
		{
		  insertSql = new StringBuilder();
		  insertSql.append("insert into ").append("qh_download_manager").append(" (");
		  insertSql.append("softId").append(", ");
		  insertSql.append("softName").append(", ");
		  insertSql.append("softPackageName").append(", ");
		  insertSql.append("softVersionCode").append(", ");
		  insertSql.append("softVersionName").append(", ");
		  insertSql.append("softSize").append(", ");
		  insertSql.append("softCredit").append(", ");
		  insertSql.append("softLogo").append(", ");
		  insertSql.append("softDownloadUrl").append(", ");
		  insertSql.append("softDownloadStatus").append(", ");
		  insertSql.append("softDownloadProgress").append(", ");
		  insertSql.append("time").append(", ");
		  insertSql.append("toInstall");
		  insertSql.append(") values (");
		  insertSql.append("?, ");
		  insertSql.append("?, ");
		  insertSql.append("?, ");
		  // Numbers are appended directly while text fields use placeholders; insertArgs must list
		  // the six text values in placeholder order: id, name, package, version name, logo,
		  // download URL.
		  insertSql.append(appInfo.getVersionCode()).append(", ");
		  insertSql.append("?, ");
		  insertSql.append(appInfo.getApkSize()).append(", ");
		  insertSql.append(appInfo.getCredit()).append(", ");
		  insertSql.append("?, ");
		  insertSql.append("?, ");
		  insertSql.append(appInfo.getDownloadStatus()).append(", ");
		  insertSql.append(appInfo.getDownloadProgress()).append(", ");
		  // The insert time is the sort key used by getNextSameStatusTask and getAllTasks.
		  insertSql.append(System.currentTimeMillis()).append(", ");
		  insertSql.append(appInfo.getToInstall()).append(")");
		  insertArgs = new Object[] {
		      String.valueOf(appInfo.getSoftId()),
		      String.valueOf(appInfo.getSoftName()),
		      packageName,
		      String.valueOf(appInfo.getVersionName()),
		      String.valueOf(appInfo.getLogoUrl()),
		      String.valueOf(appInfo.getDownloadUrl()) };
		  if (Config.traceEnabled) Log.v("DownloadDBManager", "addDownloadTask = " + insertSql.toString());
		}

		// The update and the delete are never both set, since they come from opposite branches;
		// the delete always runs before the insert.
		if ((deleteSql != null) || (updateSql != null) || (insertSql != null))
		{
		  db.beginTransaction();
			try {
			  if (deleteSql != null) db.execSQL(deleteSql.toString(), new Object[] { packageName });
			  if (updateSql != null) db.execSQL(updateSql.toString(), new Object[] { packageName });
			  if (insertSql != null) db.execSQL(insertSql.toString(), insertArgs);
			  db.setTransactionSuccessful();
			} finally {
			  db.endTransaction();
			}
		}
		db.close();
  		// True only when a new row was inserted.
  		return (!(taskInDBExist));
	}
	
	

	/**
	 * @return 获取数据库中所有的下载任务
	 */
	public synchronized ArrayList getAllTasks() {
		// Returns every row as an AppInfo, oldest first; the list is empty when the table has no
		// rows.
		StringBuilder sb = new StringBuilder();
		sb.append("select * from ").append("qh_download_manager");
		sb.append(" order by ").append("time").append(" ASC");

		if (Config.traceEnabled) Log.v("DownloadDBManager", "getAllTask = " + sb.toString());
		
  		SQLiteDatabase db = dbHelper.getReadableDatabase();
  		Cursor c = db.rawQuery(sb.toString(), null);
  		ArrayList result = new ArrayList();
  		if (c != null) {
  			while (c.moveToNext()) {
  				AppInfo ai = new AppInfo();
  				ai.setSoftId(c.getString(c.getColumnIndex("softId")));
	  			ai.setSoftName(c.getString(c.getColumnIndex("softName")));
	  			ai.setPackageName(c.getString(c.getColumnIndex("softPackageName")));
	  			ai.setVersionCode(c.getInt(c.getColumnIndex("softVersionCode")));
	  			ai.setVersionName(c.getString(c.getColumnIndex("softVersionName")));
	  			ai.setApkSize(c.getLong(c.getColumnIndex("softSize")));
	  			ai.setCredit(c.getInt(c.getColumnIndex("softCredit")));
	  			ai.setLogoUrl(c.getString(c.getColumnIndex("softLogo")));
	  			ai.setDownloadUrl(c.getString(c.getColumnIndex("softDownloadUrl")));
	  			ai.setDownloadStatus(c.getInt(c.getColumnIndex("softDownloadStatus")));
	  			ai.setDownloadProgress(c.getInt(c.getColumnIndex("softDownloadProgress")));
	  			ai.setToInstall(c.getInt(c.getColumnIndex("toInstall")));

  				result.add(ai);
  			}
  			c.close();
  		}
  		db.close();
  		return result;
	}
		

	/**
	 * 删除下载任务
	 */
	public synchronized void deleteTask(String packageName) {
		// Removes every row with this package name.
		StringBuilder sb = new StringBuilder();
		sb.append("delete from ").append("qh_download_manager").append(" where ");
		sb.append("softPackageName").append(" = ?");
		if (Config.traceEnabled) Log.v("DownloadDBManager", "delete = " + sb.toString());
		executeSql(sb.toString(), new Object[] { String.valueOf(packageName) });
    }
}
