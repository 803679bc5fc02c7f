/*
 * Stand-in for the ad SDK's interstitial ad. It asks no server: a load with an ad unit id reports
 * loaded, and a load while a loaded ad waits unshown reports AdStatusListener.adAlreadyLoaded.
 * Show puts a plain full-screen placeholder in the background colour over the screen and reports
 * shown; a tap on it reports clicked, its dismissal (back) reports closed.
 */
package com.zalteza.zapr.bannersdk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.zalteza.zapr.basesdk.AdStatusListener;
import com.zalteza.zapr.basesdk.model.UserInfo;

public class ZaprInterstitialAd {

    private final Context mContext;
    private String mAdUnitId;
    private String mAdServerUrl;
    private int mBackgroundColor = 0xDD000000;
    private boolean mTestMode;
    private boolean mLocationDetection;
    private boolean mRequestForPermissions;
    private boolean mUseInAppBrowser;
    private UserInfo mUserInfo;
    private ZaprInterstitialAdEventListener mListener;
    private AdStatusListener mAdStatusListener;
    private boolean mLoaded;
    private Dialog mDialog;

    public ZaprInterstitialAd(Context context) {
        mContext = context;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdServerUrl(String adServerUrl) {
        mAdServerUrl = adServerUrl;
    }

    public void setInterstitialAdBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public void setTestModeEnabled(boolean enabled) {
        mTestMode = enabled;
    }

    public void setLocationDetectionEnabled(boolean enabled) {
        mLocationDetection = enabled;
    }

    public void setRequestForPermissionsEnabled(boolean enabled) {
        mRequestForPermissions = enabled;
    }

    public void setUseInAppBrowser(boolean enabled) {
        mUseInAppBrowser = enabled;
    }

    public void setUserInfo(UserInfo userInfo) {
        mUserInfo = userInfo;
    }

    public void setInterstitialAdEventListener(ZaprInterstitialAdEventListener listener) {
        mListener = listener;
    }

    public void setAdStatusListener(AdStatusListener listener) {
        mAdStatusListener = listener;
    }

    public void loadInterstitialAd() {
        if (mLoaded) {
            if (mAdStatusListener != null) {
                mAdStatusListener.adAlreadyLoaded();
            }
        } else if (TextUtils.isEmpty(mAdUnitId)) {
            if (mListener != null) {
                mListener.onFailedToLoadInterstitialAd(1004, "Invalid ad unit id");
            }
        } else {
            mLoaded = true;
            if (mListener != null) {
                mListener.onInterstitialAdLoaded();
            }
        }
    }

    public void showInterstitialAd() {
        if (!mLoaded || mDialog != null) {
            return;
        }
        mLoaded = false;
        View placeholder = new View(mContext);
        placeholder.setBackgroundColor(mBackgroundColor);
        placeholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onInterstitialAdClicked();
                }
            }
        });
        mDialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mDialog.setContentView(placeholder);
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mDialog = null;
                if (mListener != null) {
                    mListener.onInterstitialAdClosed();
                }
            }
        });
        mDialog.show();
        if (mListener != null) {
            mListener.onInterstitialAdShown();
        }
    }

    public void destroy() {
        mListener = null;
        mAdStatusListener = null;
        mLoaded = false;
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
