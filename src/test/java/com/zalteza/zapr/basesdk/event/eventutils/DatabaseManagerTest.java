/*
 * Exercises DatabaseManager's event table on the application Robolectric gives each test. Rows are
 * built by row, which EventAlarmReceiverTest also uses, then inserted and read back by type and
 * upload status. The first test traces which statuses count as waiting, how waiting rows are
 * ordered and counted, how uploading rows are reset, and which rows deleteUploadedrecords removes.
 * The second test traces trimming by type and age-based cleanup.
 */
package com.zalteza.zapr.basesdk.event.eventutils;

import static org.junit.Assert.assertEquals;

import com.zalteza.zapr.basesdk.event.datamodels.EventDataDBModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    private final DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());

    /**
     * Every row gets the same "{}" payload, so tests vary only id, type, severity, timestamp and
     * status.
     */
    static EventDataDBModel row(String id, String type, String severity, long timestamp, int status) {
        EventDataDBModel model = new EventDataDBModel();
        model.setId(id);
        model.setEventType(type);
        model.setSeverity(severity);
        model.setTimestamp(timestamp);
        model.setUploadStatus(status);
        model.setEventJSONData("{}");
        return model;
    }

    private void debug(String id, long timestamp, int status) {
        db.insertRecord(row(id, EventConstants.EventType.DEBUG, EventConstants.Severity.NONFATAL, timestamp, status));
    }

    /**
     * limit is passed straight through: 0 returns every waiting row, and 1 returns only the
     * newest.
     */
    private List<String> waitingDebugIds(int limit) {
        List<String> ids = new ArrayList<>();
        for (EventDataDBModel model : db.getNonUploadedRecords(limit, EventConstants.EventType.DEBUG)) {
            ids.add(model.getId());
        }
        return ids;
    }

    @Test
    public void waitingRowsAreNewOrFailedNewestFirstAndCountsLeaveOutUploadingRows() {
        // Four DEBUG rows, one in each upload status, plus two NEW CRASH rows that differ only in
        // severity.
        debug("a", 10, DatabaseManager.UPLOAD_STATUS_NEW);
        debug("b", 20, DatabaseManager.UPLOAD_STATUS_UPLOAD_FAILED);
        debug("c", 30, DatabaseManager.UPLOAD_STATUS_UPLOADING);
        debug("d", 40, DatabaseManager.UPLOAD_STATUS_UPLOAD_SUCCESS);
        db.insertRecord(row("e", EventConstants.EventType.CRASH, EventConstants.Severity.FATAL, 50, DatabaseManager.UPLOAD_STATUS_NEW));
        db.insertRecord(row("f", EventConstants.EventType.CRASH, EventConstants.Severity.NONFATAL, 60, DatabaseManager.UPLOAD_STATUS_NEW));

        // Only the NEW and FAILED debug rows wait, newest first: b (timestamp 20) comes before a
        // (10), and the uploading c and uploaded d are left out.
        assertEquals(Arrays.asList("b", "a"), waitingDebugIds(0));
        assertEquals(Arrays.asList("b"), waitingDebugIds(1));
        // The count is 3 because the uploading row c is left out while a, b and the uploaded d are
        // counted.
        assertEquals(3, db.getCountOfRecords(EventConstants.EventType.DEBUG));
        // Of the two NEW crash rows, which differ only in severity, exactly one counts.
        assertEquals(1, db.getCountOfUnhandelledCrashRecords());
        // b is the only FAILED row, so the first failed record is a DEBUG row.
        assertEquals(EventConstants.EventType.DEBUG, db.getUploadedFailedRecords(0).get(0).getEventType());

        // Resetting puts the uploading row c back among the waiting rows, so the order by
        // timestamp becomes c (30), b (20), a (10).
        db.markUnUploadedRecordsAsNew();
        assertEquals(Arrays.asList("c", "b", "a"), waitingDebugIds(0));
        // Only the uploaded row d is deleted. The DEBUG count stays 3 because c now counts in
        // place of d.
        assertEquals(1, db.deleteUploadedrecords());
        assertEquals(3, db.getCountOfRecords(EventConstants.EventType.DEBUG));
    }

    @Test
    public void trimmingKeepsTheNewestRowsOfATypeAndCleanupDeletesRowsOlderThanTheHours() {
        // Five NEW debug rows with timestamps 10, 20, 30, 40 and 50.
        for (long timestamp = 10; timestamp <= 50; timestamp += 10) {
            debug("t" + timestamp, timestamp, DatabaseManager.UPLOAD_STATUS_NEW);
        }
        db.insertRecord(row("crash", EventConstants.EventType.CRASH, EventConstants.Severity.FATAL, 5, DatabaseManager.UPLOAD_STATUS_NEW));

        // Keeping 6 of the 5 rows deletes nothing. Keeping 3 then drops t10 and t20, the oldest.
        db.deleteOldEntries(6, EventConstants.EventType.DEBUG);
        assertEquals(5, db.getCountOfRecords(EventConstants.EventType.DEBUG));
        db.deleteOldEntries(3, EventConstants.EventType.DEBUG);
        assertEquals(Arrays.asList("t50", "t40", "t30"), waitingDebugIds(0));
        // The crash row, with the oldest timestamp of all (5), survives both trims because
        // trimming works on one type only.
        assertEquals(1, db.getCountOfRecords(EventConstants.EventType.CRASH));

        long hour = 3600L * 1000;
        // The row is stamped 23 hours ago, inside a 24-hour window.
        debug("recent", System.currentTimeMillis() - 23 * hour, DatabaseManager.UPLOAD_STATUS_NEW);
        // With 0 hours nothing is deleted. With 24 hours the four rows stamped near the epoch go:
        // t30, t40, t50 and the crash row.
        assertEquals(0, db.cleanupDatabaseOldRecords(0));
        assertEquals(4, db.cleanupDatabaseOldRecords(24));
        assertEquals(Arrays.asList("recent"), waitingDebugIds(0));
    }
}
