/*
 * Handles the debug alarm broadcast. When the intent carries the expected extra, it asks
 * EventsManager to check for unhandled crashes and then runs the crash upload followed by the
 * debug upload.
 */
package com.zalteza.zapr.basesdk.event.eventutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.event.EventsManager;

/**
 * Receives the debug alarm and triggers the upload of stored events to the server
 */
public class EventAlarmReceiver extends BroadcastReceiver {

	/**
	 * Serves both as the extra's key and as the value that key must hold.
	 */
	public static String ACTION_ALARM = "com.debugalarmmanager.alarm";

	@Override
	public void onReceive(Context context, Intent intent) {
			
		Log.i("Debug Alarm Receiver", "Entered");
		String requestCode = intent.getExtras().getString(ACTION_ALARM);
		if (requestCode.equals(ACTION_ALARM)) {

			Log.i("Alarm Receiver", "Relevant debug alarm found");
		    // The application context is passed so the manager is built from the long-lived
		    // context rather than the receiver's.
		    EventsManager debugManager = EventsManager.getInstance(context.getApplicationContext());

		    if (debugManager != null) {
				debugManager.checkForUnhandledCrashes();
				debugManager.manageEventDataUpload(EventConstants.EventType.CRASH, false);
				debugManager.manageEventDataUpload(EventConstants.EventType.DEBUG, false);
			}
		} else {
			 Log.i("Alarm Receiver", "Else loop");

		}

	}
}
