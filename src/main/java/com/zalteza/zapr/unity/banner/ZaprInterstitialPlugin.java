/*
 * Bridges a Unity game to the Zapr interstitial SDK. The setter methods only store options in
 * fields. loadInterstitialAd records the Activity and the Unity handler object, then on the UI
 * thread creates or reuses the ad, applies every stored option and starts the load, so setters
 * take effect only if called before it. show and destroy act only after a load has set the context
 * and the ad. SDK events and ad-status events are forwarded to the handler object by
 * UnitySendMessage under fixed method names.
 */
package com.zalteza.zapr.unity.banner;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.zalteza.zapr.bannersdk.ZaprInterstitialAd;
import com.zalteza.zapr.bannersdk.ZaprInterstitialAdEventListener;
import com.zalteza.zapr.basesdk.AdStatusListener;
import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.model.UserInfo;
import com.unity3d.player.UnityPlayer;

public class ZaprInterstitialPlugin {

    private static final String TAG = ZaprInterstitialPlugin.class.getSimpleName();
    private Activity mContext;

    private String mAdUnitId;
    /**
     * This is an ARGB value: black with an alpha of 0xDD. It is used until setBackgroundColor
     * parses a valid color.
     */
    private int mBackgroundColor = 0xDD000000;
    private boolean mPermissionRequestEnabled = false;
    private boolean mIsTestModeEnabled = false;
    private String mAdServerUrl = null;
    private UserInfo mUserInfo = null;

    /**
     * Applied to the SDK log only when loadInterstitialAd runs.
     */
    private Log.LOG_LEVEL mLogLevel = Log.LOG_LEVEL.error;

    private String mUnityCallbackHandlerName;

    private ZaprInterstitialAd mInterstitialAd;

    private ZaprInterstitialAdEventListener mListener = new ZaprInterstitialAdEventListener() {

        @Override
        public void onInterstitialAdLoaded() {
            sendMessageToUnity("onZaprInterstitialAdLoaded", null);
        }

        @Override
        public void onInterstitialAdShown() {
            sendMessageToUnity("onZaprInterstitialAdShown", null);
        }

        @Override
        public void onInterstitialAdClicked() {
            sendMessageToUnity("onZaprInterstitialAdClicked", null);
        }

        @Override
        public void onInterstitialAdClosed() {
            sendMessageToUnity("onZaprInterstitialAdClosed", null);
        }

        @Override
        public void onFailedToLoadInterstitialAd(int errorCode, String errorMessage) {
            // The payload joins the code and text. For example, code 1001 with message "x" is sent
            // as "1001 : x".
            sendMessageToUnity("onZaprFailedToLoadInterstitialAd", errorCode + " : " + errorMessage);
        }
    };

