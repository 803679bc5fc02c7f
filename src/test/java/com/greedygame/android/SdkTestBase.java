/*
 * Gives Robolectric tests a shared SDK host. Before each test it resets eight singletons in place,
 * stops and drops the network singleton with its request queue, clears the recorded Unity
 * messages, starts the local ad server with the stored API path pointing at it, and builds a game
 * activity. Tests then drive the main looper with waitFor or settle. They check what reached Unity
 * through unityCalls and what reached the server through received and events. eventSent and
 * unityGot wrap those checks as conditions for waitFor, and the server is stopped after each test.
 */
package com.greedygame.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.greedygame.android.core.campaign.CampaignManager;
import com.greedygame.android.core.campaign.LifecycleHelper;
import com.greedygame.android.core.campaign.TrackerManager;
import com.greedygame.android.core.campaign.beacons.BeaconManager;
import com.greedygame.android.core.campaign.uii.UiiManager;
import com.greedygame.android.core.campaign.units.floatunit.FloatUnitManager;
import com.greedygame.android.core.helper.DeviceHelper;
import com.greedygame.android.core.helper.SDKHelper;
import com.greedygame.android.core.helper.SharedPrefHelper;
import com.greedygame.android.core.network.VolleyMan;
import com.unity3d.player.UnityPlayer;

import adserver.AdServer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts each test with fresh SDK singletons (Robolectric keeps statics between tests), the ad
 * server on the sample campaign and a game activity as Unity's current activity.
 */
public abstract class SdkTestBase {

    /**
     * The Robolectric application, set before each test and handed by subclasses to SDK
     * initializers and shadow checks.
     */
    protected Application app;
    /**
     * Local server for the files of examples/campaign; its base URL becomes the stored API path,
     * and its log of received requests feeds received and events.
     */
    protected AdServer server;
    /**
     * A plain Activity taken through its lifecycle by setup(); subclasses pause and resume it to
     * trigger the SDK's lifecycle handling.
     */
    protected ActivityController<Activity> game;

    @Before
    public void startSdkHost() throws Exception {
        // Each class is reached through its static getInstance, so the object other code already
        // holds is reset in place rather than replaced; renew needs each class to have a
        // no-argument constructor.
        for (Class<?> type : new Class<?>[]{CampaignManager.class, TrackerManager.class, BeaconManager.class,
                LifecycleHelper.class, FloatUnitManager.class, UiiManager.class, DeviceHelper.class, SDKHelper.class}) {
            renew(type.getMethod("getInstance").invoke(null), type);
        }
        // The network singleton is cleared to null instead, so the next getInstance builds it
        // anew; its queue is stopped first so dispatcher threads from an earlier test stop taking
        // requests.
        Field volley = VolleyMan.class.getDeclaredField("mInstance");
        volley.setAccessible(true);
        if (volley.get(null) != null) {
            Field queue = VolleyMan.class.getDeclaredField("mRequestQueue");
            queue.setAccessible(true);
            RequestQueue requestQueue = (RequestQueue) queue.get(volley.get(null));
            if (requestQueue != null) {
                requestQueue.stop();
            }
            volley.set(null, null);
        }
        // Unity messages sit in a static list that outlives a test, so they are dropped here
        // before unityCalls can read stale ones.
        UnityPlayer.messages.clear();

        app = RuntimeEnvironment.getApplication();
        // The server must be running before its base URL can be stored as the API path.
        server = new AdServer(new File("examples/campaign")).start();
        // Points the SDK's requests at the local server instead of its default API base.
        SharedPrefHelper.with(app).add(SharedPrefHelper.API_PATH, server.getBaseUrl());
        game = Robolectric.buildActivity(Activity.class).setup();
        // Set after setup so code that reads Unity's current activity gets this game activity.
        UnityPlayer.currentActivity = game.get();
    }

    @After
    public void stopServer() {
        // Runs even when a test fails, so each test's server is stopped before the next test
        // starts its own.
        server.stop();
    }

    /** Gives a singleton the field values of a newly made instance. */
    private static void renew(Object instance, Class<?> type) throws Exception {
        // A fresh object built through the private no-argument constructor carries the initial
        // value of every instance field, including values set by field initializers.
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object fresh = constructor.newInstance();
        for (Field field : type.getDeclaredFields()) {
            // Static fields are skipped, so any static reference the class keeps to its instance
            // is not replaced by the throwaway fresh object.
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                // Copies references, so a mutable field such as a list now belongs to the reset
                // singleton, and the fresh object is left unused.
                field.set(instance, field.get(fresh));
            }
        }
    }

    /** Runs the main looper until the condition holds or 10 s pass; returns the condition. */
    protected static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time because responses arrive on real background threads; a
        // condition still false after 10000 ms ends the loop, and false is returned.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            // Runs the tasks already due on the paused main looper without moving its clock,
            // delivering callbacks posted from network threads; the 20 ms sleep gives those
            // threads real time to post.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a condition that became true during the last sleep
        // still counts.
        return condition.call();
    }

    /** Runs the main looper for the given real time, letting background requests finish. */
    protected static void settle(long millis) throws InterruptedException {
        // Unlike waitFor, it always waits the full time, for checks that something did not happen.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The methods sent to Unity so far, in order, each with its message, e.g. "GG_onProgress:50". */
    protected static List<String> unityCalls() {
        List<String> calls = new ArrayList<>();
        // Holds the list's lock while copying, so a message added from another thread cannot
        // change the list in the middle of the loop.
        synchronized (UnityPlayer.messages) {
            for (String[] message : UnityPlayer.messages) {
                // Index 1 holds the method and index 2 the message, while index 0 holds the
                // receiving object. An empty message gives the bare method, e.g. "GG_onAvailable".
                calls.add(message[2].isEmpty() ? message[1] : message[1] + ":" + message[2]);
            }
        }
        return calls;
    }

    /** The requests the server got on the path so far, each as its body or its query. */
    protected List<String> received(String path) {
        List<String> found = new ArrayList<>();
        for (AdServer.Received request : server.getReceived()) {
            if (request.path().equals(path)) {
                // GET requests have an empty body, so their URI with its query is kept instead;
                // tests can then look for query parameters.
                found.add(request.body.isEmpty() ? request.uri : request.body);
            }
        }
        return found;
    }

    /** The event names posted to the events API so far. */
    protected List<String> events() {
        List<String> names = new ArrayList<>();
        for (String body : received("/events")) {
            // Keeps only the value of the event key. The pattern must match the whole body, and a
            // body without that key comes back unchanged. Because the first .* is greedy, a body
            // with several event keys yields the last one.
            names.add(body.replaceAll(".*\"event\":\"([^\"]*)\".*", "$1"));
        }
        return names;
    }

    /**
     * Condition for waitFor: true once an event with this name has been posted to the server.
     */
    protected Callable<Boolean> eventSent(final String name) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return events().contains(name);
            }
        };
    }

    /**
     * Condition for waitFor: true once Unity got this call in unityCalls form, e.g.
     * "GG_onProgress:50".
     */
    protected static Callable<Boolean> unityGot(final String call) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return unityCalls().contains(call);
            }
        };
    }
}
