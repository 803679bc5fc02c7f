/*
 * Drives the three AdMob custom-event adapters under Robolectric the way the AdMob SDK would, with
 * listener classes that print every callback behind an "AdMob <- " prefix. run() builds one
 * activity and one request object, then takes each adapter through its lifecycle in turn: banner
 * request, tap, refresh and destroy; a banner request whose JSON lacks the adUnitId key;
 * interstitial request, show, tap and back; rewarded video initialize, load, show and destroy.
 * Time moves only when idle() advances the main looper's clock, so scheduled work such as banner
 * refreshes and video playback runs at those calls and nowhere else.
 */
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
import com.zalteza.zapr.mediation.admob.BannerAdapter;
import com.zalteza.zapr.mediation.admob.InterstitialAdAdapter;
import com.zalteza.zapr.mediation.admob.VideoAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;

/**
 * Plays the AdMob SDK driving the Zapr custom events: banner, interstitial and rewarded video.
 * Run: mvn -q test -Dtest=AdMobExample
 */
@RunWith(RobolectricTestRunner.class)
public class AdMobExample {

    /** The request AdMob hands to a custom event: a male tester born in 1990. */
    static class ExampleRequest implements MediationAdRequest {
        /**
         * GregorianCalendar months are zero-based, so month 4 is May and the birthday is 1 May
         * 1990 in the default time zone; each call builds a new Date.
         */
        public Date getBirthday() { return new GregorianCalendar(1990, 4, 1).getTime(); }
        public int getGender() { return AdRequest.GENDER_MALE; }
        public Set<String> getKeywords() { return Collections.singleton("games"); }
        /**
         * No location is offered, so an adapter that reads it gets null.
         */
        public Location getLocation() { return null; }
        public int taggedForChildDirectedTreatment() { return TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED; }
        public boolean isTesting() { return true; }
        public boolean isDesignedForFamilies() { return false; }
    }

    /**
     * Every listener callback goes through here, so the output reads as a log of what the adapters
     * reported back.
     */
    static void print(String line) {
        System.out.println("AdMob <- " + line);
    }

    /**
     * Advances the main looper's clock by the given span and runs the tasks that fall due within
     * it; with 0 it runs only what is already due.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * This banner listener also acts as the on-screen ad container: each loaded view is placed in
     * the given frame and kept in mView so run() can tap it.
     */
    static class Banners implements CustomEventBannerListener {
        final ViewGroup mFrame;
        View mView;
        Banners(ViewGroup frame) { mFrame = frame; }
        public void onAdLoaded(View view) {
            // The cast assumes the adapter hands over a TextView; any other view type throws
            // ClassCastException here.
            print("banner onAdLoaded(" + view.getClass().getSimpleName() + " \"" + ((android.widget.TextView) view).getText() + "\")");
            // Like an ad view, the frame shows the newest loaded view in place of the last.
            mView = view;
            // Removing before adding keeps the frame at one child and detaches the previous view,
            // so a refresh that delivers the same view object again does not fail in addView.
            mFrame.removeAllViews();
            mFrame.addView(view);
        }
        public void onAdFailedToLoad(int code) { print("banner onAdFailedToLoad(" + code + ")"); }
        public void onAdOpened() { print("banner onAdOpened"); }
        public void onAdClicked() { print("banner onAdClicked"); }
        public void onAdClosed() { print("banner onAdClosed"); }
        public void onAdLeftApplication() { print("banner onAdLeftApplication"); }
    }

    /**
     * The interstitial listener only logs; run() reaches the shown dialog through ShadowDialog
     * instead.
     */
    static class Interstitials implements CustomEventInterstitialListener {
        public void onAdLoaded() { print("interstitial onAdLoaded"); }
        public void onAdFailedToLoad(int code) { print("interstitial onAdFailedToLoad(" + code + ")"); }
        public void onAdOpened() { print("interstitial onAdOpened"); }
        public void onAdClicked() { print("interstitial onAdClicked"); }
        public void onAdClosed() { print("interstitial onAdClosed"); }
        public void onAdLeftApplication() { print("interstitial onAdLeftApplication"); }
    }

