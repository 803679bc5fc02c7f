/*
 * Drives EventAlarmReceiver end to end. Rows are stored through DatabaseManager, an upload URL
 * pointing at a local AdServer is saved in the event preferences, and the alarm broadcast is sent.
 * Each test then waits for EventsManager's executor before checking what the server received and
 * what is left in the table. The EventsManager and BaseSettingsManagerPrefs singletons are cleared
 * before and after each test, and a new server is started for each test and stopped after it.
 */
package com.zalteza.zapr.basesdk.event.eventutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zalteza.zapr.basesdk.adsettings.BaseSettingsManagerPrefs;
import com.zalteza.zapr.basesdk.event.EventsManager;
import com.zalteza.zapr.basesdk.event.datamodels.EventDataDBModel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EventAlarmReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final DatabaseManager db = new DatabaseManager(context);
    private AdServer server;

    /**
     * Returns the declared field made accessible, so private statics can be read or reset.
     */
    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Both singletons would otherwise keep one test's application into the next test. */
    private static void forgetSingletons() throws Exception {
        field(EventsManager.class, "sEventsManager").set(null, null);
        field(BaseSettingsManagerPrefs.class, "mBaseSettingsManagerPrefs").set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        forgetSingletons();
        // Rooted at the working directory; every request it receives is recorded for getReceived.
        server = new AdServer(new File(".")).start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        forgetSingletons();
    }

    /**
     * Writes through the same preference store and key EventsManager reads the upload URL from.
     */
    private void setUploadUrl(String url) {
        BaseSettingsManagerPrefs.getInstance(context, EventConstants.SHARED_PREFERENCES_NAME)
                .saveData(EventsManager.UPLOAD_URL_KEY, url);
    }

    /** Sends the alarm broadcast, then waits until the uploads it asked for are done. */
    private void alarm(String extra) throws Exception {
        // The extra is keyed by the action string itself. Only the value ACTION_ALARM starts
        // uploads; "other" is ignored in the last test.
        Intent intent = new Intent(EventAlarmReceiver.ACTION_ALARM).setPackage(context.getPackageName());
        context.sendBroadcast(intent.putExtra(EventAlarmReceiver.ACTION_ALARM, extra));
        // Idling the main looper delivers the broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // If the alarm created an EventsManager, an empty task is submitted to its executor after
        // the alarm's work and awaited for up to 10 s; the tests take its completion to mean the
        // uploads are done.
        Object manager = field(EventsManager.class, "sEventsManager").get(null);
        if (manager != null) {
            ((ExecutorService) field(EventsManager.class, "mExecutor").get(manager)).submit(new Runnable() {
                public void run() { }
            }).get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void alarmUploadsStoredCrashThenDebugRowsAndDeletesThem() throws Exception {
        // One NEW crash row and one NEW debug row, so both kinds of upload happen.
        db.insertRecord(DatabaseManagerTest.row("c1", EventConstants.EventType.CRASH, EventConstants.Severity.FATAL, 1, DatabaseManager.UPLOAD_STATUS_NEW));
        db.insertRecord(DatabaseManagerTest.row("d1", EventConstants.EventType.DEBUG, EventConstants.Severity.NONFATAL, 2, DatabaseManager.UPLOAD_STATUS_NEW));
        setUploadUrl(server.getBaseUrl() + "/events");

        alarm(EventAlarmReceiver.ACTION_ALARM);

        List<AdServer.Received> received = server.getReceived();
        // Two separate POSTs arrive: crash rows first, then debug rows.
        assertEquals(2, received.size());
        // The body is a JSON object whose events array carries each row's id as eventId and the
        // FATAL severity as isFatal true.
        JSONObject crash = new JSONObject(received.get(0).body).getJSONArray("events").getJSONObject(0);
        assertEquals("POST /events", received.get(0).method + " " + received.get(0).uri);
        assertEquals("c1", crash.getString("eventId"));
        assertTrue(crash.getBoolean("isFatal"));
        assertTrue(received.get(1).body.contains("\"eventId\":\"d1\""));
        // Both rows are deleted once their uploads succeed.
        assertEquals(0, db.getCountOfRecords(EventConstants.EventType.CRASH) + db.getCountOfRecords(EventConstants.EventType.DEBUG));
    }

    @Test
    public void withoutUrlRowsWaitAFailedUploadMarksThemFailedAndAWrongExtraIsIgnored() throws Exception {
        db.insertRecord(DatabaseManagerTest.row("d1", EventConstants.EventType.DEBUG, EventConstants.Severity.NONFATAL, 2, DatabaseManager.UPLOAD_STATUS_NEW));

        // No URL has been saved yet, so the row keeps its NEW status.
        alarm(EventAlarmReceiver.ACTION_ALARM);
        List<EventDataDBModel> waiting = db.getNonUploadedRecords(0, EventConstants.EventType.DEBUG);
        assertEquals(DatabaseManager.UPLOAD_STATUS_NEW, waiting.get(0).getUploadStatus());

        // A server that is started and then stopped yields a URL where nothing listens, so this
        // upload fails.
        AdServer gone = new AdServer(new File(".")).start();
        gone.stop();
        setUploadUrl(gone.getBaseUrl() + "/events");
        alarm(EventAlarmReceiver.ACTION_ALARM);
        // The failed row is marked FAILED but still counts as waiting, so a later alarm retries
        // it.
        assertEquals("d1", db.getUploadedFailedRecords(0).get(0).getId());
        assertEquals(1, db.getNonUploadedRecords(0, EventConstants.EventType.DEBUG).size());

        setUploadUrl(server.getBaseUrl() + "/events");
        // With the wrong extra nothing is sent even though a working URL is set.
        alarm("other");
        assertEquals(0, server.getReceived().size());
        // The retry sends the failed row in one request and deletes it.
        alarm(EventAlarmReceiver.ACTION_ALARM);
        assertEquals(1, server.getReceived().size());
        assertEquals(0, db.getCountOfRecords(EventConstants.EventType.DEBUG));
    }
}
