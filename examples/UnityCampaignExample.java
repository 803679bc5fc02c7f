/*
 * Plays the Unity host of the campaign SDK under Robolectric against a local AdServer, with
 * UnityPlayer.currentActivity set to a plain activity and UnityPlayer.messages collecting what the
 * SDK sends to the game. Each step() call first prints the server requests that arrived since the
 * previous step, tracked by the printed counter, so server traffic appears under the step that
 * caused it. The run sends the broadcast commands, initializes, reads unit paths, shows floats,
 * opens the web and video windows, taps a link float, removes floats, pauses and resumes, and
 * force-exits, in that order.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.greedygame.android.R;
import com.greedygame.android.core.campaign.uii.video.GGVideoActivity;
import com.greedygame.android.core.campaign.uii.web.GGWebActivity;
import com.greedygame.android.core.campaign.units.floatunit.FloatUnitLayout;
import com.greedygame.android.platforms.unity.GreedyGame;
import com.unity3d.player.UnityPlayer;

import adserver.AdServer;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the Unity host of the campaign SDK against the ad-server stand-in serving a campaign
 * folder (examples/campaign, or -Dcampaign=FOLDER), and prints what reaches Unity and the server.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityCampaignExample {

    /**
     * The game object name passed to init.
     */
    private static final String GAME_OBJECT = "GreedyGameAgent";

    private AdServer server;
    /**
     * Index into server.getReceived() of the next request step() has not yet printed; it only
     * grows.
     */
    private int printed;

    @Test
    public void run() throws Exception {
        server = new AdServer(new File(System.getProperty("campaign", "examples/campaign"))).start();
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        // Set before any SDK call, so the SDK has a host activity for floats and for starting its
        // windows.
        UnityPlayer.currentActivity = game.get();
        try {
            step("broadcast commands: set_api_base, get_api_base, get_sdkv");
            command(app, "set_api_base", server.getBaseUrl());
            command(app, "get_api_base", null);
            command(app, "get_sdkv", null);
            // Scans every broadcast sent so far, the three commands included, and prints only the
            // ack replies along with the command each answers.
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if ("ack".equals(sent.getStringExtra("cmd"))) {
                    Bundle extras = sent.getExtras();
                    System.out.println("ack for " + extras.get("requestcmd") + ": value=" + extras.get("value")
                            + " success=" + extras.get("success"));
                }
            }

            step("GreedyGame.init: campaign fetch and unit downloads");
            GreedyGame.init(GAME_OBJECT);
            // Waits up to 10 s for either availability message; a timeout is not reported, so a
            // campaign that never loads shows up in the later steps.
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return sent("GG_onAvailable") || sent("GG_onUnavailable");
                }
            });

            step("unit paths (impressions fire once)");
            System.out.println("float-png path: " + GreedyGame.getFloatUnitPath("float-png"));
            System.out.println("float-gif path: " + GreedyGame.getFloatUnitPath("float-gif"));
            System.out.println("native-logo path: " + GreedyGame.getNativeUnitPath("native-logo"));
            // An id that is not in the campaign shows what the getter returns for an unknown unit.
            System.out.println("unknown unit path: " + GreedyGame.getNativeUnitPath("nothing"));
            // Lets the impression requests from the path calls reach the server, so the next
            // step() prints them.
            idle(200);

            step("showFloat: float units over the game activity");
            GreedyGame.showFloat("float-png");
            GreedyGame.showFloat("float-gif");
            GreedyGame.showFloat("float-link");
            idle(200);
            printFloats(game.get());

            step("showUII on the web unit: the web window");
            GreedyGame.showUII("float-png");
            Intent web = shadowOf(app).getNextStartedActivity();
            // The started intent is replayed into a GGWebActivity that is made visible and
            // focused, so the window builds its web content.
            ActivityController<GGWebActivity> webWindow =
                    Robolectric.buildActivity(GGWebActivity.class, web).setup().visible().windowFocusChanged(true);
            // Expects the first child of gg_container to be the WebView; the cast fails if it is
            // not.
            WebView page = (WebView) ((ViewGroup) webWindow.get().findViewById(R.id.gg_container)).getChildAt(0);
            System.out.println("web window for unit " + web.getStringExtra("id") + " shows "
                    + page.getClass().getSimpleName() + " " + shadowOf(page).getLastLoadedUrl()
                    + ", frame " + GGWebActivity.getWidth() + "x" + GGWebActivity.getHeight());
            // Tapping close, then pausing, stopping and destroying the activity, plays the
            // window's whole end of life.
            webWindow.get().findViewById(R.id.close).performClick();
            webWindow.pause().stop().destroy();
            idle(200);

            step("showUII on the video unit: the video window");
            GreedyGame.showUII("float-gif");
            // The video window is replayed the same way, and idle(300) gives it time to start
            // before close is tapped.
            ActivityController<GGVideoActivity> videoWindow = Robolectric.buildActivity(GGVideoActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup();
            idle(300);
            videoWindow.get().findViewById(R.id.close).performClick();
            videoWindow.pause().stop().destroy();
            idle(200);

            step("a tap on the float unit with an external link");
            // findUnitView throws if float-link is not on screen, so the run stops here if
            // showFloat did not add it.
            findUnitView(game.get(), "float-link").performClick();
            // The tap starts a browser intent, whose action and data are printed.
            Intent browser = shadowOf(app).getNextStartedActivity();
            System.out.println("browser opened: " + browser.getAction() + " " + browser.getData());
            idle(200);

            step("removeFloat(float-png), then removeAllFloat");
            GreedyGame.removeFloat("float-png");
            printFloats(game.get());
            GreedyGame.removeAllFloat();
            printFloats(game.get());

            step("game paused and resumed; beacons run while resumed");
            game.pause();
            game.resume();
            // Advancing the looper clock 2.5 s lets periodic beacon tasks fall due, and idle(300)
            // then gives their requests real time to arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            idle(300);

            step("forcedExit");
            GreedyGame.forcedExit();
            idle(500);
            // step("done") prints the last requests, the forced exit among them.
            step("done");
        } finally {
            // Stops the server even when a step throws.
            server.stop();
        }
    }

    /**
     * Each command is an app-wide broadcast carrying cmd, value, sender and target package, with
     * cmd.hashCode() as its id so a given command always has the same id. The looper is drained so
     * the receiver runs before the caller reads the broadcasts.
     */
    private void command(Application app, String cmd, String value) {
        Intent intent = new Intent("com.greedygame.broadcast");
        intent.putExtra("cmd", cmd);
        intent.putExtra("value", value);
        intent.putExtra("from", "com.example.tools");
        intent.putExtra("to", app.getPackageName());
        intent.putExtra("id", cmd.hashCode());
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints the server requests received since the last step, then the new step's title. */
    private void step(String title) {
        // Read afresh on each call; the loop prints from printed to the end of the list and leaves
        // printed equal to its size.
        List<AdServer.Received> received = server.getReceived();
        for (; printed < received.size(); printed++) {
            System.out.println("server <- " + received.get(printed));
        }
        System.out.println();
        System.out.println("== " + title);
    }

    private static boolean sent(String method) {
        // Locks the list while iterating, matching writers that synchronize on it, so a concurrent
        // add cannot break the loop.
        synchronized (UnityPlayer.messages) {
            for (String[] message : UnityPlayer.messages) {
                // Element 1 of each message holds the method name, matched exactly.
                if (message[1].equals(method)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void printFloats(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        System.out.println("float units on screen: " + content.getChildCount());
        for (int i = 0; i < content.getChildCount(); i++) {
            // Each child of the content view is the outer layout of one float; its
            // MarginLayoutParams give the size and position in pixels.
            ViewGroup master = (ViewGroup) content.getChildAt(i);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) master.getLayoutParams();
            // The image is the first child of the first child; a float without one prints "no
            // image".
            View image = ((ViewGroup) master.getChildAt(0)).getChildAt(0);
            System.out.println("  " + lp.width + "x" + lp.height + " px at (" + lp.leftMargin + ", "
                    + lp.topMargin + "): " + (image == null ? "no image" : image.getClass().getSimpleName()));
        }
    }

    private static View findUnitView(Activity activity, String unitId) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            // The inner layout is cast to FloatUnitLayout to read its unit id, and its first
            // child, the view a user taps, is returned.
            FloatUnitLayout unit = (FloatUnitLayout) ((ViewGroup) content.getChildAt(i)).getChildAt(0);
            if (unitId.equals(unit.getUnitId())) {
                return unit.getChildAt(0);
            }
        }
        throw new IllegalStateException("no float unit " + unitId);
    }

    /** Runs the main looper while background requests finish, for about the given time. */
    private static void idle(long millis) throws InterruptedException {
        // Alternates draining the main looper with 20 ms sleeps until the wall-clock span ends;
        // tasks that fall due later on the looper's own clock are not run.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Uses the same loop but stops as soon as the condition holds, and gives up silently after
        // 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
