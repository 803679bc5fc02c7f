package com.greedygame.android.core.campaign.uii.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.greedygame.android.core.campaign.units.FrameConfiguration;
import com.greedygame.android.core.network.VolleyMan;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class VideoTrackerTest {

    private static final String[] TYPES = {"impression", "start", "firstQuartile", "midpoint",
            "thirdQuartile", "pause", "resume", "complete", "error", "mute"};

    private AdServer server;
    private final List<String> expected = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new AdServer(Files.createTempDirectory("video").toFile()).start();
        VolleyMan.getInstance().initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void playbackEventsFireTheTrackerUrlsOfTheirType() throws Exception {
        UiiVideoView video = showVideoFrame();
        ShadowVideoView shadowVideo = shadowOf(video);
        // Playing the loaded ad starts it: the impression and every start URL fire.
        awaitTrackers("impression", "start", "start2");

        // Quartiles as the polled position passes a quarter, half and three quarters.
        shadowVideo.setDuration(4000);
        video.seekTo(1100);
        awaitTrackers("firstQuartile");
        video.seekTo(3100);
        awaitTrackers("midpoint", "thirdQuartile");

        video.pause();
        awaitTrackers("pause");
        video.play();
        awaitTrackers("resume");
        shadowVideo.getOnCompletionListener().onCompletion(new MediaPlayer());
        awaitTrackers("complete");

        // A player error fires the error URLs (after this frame's own start).
        UiiVideoView failing = showVideoFrame();
        awaitTrackers("impression", "start", "start2");
        shadowOf(failing).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        awaitTrackers("error");

        // Nothing maps to mute, and no event fired twice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(300);
        assertEquals(sorted(expected), receivedPaths());
    }

    /**
     * Shows a video frame whose trackers hit /TYPE on the server for each type (start also
     * /start2), as the video window does with the frame it is given.
     */
    private UiiVideoView showVideoFrame() throws Exception {
        JSONArray trackers = new JSONArray();
        for (String type : TYPES) {
            trackers.put(new JSONObject().put("type", type)
                    .put("urls", new JSONArray().put(server.getBaseUrl() + "/" + type)));
        }
        // A second tracker of a type adds its URLs to the first one's.
        trackers.put(new JSONObject().put("type", "start")
                .put("urls", new JSONArray().put(server.getBaseUrl() + "/start2")));
        FrameConfiguration config = new FrameConfiguration(new JSONObject().put("id", "v1")
                .put("type", "video").put("url", server.getBaseUrl() + "/ad.mp4")
                .put("style", new JSONObject()).put("trackers", trackers));
        return new VideoFrame(RuntimeEnvironment.getApplication(), config).getVideoView();
    }

    /** Idles the main looper (the ad's progress polls) until the server got these trackers too. */
    private void awaitTrackers(String... types) throws InterruptedException {
        for (String type : types) {
            expected.add("/" + type);
        }
        long deadline = System.currentTimeMillis() + 5000;
        while (receivedPaths().size() < expected.size() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20);
        }
        assertEquals(sorted(expected), receivedPaths());
    }

    private List<String> receivedPaths() {
        List<String> paths = new ArrayList<>();
        for (AdServer.Received received : server.getReceived()) {
            if (Arrays.asList(TYPES).contains(received.path().substring(1))
                    || received.path().equals("/start2")) {
                paths.add(received.path());
            }
        }
        Collections.sort(paths);
        return paths;
    }

    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        Collections.sort(copy);
        return copy;
    }
}
