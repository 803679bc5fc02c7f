/*
 * Drives the SDK end to end through the Unity bridge's static GreedyGame calls against the local
 * server. It covers init callbacks, staged init, unit paths and impressions, and float views
 * placed on the game activity. It also covers the web, video and link windows opened by showUII,
 * lifecycle events, session beacons, and broadcast commands with their acks. Most tests call init,
 * wait for GG_onAvailable, act, then check what Unity got, what the server logged, and what
 * activities or broadcasts the shadow application recorded. Looper time is advanced explicitly for
 * beacons, while network results are awaited in real time.
 */
package com.greedygame.android.platforms.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.greedygame.android.R;
import com.greedygame.android.SdkTestBase;
import com.greedygame.android.core.campaign.beacons.BeaconManager;
import com.greedygame.android.core.campaign.uii.video.GGVideoActivity;
import com.greedygame.android.core.campaign.uii.web.GGWebActivity;
import com.greedygame.android.core.helper.SharedPrefHelper;
import com.greedygame.android.core.network.RequestConstants;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The campaign SDK through the Unity bridge, on the sample campaign in examples/campaign.
 */
@RunWith(RobolectricTestRunner.class)
public class GreedyGameTest extends SdkTestBase {

    /** Turns the device to the other orientation: the window keeps its activity, over the game. */
    private static void rotateKeepsTheWindow(ActivityController<? extends Activity> window) {
        // The qualifier flips relative to the current orientation, so the check works from either
        // starting orientation.
        Activity shown = window.get();
        boolean landscape = shown.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(landscape ? "+port" : "+land");
        // configurationChange returns the same activity only if the activity handles the change
        // itself rather than being recreated.
        assertSame(shown, window.configurationChange().get());
        // The window theme must be translucent so the game stays visible beneath it.
        assertTrue(shown.obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent}).getBoolean(0, false));
    }

    private void initAndWaitForCampaign() throws Exception {
        // GG is the Unity object name that every callback is addressed to.
        GreedyGame.init("GG");
        assertTrue(waitFor(unityGot("GG_onAvailable")));
    }

    /**
     * Exactly one request: if a second one arrived, waitFor would return false and the assertion
     * would fail.
     */
    private Callable<Boolean> receivedOnce(final String path) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return received(path).size() == 1;
            }
        };
    }

    @Test
    public void initFetchesTheCampaignAndReportsItsProgressToUnity() throws Exception {
        GreedyGame.init("GG");

        assertTrue(waitFor(unityGot("GG_onAvailable")));
        // Found comes first, then progress in steps of 25, then available, with nothing else in
        // between.
        assertEquals(Arrays.asList("GG_onFound", "GG_onProgress:25", "GG_onProgress:50", "GG_onProgress:75",
                "GG_onProgress:100", "GG_onAvailable"), unityCalls());
        // Index 0 of each stored message is the receiving object, here the name passed to init.
        assertEquals("GG", com.unity3d.player.UnityPlayer.messages.get(0)[0]);
        assertEquals(1, received("/init").size());
        // The init request is a GET, so received gives its URI, and its query carries bundle set
        // to the package name.
        assertTrue(received("/init").get(0).contains("bundle=com.greedygame.android"));
        // Events go out in their own requests, so gginit is awaited separately from the Unity
        // callbacks.
        assertTrue(waitFor(eventSent("gginit")));
    }

    @Test
    public void failedInitReportsAnErrorThenUnavailable() throws Exception {
        // Stopped before init, so the init request cannot connect.
        server.stop();
        GreedyGame.init("GG");
        // showFloat and removeAllFloat on a campaign that never becomes available must not throw
        // and must leave the content view empty.
        GreedyGame.showFloat("float-png");

        assertTrue(waitFor(unityGot("GG_onUnavailable")));
        GreedyGame.removeAllFloat();
        assertEquals(0, ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildCount());
        List<String> calls = unityCalls();
        // Exactly two calls, the error and then unavailable, with no found or progress.
        assertEquals(2, calls.size());
        assertTrue(calls.get(0).startsWith("GG_onError:"));
        assertNull(GreedyGame.getFloatUnitPath("float-png"));
    }

    @Test
    public void stagedInitResponseIsUsedWithoutAskingTheServer() throws Exception {
        // A staged init response stored in preferences replaces the server's. Its campaign has no
        // units, so progress goes straight to 100.
        SharedPrefHelper.with(app).add(SharedPrefHelper.STAGE_INIT, "{\"campaign_id\":\"staged-1\"}");
        GreedyGame.init("GG");

        assertTrue(waitFor(unityGot("GG_onAvailable")));
        assertEquals(Arrays.asList("GG_onFound", "GG_onProgress:100", "GG_onAvailable"), unityCalls());
        settle(200);
        // After settling, there is still no /init request, so the server was never asked.
        assertTrue(received("/init").isEmpty());
    }

    @Test
    public void unitPathsComeOnceAvailableAndFireImpressionsOnce() throws Exception {
        GreedyGame.init("GG");
        // Null before the campaign is available.
        assertNull(GreedyGame.getFloatUnitPath("float-gif"));
        assertTrue(waitFor(unityGot("GG_onAvailable")));

        String gif = GreedyGame.getFloatUnitPath("float-gif");
        // The path leads to a byte-for-byte copy of the served file.
        assertArrayEquals(Files.readAllBytes(new File("examples/campaign/float.gif").toPath()),
                Files.readAllBytes(new File(gif).toPath()));
        // The campaign has float and native units: impressions wait for a path of each kind.
        settle(200);
        // Only a float path has been asked for so far, so no impression has fired yet.
        assertTrue(received("/impression/spring").isEmpty());
        assertTrue(new File(GreedyGame.getNativeUnitPath("native-logo")).isFile());
        // Asking for a native path completes the pair, and the impression fires once.
        assertTrue(waitFor(receivedOnce("/impression/spring")));
        GreedyGame.getFloatUnitPath("float-png");
        GreedyGame.getNativeUnitPath("native-logo");
        settle(200);
        // Later path requests of both kinds do not fire it again.
        assertEquals(1, received("/impression/spring").size());
        // An unknown unit id gives null.
        assertNull(GreedyGame.getNativeUnitPath("nothing"));
    }

    @Test
    public void floatUnitsAreShownOnScreenTappedAndRemoved() throws Exception {
        initAndWaitForCampaign();
        GreedyGame.showFloat("float-gif");
        GreedyGame.showFloat("float-png");
        // Gives image loading time to finish before the views are inspected.
        settle(100);

        // Screen 320x470 px at density 1; x and y give the centre in percent, clamped on screen.
        ViewGroup content = (ViewGroup) game.get().findViewById(android.R.id.content);
        // Each shown float adds one container view to the activity's content, in the order
        // showFloat was called.
        assertEquals(2, content.getChildCount());
        // Each expected value lists width, height, left margin and top margin in px; the gif float
        // gets the animated image view class.
        assertPlaced(content, 0, "[60, 60, 130, 393]", "GGGifImageView");
        assertPlaced(content, 1, "[120, 40, 200, 3]", "GGImageView");

        ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
        assertEquals(GGVideoActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Removing by id drops only that float's container; removeAllFloat drops the rest.
        GreedyGame.removeFloat("float-gif");
        assertEquals(1, content.getChildCount());
        GreedyGame.removeAllFloat();
        assertEquals(0, content.getChildCount());
    }

    private static void assertPlaced(ViewGroup content, int index, String place, String viewType) {
        ViewGroup master = (ViewGroup) content.getChildAt(index);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) master.getLayoutParams();
        // Compared as one string, so a failure shows all four values at once.
        assertEquals(place, Arrays.toString(new int[]{lp.width, lp.height, lp.leftMargin, lp.topMargin}));
        ImageView image = (ImageView) ((ViewGroup) master.getChildAt(0)).getChildAt(0);
        assertEquals(viewType, image.getClass().getSimpleName());
        // The image already holds a drawable, so the unit file was loaded before this check.
        assertTrue(image.getDrawable() != null);
    }

    @Test
    public void showUiiOpensTheWebVideoOrExternalFrameAndReportsEvents() throws Exception {
        initAndWaitForCampaign();

        // Robolectric records started activities without launching them, so the web window is
        // built from the recorded intent.
        GreedyGame.showUII("float-png");
        Intent web = shadowOf(app).getNextStartedActivity();
        ActivityController<GGWebActivity> webWindow = Robolectric.buildActivity(GGWebActivity.class, web).setup();
        rotateKeepsTheWindow(webWindow);
        // The web view is the first child of the gg_container view.
        WebView page = (WebView) ((ViewGroup) webWindow.get().findViewById(R.id.gg_container)).getChildAt(0);
        // The macro in the unit's page URL is filled with unity, and the fragment is kept.
        assertEquals(server.getBaseUrl() + "/page.html?game=unity#offer", shadowOf(page).getLastLoadedUrl());
        // Returning true means the client loads the URL itself after filling its macros, which the
        // last loaded URL then shows.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.getBaseUrl() + "/page.html?game={{game_engine}}"));
        assertEquals(server.getBaseUrl() + "/page.html?game=unity", shadowOf(page).getLastLoadedUrl());
        // Close is tapped, then the window is torn down; sdk_adclose is awaited, and sdk_adopen
        // for float-png must already have been posted.
        webWindow.get().findViewById(R.id.close).performClick();
        webWindow.pause().stop().destroy();
        assertTrue(waitFor(eventSent("sdk_adclose")));
        assertTrue(received("/events").toString().contains("\"event\":\"sdk_adopen\",\"unit_id\":\"float-png\""));

        GreedyGame.showUII("float-gif");
        ActivityController<GGVideoActivity> videoWindow =
                Robolectric.buildActivity(GGVideoActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        rotateKeepsTheWindow(videoWindow);
        // The start and impression trackers each reach the server exactly once.
        assertTrue(waitFor(receivedOnce("/video/start")));
        assertTrue(waitFor(receivedOnce("/video/impression")));
        // Paused and resumed before the video is prepared: it plays once prepared.
        videoWindow.pause().resume();
        // A MediaPlayer subclass records start() instead of playing, showing whether the prepared
        // listener starts playback.
        final List<String> player = new ArrayList<>();
        // The video view is read by reflection from the activity's mVideoView field, and its
        // prepared listener is called by hand.
        shadowOf((VideoView) ReflectionHelpers.getField(videoWindow.get(), "mVideoView")).getOnPreparedListener()
                .onPrepared(new MediaPlayer() {
                    @Override
                    public void start() {
                        player.add("started");
                    }
                });
        // Exactly one start, despite the pause and resume before preparing.
        assertEquals(Arrays.asList("started"), player);

        // A link unit opens a browser through an ACTION_VIEW intent instead of an SDK window and
        // posts gg_adclick.
        GreedyGame.showUII("float-link");
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://shop.example/spring-offer", browser.getDataString());
        assertTrue(waitFor(eventSent("gg_adclick")));
    }

    @Test
    public void forcedExitTellsTheServer() throws Exception {
        GreedyGame.init("GG");
        // Called right after init, without waiting for the campaign; the ggstop event must carry
        // forced_exit 1.
        GreedyGame.forcedExit();

        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (String body : received("/events")) {
                    // Both parts must appear in the same request body.
                    if (body.contains("\"event\":\"ggstop\"") && body.contains("\"forced_exit\":\"1\"")) {
                        return true;
                    }
                }
                return false;
            }
        }));
    }

    @Test
    public void pauseAndResumeRecordEventsAndRunBeaconsOnlyWhileResumed() throws Exception {
        initAndWaitForCampaign();
        // Pausing the game posts ggstop and holds the session beacons, so five seconds of looper
        // time bring no hit.
        game.pause();
        assertTrue(waitFor(eventSent("ggstop")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle(200);
        assertTrue(received("/beacon/session").isEmpty());

        // Resuming posts ggstart and lets the beacons run again.
        game.resume();
        assertTrue(waitFor(eventSent("ggstart")));
        // The beacon has repeat_count 1: two periods of 1 s, each ending with a hit.
        for (int i = 0; i < 5; i++) {
            // Five 1 s steps, more than two periods need, also show that no third hit comes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            settle(100);
        }
        assertEquals(2, received("/beacon/session").size());
    }

    @Test
    public void beaconsThatArriveAfterTheSessionStartedRunWithoutAnotherResume() throws Exception {
        // Session beacons are started before any campaign exists; the beacons that arrive with it
        // must still run and give the same two hits.
        BeaconManager.getInstance().startSessionBeacons();
        initAndWaitForCampaign();
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            settle(100);
        }
        assertEquals(2, received("/beacon/session").size());
    }

    @Test
    public void broadcastCommandsAreAnsweredWithAnAck() throws Exception {
        // With the stored API path removed, get_api_base reports the default base.
        SharedPrefHelper.with(app).remove(SharedPrefHelper.API_PATH);
        command("get_api_base", null, app.getPackageName());
        command("set_api_base", "http://127.0.0.1:9/v2", app.getPackageName());
        command("get_api_base", null, app.getPackageName());
        command("get_sdkv", null, app.getPackageName());
        command("stage_init", "{\"campaign_id\":\"c1\"}", app.getPackageName());
        command("app_status", null, app.getPackageName());
        command("get_staged", null, app.getPackageName());
        command("clear_init", null, app.getPackageName());
        command("get_staged", null, app.getPackageName());
        // These two commands name another package as target: set_api_base is not acted on, while
        // discovery is still answered.
        command("set_api_base", "http://elsewhere.example", "com.other.game");
        command("discovery", null, "com.other.game");

        List<String> acks = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Only ack broadcasts count. Each goes back to the sender named in from, with id equal
            // to the request command's hashCode, matching what command sends.
            if ("ack".equals(sent.getStringExtra("cmd"))) {
                assertEquals("com.example.tools", sent.getPackage());
                assertEquals(sent.getStringExtra("requestcmd").hashCode(), sent.getIntExtra("id", 0));
                // Each ack becomes one string: the value, then is_staged when present, then sdkv
                // when features is present.
                acks.add(sent.getStringExtra("requestcmd") + "=" + sent.getExtras().get("value")
                        + (sent.hasExtra("is_staged") ? "/" + sent.getBooleanExtra("is_staged", false) : "")
                        + (sent.hasExtra("features") ? "/" + sent.getStringExtra("sdkv") : ""));
            }
        }
        // app_status reports is_staged true after stage_init, and get_staged is empty after
        // clear_init.
        assertEquals(Arrays.asList("get_api_base=https://api.adsdk.example/v1.6", "set_api_base=null",
                "get_api_base=http://127.0.0.1:9/v2", "get_sdkv=1.6.0", "stage_init=null", "app_status=null/true",
                "get_staged={\"campaign_id\":\"c1\"}", "clear_init=null", "get_staged=", "discovery=null/1.6.0"), acks);
        // The base set by the matching set_api_base is kept, so RequestConstants reads the new
        // base afterwards.
        assertEquals("http://127.0.0.1:9/v2", RequestConstants.getApiBase(app));
    }

    private void command(String cmd, String value, String to) {
        // Each command carries cmd, value, sender, target package and an id equal to cmd's
        // hashCode, which the ack echoes.
        Intent intent = new Intent("com.greedygame.broadcast");
        intent.putExtra("cmd", cmd);
        intent.putExtra("value", value);
        intent.putExtra("from", "com.example.tools");
        intent.putExtra("to", to);
        intent.putExtra("id", cmd.hashCode());
        app.sendBroadcast(intent);
        // Idling delivers the broadcast to the SDK's receiver before the next command is sent, so
        // acks keep the order the commands were sent in.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
