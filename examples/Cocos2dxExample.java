/*
 * Plays a cocos2d-x game against the campaign SDK's cocos2d-x bridge under Robolectric: the loaded
 * native-side library records each callback in NativeSide.calls, and a local AdServer serves a
 * campaign folder. The run points the SDK at the server with a broadcast, then calls setup, init,
 * the unit-path getters, the float and engagement-window calls and forcedExit in that order,
 * printing the results. idle() waits in real time while draining the looper, because downloads and
 * requests run off the main thread.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.greedygame.android.platforms.cocos2dx.GreedyGame;

import adserver.AdServer;
import cocos2dxgame.NativeSide;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays a cocos2d-x game using the campaign SDK's cocos2d-x bridge, with the native-side stand-in
 * library loaded, against the ad-server stand-in serving examples/campaign (or -Dcampaign=FOLDER).
 * Each native callback is printed as it arrives ("cocos2d-x game <- ...").
 */
@RunWith(RobolectricTestRunner.class)
public class Cocos2dxExample {

    @Test
    public void run() throws Exception {
        // Loaded before the bridge is set up, so NativeSide.calls collects callbacks from the
        // start.
        NativeSide.load();
        // Serves examples/campaign unless -Dcampaign names another folder.
        AdServer server = new AdServer(new File(System.getProperty("campaign", "examples/campaign"))).start();
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            Intent setApiBase = new Intent("com.greedygame.broadcast");
            setApiBase.putExtra("cmd", "set_api_base");
            setApiBase.putExtra("value", server.getBaseUrl());
            setApiBase.putExtra("from", "com.example.tools");
            setApiBase.putExtra("to", app.getPackageName());
            // The set_api_base broadcast carries the server URL, while from and to name the sender
            // and this app's package; idle(100) lets the receiver handle it before setup runs.
            app.sendBroadcast(setApiBase);
            idle(100);

            GreedyGame.setup(activity, null);
            System.out.println("== init");
            GreedyGame.init();
            // Waits up to 10 s of wall time for onAvailable() or onUnavailable(); on a timeout the
            // run goes on, and later steps show what was ready.
            long end = System.currentTimeMillis() + 10000;
            while (!NativeSide.calls.contains("onAvailable()") && !NativeSide.calls.contains("onUnavailable()")
                    && System.currentTimeMillis() < end) {
                idle(50);
            }

            System.out.println("== unit paths");
            System.out.println("float-png: " + GreedyGame.getFloatUnitPath("float-png"));
            System.out.println("native-logo: " + GreedyGame.getNativeUnitPath("native-logo"));

            System.out.println("== showFloat, showUII, removeFloat, removeAllFloat");
            GreedyGame.showFloat("float-png");
            GreedyGame.showFloat("float-gif");
            // The count is the number of children of the activity's content view after a short
            // idle.
            System.out.println("float units on screen: " + floats(activity));
            GreedyGame.showUII("float-png");
            // showUII starts an activity rather than adding a view; getNextStartedActivity pops
            // that intent, and its id extra names the unit. If nothing was started, window is null
            // and the next line throws.
            Intent window = shadowOf(app).getNextStartedActivity();
            System.out.println("engagement window started: " + window.getComponent().getShortClassName()
                    + " for unit " + window.getStringExtra("id"));
            GreedyGame.removeFloat("float-png");
            System.out.println("float units on screen: " + floats(activity));
            GreedyGame.removeAllFloat();
            System.out.println("float units on screen: " + floats(activity));

            System.out.println("== forcedExit");
            GreedyGame.forcedExit();
            // Gives the forced-exit request time to reach the server; the loop then prints only
            // requests whose body contains forced_exit.
            idle(500);
            for (AdServer.Received request : server.getReceived()) {
                if (request.body.contains("forced_exit")) {
                    System.out.println("server <- " + request);
                }
            }
            System.out.println("== native callbacks, in order: " + NativeSide.calls);
        } finally {
            // Stops the server even when a step throws.
            server.stop();
        }
    }

    private static int floats(Activity activity) {
        idle(50);
        return ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildCount();
    }

    /**
     * Drains the main looper, sleeps 20 ms and repeats until the time is up, so work on other
     * threads can post back in between; an interrupt ends the wait early.
     */
    private static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
