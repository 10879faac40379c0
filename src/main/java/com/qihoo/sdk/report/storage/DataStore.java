package com.qihoo.sdk.report.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qihoo.sdk.report.UploadLevel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data waiting for upload, one row per page record ("page"), event ("event") or client header
 * ("client", with its data type), in the app's private database qh_stat.db. The methods are
 * synchronized, so the agent's threads take turns.
 */
public class DataStore {

	static final String TABLE = "report";
	/** Rows sent in one upload at most. */
	static final int BATCH = 500;

	static final class DbHelper extends SQLiteOpenHelper {

		DbHelper(Context context) {
			super(context.getApplicationContext(), "qh_stat.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " kind TEXT, session TEXT, level TEXT, type INTEGER, data TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/** Creates the database if needed. */
	public static synchronized void init(Context context) {
		new DbHelper(context).getWritableDatabase().close();
	}

	public static synchronized boolean isEmpty(Context context) {
		SQLiteDatabase db = new DbHelper(context).getReadableDatabase();
		try {
			return DatabaseUtils.queryNumEntries(db, TABLE) == 0;
		} finally {
			db.close();
		}
	}

	public static void saveRecord(Context context, String sessionId, JSONObject record,
			UploadLevel level) {
		insert(context, "page", sessionId, level, 0L, record);
	}

	public static void saveClientData(Context context, JSONObject data, long dataType,
			UploadLevel level) {
		insert(context, "client", null, level, dataType, data);
	}

	/** withSession false stores the event without the session id. */
	public static void saveEvent(Context context, String sessionId, JSONObject event,
			boolean withSession) {
		insert(context, "event", withSession ? sessionId : null, null, 0L, event);
	}

	private static synchronized void insert(Context context, String kind, String sessionId,
			UploadLevel level, long type, JSONObject data) {
		ContentValues values = new ContentValues();
		values.put("kind", kind);
		values.put("session", sessionId);
		values.put("level", level == null ? null : level.name());
		values.put("type", type);
		values.put("data", data.toString());
		SQLiteDatabase db = new DbHelper(context).getWritableDatabase();
		try {
			db.insert(TABLE, null, values);
		} finally {
			db.close();
		}
	}

	/**
	 * The oldest rows (at most BATCH), each as {"id", "kind", "session", "level", "type", "data"}.
	 */
	public static synchronized JSONArray getRows(Context context) throws JSONException {
		JSONArray rows = new JSONArray();
		SQLiteDatabase db = new DbHelper(context).getReadableDatabase();
		Cursor c = null;
		try {
			c = db.query(TABLE, null, null, null, null, null, "_id", String.valueOf(BATCH));
			while (c.moveToNext()) {
				JSONObject row = new JSONObject();
				row.put("id", c.getLong(c.getColumnIndex("_id")));
				row.put("kind", c.getString(c.getColumnIndex("kind")));
				row.put("session", c.getString(c.getColumnIndex("session")));
				row.put("level", c.getString(c.getColumnIndex("level")));
				row.put("type", c.getLong(c.getColumnIndex("type")));
				row.put("data", new JSONObject(c.getString(c.getColumnIndex("data"))));
				rows.put(row);
			}
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
		return rows;
	}

	/** Removes the rows up to lastId, i.e. a batch that getRows returned. */
	public static synchronized void remove(Context context, long lastId) {
		SQLiteDatabase db = new DbHelper(context).getWritableDatabase();
		try {
			db.delete(TABLE, "_id <= ?", new String[] {String.valueOf(lastId)});
		} finally {
			db.close();
		}
	}
}
