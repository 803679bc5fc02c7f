/*
 * Tests the AdMob custom-event adapters for banner, interstitial and rewarded video on a
 * Robolectric activity. Each adapter gets a Calls object as its AdMob listener, which logs every
 * callback as a short string, and a Request as the ad request. Tests drive the adapter, advance
 * the main looper's clock with idle, and compare the logged calls. Some tests also read private
 * fields by reflection to see how the server JSON was applied, or fire the Zapr listeners
 * directly.
 */
package com.zalteza.zapr.mediation.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdAdapter;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdListener;
import com.zalteza.zapr.bannersdk.ZaprBannerAdEventListener;
import com.zalteza.zapr.bannersdk.ZaprInterstitialAdEventListener;
import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.videosdk.ZaprRewardedVideoAdEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AdMobAdaptersTest {

    /** Records every AdMob listener call as a short string. */
    static class Calls implements CustomEventBannerListener, CustomEventInterstitialListener,
            MediationRewardedVideoAdListener {
        /**
         * Callbacks in the order they arrived; tests compare this list whole.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * The last view passed to onAdLoaded(View); banner tests click it or read its fields.
         */
        View view;
        /**
         * When set, a loaded banner is placed in this frame and so is shown. When null, the view
         * stays detached, and the banner test shows that no refresh follows then.
         */
        ViewGroup frame;
        /**
         * Makes onVideoCompleted throw NoSuchMethodError, as a listener without that method would.
         */
        boolean noOnVideoCompleted;
        public void onAdLoaded(View v) {
            view = v;
            calls.add("loaded");
            // Like an ad view, the host frame shows the newest loaded view.
            if (frame != null) {
                frame.removeAllViews();
                frame.addView(v);
            }
        }
        public void onAdLoaded() { calls.add("loaded"); }
        public void onAdFailedToLoad(int code) { calls.add("failed " + code); }
        public void onAdOpened() { calls.add("opened"); }
        public void onAdClicked() { calls.add("clicked"); }
        public void onAdClosed() { calls.add("closed"); }
        /**
         * Leaving the application is not recorded, so it never appears in the expected lists.
         */
        public void onAdLeftApplication() { }
        public void onInitializationSucceeded(MediationRewardedVideoAdAdapter a) { calls.add("initialized"); }
        public void onInitializationFailed(MediationRewardedVideoAdAdapter a, int code) { calls.add("init failed " + code); }
        public void onAdLoaded(MediationRewardedVideoAdAdapter a) { calls.add("loaded"); }
        public void onAdOpened(MediationRewardedVideoAdAdapter a) { calls.add("opened"); }
        public void onVideoStarted(MediationRewardedVideoAdAdapter a) { calls.add("started"); }
        public void onAdClosed(MediationRewardedVideoAdAdapter a) { calls.add("closed"); }
        public void onRewarded(MediationRewardedVideoAdAdapter a, RewardItem r) { calls.add("rewarded " + r.getType() + " " + r.getAmount()); }
        public void onAdClicked(MediationRewardedVideoAdAdapter a) { calls.add("clicked"); }
        public void onAdFailedToLoad(MediationRewardedVideoAdAdapter a, int code) { calls.add("failed " + code); }
        public void onAdLeftApplication(MediationRewardedVideoAdAdapter a) { }
        public void onVideoCompleted(MediationRewardedVideoAdAdapter a) {
            if (noOnVideoCompleted) {
                throw new NoSuchMethodError("onVideoCompleted");
            }
            calls.add("completed");
        }
        public void zzb(Bundle bundle) { }
    }

    /**
     * testing defaults to true; the test-ads test turns it off.
     */
    static class Request implements MediationAdRequest {
        boolean testing = true;
        public Date getBirthday() { return new Date(0); }
        public int getGender() { return AdRequest.GENDER_FEMALE; }
        public Set<String> getKeywords() { return null; }
        public Location getLocation() { return null; }
        public int taggedForChildDirectedTreatment() { return TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED; }
        public boolean isTesting() { return testing; }
        public boolean isDesignedForFamilies() { return false; }
    }

    /**
     * A new activity is built for each test; calls is new for each test instance too.
     */
    private Activity activity;
    private final Calls calls = new Calls();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Advances the main looper's clock by millis, running every task that falls due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Looks only at fields declared on the owner's own runtime class, not on its superclasses.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * The JSON is passed as the server parameter, with the standard banner size.
     */
    private BannerAdapter banner(String json) {
        BannerAdapter adapter = new BannerAdapter();
        adapter.requestBannerAd(activity, calls, json, AdSize.BANNER, new Request(), null);
        return adapter;
    }

    /**
     * Video receives its JSON inside a bundle under the custom-event server parameter key.
     */
    private VideoAdapter video(String json) {
        Bundle server = new Bundle();
        server.putString(MediationRewardedVideoAdAdapter.CUSTOM_EVENT_SERVER_PARAMETER_FIELD, json);
        VideoAdapter adapter = new VideoAdapter();
        adapter.initialize(activity, new Request(), "user", calls, server, null);
        return adapter;
    }

    /**
     * Taps the first child of the latest dialog's content, presses back, and runs whatever those
     * post.
     */
    private void showDialogThenTapAndGoBack() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).performClick();
        dialog.onBackPressed();
        idle(0);
    }

    @Test
    public void bannerLoadsClicksRefreshesWhileShownAndStopsOnDestroy() {
        calls.frame = new FrameLayout(activity);
        activity.setContentView(calls.frame);
        BannerAdapter adapter = banner("{\"adUnitId\":\"b1\"}");
        // After the first load, clicking the view logs "clicked".
        calls.view.performClick();
        // 31 s while the view sits in the frame brings exactly one refresh load.
        idle(31000);
        adapter.onDestroy();
        // After onDestroy, another 31 s adds no load.
        idle(31000);
        calls.frame = null;
        banner("{\"adUnitId\":\"b2\"}");
        // b2 loads once, but its view never enters a frame, so the wait adds no refresh.
        idle(31000);

        assertEquals(Arrays.asList("loaded", "clicked", "loaded", "loaded"), calls.calls);
    }

    @Test
    public void interstitialLoadsShowsReportsTapAndCloseAndDestroys() {
        InterstitialAdAdapter adapter = new InterstitialAdAdapter();
        adapter.requestInterstitialAd(activity, calls, "{\"adUnitId\":\"i1\"}", new Request(), null);
        // Shows the loaded ad; the tap and back press then give clicked and closed.
        adapter.showInterstitial();
        showDialogThenTapAndGoBack();
        // A second show after closing, and onDestroy, log nothing more.
        adapter.showInterstitial();
        adapter.onDestroy();

        assertEquals(Arrays.asList("loaded", "opened", "clicked", "closed"), calls.calls);
    }

    @Test
    public void videoInitializesLoadsPlaysRewardsClosesAndDestroys() {
        VideoAdapter adapter = video("{\"adUnitId\":\"v1\",\"rewardName\":\"gems\",\"rewardAmount\":3}");
        // Showing before loadAd logs nothing.
        adapter.showVideo();
        adapter.loadAd(new Request(), null, null);
        adapter.showVideo();
        // 10 s lets the video run out, which gives completed, the reward and closed.
        idle(10000);
        adapter.showVideo();
        assertTrue(adapter.isInitialized());
        adapter.onDestroy();

        // With onVideoCompleted available, the reward reported is "coins 10", not the server's
        // "gems 3"; the third show adds nothing.
        assertEquals(Arrays.asList("initialized", "loaded", "started", "completed", "rewarded coins 10",
                "closed"), calls.calls);
        assertFalse(adapter.isInitialized());
    }

    @Test
    public void withoutOnVideoCompletedTheServerRewardIsGivenOnceAtTheEnd() {
        calls.noOnVideoCompleted = true;
        VideoAdapter adapter = video("{\"adUnitId\":\"v1\",\"rewardName\":\"gems\",\"rewardAmount\":3}");
        adapter.loadAd(new Request(), null, null);
        adapter.showVideo();
        idle(10000);

        // Without onVideoCompleted the reward comes from the server JSON, reported once, before
        // closed.
        assertEquals(Arrays.asList("initialized", "loaded", "started", "rewarded gems 3", "closed"), calls.calls);
    }

    @Test
    public void serverParametersOnlyFalseTurnsFlagsOffLevelNamesAreExactAndAdUnitIsNeeded() throws Exception {
        ShadowLog.clear();
        // " FALSE " turns permission requests off, so the value is trimmed and matched without
        // case, but "no" leaves the in-app browser on. The level "warn" drops the info line and
        // keeps the warning.
        banner("{\"adUnitId\":\"b1\",\"permissionRequest\":\" FALSE \",\"useInAppBrowser\":\"no\",\"logLevel\":\"warn\"}");
        assertEquals(false, field(calls.view, "mRequestForPermissions"));
        assertEquals(true, field(calls.view, "mUseInAppBrowser"));
        Log.i("t", "info");
        Log.w("t", "warn");

        // A missing permissionRequest leaves it on. After the level "WARN", even the error line is
        // not logged, so the warning stays the only entry for tag t.
        banner("{\"adUnitId\":\"b2\",\"logLevel\":\"WARN\"}");
        assertEquals(true, field(calls.view, "mRequestForPermissions"));
        Log.e("t", "error");
        assertEquals(1, ShadowLog.getLogsForTag("t").size());
        assertEquals("warn", ShadowLog.getLogsForTag("t").get(0).msg);

        // Video reads the same flags: "false" turns the in-app browser off, and a missing
        // permissionRequest leaves it on.
        VideoAdapter videoAdapter = video("{\"adUnitId\":\"v1\",\"useInAppBrowser\":\"false\"}");
        assertEquals(false, field(field(videoAdapter, "mZaprRewardedVideoAd"), "mUseInAppBrowser"));
        assertEquals(true, field(field(videoAdapter, "mZaprRewardedVideoAd"), "mRequestForPermissions"));

        calls.calls.clear();
        // adUnitid in the wrong case, an empty object, and JSON without adUnitId each fail with
        // code 0; the video reports this as an initialization failure.
        banner("{\"adUnitid\":\"b3\"}");
        new InterstitialAdAdapter().requestInterstitialAd(activity, calls, "{}", new Request(), null);
        video("{\"testAds\":true}");
        assertEquals(Arrays.asList("failed 0", "failed 0", "init failed 0"), calls.calls);
    }

    @Test
    public void serverTestAdsStayOnForARequestThatIsNotTesting() throws Exception {
        Request request = new Request();
        request.testing = false;
        InterstitialAdAdapter adapter = new InterstitialAdAdapter();
        // The request says it is not testing, yet the server's testAds true still puts the ad in
        // test mode.
        adapter.requestInterstitialAd(activity, calls, "{\"adUnitId\":\"i1\",\"testAds\":true}", request, null);
        assertEquals(true, field(field(adapter, "mZaprInterstitialAd"), "mTestMode"));
    }

    @Test
    public void zaprErrorCodesMapToAdMobCodes() throws Exception {
        // Each Zapr code maps to the AdMob code at the same index: 1001 to 3, 1002 and 1003 to 2,
        // 1004 and 1009 to 1, and all the rest, including the unknown 1234, to 0.
        int[] zapr = {1001, 1002, 1003, 1004, 1009, 1005, 1006, 1007, 1011, 1234};
        List<String> expected = new ArrayList<>();
        for (int code : new int[] {3, 2, 2, 1, 1, 0, 0, 0, 0, 0}) {
            expected.add("failed " + code);
        }
        BannerAdapter bannerAdapter = banner("{\"adUnitId\":\"b1\"}");
        InterstitialAdAdapter interstitialAdapter = new InterstitialAdAdapter();
        interstitialAdapter.requestInterstitialAd(activity, calls, "{\"adUnitId\":\"i1\"}", new Request(), null);
        VideoAdapter videoAdapter = video("{\"adUnitId\":\"v1\"}");
        ZaprBannerAdEventListener bannerListener = (ZaprBannerAdEventListener) field(bannerAdapter, "mZaprBannerEventListener");
        ZaprInterstitialAdEventListener interstitialListener =
                (ZaprInterstitialAdEventListener) field(interstitialAdapter, "mZaprInterstitialAdEventListener");
        ZaprRewardedVideoAdEventListener videoListener = (ZaprRewardedVideoAdEventListener) field(videoAdapter, "mZaprVideoAdEventListener");

        // The same table is checked for each adapter in turn, clearing the log before each run.
        for (int i = 0; i < 3; i++) {
            calls.calls.clear();
            for (int code : zapr) {
                if (i == 0) bannerListener.onFailedToLoadBannerAd(code, "");
                if (i == 1) interstitialListener.onFailedToLoadInterstitialAd(code, "");
                if (i == 2) videoListener.onVideoAdError(code, "");
            }
            assertEquals(expected, calls.calls);
        }
    }
}