    private AdStatusListener mAdStatusListener = new AdStatusListener() {
        @Override
        public void adAlreadyLoaded() {
            if (mContext != null && mInterstitialAd != null && mAdStatusListener != null) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendMessageToUnity("onZaprAdAlreadyLoaded", mAdUnitId);
                    }
                });
            }
        }

        @Override
        public void adRequestBlocked(final int reason) {
            if (mContext != null && mInterstitialAd != null && mAdStatusListener != null) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The payload is the reason and the ad unit id joined by "|". For example,
                        // reason 2 for unit "u1" is sent as "2|u1".
                        sendMessageToUnity("onZaprAdRequestBlocked", reason + "|" + mAdUnitId);
                    }
                });
            }
        }
    };

    public void setTestModeEnabled(boolean enable) {
        mIsTestModeEnabled = enable;
    }

    public void setAdServerUrl(String url) {
        // isNetworkUrl accepts only http and https URLs. Anything else is ignored, and the
        // previous URL is kept.
        if (!TextUtils.isEmpty(url) && URLUtil.isNetworkUrl(url)) {
            mAdServerUrl = url;
        }
    }

    public void setBackgroundColor(String argbHex) {
        // Only the nine-character #AARRGGBB form is accepted. For example, "#80FF0000" is
        // accepted, while a seven-character "#RRGGBB" is ignored without a warning. Bad hex digits
        // make parseColor throw, which is caught here.
        if (!TextUtils.isEmpty(argbHex) && argbHex.startsWith("#") && argbHex.length() == 9) {
            try {
                mBackgroundColor = Color.parseColor(argbHex);
            } catch (Exception e) {
                Log.w(TAG, "Error while parsing color value : " + argbHex + " Format: #AARRGGBB");
            }
        }
    }

    public void setPermissionRequestEnabled(boolean enable) {
        mPermissionRequestEnabled = enable;
    }

    public void setUserInfo(int age, String gender) {
        // Age must be 1 to 119 and a gender must be given. Otherwise nothing changes, and any
        // earlier UserInfo stays.
        if (age > 0 && age < 120 && !TextUtils.isEmpty(gender)) {
            mUserInfo = new UserInfo();
            mUserInfo.setAge(age);
            String genderToSend = gender.toLowerCase();
            // After lowercasing, "Male" becomes "male". A gender outside the four accepted forms
            // still stores the age, but with no gender.
            if (TextUtils.equals(genderToSend, "male") ||
                    TextUtils.equals(genderToSend, "m") ||
                    TextUtils.equals(genderToSend, "female") ||
                    TextUtils.equals(genderToSend, "f")) {
                mUserInfo.setGender(genderToSend);
            }
        }
    }

    public void loadInterstitialAd(Context context, final String adUnitId, String unityCallbackHandlerName) {

        // The context must be an Activity, or the cast throws. A null context leaves mContext
        // null, and then nothing is loaded.
        mContext = (Activity) context;
        Log.setLogLevel(mLogLevel);
        mUnityCallbackHandlerName = unityCallbackHandlerName;
        mAdUnitId = adUnitId;

        if (mContext != null) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The instance is reused across loads until it is destroyed, and every setting
                    // is reapplied each time.
                    if (mInterstitialAd == null) {
                        mInterstitialAd = new ZaprInterstitialAd(mContext);
                    }

                    mInterstitialAd.setAdUnitId(adUnitId);
                    mInterstitialAd.setInterstitialAdEventListener(mListener);
                    if (mAdStatusListener != null) {
                        mInterstitialAd.setAdStatusListener(mAdStatusListener);
                    }
                    mInterstitialAd.setInterstitialAdBackgroundColor(mBackgroundColor);
                    mInterstitialAd.setRequestForPermissionsEnabled(mPermissionRequestEnabled);
                    mInterstitialAd.setTestModeEnabled(mIsTestModeEnabled);

                    if (!TextUtils.isEmpty(mAdServerUrl)) {
                        mInterstitialAd.setAdServerUrl(mAdServerUrl);
                    }

                    if (mUserInfo != null) {
                        mInterstitialAd.setUserInfo(mUserInfo);
                    }

                    mInterstitialAd.loadInterstitialAd();
                }
            });
        }
    }

    /**
     * Does nothing before a load, or after destroy has cleared the ad.
     */
    public void showInterstitialAd() {
        if (mContext != null && mInterstitialAd != null) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mInterstitialAd.showInterstitialAd();
                }
            });
        }
    }

    public void destroyInterstitialAd() {
        if (mContext != null && mInterstitialAd != null) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mInterstitialAd.destroy();
                        // The field is cleared only if destroy succeeds, so the next load creates
                        // a fresh instance. If destroy throws, the old instance is reused.
                        mInterstitialAd = null;
                    } catch (Exception e) {
                        Log.w(getTag(), "Error while destroying Interstitial Ad Instance");
                    }
                }
            });
        }
    }

    public void setLogLevel(String level) {
        if (!TextUtils.isEmpty(level)) {

            // Matching ignores letter case, and unknown names fall back to error. An empty or null
            // level leaves the current setting unchanged.
            switch (level.toLowerCase()) {

                case "verbose":
                    mLogLevel = Log.LOG_LEVEL.verbose;
                    break;

                case "debug":
                    mLogLevel = Log.LOG_LEVEL.debug;
                    break;

                case "info":
                    mLogLevel = Log.LOG_LEVEL.info;
                    break;

                case "warn":
                    mLogLevel = Log.LOG_LEVEL.warn;
                    break;

                case "error":
                    mLogLevel = Log.LOG_LEVEL.error;
                    break;

                case "none":
                    mLogLevel = Log.LOG_LEVEL.none;
                    break;

                default:
                    mLogLevel = Log.LOG_LEVEL.error;
                    break;
            }
        }
    }



    private static String getTag() {
        return TAG;
    }

    private void sendMessageToUnity(final String methodName, final String message) {
        // Nothing is sent until loadInterstitialAd has set the handler name. A null message is
        // sent as an empty string.
        if (!TextUtils.isEmpty(mUnityCallbackHandlerName) && !TextUtils.isEmpty(methodName)) {
            try {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UnityPlayer.UnitySendMessage(mUnityCallbackHandlerName, methodName, message == null ? "" : message);
                    }
                });


            } catch (Exception e) {
                Log.e(TAG, "Error while passing callback to Unity using UnitySendMessage. Method: " + methodName);
                Log.printStackTrace(e);
            }
        }
    }
}
