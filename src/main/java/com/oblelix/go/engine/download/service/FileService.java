/*
 * Stores per-thread download lengths in a SQLite table, one row per thread id under a caller-given
 * key. All instances share one static open helper created the first time one is constructed.
 * getData loads a key's rows into a map, save inserts them, update rewrites their lengths, and
 * delete removes them all.
 */
package com.oblelix.go.engine.download.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 各下载线程已下载的长度，存于 download.db，以 url 的 MD5 为键
 */
public class FileService {
	private static final String TABLE = "filedownlog";
	private static DBOpenHelper helper;

	public FileService(Context context) {
		// The class lock ensures that concurrent constructors create only one helper. The
		// application context is used when there is one, so the shared helper does not hold a
		// short-lived context.
		synchronized (FileService.class) {
			if (helper == null)
				helper = new DBOpenHelper(context.getApplicationContext() != null ? context.getApplicationContext()
						: context);
		}
	}

	public synchronized Map<Integer, Long> getData(String key) {
		Map<Integer, Long> data = new HashMap<Integer, Long>();
		Cursor cursor = helper.getReadableDatabase().rawQuery(
				"SELECT threadid, downlength FROM " + TABLE + " WHERE downpath = ?", new String[] { key });
		// An unknown key yields an empty map, and if two rows share a thread id, the later row
		// wins.
		while (cursor.moveToNext())
			data.put(cursor.getInt(0), cursor.getLong(1));
		cursor.close();
		return data;
	}

	/**
	 * Inserts without checking for existing rows, which is why DLTask calls delete for the key
	 * before save.
	 */
	public synchronized void save(String key, String url, Map<Integer, Long> data) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// The transaction commits all thread rows or none of them.
		db.beginTransaction();
		try {
			for (Map.Entry<Integer, Long> entry : data.entrySet()) {
				ContentValues values = new ContentValues();
				values.put("downpath", key);
				values.put("url", url);
				values.put("threadid", entry.getKey());
				values.put("downlength", entry.getValue());
				db.insert(TABLE, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public synchronized void update(String key, Map<Integer, Long> data) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (Map.Entry<Integer, Long> entry : data.entrySet()) {
				ContentValues values = new ContentValues();
				values.put("downlength", entry.getValue());
				// An entry whose key and thread id match no row updates nothing, and no row is
				// inserted for it.
				db.update(TABLE, values, "downpath = ? AND threadid = ?",
						new String[] { key, String.valueOf(entry.getKey()) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public synchronized void delete(String key) {
		helper.getWritableDatabase().delete(TABLE, "downpath = ?", new String[] { key });
	}

	private static class DBOpenHelper extends SQLiteOpenHelper {
		DBOpenHelper(Context context) {
			super(context, "download.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE
					+ " (_id integer PRIMARY KEY AUTOINCREMENT, downpath varchar(100), url varchar(255), threadid INTEGER, downlength INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