    /**
     * The rewarded video listener only logs, with onRewarded printing the reward type and amount
     * the adapter reports.
     */
    static class Videos implements MediationRewardedVideoAdListener {
        public void onInitializationSucceeded(MediationRewardedVideoAdAdapter a) { print("video onInitializationSucceeded"); }
        public void onInitializationFailed(MediationRewardedVideoAdAdapter a, int code) { print("video onInitializationFailed(" + code + ")"); }
        public void onAdLoaded(MediationRewardedVideoAdAdapter a) { print("video onAdLoaded"); }
        public void onAdOpened(MediationRewardedVideoAdAdapter a) { print("video onAdOpened"); }
        public void onVideoStarted(MediationRewardedVideoAdAdapter a) { print("video onVideoStarted"); }
        public void onAdClosed(MediationRewardedVideoAdAdapter a) { print("video onAdClosed"); }
        public void onRewarded(MediationRewardedVideoAdAdapter a, RewardItem r) { print("video onRewarded(" + r.getType() + ", " + r.getAmount() + ")"); }
        public void onAdClicked(MediationRewardedVideoAdAdapter a) { print("video onAdClicked"); }
        public void onAdFailedToLoad(MediationRewardedVideoAdAdapter a, int code) { print("video onAdFailedToLoad(" + code + ")"); }
        public void onAdLeftApplication(MediationRewardedVideoAdAdapter a) { print("video onAdLeftApplication"); }
        public void onVideoCompleted(MediationRewardedVideoAdAdapter a) { print("video onVideoCompleted"); }
        /**
         * Left empty so the class satisfies the listener interface; nothing is printed for it.
         */
        public void zzb(Bundle bundle) { }
    }

    @Test
    public void run() {
        // setup() takes the activity through create, start, resume and visible, so dialogs and
        // content views can attach to it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        // The frame becomes the content view, giving the banner a window to live in before it is
        // tapped.
        activity.setContentView(frame);
        MediationAdRequest request = new ExampleRequest();

        System.out.println("== banner: request, tap, refresh after 30 s, destroy");
        BannerAdapter banner = new BannerAdapter();
        Banners banners = new Banners(frame);
        // The server parameter is the JSON string the adapter parses; the final argument, the
        // extras bundle, is null.
        banner.requestBannerAd(activity, banners,
                "{\"adUnitId\":\"zapr-banner-1\",\"testAds\":\"true\",\"useInAppBrowser\":\"false\",\"logLevel\":\"info\"}",
                AdSize.BANNER, request, null);
        // Lets any load posted to the main looper finish, so that onAdLoaded has set mView before
        // the tap; if it has not run, mView is null and performClick throws NullPointerException.
        idle(0);
        banners.mView.performClick();
        // 31 s is past the 30 s refresh named in the heading, so one refresh falls due within this
        // span.
        idle(31000);
        banner.onDestroy();
        // Another 31 s after onDestroy; the printed note below records that no further banner
        // arrives.
        idle(31000);
        System.out.println("(no refresh after destroy)");

        System.out.println("== banner: server parameter without adUnitId");
        // The key is spelled adUnitid, so the JSON carries no adUnitId; what the adapter does
        // about that appears as whatever the listener prints.
        new BannerAdapter().requestBannerAd(activity, banners, "{\"adUnitid\":\"zapr-banner-1\"}",
                AdSize.BANNER, request, null);

        System.out.println("== interstitial: request, show, tap, back, destroy");
        InterstitialAdAdapter interstitial = new InterstitialAdAdapter();
        interstitial.requestInterstitialAd(activity, new Interstitials(),
                "{\"adUnitId\":\"zapr-interstitial-1\",\"permissionRequest\":\"false\"}", request, null);
        // idle(0) after the show lets any posted work run before the latest dialog is read.
        interstitial.showInterstitial();
        idle(0);
        // getLatestDialog returns the last dialog shown in this test; if the adapter showed none
        // it is null and the next line throws.
        Dialog shown = ShadowDialog.getLatestDialog();
        ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // A back press closes the dialog the way a user would, and idle(0) then runs whatever the
        // adapter posted in response.
        shown.onBackPressed();
        idle(0);
        interstitial.onDestroy();

        System.out.println("== rewarded video: initialize, load, show, play to the end, destroy");
        VideoAdapter video = new VideoAdapter();
        Bundle serverParameters = new Bundle();
        // The video adapter reads its JSON from this bundle under the custom-event server
        // parameter key, whereas the banner and interstitial adapters take the string directly.
        serverParameters.putString(MediationRewardedVideoAdAdapter.CUSTOM_EVENT_SERVER_PARAMETER_FIELD,
                "{\"adUnitId\":\"zapr-video-1\",\"rewardName\":\"gems\",\"rewardAmount\":\"3\"}");
        // The last Bundle is an empty set of network extras.
        video.initialize(activity, request, "player-42", new Videos(), serverParameters, new Bundle());
        video.loadAd(request, serverParameters, new Bundle());
        video.showVideo();
        // Six seconds of looper time lets scheduled playback steps fall due, so the start,
        // completion and reward callbacks can arrive.
        idle(6000);
        video.onDestroy();
        // Prints isInitialized to show the adapter's state after destroy.
        System.out.println("video isInitialized after destroy: " + video.isInitialized());
    }
}
