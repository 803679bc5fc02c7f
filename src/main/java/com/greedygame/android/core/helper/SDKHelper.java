package com.greedygame.android.core.helper;

import android.content.Context;
import android.content.pm.PackageManager;

import com.greedygame.android.core.logger.Logger;
import com.greedygame.android.core.network.RequestConstants;
import com.greedygame.android.core.utilities.ResourceUtils;

/**
 * Process-wide singleton holding the SDK's own values: its version, the host app and the game.
 */
public class SDKHelper {
    private static final String TAG = "SDKHlpr";
    private static final String SDK_VERSION = "1.6.0";
    /**
     * The version as a number, sent as "sdkn".
     */
    private static final String SDK_VERSION_NUMBER = "160";

    /**
     * The game engine that hosts the SDK, set by the platform bridge ("unity", "cocos").
     */
    public static String gameEngine;

    private Context mContext;

    private SDKHelper() {}

    public static SDKHelper getInstance() {
        return SingleTonHelper.INSTANCE;
    }

    public synchronized void initialize(Context context) {
        mContext = context;
    }

    public boolean isInitialized() {
        return mContext != null;
    }

    /**
     * A constant, so it can be read before initialize.
     */
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    Context getContext() {
        return mContext;
    }

    /**
     * The host app's package name, or "" before initialize.
     */
    public String getPackageName() {
        return mContext != null ? mContext.getPackageName() : "";
    }

    public String getGameId() {
        return ResourceUtils.getGameProfileId(mContext);
    }

    /**
     * The SDK's own request values; "" for any other key.
     */
    public String getValue(String key) {
        if (RequestConstants.SDK_N.equals(key)) {
            return SDK_VERSION_NUMBER;
        } else if (RequestConstants.BUNDLE.equals(key)) {
            return getPackageName();
        } else if (RequestConstants.APP_VERSION.equals(key)) {
            return getAppVersion();
        } else if (RequestConstants.GAME_ID.equals(key)) {
            return getGameId();
        }
        return "";
    }

    private String getAppVersion() {
        String version = null;
        if (mContext != null) {
            try {
                version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.d(TAG, "[ERROR] App version not found " + e.getMessage());
            }
        }
        return version != null ? version : "";
    }

    /**
     * The app's own storage, under which the campaign units are kept.
     */
    public String getStorageBasePath() {
        return mContext != null ? mContext.getFilesDir().getAbsolutePath() : "";
    }

    private static class SingleTonHelper {
        private static final SDKHelper INSTANCE = new SDKHelper();
    }
}
