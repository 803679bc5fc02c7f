package com.zalteza.zapr.mediation.admob;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.zalteza.zapr.bannersdk.ZaprBannerAd;
import com.zalteza.zapr.bannersdk.ZaprBannerAdEventListener;
import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.model.UserInfo;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom event class used by AdMob SDK to interact with and control {@link ZaprBannerAd}
 */
public class BannerAdapter implements CustomEventBanner {

  private static final String TAG = BannerAdapter.class.getSimpleName();

  //The JSON keys of the server parameter string passed by AdMob
  private static final String JSON_KEY_AD_UNIT_ID = "adUnitId",
      JSON_KEY_ENABLE_TEST_ADS = "testAds",
      JSON_KEY_ENABLE_LOCATION_DETECTION = "detectLocation",
      JSON_KEY_RUNTIME_PERMISSION_REQUEST = "permissionRequest",
      JSON_KEY_USE_IN_APP_BROWSER = "useInAppBrowser", JSON_KEY_AD_SERVER_URL = "adServerUrl",
      JSON_KEY_LOG_LEVEL = "logLevel";

  //Respective Listeners
  private CustomEventBannerListener mBannerListener;

  //ZaprBannerAd instance
  private ZaprBannerAd mZaprBannerAd;

  /**
   * Forwards Zapr banner events to AdMob; each callback does nothing while no AdMob listener is
   * set.
   */
  private ZaprBannerAdEventListener mZaprBannerEventListener = new ZaprBannerAdEventListener() {
    @Override
    public void onBannerAdLoaded() {
      //Informing AdMob, that a banner ad has been loaded
      if (mBannerListener != null) {
        // The view is given full parent width and wrapped height before AdMob receives it.
        mZaprBannerAd.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        mBannerListener.onAdLoaded(mZaprBannerAd);
      }
    }

    @Override
    public void onBannerAdClicked() {
      //Informing AdMob, that a banner ad has been clicked
      if (mBannerListener != null) {
        mBannerListener.onAdClicked();
      }
    }

    @Override
    public void onFailedToLoadBannerAd(int errorCode, String errorMessage) {
      //Informing AdMob that, ad request failed; Zapr error codes are mapped to AdMob error codes
      if (mBannerListener != null) {
        // 1001 becomes no fill, 1002-1003 network error, 1004 and 1009 invalid request; every
        // other code, listed or not, becomes internal error.
        switch (errorCode) {
          case 1001:
            mBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            break;
          case 1002:
          case 1003:
            mBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
            break;
          case 1005:
          case 1006:
          case 1007:
          case 1011:
            mBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            break;
          case 1004:
          case 1009:
            mBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            break;
          default:
            mBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            break;
        }
      }

    }
  };

  /**
   * Called by AdMob SDK to load a Zapr banner ad.
   *
   * @param context context
   * @param customEventBannerListener custom event banner listener
   * @param adServerParameter JSON string used to configure the Zapr banner ad.
   * @param adSize Size of the banner ad; not used.
   * @param mediationAdRequest A MediationAdRequest instance which contains the AdRequest
   *                           parameters (keywords, birthday, location etc.).
   * @param bundle Additional parameters; not used.
   */
  @Override
  public void requestBannerAd(Context context, CustomEventBannerListener customEventBannerListener,
      String adServerParameter, AdSize adSize, MediationAdRequest mediationAdRequest,
      Bundle bundle) {

    mBannerListener = customEventBannerListener;

    //Fetching required parameters to use them for initiating banner request
    String adUnitId = null, useInAppBrowser = null, permissionRequest = null, adServerURL = null;
    boolean testAds = false, detectLocation = true;
    Log.LOG_LEVEL logLevel = Log.LOG_LEVEL.none;

    // A null or empty parameter string leaves adUnitId null, so the check below fails the request.
    if (!TextUtils.isEmpty(adServerParameter)) {
      JSONObject serverParameterJson;
      try {
        serverParameterJson = new JSONObject(adServerParameter);
        // optString without a default returns an empty string for a missing key, so after this
        // line these values are never null.
        adUnitId = serverParameterJson.optString(JSON_KEY_AD_UNIT_ID);
        permissionRequest = serverParameterJson.optString(JSON_KEY_RUNTIME_PERMISSION_REQUEST);
        useInAppBrowser = serverParameterJson.optString(JSON_KEY_USE_IN_APP_BROWSER);
        // The explicit null default keeps a missing URL null, so the setter below is skipped.
        adServerURL = serverParameterJson.optString(JSON_KEY_AD_SERVER_URL, null);
        String logLevelString = serverParameterJson.optString(JSON_KEY_LOG_LEVEL, "none");
        testAds = serverParameterJson.optBoolean(JSON_KEY_ENABLE_TEST_ADS, false);
        detectLocation = serverParameterJson.optBoolean(JSON_KEY_ENABLE_LOCATION_DETECTION, true);

        if (!TextUtils.isEmpty(logLevelString)) {
          // valueOf accepts only an exact enum constant name; anything else throws
          // IllegalArgumentException, caught below, leaving the level at none while values already
          // read are kept.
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
      if (mBannerListener != null) {
        mBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
      }
    } else {
      //Creating ZaprBannerAd instance
      mZaprBannerAd = new ZaprBannerAd(context);

      //Setting parameters required for ad call
      Log.setLogLevel(logLevel);

      mZaprBannerAd.setAdUnitId(adUnitId);
      mZaprBannerAd.setLocationDetectionEnabled(detectLocation);
      mZaprBannerAd.setTestModeEnabled(testAds);

      if (adServerURL != null) {
        mZaprBannerAd.setAdServerUrl(adServerURL);
      }
      //Setting BannerAdEventListener on ZaprBannerAd
      mZaprBannerAd.setBannerAdEventListener(mZaprBannerEventListener);

      //Setting user info of ZaprBannerAd from Admob user data
      mZaprBannerAd.setTestModeEnabled(testAds || mediationAdRequest.isTesting());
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

      mZaprBannerAd.setUserInfo(userInfo);

      // Only the text "false", after trimming and in any case, disables permission requests; a
      // missing or other value enables them.
      if (permissionRequest != null && TextUtils
          .equals(permissionRequest.trim().toLowerCase(), "false")) {
        mZaprBannerAd.setRequestForPermissionsEnabled(false);
      } else {
        mZaprBannerAd.setRequestForPermissionsEnabled(true);
      }

      // Same rule as above: only "false" turns the in-app browser off.
      if (useInAppBrowser != null && TextUtils.equals(useInAppBrowser.trim().toLowerCase(), "false")) {
        mZaprBannerAd.setUseInAppBrowser(false);
      } else {
        mZaprBannerAd.setUseInAppBrowser(true);
      }

      //Requesting the ad
      mZaprBannerAd.loadAd();
    }
  }

  /**
   * Called by AdMob SDK to destroy the banner
   */
  @Override
  public void onDestroy() {
    if (mZaprBannerAd != null) {
      mZaprBannerAd.destroy();
      // Cleared so a repeated destroy call does nothing.
      mZaprBannerAd = null;
    }
  }

  @Override
  public void onPause() {

  }

  @Override
  public void onResume() {

  }
}
