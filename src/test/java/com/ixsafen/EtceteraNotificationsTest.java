/*
 * Tests scheduling local notifications through AlarmManager, delivering them, and cancelling them.
 * It also covers tracking whether Unity is in the foreground and forwarding runtime permission
 * results. Each schedule call gets a payload built from KEYS. fire() then runs the next alarm
 * through the shadow alarm manager. Depending on the activity's state, driven through the
 * inherited controller, the payload either reaches Unity as notificationReceived or is posted to
 * NotificationManager. A posted notification's tap intent is then launched and collected with
 * checkForNotifications.
 */
package com.ixsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class EtceteraNotificationsTest extends UnityHost {

    /**
     * Lists every key the scheduler needs, with unquoted keys and single-quoted strings.
     * requestCode 7 is both the return value and the posted notification id. The color -16711936
     * is 0xFF00FF00 read as a signed int. cancelsNotificationId 3 targets the notification that
     * one test posts beforehand.
     */
    private static final String[] KEYS = {"secondsFromNow:60", "requestCode:7", "title:'Energy'", "subtitle:'Full again'",
        "tickerText:'tick'", "extraData:'energy'", "isGroupSummary:false", "groupKey:'g'", "smallIcon:''", "largeIcon:''",
        "color:-16711936", "cancelsNotificationId:3", "useExactTiming:true", "soundUri:''", "vibrate:true", "sound:true"};

    /**
     * Joins the entries with commas inside braces, so removing an entry still leaves well-formed
     * input.
     */
    private static String json(List<String> keys) {
        return "{" + String.join(",", keys) + "}";
    }

    private AlarmManager alarms() {
        return (AlarmManager) unity.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Fires only the earliest scheduled alarm, then calls idle so the work it queues runs before
     * the assertions.
     */
    private void fire() {
        ShadowAlarmManager alarms = shadowOf(alarms());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
    }

    @Test
    public void scheduledNotificationReachesUnityInForegroundElseIsPostedAndItsTapIsChecked() throws Exception {
        assertEquals(7, plugin.scheduleNotification(json(Arrays.asList(KEYS))));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
        // secondsFromNow 60 puts the trigger about 60000 ms ahead; the 5000 ms margin absorbs the
        // time between scheduling and this check.
        assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 60000) < 5000);
        fire();
        // While Unity is resumed, the extraData value goes straight to Unity.
        assertEquals(Arrays.asList("energy"), now("notificationReceived"));

        NotificationManager manager = (NotificationManager) unity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts notification 3 first so that cancelsNotificationId can be seen removing it.
        manager.notify(3, new Notification());
        plugin.scheduleNotification(json(Arrays.asList(KEYS)));
        // Pausing and stopping moves Unity out of the foreground, so this alarm is posted as a
        // notification.
        controller.pause().stop();
        fire();
        assertEquals(1, now("notificationReceived").size());
        Notification posted = shadowOf(manager).getNotification(7);
        assertEquals("Energy", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Full again", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("g", posted.getGroup());
        // The signed color from KEYS reads back as 0xFF00FF00.
        assertEquals(0xFF00FF00, posted.color);
        assertNull(shadowOf(manager).getNotification(3));

        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        // The tap reopens the Unity activity class, which then collects the payload when asked.
        assertEquals(unity.getClass().getName(), tap.getComponent().getClassName());
        launch(tap);
        plugin.checkForNotifications();
        assertEquals(Arrays.asList("energy"), now("notificationReceived"));
    }

    @Test
    public void aNotificationTappedInTheProcessThatTheAlarmStartedReachesUnity() throws Exception {
        plugin.scheduleNotification(json(Arrays.asList(KEYS)));
        // Destroys the activity and starts a new process, so the alarm fires with none of the
        // plugin's in-memory state. The payload must travel in the notification's tap intent.
        controller.pause().stop().destroy();
        newProcess();
        fire();

        NotificationManager manager = (NotificationManager) unity.getSystemService(Context.NOTIFICATION_SERVICE);
        start(shadowOf(shadowOf(manager).getNotification(7).contentIntent).getSavedIntent());
        plugin.checkForNotifications();
        assertEquals(Arrays.asList("energy"), now("notificationReceived"));
    }

    @Test
    public void everyKeyIsRequiredAndCancelRemovesTheAlarmAndTheNotification() {
        for (int i = 0; i < KEYS.length; i++) {
            List<String> keys = new java.util.ArrayList<>(Arrays.asList(KEYS));
            keys.remove(i);
            // Removing any single key makes scheduling return -1. The failing key is the assertion
            // message.
            assertEquals(KEYS[i], -1, plugin.scheduleNotification(json(keys)));
        }
        // The failed calls must not leave any alarm behind.
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());

        plugin.scheduleNotification(json(Arrays.asList(KEYS)));
        // A second alarm under request code 8 shows that cancelling 7 leaves other codes alone.
        plugin.scheduleNotification(json(Arrays.asList(KEYS)).replace("requestCode:7", "requestCode:8"));
        NotificationManager manager = (NotificationManager) unity.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(7, new Notification());
        // Cancelling 7 removes both its pending alarm and the notification already posted under id
        // 7, leaving only alarm 8.
        plugin.cancelNotification(7);
        assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
        assertNull(shadowOf(manager).getNotification(7));
        plugin.scheduleNotification(json(Arrays.asList(KEYS)));
        // Cancelling all removes every pending alarm, including the one just added again for 7.
        plugin.cancelAllNotifications();
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
    }

    @Test
    public void receivedNotificationGoesToUnityOnlyInTheForegroundWithUnityLoaded() {
        // Delivery needs the activity resumed and UnityPlayer.currentActivity set. Pausing blocks
        // "b" and clearing the activity blocks "c", so only "a" reaches Unity.
        assertTrue(plugin.receivedNotification("a"));
        controller.pause();
        assertFalse(plugin.receivedNotification("b"));
        controller.resume();
        UnityPlayer.currentActivity = null;
        assertFalse(plugin.receivedNotification("c"));
        assertEquals(Arrays.asList("a"), now("notificationReceived"));
    }

    @Test
    public void lifecycleHooksAndNewIntentKeepTheForegroundState() {
        controller.pause().stop();
        assertFalse(plugin.receivedNotification("x"));
        Intent intent = new Intent().putExtra("notificationData", "from-intent");
        // While stopped, the notificationData extra of a new intent is held back. It is delivered
        // after start and resume, once checkForNotifications runs.
        EtceteraPlugin.onNewIntent(intent);
        controller.start().resume();
        plugin.checkForNotifications();
        assertEquals(Arrays.asList("from-intent"), now("notificationReceived"));
    }

    @Test
    public void permissionsAreRequestedCheckedAndTheirResultGoesToUnityAsJson() {
        assertFalse(plugin.checkSelfPermission(Manifest.permission.CAMERA));
        plugin.requestPermissions(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 4);
        // The request code passes through unchanged to the activity's permission request.
        assertEquals(4, shadowOf(unity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(plugin.checkSelfPermission(Manifest.permission.CAMERA));
        assertFalse(plugin.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO));

        // The static result hook turns each grant code into a boolean in order: GRANTED gives true
        // and DENIED gives false. It sends them as JSON together with the request code and the
        // permission names.
        EtceteraPlugin.onRequestPermissionsResult(4, new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("{\"requestCode\":4,\"permissions\":[\"android.permission.CAMERA\",\"android.permission.RECORD_AUDIO\"],"
                + "\"grantResults\":[true,false]}", now("onRequestPermissionsResult").get(0));
    }
}
