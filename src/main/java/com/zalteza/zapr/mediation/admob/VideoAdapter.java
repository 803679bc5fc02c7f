/*
 * Adapts the Zapr rewarded video SDK to AdMob's rewarded video mediation interface. AdMob calls
 * initialize first; it reads a JSON configuration string from the server parameters, creates and
 * configures the Zapr ad, and reports success or failure. loadAd then attaches the inner event
 * listener, passes user details and starts a load. The listener turns Zapr events into AdMob
 * callbacks and moves the shared flags: the ad is ready between onAdReady and close or error, and
 * completion is reported once per showing. A reward is built from mRewardName and mRewardAmount,
 * which are first set from the configuration and may later be replaced by the values the SDK
 * grants.
 */
package com.zalteza.zapr.mediation.admob;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdAdapter;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdListener;
import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.model.UserInfo;
import com.zalteza.zapr.videosdk.ZaprRewardedVideoAd;
import com.zalteza.zapr.videosdk.ZaprRewardedVideoAdEventListener;
import com.zalteza.zapr.videosdk.net.VideoAdResponse;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoAdapter implements MediationRewardedVideoAdAdapter {

    private static final String TAG = VideoAdapter.class.getSimpleName();

    /**
     * Set to true only after onVideoCompleted has been delivered to AdMob, and to false when the
     * fallback path reported the reward instead. onVideoAdRewardGratified forwards the SDK's
     * reward only while it is true, so a reward is not sent twice.
     */
    private boolean isAdmobOnVideoCompletedMethodPresent = false;
    private static final String JSON_KEY_AD_UNIT_ID = "adUnitId";
    private static final String JSON_KEY_AD_SERVER_URL = "adServerUrl";

    private static final String JSON_KEY_ENABLE_TEST_ADS = "testAds";
    private static final String JSON_KEY_ENABLE_LOCATION_DETECTION = "detectLocation";

    private static final String JSON_KEY_RUNTIME_PERMISSION_REQUEST = "permissionRequest";
    private static final String JSON_KEY_USE_IN_APP_BROWSER = "useInAppBrowser";
    private static final String JSON_KEY_LOG_LEVEL = "logLevel";

    private static final String JSON_KEY_REWARD_NAME = "rewardName";
    private static final String JSON_KEY_REWARD_AMOUNT = "rewardAmount";

    /**
     * True from onAdReady until loadAd starts again, the player closes or an error arrives.
     * showVideo plays only while it is set.
     */
    private boolean mIsAdReady;
    private boolean mIsInitialized;
    /**
     * Guards onVideoAdFinished so completion or the fallback reward fires once per showing.
     * showVideo and onVideoAdError clear it.
     */
    private boolean mIsVideoFinished;
    private String mRewardName = "";
    private int mRewardAmount = 0;

    private ZaprRewardedVideoAd mZaprRewardedVideoAd;

    private MediationRewardedVideoAdListener mMediationRewardedVideoAdListener;

    @Override
    public void initialize(Context context,
                           MediationAdRequest mediationAdRequest,
                           String userId,
                           MediationRewardedVideoAdListener mediationRewardedVideoAdListener,
                           Bundle serverParameters,
                           Bundle networkExtras) {

        String adUnitId = null;
        String adServerUrl = null;
        boolean testAds = false;
        boolean detectLocation = true;

        String permissionRequestString = null;
        String useInAppBrowserString = null;

        Log.LOG_LEVEL logLevel = Log.LOG_LEVEL.none;

        mMediationRewardedVideoAdListener = mediationRewardedVideoAdListener;

        // CUSTOM_EVENT_SERVER_PARAMETER_FIELD comes from the implemented interface. This bundle
        // entry carries the whole JSON configuration.
        String serverParameterString = serverParameters.getString(CUSTOM_EVENT_SERVER_PARAMETER_FIELD);

        if (!TextUtils.isEmpty(serverParameterString)) {
            try {
                JSONObject serverParametersJson = new JSONObject(serverParameterString);

                // With no default, a missing key yields "", which the empty check below also
                // treats as failure.
                adUnitId = serverParametersJson.optString(JSON_KEY_AD_UNIT_ID);
                // The null default keeps a missing URL distinct from a given one, so the SDK's own
                // server stays in place unless a URL is supplied.
                adServerUrl = serverParametersJson.optString(JSON_KEY_AD_SERVER_URL, null);

                permissionRequestString = serverParametersJson.optString(JSON_KEY_RUNTIME_PERMISSION_REQUEST);
                useInAppBrowserString = serverParametersJson.optString(JSON_KEY_USE_IN_APP_BROWSER);

                testAds = serverParametersJson.optBoolean(JSON_KEY_ENABLE_TEST_ADS, false);
                detectLocation = serverParametersJson.optBoolean(JSON_KEY_ENABLE_LOCATION_DETECTION, true);

                mRewardName = serverParametersJson.optString(JSON_KEY_REWARD_NAME, "");
                // A missing or non-numeric value gives 0.
                mRewardAmount = serverParametersJson.optInt(JSON_KEY_REWARD_AMOUNT);

                // The name must match a Log.LOG_LEVEL constant exactly, case included. An unknown
                // name throws IllegalArgumentException, which leaves the level at none while
                // keeping the values read above.
                String logLevelString = serverParametersJson.optString(JSON_KEY_LOG_LEVEL, "none");
                if (!TextUtils.isEmpty(logLevelString)) {
                    logLevel = Log.LOG_LEVEL.valueOf(logLevelString);
                }

            } catch (JSONException | IllegalArgumentException | NullPointerException e) {
                Log.e(TAG, "Error while parsing serverParameter string received from adMob. ServerParameter string received: "
                        + serverParameterString);
                Log.printStackTrace(e);
            }
        }

        // Without a configuration string adUnitId stays null, so this check reports the failure.
        if (TextUtils.isEmpty(adUnitId)) {

            if (mMediationRewardedVideoAdListener != null) {
                mMediationRewardedVideoAdListener.onInitializationFailed(this, AdRequest.ERROR_CODE_INTERNAL_ERROR);
            }
        } else {

            mZaprRewardedVideoAd = new ZaprRewardedVideoAd(context);
            Log.setLogLevel(logLevel);
            mZaprRewardedVideoAd.setAdUnitId(adUnitId);

            // A testing request in loadAd turns test mode on as well.
            mZaprRewardedVideoAd.setTestModeEnabled(testAds);
            mZaprRewardedVideoAd.setLocationDetectionEnabled(detectLocation);

            if (adServerUrl != null) {
                mZaprRewardedVideoAd.setAdServerUrl(adServerUrl);
            }

            // Only the text "false" turns the option off, after trimming and lowercasing. For
            // example, " FALSE " disables it, while a missing value, "no" or "0" leaves it
            // enabled.
            if (TextUtils.isEmpty(permissionRequestString)
                    || !TextUtils.equals(permissionRequestString.trim().toLowerCase(), "false")) {
                mZaprRewardedVideoAd.setRequestForPermissionsEnabled(true);
            } else {
                mZaprRewardedVideoAd.setRequestForPermissionsEnabled(false);
            }

            // Uses the same rule as the permission option: only "false" in any letter case
            // switches off the in-app browser.
            if (TextUtils.isEmpty(useInAppBrowserString)
                    || !TextUtils.equals(useInAppBrowserString.trim().toLowerCase(), "false")) {
                mZaprRewardedVideoAd.setUseInAppBrowser(true);
            } else {
                mZaprRewardedVideoAd.setUseInAppBrowser(false);
            }

            mIsInitialized = true;

            // This success callback is reached only after every setting has been applied and
            // mIsInitialized is set.
            mMediationRewardedVideoAdListener.onInitializationSucceeded(this);
        }
    }

    @Override
    public void loadAd(MediationAdRequest mediationAdRequest,
                       Bundle serverParameters,
                       Bundle networkExtras) {

        // If initialize failed or was never called, nothing is loaded and no AdMob callback is
        // made.
        if (mZaprRewardedVideoAd != null) {

            // The listener is attached on each load, so event callbacks are always routed through
            // this adapter.
            mZaprRewardedVideoAd.setZaprRewardedVideoAdEventListener(mZaprVideoAdEventListener);

            // A testing request turns test mode on; otherwise the server "testAds" value stays.
            if (mediationAdRequest.isTesting()) {
                mZaprRewardedVideoAd.setTestModeEnabled(true);
            }

            UserInfo userInfo = new UserInfo();

            if (mediationAdRequest.getBirthday() != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(mediationAdRequest.getBirthday());
                // Only the year is passed on. For example, a birthday in May 1990 gives a yob of
                // 1990.
                userInfo.setYob(calendar.get(Calendar.YEAR));
            }

            // Any other gender value, such as unknown, leaves the gender unset.
            switch (mediationAdRequest.getGender()) {

                case AdRequest.GENDER_MALE:
                    userInfo.setGender("M");
                    break;

                case AdRequest.GENDER_FEMALE:
                    userInfo.setGender("F");
                    break;
            }

            mZaprRewardedVideoAd.setUserInfo(userInfo);
            mZaprRewardedVideoAd.setPreCachingEnabled(true);
            // The ready flag is cleared before loading, so showVideo refuses to play until
            // onAdReady arrives for this load.
            mIsAdReady = false;
            mZaprRewardedVideoAd.loadAd();
        }
    }

    @Override
    public void showVideo() {

        // Clearing this here lets the completion callback fire again for the new showing.
        mIsVideoFinished = false;

        if (mZaprRewardedVideoAd != null && mIsAdReady) {
            mZaprRewardedVideoAd.showVideoAd();
        } else {
            android.util.Log.e(TAG, "#ZAPR# Video ad not ready to play. Try calling showVideo after some time.");
        }
    }

    @Override
    public boolean isInitialized() {
        return mIsInitialized;
    }

    @Override
    public void onDestroy() {
        if (mZaprRewardedVideoAd != null) {
            // mIsInitialized is cleared only when an ad exists. If initialize failed, it was never
            // set.
            mIsInitialized = false;
            mZaprRewardedVideoAd.destroy();
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {
    }

    private ZaprRewardedVideoAdEventListener mZaprVideoAdEventListener = new ZaprRewardedVideoAdEventListener() {
        @Override
        public void onResponseReceived(VideoAdResponse videoAdResponse) {
            Log.i(getTag(), "Video ad response received.");
        }

        @Override
        public void onAdReady(VideoAdResponse videoAdResponse, String adUnitId) {
            // Setting this before onAdLoaded means AdMob can call showVideo from inside that
            // callback.
            mIsAdReady = true;

            if (mMediationRewardedVideoAdListener != null) {
                mMediationRewardedVideoAdListener.onAdLoaded(VideoAdapter.this);
            }
        }

        @Override
        public void onVideoAdStarted() {
            if (mMediationRewardedVideoAdListener != null) {
                mMediationRewardedVideoAdListener.onVideoStarted(VideoAdapter.this);
            }
        }

        @Override
        public void onVideoAdClicked() {
            if (mMediationRewardedVideoAdListener != null) {
                mMediationRewardedVideoAdListener.onAdClicked(VideoAdapter.this);
            }
        }

        @Override
        public void onVideoAdFinished() {

            try {
                // onVideoCompleted is tried first. When the runtime AdMob library lacks it,
                // NoSuchMethodError sends control to the fallback below, which grants the reward
                // at once using the configured values.
                if (!mIsVideoFinished && mMediationRewardedVideoAdListener != null) {
                    mMediationRewardedVideoAdListener.onVideoCompleted(VideoAdapter.this);
                    isAdmobOnVideoCompletedMethodPresent = true;
                }
                mIsVideoFinished = true;
            } catch (NoSuchMethodError e) {
                if (!mIsVideoFinished && mMediationRewardedVideoAdListener != null) {
                    mMediationRewardedVideoAdListener.onRewarded(VideoAdapter.this, new ZaprReward());
                    isAdmobOnVideoCompletedMethodPresent = false;
                }
                mIsVideoFinished = true;
            } catch (Exception | Error e) {
                Log.printStackTrace(e);
            }
        }

        @Override
        public void onVideoAdRewardGratified(String rewardName, double rewardAmount) {
            try {
                // The SDK's reward is forwarded only when completion went through
                // onVideoCompleted. In the fallback case, the reward was already sent in
                // onVideoAdFinished.
                if ((isAdmobOnVideoCompletedMethodPresent) && (mMediationRewardedVideoAdListener != null)) {
                    mRewardName = rewardName;
                    try {
                        // The cast truncates toward zero. For example, 2.9 becomes 2 and -1.5
                        // becomes -1.
                        mRewardAmount = (int) rewardAmount;
                    } catch (Exception | Error e) {
                        //Do Nothing, do not change the values of gratified reward
                    }
                    mMediationRewardedVideoAdListener.onRewarded(VideoAdapter.this, new ZaprReward());
                }
            } catch (Exception | Error e) {
                Log.printStackTrace(e);
            }
        }

        @Override
        public void onVideoPlayerClosed() {
            mIsAdReady = false;

            if (mMediationRewardedVideoAdListener != null) {
                mMediationRewardedVideoAdListener.onAdClosed(VideoAdapter.this);
            }
        }

        @Override
        public void onVideoAdError(int errorCode, String errorMessage) {
            // Both flags are reset, so showVideo refuses to play and a later showing can report
            // completion again.
            mIsAdReady = false;
            mIsVideoFinished = false;
            if (mMediationRewardedVideoAdListener != null) {
                // Zapr error codes mapped to AdMob codes: 0 internal error, 1 invalid request, 2 network error, 3 no fill
                switch (errorCode) {

                    // Codes not listed below, such as 1008 or 1010, fall to the default case and
                    // are also reported as an internal error.
                    case 1001:
                        mMediationRewardedVideoAdListener.onAdFailedToLoad(VideoAdapter.this, AdRequest.ERROR_CODE_NO_FILL);
                        break;

                    case 1002:
                    case 1003:
                        mMediationRewardedVideoAdListener.onAdFailedToLoad(VideoAdapter.this, AdRequest.ERROR_CODE_NETWORK_ERROR);
                        break;

                    case 1004:
                    case 1009:
                        mMediationRewardedVideoAdListener.onAdFailedToLoad(VideoAdapter.this, AdRequest.ERROR_CODE_INVALID_REQUEST);
                        break;

                    case 1005:
                    case 1006:
                    case 1007:
                    case 1011:
                        mMediationRewardedVideoAdListener.onAdFailedToLoad(VideoAdapter.this, AdRequest.ERROR_CODE_INTERNAL_ERROR);
                        break;

                    default:
                        mMediationRewardedVideoAdListener.onAdFailedToLoad(VideoAdapter.this, AdRequest.ERROR_CODE_INTERNAL_ERROR);
                        break;
                }
            }
        }
    };

    private static String getTag() {
        return TAG;
    }

    /**
     * Reads the outer fields each time it is asked rather than copying them. A reward object
     * therefore reports whatever name and amount the adapter holds at that moment.
     */
    private class ZaprReward implements RewardItem {

        @Override
        public String getType() {
            // A null or empty name is reported as "".
            return TextUtils.isEmpty(mRewardName) ? "" : mRewardName;
        }

        @Override
        public int getAmount() {
            return mRewardAmount;
        }
    }
}
