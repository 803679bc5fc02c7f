/*
 * Checks the campaign core directly, without a platform bridge. It covers how Campaign parses JSON
 * and which values it clamps or drops, and the state and progress callbacks CampaignManager sends
 * while unit files download from the local server. It also covers beacon timing on the Robolectric
 * main looper, and macro filling with internal-host checks. startManager wires the helpers and
 * records every callback as a word in one synchronized list, so tests compare the exact order as a
 * string. Downloads run on real threads, so tests wait with waitFor or settle, while beacon timing
 * moves by advancing the main looper's clock.
 */
package com.greedygame.android.core.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.greedygame.android.SdkTestBase;
import com.greedygame.android.core.campaign.beacons.BeaconManager;
import com.greedygame.android.core.campaign.units.UnitData;
import com.greedygame.android.core.helper.DeviceHelper;
import com.greedygame.android.core.helper.SDKHelper;
import com.greedygame.android.core.helper.UrlHelper;
import com.greedygame.android.core.network.MacroHelper;
import com.greedygame.android.core.network.VolleyMan;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the campaign SDK rests on: parsing, CampaignManager's states, beacons, macros.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignRulesTest extends SdkTestBase {

    /**
     * Callbacks may arrive from other threads, hence the synchronized wrapper; its toString also
     * takes the list's lock, so the string comparisons read a consistent list.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Tests must call this before setCampaign: with no units, found, 100 and available are
     * delivered within setCampaign, so listeners added later would miss them.
     */
    private void startManager() {
        SDKHelper.getInstance().initialize(app);
        VolleyMan.getInstance().initialize(app);
        CampaignManager.getInstance().setContext(app);
        CampaignManager.getInstance().addStateChangeListener(new CampaignStateListener() {
            public void onFound() { calls.add("found"); }
            public void onAvailable() { calls.add("available"); }
            public void onUnavailable() { calls.add("unavailable"); }
            // Each callback is reduced to one word, and errors lose their reason, so assertions
            // compare plain lists like [found, 33, 66, 100, available].
            public void onError(String errorReason) { calls.add("error"); }
        });
        CampaignManager.getInstance().addProgressListener(new CampaignProgressListener() {
            // Progress numbers go into the same list as the state words, so the order between them
            // is checked too.
            public void onProgress(int progress) { calls.add(String.valueOf(progress)); }
        });
    }

    private String unit(String type, String id, String file) {
        // Builds one asset whose url is served by the local server; for example, unit("float",
        // "p", "float.png") gives type float, id p and url BASE/float.png.
        return "{\"type\":\"" + type + "\",\"data\":{\"id\":\"" + id + "\",\"url\":\"" + server.getBaseUrl() + "/" + file + "\"}}";
    }

    /**
     * Condition for waitFor over this test's own callback list rather than over Unity messages.
     */
    private Callable<Boolean> called(final String call) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return calls.contains(call);
            }
        };
    }

    @Test
    public void campaignAndUnitsAreParsedWithValidityClampsAndEntryFrame() {
        Campaign campaign = new Campaign("{\"campaign_id\":\"c1-1700\",\"impressions\":[\"\",\"http://i\"],\"assets\":["
                + "{\"type\":\"float\",\"data\":{\"id\":\"a\",\"url\":\"http://h/a.png\",\"x\":-5,\"y\":140,"
                + "\"width\":300,\"height\":100,\"entry_frame\":\"F2\",\"frames\":["
                + "{\"id\":\"f1\",\"url\":\"http://h/1\"},{\"id\":\"f2\",\"type\":\"video\",\"url\":\"http://h/2\"}]}},"
                + "{\"type\":\"float\",\"data\":{\"id\":\"b\",\"url\":\"http://h/b.gif\",\"width\":-1,"
                + "\"entry_frame\":\"none\",\"frames\":[{\"id\":\"g1\",\"url\":\"http://h/g\"}]}},"
                + "{\"type\":\"native\",\"data\":{\"id\":\"no-url\"}},"
                + "{\"type\":\"banner\",\"data\":{\"id\":\"c\",\"url\":\"http://h/c.png\"}},"
                + "{\"type\":\"native\",\"data\":{\"id\":\"d\",\"url\":\"not a url\"}}]}");

        // Only the two floats are kept; the native asset without a url, the banner and the native
        // asset whose url is not a URL are all left out.
        assertEquals(2, campaign.getAssetsList().size());
        assertEquals(2, campaign.getFloatCount());
        assertEquals(Collections.singletonList("http://i"), campaign.getImpressionList());
        // c1-1700 gives c1: the part after the dash is not part of the base id.
        assertEquals("c1", campaign.getBaseId());
        // Looking up "A" finds asset a, so ids match without regard to case.
        UnitData a = campaign.getAssetById("A").getUnitData();
        // x of -5 becomes 0 and y of 140 becomes 100, both held to 0..100; entry_frame F2 picks
        // frame f2 despite the case difference.
        assertEquals("0,100,300,100,f2", a.getX() + "," + a.getY() + "," + a.getWidth() + "," + a.getHeight()
                + "," + a.getFrameConfiguration().getId());
        assertTrue(a.getFileName().endsWith(".png"));
        UnitData b = campaign.getAssetById("b").getUnitData();
        // A width of -1 becomes 100, and a missing height also gives 100; an entry_frame naming no
        // frame falls back to the first frame, g1.
        assertEquals("100,100,g1", b.getWidth() + "," + b.getHeight() + "," + b.getFrameConfiguration().getId());
        // Unparseable JSON yields a campaign with an empty id rather than an exception.
        assertEquals("", new Campaign("not json").getId());
    }

    @Test
    public void progressLeadsToAvailableAndPathsComeOnlyWhenAvailable() throws Exception {
        startManager();
        CampaignManager.getInstance().setCampaign(new Campaign("{\"campaign_id\":\"c2\",\"assets\":["
                + unit("float", "p", "float.png") + "," + unit("float", "g", "float.gif") + ","
                + unit("native", "n", "native.png") + "]}"));
        // Asked before the downloads finish, getPath gives null.
        assertNull(CampaignManager.getInstance().getPath("p"));

        assertTrue(waitFor(called("available")));
        // Three units give progress steps of 33, 66 and 100 (each share of 100 truncated), all
        // after found and before available.
        assertEquals("[found, 33, 66, 100, available]", calls.toString());
        // The path is the unit's file name under greedygame/c2/units, built from the campaign id.
        assertTrue(CampaignManager.getInstance().getPath("p").endsWith("/greedygame/c2/units/"
                + CampaignManager.getInstance().getAsset("p").getUnitData().getFileName()));
        // An empty id gives null even when the campaign is available.
        assertNull(CampaignManager.getInstance().getPath(""));
    }

    @Test
    public void oneFailedUnitMakesTheCampaignUnavailableForGood() throws Exception {
        startManager();
        CampaignManager.getInstance().setCampaign(new Campaign("{\"campaign_id\":\"c3\",\"assets\":["
                + unit("float", "p", "float.png") + ",{\"type\":\"float\",\"data\":{\"id\":\"bad\","
                + "\"url\":\"http://127.0.0.1:1/x.png\"}}," + unit("native", "n", "native.png") + "]}"));

        assertTrue(waitFor(called("unavailable")));
        // Half a second more, so a late available or a second unavailable from the other downloads
        // would show up.
        settle(500);
        assertFalse(calls.contains("available"));
        assertEquals(1, Collections.frequency(calls, "unavailable"));
        // A unit that did download still gets no path while the campaign is unavailable.
        assertNull(CampaignManager.getInstance().getPath("p"));
    }

    @Test
    public void beaconsHitAtTheEndOfEachPeriodWhileRunningAndNeverOnceExpired() throws Exception {
        startManager();
        BeaconManager.getInstance().initialize();
        String base = server.getBaseUrl();
        // The run beacon ticks every 2000 ms with repeat_count 2, the expired beacon has expiry
        // -2, and the third beacon has no url.
        CampaignManager.getInstance().setCampaign(new Campaign("{\"campaign_id\":\"c4\",\"beacons\":["
                + "{\"tick\":2000,\"repeat_count\":2,\"url\":[\"" + base + "/b/run\"]},"
                + "{\"tick\":1000,\"expiry\":-2,\"url\":[\"" + base + "/b/expired\"]},{\"tick\":1000}]}"));
        // With no units, the campaign goes from found straight to 100 and available, all within
        // setCampaign.
        assertEquals("[found, 100, available]", calls.toString());

        // After 1 s of looper time, the 2 s period has not ended, so there is no hit yet; after
        // the next second there is one.
        idleSeconds(1);
        assertEquals(0, received("/b/run").size());
        idleSeconds(1);
        assertEquals(1, received("/b/run").size());
        // While the beacons are paused, ten seconds of looper time pass with no hit.
        BeaconManager.getInstance().pauseSessionBeacons();
        idleSeconds(10);
        assertEquals(1, received("/b/run").size());
        BeaconManager.getInstance().startSessionBeacons();
        idleSeconds(10);
        // Three hits in all, one before the pause and two after, although ten seconds would fit
        // five periods.
        assertEquals(3, received("/b/run").size());
        // The beacon with a negative expiry never fires.
        assertEquals(0, received("/b/expired").size());
    }

    /**
     * Moves the main looper's clock in 500 ms steps, so timers due within each step run in turn.
     * It then waits 150 ms of real time for the beacon requests to reach the server.
     */
    private void idleSeconds(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        settle(150);
    }

    @Test
    public void macrosAreFilledEncodedOrEmptiedAndOnlyTheApiHostIsInternal() throws Exception {
        SDKHelper.getInstance().initialize(app);
        // On mobile data, on a platform that refuses the device id and the network type.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The app holds the permission while the telephony shadow reports it refused, so
        // phone-state reads fail inside the platform; DeviceHelper's initialize must get through
        // that.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        DeviceHelper.getInstance().initialize(app);
        // The ipv4 macro must expand to an IPv4 address bound to one of this machine's network
        // interfaces.
        InetAddress ipv4 = InetAddress.getByName(MacroHelper.applyMacros("{{ipv4}}"));
        assertTrue(ipv4 instanceof Inet4Address && NetworkInterface.getByInetAddress(ipv4) != null);
        // Set directly so {{game_engine}} has a known value.
        SDKHelper.gameEngine = "unity";

        // Spaces in the model become +, as form encoding does; {{bundle}} gives the package name,
        // and an unknown macro is emptied.
        assertEquals("http://h/p?e=unity&m=" + DeviceHelper.getInstance().getValue("model").replace(' ', '+')
                        + "&b=com.greedygame.android&x=&s=160",
                MacroHelper.applyMacros("http://h/p?e={{game_engine}}&m={{model}}&b={{bundle}}&x={{nothing}}&s={{sdkn}}"));
        // Guards the check above: without a space in the model, the + replacement would test
        // nothing.
        assertTrue(DeviceHelper.getInstance().getValue("model").contains(" "));

        // Only the server's own host counts as internal, even with a fragment. Another host,
        // localhost without the server's port, and an empty string all count as external.
        assertFalse(UrlHelper.isExternal(server.getBaseUrl() + "/page.html#top"));
        assertTrue(UrlHelper.isExternal("https://shop.example/offer"));
        assertTrue(UrlHelper.isExternal("http://localhost/page.html"));
        assertTrue(UrlHelper.isExternal(""));
    }
}
