/*
 * Stand-in for the ad SDK's banner view. It asks no server: a load with an ad unit id shows a plain
 * text placeholder, reports it loaded and starts the package's AdRefreshTimer, so that a banner
 * still shown when the timer ends loads again. A tap reports a click; destroy stops the timer.
 */
package com.zalteza.zapr.bannersdk;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.zalteza.zapr.basesdk.model.UserInfo;

public class ZaprBannerAd extends TextView implements View.OnClickListener {

    /** Time a shown banner stays before it is loaded again. */
    private static final long REFRESH_INTERVAL_MS = 30000L;

    private String mAdUnitId;
    private String mAdServerUrl;
    private boolean mTestMode;
    private boolean mLocationDetection;
    private boolean mRequestForPermissions;
    private boolean mUseInAppBrowser;
    private UserInfo mUserInfo;
    private ZaprBannerAdEventListener mListener;
    private AdRefreshTimer mRefreshTimer;
    private long mAdRefreshRemainingTime = -1L;
    private int mLoadCount;

    public ZaprBannerAd(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setOnClickListener(this);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdServerUrl(String adServerUrl) {
        mAdServerUrl = adServerUrl;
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

    public void setBannerAdEventListener(ZaprBannerAdEventListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        stopRefreshTimer();
        if (TextUtils.isEmpty(mAdUnitId)) {
            if (mListener != null) {
                mListener.onFailedToLoadBannerAd(1004, "Invalid ad unit id");
            }
            return;
        }
        mLoadCount++;
        setText((mTestMode ? "Test ad " : "Ad ") + mLoadCount + " for " + mAdUnitId);
        if (mListener != null) {
            mListener.onBannerAdLoaded();
        }
        mRefreshTimer = new AdRefreshTimer(this, REFRESH_INTERVAL_MS, 1000L, false);
        mRefreshTimer.start();
    }

    public void destroy() {
        stopRefreshTimer();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        if (mListener != null) {
            mListener.onBannerAdClicked();
        }
    }

    void setAdRefreshRemainingTime(long millis) {
        mAdRefreshRemainingTime = millis;
    }

    /** Whether a refresh may go out now: a network is connected. */
    static boolean a(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Loads the banner again. */
    void a() {
        loadAd();
    }

    private void stopRefreshTimer() {
        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
            mRefreshTimer = null;
        }
    }
}
