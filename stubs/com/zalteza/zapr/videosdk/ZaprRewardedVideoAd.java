/*
 * Stand-in for the ad SDK's rewarded video ad. It asks no server: a load with an ad unit id reports
 * the response and that the ad is ready. Show plays a plain full-screen placeholder for
 * VIDEO_LENGTH_MS and reports started, then finished, the ad's reward and closed; a tap on it
 * reports clicked.
 */
package com.zalteza.zapr.videosdk;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.zalteza.zapr.basesdk.model.UserInfo;
import com.zalteza.zapr.videosdk.net.VideoAdResponse;

public class ZaprRewardedVideoAd {

    /** How long the placeholder video plays. */
    private static final long VIDEO_LENGTH_MS = 5000L;
    /** The reward this ad gives. */
    private static final String REWARD_NAME = "coins";
    private static final double REWARD_AMOUNT = 10;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private String mAdServerUrl;
    private boolean mTestMode;
    private boolean mLocationDetection;
    private boolean mRequestForPermissions;
    private boolean mUseInAppBrowser;
    private boolean mPreCaching;
    private UserInfo mUserInfo;
    private ZaprRewardedVideoAdEventListener mListener;
    private boolean mReady;
    private Dialog mDialog;

    private final Runnable mFinish = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                mListener.onVideoAdFinished();
                mListener.onVideoAdRewardGratified(REWARD_NAME, REWARD_AMOUNT);
            }
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }
    };

    public ZaprRewardedVideoAd(Context context) {
        mContext = context;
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

    public void setPreCachingEnabled(boolean enabled) {
        mPreCaching = enabled;
    }

    public void setUserInfo(UserInfo userInfo) {
        mUserInfo = userInfo;
    }

    public void setZaprRewardedVideoAdEventListener(ZaprRewardedVideoAdEventListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        if (TextUtils.isEmpty(mAdUnitId)) {
            if (mListener != null) {
                mListener.onVideoAdError(1004, "Invalid ad unit id");
            }
            return;
        }
        VideoAdResponse response = new VideoAdResponse();
        mReady = true;
        if (mListener != null) {
            mListener.onResponseReceived(response);
            mListener.onAdReady(response, mAdUnitId);
        }
    }

    public void showVideoAd() {
        if (!mReady || mDialog != null) {
            return;
        }
        mReady = false;
        TextView placeholder = new TextView(mContext);
        placeholder.setText("Video ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.WHITE);
        placeholder.setBackgroundColor(Color.BLACK);
        placeholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onVideoAdClicked();
                }
            }
        });
        mDialog = new Dialog(mContext, android.R.style.Theme_NoTitleBar_Fullscreen);
        mDialog.setContentView(placeholder);
        mDialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(android.content.DialogInterface dialog) {
                mDialog = null;
                mHandler.removeCallbacks(mFinish);
                if (mListener != null) {
                    mListener.onVideoPlayerClosed();
                }
            }
        });
        mDialog.show();
        if (mListener != null) {
            mListener.onVideoAdStarted();
        }
        mHandler.postDelayed(mFinish, VIDEO_LENGTH_MS);
    }

    public void destroy() {
        mHandler.removeCallbacks(mFinish);
        mListener = null;
        mReady = false;
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
