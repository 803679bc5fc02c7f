package com.zalteza.zapr.mediation.admob;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.zalteza.zapr.bannersdk.ZaprInterstitialAd;
import com.zalteza.zapr.bannersdk.ZaprInterstitialAdEventListener;
import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.model.UserInfo;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom event class used by AdMob SDK to interact with and control {@link ZaprInterstitialAd}.
 */
public class InterstitialAdAdapter implements CustomEventInterstitial {

    private static final String TAG = InterstitialAdAdapter.class.getSimpleName();

    //The JSON keys of the server parameter string passed by AdMob
    private static final String JSON_KEY_AD_UNIT_ID = "adUnitId",
            JSON_KEY_ENABLE_TEST_ADS = "testAds",
            JSON_KEY_ENABLE_LOCATION_DETECTION = "detectLocation",
            JSON_KEY_RUNTIME_PERMISSION_REQUEST = "permissionRequest",
            JSON_KEY_USE_IN_APP_BROWSER = "useInAppBrowser", JSON_KEY_AD_SERVER_URL = "adServerUrl",
    JSON_KEY_LOG_LEVEL = "logLevel";

    //Respective Listeners
    private CustomEventInterstitialListener mInterstitialListener;

    //ZaprInterstitialAd instance
    private ZaprInterstitialAd mZaprInterstitialAd;

    /**
     * Forwards Zapr interstitial events to AdMob; each callback does nothing while no AdMob
     * listener is set.
     */
    private ZaprInterstitialAdEventListener mZaprInterstitialAdEventListener = new
            ZaprInterstitialAdEventListener() {
        @Override
        public void onInterstitialAdLoaded() {
            //Informing AdMob, that an interstitial ad has been loaded
            if (mInterstitialListener != null) {
                mInterstitialListener.onAdLoaded();
            }
        }

        @Override
        public void onInterstitialAdShown() {
            //Informing AdMob, that an interstitial ad is getting shown
            if (mInterstitialListener != null) {
                // A Zapr "shown" event is reported to AdMob as the ad being opened.
                mInterstitialListener.onAdOpened();
            }
        }

        @Override
        public void onInterstitialAdClicked() {
            //Informing AdMob, that an interstitial ad is clicked
            if (mInterstitialListener != null) {
                mInterstitialListener.onAdClicked();
            }
        }

        @Override
        public void onInterstitialAdClosed() {
            //Informing AdMob, that an interstitial ad is closed
            if (mInterstitialListener != null) {
                mInterstitialListener.onAdClosed();
            }
        }

        @Override
        public void onFailedToLoadInterstitialAd(int errorCode, String errorMessage) {
            //Informing AdMob that, ad request failed; Zapr error codes are mapped to AdMob error codes
            if (mInterstitialListener != null) {
                // 1001 becomes no fill, 1002-1003 network error, 1004 and 1009 invalid request;
                // every other code, listed or not, becomes internal error.
                switch (errorCode) {
                    case 1001:
                        mInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                        break;
                    case 1002:
                    case 1003:
                        mInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                        break;
                    case 1005:
                    case 1006:
                    case 1007:
                    case 1011:
                        mInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                        break;
                    case 1004:
                    case 1009:
                        mInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                        break;
                    default:
                        mInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                        break;
                }
            }
        }
    };

