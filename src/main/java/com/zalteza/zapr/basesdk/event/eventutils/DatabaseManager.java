package com.zalteza.zapr.basesdk.event.eventutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.event.datamodels.EventDataDBModel;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class DatabaseManager extends SQLiteOpenHelper {

	/**
	 * Renaming the file makes the helper start with a new, empty database.
	 */
	public final static String DB_NAME = "zapr_ad_debug_db";
	/***************************** DB PARAMETERS ************************/
	private static final String TABLE_NAME = "zapr_ad_debug";
	private static final String COULMN_EVENT_TYPE = "event_type";
	private static final String COLUMN_TIMESTAMP = "timestamp";
	private static final String COLUMN_UPLOAD_STATUS = "upload_status";
	private static final String COUNT = "count";
	private static final String COLUMN_SEVERITY = "severity";
	private static final String COLUMN_JSON_DEBUG_DATA = "json_debug_data";
	private static final String COLUMN_ID = "id";
	/**
	 * Raising this runs onUpgrade, which drops the table and every event stored in it.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * These values are saved in upload_status, so they must not be renumbered. A row goes NEW ->
	 * UPLOADING -> SUCCESS (then deleted) or FAILED, and markUnUploadedRecordsAsNew turns
	 * UPLOADING back into NEW.
	 */
	public static final int UPLOAD_STATUS_NEW = 0;
	public static final int UPLOAD_STATUS_UPLOAD_FAILED = 1;
	public static final int UPLOAD_STATUS_UPLOAD_SUCCESS = 2;
	public static final int UPLOAD_STATUS_UPLOADING = 3;

	public DatabaseManager(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
	}
	/********************* SQLITEOPENHELPER FUNCTIONS ********************/
	@Override
	public void onCreate(SQLiteDatabase sqliteDatabase) {
		String createString = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
				+ " ( " 
				+ COLUMN_ID + " TEXT , " 
				+ COLUMN_TIMESTAMP + " INTEGER , "
				+ COLUMN_SEVERITY + " TEXT , " 
				+ COULMN_EVENT_TYPE + " TEXT , "
				+ COLUMN_UPLOAD_STATUS + " NUMERIC , " 
				+ COLUMN_JSON_DEBUG_DATA + " TEXT)";
		sqliteDatabase.execSQL(createString);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqliteDatabase, int oldVersion, int newVersion) {
		// Discards all events that have not been uploaded yet, whatever the old and new versions
		// are.
		sqliteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(sqliteDatabase);
	}
	/*********************** DATABASE OPERATIONS *************************/

	/**
	 * insert data model to database
	 * @param record EventDataDBModel to be inserted(single object)
	 * @return true if inserted successfully else false
	 */
	public synchronized boolean insertRecord(EventDataDBModel record) {
		long id = -1;
		try {
			SQLiteDatabase database = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(COLUMN_ID, record.getId());
			values.put(COLUMN_TIMESTAMP, record.getTimestamp());
			values.put(COULMN_EVENT_TYPE, record.getEventType());
			values.put(COLUMN_UPLOAD_STATUS, record.getUploadStatus());
			values.put(COLUMN_SEVERITY, record.getSeverity());
			values.put(COLUMN_JSON_DEBUG_DATA, record.getEventJSONData());
			if (database.isOpen()) {
				id = database.insert(TABLE_NAME, null, values);
			}
			database.close();
		} catch (Exception e) {
			Log.printStackTrace(e);
		}
		return (id != -1);
	}

	/**
	 * to insert list of following data models to database
	 * @param dataModels: list of data model to be inserted
	 */
	public synchronized void insertRecordList(List<EventDataDBModel> dataModels) {
		SQLiteDatabase database = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		// Each record is inserted on its own. insertRecord catches its own exceptions, so one bad
		// record does not stop the rest.
		for (EventDataDBModel record : dataModels) {
			insertRecord(record);
		}
		database.close();
	}
	/**
	 *  return the unuploaded events from database for particular event type
	 * @param limit : the number of events(data models list) to be returned 
	 * @param eventType: event type of unuploaded events (defined in EventConstants.java)
	 * @return return the list of events(data models list)
	 */
	public synchronized List<EventDataDBModel> getNonUploadedRecords(int limit, String eventType) {
		List<EventDataDBModel> recordlist = new ArrayList<EventDataDBModel>();
		// Only NEW or FAILED rows of the type are returned, newest first. Rows marked UPLOADING
		// are left out, so they are not sent twice.
		StringBuilder select = (new StringBuilder("SELECT * FROM ")).append(TABLE_NAME).append(" WHERE ").append(COULMN_EVENT_TYPE).append(" = ")
				.append("?").append(" AND (").append(COLUMN_UPLOAD_STATUS).append(" = ").append(UPLOAD_STATUS_NEW)
				.append(" OR ").append(COLUMN_UPLOAD_STATUS).append(" = ").append(UPLOAD_STATUS_UPLOAD_FAILED)
				.append(")").append(" ORDER BY ").append(COLUMN_TIMESTAMP).append(" DESC ");
		// A limit of zero or less returns every matching row.
		if (limit > 0) {
			select.append(" LIMIT ").append(limit);
		}
		SQLiteDatabase database = this.getReadableDatabase();
		// A null event type is bound as the string "null", so it matches only rows stored with
		// that literal type.
		Cursor cursor = database.rawQuery(select.toString(), new String[] { String.valueOf(eventType) });
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					EventDataDBModel dataDBModel = new EventDataDBModel();
					dataDBModel.setId(cursor.getString(cursor.getColumnIndex(COLUMN_ID)));
					dataDBModel.setEventType(cursor.getString(cursor.getColumnIndex(COULMN_EVENT_TYPE)));
					dataDBModel.setTimestamp(cursor.getLong(cursor.getColumnIndex(COLUMN_TIMESTAMP)));
					dataDBModel.setUploadStatus(cursor.getInt(cursor.getColumnIndex(COLUMN_UPLOAD_STATUS)));
					dataDBModel.setSeverity(cursor.getString(cursor.getColumnIndex(COLUMN_SEVERITY)));
					dataDBModel.setEventJSONData(cursor.getString(cursor.getColumnIndex(COLUMN_JSON_DEBUG_DATA)));
					recordlist.add(dataDBModel);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		database.close();
		return recordlist;
	}

	/**
	 * return the count of events in database with given event type
	 * @param eventType: event type of events whose count is required
	 * @return : count of events
	 */
	public synchronized int getCountOfRecords(String eventType) {
		try {
			int count = 0;
			List<EventDataDBModel> recordlist = new ArrayList<EventDataDBModel>();
			// Counts NEW, FAILED and SUCCESS rows of the type. SUCCESS rows stay in the count
			// until deleteUploadedrecords removes them.
			StringBuilder select = (new StringBuilder("SELECT ").append("count(*)").append(" as ").append(COUNT).append(" FROM ")).append(TABLE_NAME)
					.append(" WHERE ").append(COULMN_EVENT_TYPE).append(" = ").append("?").append(" AND ")
					.append(COLUMN_UPLOAD_STATUS).append(" != ").append(UPLOAD_STATUS_UPLOADING);

			SQLiteDatabase database = this.getReadableDatabase();
			Cursor cursor = database.rawQuery(select.toString(), new String[] { String.valueOf(eventType) });
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					count = cursor.getInt(cursor.getColumnIndex(COUNT));
				}
				cursor.close();
			}
			database.close();
			return count;
		} catch (Exception e) {
			Log.printStackTrace(e);
		}
		// Any failure while counting returns 0.
		return 0;

	}

	public synchronized int getCountOfUnhandelledCrashRecords() {
		List<EventDataDBModel> recordlist = new ArrayList<EventDataDBModel>();
		int count = 0;
		// Counts fatal crash rows whatever their upload status is.
		StringBuilder select = (new StringBuilder("SELECT ").append("count(*)").append(" as ").append(COUNT).append(" FROM ")).append(TABLE_NAME)
				.append(" WHERE ").append(COULMN_EVENT_TYPE).append(" = ")
				.append("\"").append(EventConstants.EventType.CRASH).append("\"").append(" and ").append(COLUMN_SEVERITY).append(" = ")
				.append("\"").append(EventConstants.Severity.FATAL).append("\"");

		SQLiteDatabase database = this.getReadableDatabase();
		Cursor cursor = database.rawQuery(select.toString(), null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				count = cursor.getInt(cursor.getColumnIndex(COUNT));
			}
			cursor.close();
		}
		database.close();
		return count;
	}
	/**
	 * return the events from database from given count having upload status upload failed
	 * @param limit count of events to be returned
	 * @return list of events having upload status upload failed
	 */
	public synchronized List<EventDataDBModel> getUploadedFailedRecords(int limit) {
		List<EventDataDBModel> recordlist = new ArrayList<EventDataDBModel>();
		// Covers every event type, newest first. A limit of zero or less returns all failed rows.
		StringBuilder select = (new StringBuilder("SELECT * FROM ")).append(TABLE_NAME).append(" WHERE ").append(COLUMN_UPLOAD_STATUS).append(" = ")
				.append(UPLOAD_STATUS_UPLOAD_FAILED).append(" ORDER BY ").append(COLUMN_TIMESTAMP).append(" DESC ");
		if (limit > 0) {
			select.append(" LIMIT ").append(limit);
		}
		SQLiteDatabase database = this.getReadableDatabase();
		Cursor cursor = database.rawQuery(select.toString(), null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					EventDataDBModel dataDBModel = new EventDataDBModel();
					dataDBModel.setId(cursor.getString(cursor.getColumnIndex(COLUMN_ID)));
					dataDBModel.setEventType(cursor.getString(cursor.getColumnIndex(COULMN_EVENT_TYPE)));
					dataDBModel.setTimestamp(cursor.getLong(cursor.getColumnIndex(COLUMN_TIMESTAMP)));
					dataDBModel.setUploadStatus(cursor.getInt(cursor.getColumnIndex(COLUMN_UPLOAD_STATUS)));
					dataDBModel.setSeverity(cursor.getString(cursor.getColumnIndex(COLUMN_SEVERITY)));
					dataDBModel.setEventJSONData(cursor.getString(cursor.getColumnIndex(COLUMN_JSON_DEBUG_DATA)));
					recordlist.add(dataDBModel);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		database.close();
		return recordlist;
	}

	/**
	 * changing the status of failed events(data model list) to upload failed 
	 * @param records: list of data models with status upload failed
	 */
	public synchronized void markUploadFailedRecords(List<EventDataDBModel> records) {
		if (records != null && records.size() > 0) {
			SQLiteDatabase database = this.getWritableDatabase();
			for (EventDataDBModel record : records) {
				ContentValues values = new ContentValues();
				values.put(COLUMN_UPLOAD_STATUS, UPLOAD_STATUS_UPLOAD_FAILED);
				database.update(TABLE_NAME, values, COLUMN_ID + " = ?", new String[] { String.valueOf(record.getId()) });
			}
			database.close();
		}
	}

	/**
	 * changing the status of uploading events(data model list) to uploading 
	 * @param records: list of data models with status uploading
	 */
	public synchronized void markUploadingRecords(List<EventDataDBModel> records) {
		if (records != null && records.size() > 0) {
			SQLiteDatabase database = this.getWritableDatabase();
			for (EventDataDBModel record : records) {
				ContentValues values = new ContentValues();
				values.put(COLUMN_UPLOAD_STATUS, UPLOAD_STATUS_UPLOADING);
				database.update(TABLE_NAME, values, COLUMN_ID + " = ?", new String[] { String.valueOf(record.getId())});
			}
			database.close();
		}
	}

	/**
	 * changing the status of successful events(data model list) to upload success 
	 * @param records: list of data models with status upload success
	 */
	public synchronized void markUploadSuccessfulRecords(List<String> records) {
		if (records != null && records.size() > 0) {
			SQLiteDatabase database = this.getWritableDatabase();
			for (String record : records) {
				ContentValues values = new ContentValues();
				values.put(COLUMN_UPLOAD_STATUS, UPLOAD_STATUS_UPLOAD_SUCCESS);
				database.update(TABLE_NAME, values, COLUMN_ID+ " = ?", new String[] { record });
			}
			database.close();
		}
	}

	/**
	 * changing the status of unuploaded events(data model list) to new 
	 */
	public synchronized void markUnUploadedRecordsAsNew() {
		SQLiteDatabase database = this.getWritableDatabase();
		StringBuilder select = (new StringBuilder("UPDATE ")).append(TABLE_NAME).append(" SET ").append(COLUMN_UPLOAD_STATUS).append(" = ")
				.append(UPLOAD_STATUS_NEW).append(" WHERE ").append(COLUMN_UPLOAD_STATUS).append(" = ")
				.append(UPLOAD_STATUS_UPLOADING);

		// The UPDATE is run through a cursor. It takes effect once the cursor is moved, so the
		// moveToFirst call is needed.
		Cursor cursor = database.rawQuery(select.toString(), null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int count = cursor.getInt(cursor.getColumnIndex(COUNT));
			}
			cursor.close();
		}

		database.close();
	}

	/**
	 * delete uploaded records(data model list) from database
	 */
	public synchronized int deleteUploadedrecords() {
		SQLiteDatabase database = this.getWritableDatabase();
		// Returns the number of rows deleted.
		int updatedRows = database.delete(TABLE_NAME, COLUMN_UPLOAD_STATUS
				+ " = ? ", new String[] { String.valueOf(UPLOAD_STATUS_UPLOAD_SUCCESS) });
		database.close();
		return updatedRows;
	}

	/**
	 * delete database old records having older time than given hours 
	 * @param hoursAgo: allowed duration for records in database 
	 */
	public synchronized int cleanupDatabaseOldRecords(int hoursAgo) {
		int updatedRows = 0;
		// A value of zero or less deletes nothing and returns 0.
		if (hoursAgo > 0) {
			SQLiteDatabase database = null;
			try {
				// The 3600L keeps the product in long arithmetic. In int it would overflow from
				// 597 hours. Example: 24 hours gives 86,400,000 ms.
				final long duration = 3600L * 1000 * hoursAgo;
				long timePeriodAgo = System.currentTimeMillis() - duration;
				database = this.getWritableDatabase();
				// Deletes old rows of every event type and upload status, including ones not yet
				// uploaded.
				updatedRows = database
						.delete(TABLE_NAME, COLUMN_TIMESTAMP
								+ " < ? ", new String[] { String.valueOf(timePeriodAgo) });
			} catch (Exception e) {
				Log.printStackTrace(e);

			} finally {
				if (database != null && database.isOpen()) {
					database.close();
				}
			}
		}
		return updatedRows;
	}

	/**
	 * delete old entries(data model list) of given event type from database
	 * @param numberOfEvents maximum (same event type) events to be kept in the database
	 * @param eventType event type of the entries to be trimmed
	 */
	public synchronized void deleteOldEntries(int numberOfEvents, String eventType) {
		SQLiteDatabase database = null;
		try {
			String timeStamp = null;
			/**
			 * Get minimum timeStamp to be saved inside DataBase
			 */
			database = this.getWritableDatabase();
			// Reads the newest numberOfEvents timestamps of the type. The last row is the oldest
			// one kept.
			Cursor cursor = database.query(TABLE_NAME, new String[] { COLUMN_TIMESTAMP },
					COULMN_EVENT_TYPE + " = ? ", new String[] { eventType }, null, null, COLUMN_TIMESTAMP + " DESC ", numberOfEvents + "");
			
			// With fewer rows than the limit there is nothing to trim.
			if (cursor.getCount() == numberOfEvents) {
				if (cursor.moveToLast()) {
					timeStamp = cursor.getString(cursor.getColumnIndex(COLUMN_TIMESTAMP));
				}
				cursor.close();
			} else {
				cursor.close();
				return;
			}

			// Deletes rows strictly older than the cutoff. Rows tied with it survive, so more than
			// numberOfEvents can remain. Example: limit 3, timestamps 50, 40, 30, 20, 10 -> cutoff
			// 30, so 20 and 10 are deleted.
			if (timeStamp != null) {
				// Reopens the database if it was closed after the query.
				if (!database.isOpen()) {
					database = this.getWritableDatabase();
				}
				database.delete(TABLE_NAME, COLUMN_TIMESTAMP + " < ? AND " + COULMN_EVENT_TYPE + " = ? ", new String[] { timeStamp, eventType });
			}

		} catch (Exception e) {
			Log.printStackTrace(e);
		} finally {
			if (database != null && database.isOpen()) {
				database.close();

			}
		}
	}
}
