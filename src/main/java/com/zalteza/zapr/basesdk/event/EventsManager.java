package com.zalteza.zapr.basesdk.event;

import android.content.Context;
import android.text.TextUtils;

import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.adsettings.BaseSettingsManagerPrefs;
import com.zalteza.zapr.basesdk.event.datamodels.EventDataDBModel;
import com.zalteza.zapr.basesdk.event.eventutils.DatabaseManager;
import com.zalteza.zapr.basesdk.event.eventutils.EventConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uploads the events stored by DatabaseManager to the URL kept under UPLOAD_URL_KEY in the
 * EventConstants.SHARED_PREFERENCES_NAME settings. Uploads run one after another on a background
 * thread, in the order they were asked for.
 */
public class EventsManager {

	private static final String TAG = EventsManager.class.getSimpleName();

	/**
	 * Settings key of the upload URL. While it is not set, nothing is sent and rows stay waiting.
	 */
	public static final String UPLOAD_URL_KEY = "event_upload_url";

	private static final int TIMEOUT_MS = 15000;

	private static EventsManager sEventsManager;

	private final Context mContext;
	private final DatabaseManager mDatabaseManager;
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	public static synchronized EventsManager getInstance(Context context) {
		if (sEventsManager == null && context != null) {
			sEventsManager = new EventsManager(context.getApplicationContext());
		}
		return sEventsManager;
	}

	private EventsManager(Context context) {
		mContext = context;
		mDatabaseManager = new DatabaseManager(context);
		// Rows left UPLOADING by an earlier process never got a result: they wait again.
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				mDatabaseManager.markUnUploadedRecordsAsNew();
			}
		});
	}

	/**
	 * Uploads the stored crash events when fatal crash rows are found.
	 */
	public void checkForUnhandledCrashes() {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				int count = mDatabaseManager.getCountOfUnhandelledCrashRecords();
				if (count > 0) {
					Log.i(TAG, count + " unhandled crash events found");
					uploadEvents(EventConstants.EventType.CRASH);
				}
			}
		});
	}

	/**
	 * Uploads every waiting row of the event type.
	 * @param eventType event type (EventConstants.EventType)
	 * @param onlyWhenBatchIsFull passed by the caller; the upload does not read it
	 */
	public void manageEventDataUpload(final String eventType, final boolean onlyWhenBatchIsFull) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				uploadEvents(eventType);
			}
		});
	}

	private void uploadEvents(String eventType) {
		String uploadUrl = BaseSettingsManagerPrefs.getInstance(mContext, EventConstants.SHARED_PREFERENCES_NAME)
				.getData(UPLOAD_URL_KEY);
		if (TextUtils.isEmpty(uploadUrl)) {
			Log.w(TAG, "No event upload URL set");
			return;
		}
		List<EventDataDBModel> records = mDatabaseManager.getNonUploadedRecords(0, eventType);
		if (records.isEmpty()) {
			return;
		}
		mDatabaseManager.markUploadingRecords(records);
		boolean uploaded = false;
		try {
			uploaded = post(uploadUrl, toJson(records));
		} catch (Exception e) {
			Log.printStackTrace(e);
		}
		if (uploaded) {
			List<String> ids = new ArrayList<String>();
			for (EventDataDBModel record : records) {
				ids.add(record.getId());
			}
			mDatabaseManager.markUploadSuccessfulRecords(ids);
			mDatabaseManager.deleteUploadedrecords();
			Log.i(TAG, records.size() + " " + eventType + " events uploaded");
		} else {
			mDatabaseManager.markUploadFailedRecords(records);
			Log.w(TAG, EventConstants.UPLOAD_FAILED_MESSAGE);
		}
	}

	private static String toJson(List<EventDataDBModel> records) throws JSONException {
		JSONArray events = new JSONArray();
		for (EventDataDBModel record : records) {
			JSONObject event = new JSONObject();
			event.put(EventConstants.ConstantKeys.EVENT_ID_KEY, record.getId());
			event.put(EventConstants.ConstantKeys.TIMESTAMP_KEY, record.getTimestamp());
			event.put(EventConstants.ConstantKeys.EVENT_TYPE_KEY, record.getEventType());
			event.put(EventConstants.IS_FATAL, EventConstants.Severity.FATAL.equals(record.getSeverity()));
			String data = record.getEventJSONData();
			try {
				event.put(EventConstants.ConstantKeys.EVENT_DATA_KEY, new JSONObject(data));
			} catch (JSONException | NullPointerException e) {
				event.put(EventConstants.ConstantKeys.EVENT_DATA_KEY, data);
			}
			events.put(event);
		}
		return new JSONObject().put(EventConstants.EVENT, events).toString();
	}

	private static boolean post(String url, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			int code = connection.getResponseCode();
			return code >= 200 && code < 300;
		} finally {
			connection.disconnect();
		}
	}
}
