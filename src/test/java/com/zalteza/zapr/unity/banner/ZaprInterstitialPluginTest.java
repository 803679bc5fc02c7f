/*
 * Drives ZaprInterstitialPlugin against a Robolectric activity and the UnityPlayer stub, whose
 * static messages list records each UnitySendMessage call. One test runs loads, shows, a
 * back-press close and a destroy, idling the main looper between them, and compares the recorded
 * callbacks in order; the other feeds the setters good and bad input and reads private fields by
 * reflection.
 */
package com.zalteza.zapr.unity.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.zalteza.zapr.basesdk.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZaprInterstitialPluginTest {

    /**
     * getDeclaredField searches only the object's own class, not its superclasses.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void loadSecondLoadShowCloseAndDestroyReachTheUnityHandler() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The list is static, so messages from earlier tests must be cleared first.
        UnityPlayer.messages.clear();
        ZaprInterstitialPlugin plugin = new ZaprInterstitialPlugin();
        // A show before any load must send nothing.
        plugin.showInterstitialAd();
        plugin.loadInterstitialAd(activity, "i1", "Handler");
        plugin.loadInterstitialAd(activity, "i1", "Handler");
        plugin.showInterstitialAd();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        plugin.loadInterstitialAd(activity, "i1", "Handler");
        plugin.destroyInterstitialAd();
        // A show after destroy adds no callback; the last load still reports loaded.
        plugin.showInterstitialAd();
        shadowOf(Looper.getMainLooper()).idle();
        Object destroyed = field(plugin, "mInterstitialAd");
        plugin.loadInterstitialAd(activity, "i1", "Handler");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(destroyed);

        List<String> got = new ArrayList<>();
        for (String[] message : UnityPlayer.messages) {
            got.add(message[0] + "." + message[1] + ":" + message[2]);
        }
        assertEquals(Arrays.asList("Handler.onZaprInterstitialAdLoaded:", "Handler.onZaprAdAlreadyLoaded:i1",
                "Handler.onZaprInterstitialAdShown:", "Handler.onZaprInterstitialAdClosed:",
                "Handler.onZaprInterstitialAdLoaded:", "Handler.onZaprInterstitialAdLoaded:"), got);
    }

    @Test
    public void settersKeepOnlyArgbColoursUserInfoInBoundsAndKnownLogLevels() throws Exception {
        ZaprInterstitialPlugin plugin = new ZaprInterstitialPlugin();
        plugin.setBackgroundColor("#80FF0000");
        plugin.setBackgroundColor("#00FF00");
        plugin.setBackgroundColor("#GG00FF00");
        // Only the 8-digit ARGB form is kept; the 6-digit and non-hex strings leave 0x80FF0000 in
        // place.
        assertEquals(0x80FF0000, field(plugin, "mBackgroundColor"));

        plugin.setUserInfo(119, "Female");
        plugin.setUserInfo(120, "m");
        plugin.setUserInfo(0, "m");
        plugin.setUserInfo(30, "");
        Object info = field(plugin, "mUserInfo");
        // Ages 120 and 0 and the empty gender each refused the whole call.
        assertEquals(119, field(info, "mAge"));
        assertEquals("female", field(info, "mGender"));
        plugin.setUserInfo(1, "x");
        // Age 1 is the lowest age kept; an unknown gender is stored as null rather than refusing
        // the call.
        assertEquals(1, field(field(plugin, "mUserInfo"), "mAge"));
        assertNull(field(field(plugin, "mUserInfo"), "mGender"));

        plugin.setLogLevel("VERBOSE");
        plugin.setLogLevel("");
        // An empty name is ignored; an unknown one falls back to error.
        assertEquals(Log.LOG_LEVEL.verbose, field(plugin, "mLogLevel"));
        plugin.setLogLevel("loud");
        assertEquals(Log.LOG_LEVEL.error, field(plugin, "mLogLevel"));
    }
}
