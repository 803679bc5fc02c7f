/*
 * Checks that campaign callbacks reach the cocos2d-x native side, which NativeSide records as call
 * strings, in the order the Unity bridge reports them. Each test loads NativeSide, clears its
 * record and sets the bridge up on the base class's game activity before init.
 */
package com.greedygame.android.platforms.cocos2dx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.greedygame.android.SdkTestBase;

import cocos2dxgame.NativeSide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Campaign events reach the cocos2d-x game's native side (the stand-in library).
 */
@RunWith(RobolectricTestRunner.class)
public class GreedyGameTest extends SdkTestBase {

    @Before
    public void loadNativeSide() {
        // Loaded before setup so the bridge's native calls have a target. The record is cleared
        // because it is static and would otherwise hold calls from earlier tests.
        NativeSide.load();
        NativeSide.calls.clear();
        // The second argument is passed as null here; setup only receives the game activity.
        GreedyGame.setup(game.get(), null);
    }

    private static Callable<Boolean> nativeGot(final String call) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return NativeSide.calls.contains(call);
            }
        };
    }

    @Test
    public void aCampaignThatDownloadsReachesTheNativeSideInOrder() throws Exception {
        GreedyGame.init();

        // Waits for available, then checks the full sequence: found, progress in steps of 25, then
        // available.
        assertTrue(waitFor(nativeGot("onAvailable()")));
        assertEquals(Arrays.asList("onFound()", "onProgress(25)", "onProgress(50)", "onProgress(75)",
                "onProgress(100)", "onAvailable()"), new ArrayList<>(NativeSide.calls));
    }

    @Test
    public void aFailedInitGivesTheNativeSideAnErrorThenUnavailable() throws Exception {
        // With the server stopped, init cannot reach it, giving exactly two calls: an error
        // carrying its reason, then unavailable.
        server.stop();
        GreedyGame.init();

        assertTrue(waitFor(nativeGot("onUnavailable()")));
        List<String> calls = new ArrayList<>(NativeSide.calls);
        assertEquals(2, calls.size());
        assertTrue(calls.get(0).startsWith("onError("));
    }
}