    /**
     * Called by AdMob SDK to load a Zapr interstitial ad.
     *
     * @param context context
     * @param customEventInterstitialListener custom event interstitial listener
     * @param adServerParameter JSON string used to configure the Zapr interstitial ad.
     * @param mediationAdRequest A MediationAdRequest instance which contains the AdRequest
     *                           parameters (keywords, birthday, location etc.).
     * @param bundle Additional parameters; not used.
     */
    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener customEventInterstitialListener, String adServerParameter, MediationAdRequest mediationAdRequest, Bundle bundle) {
        mInterstitialListener = customEventInterstitialListener;

        //Fetching required parameters to use them for initiating interstitial request
        String adUnitId = null, useInAppBrowser = null, permissionRequest = null, adServerURL = null;
        boolean testAds = false, detectLocation = true;
        Log.LOG_LEVEL logLevel = Log.LOG_LEVEL.none;

        // A null or empty parameter string leaves adUnitId null, so the check below fails the
        // request.
        if (!TextUtils.isEmpty(adServerParameter)) {
            JSONObject serverParameterJson;
            try {
                serverParameterJson = new JSONObject(adServerParameter);
                // optString without a default returns an empty string for a missing key, so after
                // this line these values are never null.
                adUnitId = serverParameterJson.optString(JSON_KEY_AD_UNIT_ID);
                permissionRequest = serverParameterJson.optString(JSON_KEY_RUNTIME_PERMISSION_REQUEST);
                useInAppBrowser = serverParameterJson.optString(JSON_KEY_USE_IN_APP_BROWSER);
                // The explicit null default keeps a missing URL null, so the setter below is
                // skipped.
                adServerURL = serverParameterJson.optString(JSON_KEY_AD_SERVER_URL, null);
                String logLevelString = serverParameterJson.optString(JSON_KEY_LOG_LEVEL, "none");
                testAds = serverParameterJson.optBoolean(JSON_KEY_ENABLE_TEST_ADS, false);
                detectLocation = serverParameterJson.optBoolean(JSON_KEY_ENABLE_LOCATION_DETECTION, true);
                if (!TextUtils.isEmpty(logLevelString)) {
                    // valueOf accepts only an exact enum constant name; anything else throws
                    // IllegalArgumentException, caught below, leaving the level at none while
                    // values already read are kept.
                    logLevel = Log.LOG_LEVEL.valueOf(logLevelString);
                }
            } catch (JSONException | IllegalArgumentException | NullPointerException e) {
                Log.e(TAG, "Error while parsing serverParameter string received from adMob. "
                        + "ServerParameter string received: " + adServerParameter);
                Log.printStackTrace(e);
            }
        }

        //If adUnitId is not present, then abort ad request
        if (TextUtils.isEmpty(adUnitId)) {
            if (mInterstitialListener != null) {
                mInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            }
        } else {
            //Creating ZaprInterstitialAd instance
            mZaprInterstitialAd = new ZaprInterstitialAd(context);

            //Setting parameters required for ad call
            Log.setLogLevel(logLevel);
            // Settings are applied before the event listener and before loading, so the request
            // uses them.
            mZaprInterstitialAd.setAdUnitId(adUnitId);
            mZaprInterstitialAd.setTestModeEnabled(testAds);
            mZaprInterstitialAd.setLocationDetectionEnabled(detectLocation);
            if (adServerURL != null) {
                mZaprInterstitialAd.setAdServerUrl(adServerURL);
            }

            //Setting interstitialAdEventListener on ZaprInterstitialAd
            mZaprInterstitialAd.setInterstitialAdEventListener(mZaprInterstitialAdEventListener);

            //Setting user info of ZaprInterstitialAd from Admob user data
            mZaprInterstitialAd.setTestModeEnabled(testAds || mediationAdRequest.isTesting());
            UserInfo userInfo = new UserInfo();
            if (mediationAdRequest.getBirthday() != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(mediationAdRequest.getBirthday());
                // Only the birth year is taken from the birthday.
                userInfo.setYob(calendar.get(Calendar.YEAR));
            }

            // Any gender other than male or female leaves the field unset.
            switch (mediationAdRequest.getGender()) {
                case AdRequest.GENDER_MALE:
                    userInfo.setGender("M");
                    break;
                case AdRequest.GENDER_FEMALE:
                    userInfo.setGender("F");
                    break;
                default:
                    break;
            }

            mZaprInterstitialAd.setUserInfo(userInfo);


            //Settings
            if (permissionRequest != null && TextUtils
                    .equals(permissionRequest.trim().toLowerCase(), "false")) {
                // Only the text "false", after trimming and in any case, disables permission
                // requests; a missing or other value enables them.
                mZaprInterstitialAd.setRequestForPermissionsEnabled(false);
            } else {
                mZaprInterstitialAd.setRequestForPermissionsEnabled(true);
            }

            // Same rule as above: only "false" turns the in-app browser off.
            if (useInAppBrowser != null && TextUtils.equals(useInAppBrowser.trim().toLowerCase(), "false")) {
                mZaprInterstitialAd.setUseInAppBrowser(false);
            } else {
                mZaprInterstitialAd.setUseInAppBrowser(true);
            }

            //Request the ad
            mZaprInterstitialAd.loadInterstitialAd();
        }
    }

    /**
     * Called by the AdMob SDK to show the interstitial ad
     */
    @Override
    public void showInterstitial() {
        // Does nothing when no ad was created, for example when the ad unit id was missing.
        if (mZaprInterstitialAd != null) {
            mZaprInterstitialAd.showInterstitialAd();
        }
    }

    /**
     * Called by AdMob SDK to destroy the interstitial ad
     */
    @Override
    public void onDestroy() {
        // Does nothing when no ad was created by requestInterstitialAd.
        if (mZaprInterstitialAd != null) {
            mZaprInterstitialAd.destroy();
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }
}
