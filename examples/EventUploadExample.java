/*
 * Seeds the event database with one crash row and two debug rows, all marked new, points the
 * upload URL preference at a local AdServer and sends the alarm broadcast that starts an upload.
 * It then polls until the server holds at least two requests and no crash or debug row is waiting,
 * or until 5 s pass, and prints the requests and the remaining counts.
 */
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zalteza.zapr.basesdk.adsettings.BaseSettingsManagerPrefs;
import com.zalteza.zapr.basesdk.event.EventsManager;
import com.zalteza.zapr.basesdk.event.datamodels.EventDataDBModel;
import com.zalteza.zapr.basesdk.event.eventutils.DatabaseManager;
import com.zalteza.zapr.basesdk.event.eventutils.EventAlarmReceiver;
import com.zalteza.zapr.basesdk.event.eventutils.EventConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

/**
 * Stores crash and debug events, points the upload URL setting at the local ad server, sends the
 * debug alarm broadcast and prints what the server got and the rows left.
 * Run: mvn -q test -Dtest=EventUploadExample
 */
@RunWith(RobolectricTestRunner.class)
public class EventUploadExample {

    /**
     * Each row is stamped with the current time and the new upload status; the other fields come
     * from the arguments.
     */
    static EventDataDBModel row(String id, String type, String severity, String json) {
        EventDataDBModel model = new EventDataDBModel();
        model.setId(id);
        model.setTimestamp(System.currentTimeMillis());
        model.setEventType(type);
        model.setUploadStatus(DatabaseManager.UPLOAD_STATUS_NEW);
        model.setSeverity(severity);
        model.setEventJSONData(json);
        return model;
    }

    /**
     * Sums the not-yet-uploaded crash and debug rows as the database reports them, with 0 passed
     * as the first argument to both queries.
     */
    static int waiting(DatabaseManager db) {
        return db.getNonUploadedRecords(0, EventConstants.EventType.CRASH).size()
                + db.getNonUploadedRecords(0, EventConstants.EventType.DEBUG).size();
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A fresh temporary folder serves as the server's root, since this run needs only its
        // request log.
        AdServer server = new AdServer(Files.createTempDirectory("events").toFile()).start();
        try {
            DatabaseManager db = new DatabaseManager(context);
            db.insertRecord(row("c1", EventConstants.EventType.CRASH, EventConstants.Severity.FATAL, "{\"msg\":\"NullPointerException\"}"));
            db.insertRecord(row("d1", EventConstants.EventType.DEBUG, EventConstants.Severity.NONFATAL, "{\"action\":\"ad_requested\"}"));
            db.insertRecord(row("d2", EventConstants.EventType.DEBUG, EventConstants.Severity.NONFATAL, "{\"action\":\"ad_shown\"}"));
            System.out.println("rows waiting: " + waiting(db));

            // The upload URL is saved in the events preferences before the alarm is sent, so the
            // upload posts to /events on the local server.
            BaseSettingsManagerPrefs.getInstance(context, EventConstants.SHARED_PREFERENCES_NAME)
                    .saveData(EventsManager.UPLOAD_URL_KEY, server.getBaseUrl() + "/events");

            Intent alarm = new Intent(EventAlarmReceiver.ACTION_ALARM).setPackage(context.getPackageName());
            // The action is also put as an extra under its own name, so the receiver gets it both
            // ways.
            alarm.putExtra(EventAlarmReceiver.ACTION_ALARM, EventAlarmReceiver.ACTION_ALARM);
            context.sendBroadcast(alarm);
            // Delivers the broadcast to the receiver on the main looper; the loop below then only
            // sleeps while the upload proceeds.
            shadowOf(Looper.getMainLooper()).idle();

            long end = System.currentTimeMillis() + 5000;
            // Stops once at least two requests have arrived and nothing is waiting, or after 5 s;
            // on a timeout the printout shows whatever did arrive.
            while ((server.getReceived().size() < 2 || waiting(db) > 0) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            System.out.println("server got:");
            for (AdServer.Received received : server.getReceived()) {
                System.out.println("  " + received);
            }
            System.out.println("rows waiting: " + waiting(db) + ", crash rows counted: "
                    + db.getCountOfRecords(EventConstants.EventType.CRASH) + ", debug rows counted: "
                    + db.getCountOfRecords(EventConstants.EventType.DEBUG));
        } finally {
            server.stop();
        }
    }
}
