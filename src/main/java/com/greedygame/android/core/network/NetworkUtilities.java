/*
 * Resolves request values by key, looking first in device data, then SDK data, then a fixed set of
 * computed fallbacks. That lookup fills the default request headers and appends query parameters
 * to a Uri. Keys come from RequestConstants, so one key names both the lookup and the header or
 * query field it fills.
 */
package com.greedygame.android.core.network;

import android.net.Uri;
import android.text.TextUtils;

import com.greedygame.android.core.campaign.CampaignManager;
import com.greedygame.android.core.campaign.uii.web.GGWebActivity;
import com.greedygame.android.core.helper.DeviceHelper;
import com.greedygame.android.core.helper.SDKHelper;

public class NetworkUtilities {

    /**
     * Does nothing for null headers; any value that resolves empty is dropped by
     * RequestHeaders.set, so a missing identifier just leaves its header out.
     */
    public static void setDefaultHeaders (RequestHeaders headers) {

        if (headers != null) {
            headers.set(RequestConstants.ADVERTISER_ID, getParams(RequestConstants.ADVERTISER_ID));
            headers.set(RequestConstants.AI5, getParams(RequestConstants.AI5));
            headers.set(RequestConstants.ANDROID_ID, getParams(RequestConstants.ANDROID_ID));
            headers.set(RequestConstants.DEVICE_ID, getParams(RequestConstants.DEVICE_ID));
            headers.set(RequestConstants.UUID, getParams(RequestConstants.UUID));
            headers.set(RequestConstants.APP_VERSION, getParams(RequestConstants.APP_VERSION));
            headers.set(RequestConstants.SDK_V, SDKHelper.getInstance().getSDKVersion());
            headers.set(RequestConstants.SDK_N, SDKHelper.getInstance().getValue(RequestConstants.SDK_N));
            headers.set("http.useragent", System.getProperty("http.agent"));
            headers.set("Accept", "application/json; charset=utf-8");
            headers.set(RequestConstants.GAME_ENGINE, SDKHelper.gameEngine);
            String sessionID = CampaignManager.getInstance().getSessionId();
            // The session id is sent under the header name "random" only when it is present.
            if (!TextUtils.isEmpty(sessionID)) {
                headers.set("random", sessionID);
            }
        }

    }

    /**
     * Returns null for an empty key, or when no source has a non-empty value; helper values are
     * checked before the switch, so they take precedence over the computed fallbacks for the same
     * key.
     */
    public static String getParams(String param) {
        if (TextUtils.isEmpty(param)) {
            return null;
        }

        String paramValue;
        paramValue = DeviceHelper.getInstance().getValue(param);
        if (!TextUtils.isEmpty(paramValue)) {
            return paramValue;
        }
        paramValue = SDKHelper.getInstance().getValue(param);
        if (!TextUtils.isEmpty(paramValue)) {
            return paramValue;
        }

        switch (param) {
            case RequestConstants.GAME_ID:
                return SDKHelper.getInstance().getGameId();

            case RequestConstants.CAMPAIGN_ID:
                return CampaignManager.getInstance().getActiveCampaignId();

            case RequestConstants.FRAME_WIDTH:
                return String.valueOf(GGWebActivity.getWidth());

            case RequestConstants.FRAME_HEIGHT:
                return String.valueOf(GGWebActivity.getHeight());

            // Whole seconds: 5999 ms gives "5", while EPOCH_MS and TIMESTAMP both give "5999".
            case RequestConstants.EPOCH:
                return String.valueOf(System.currentTimeMillis() / 1000);

            case RequestConstants.EPOCH_MS:
                return String.valueOf(System.currentTimeMillis());

            case RequestConstants.GAME_ENGINE:
                return SDKHelper.gameEngine;

            case RequestConstants.TIMESTAMP:
                return String.valueOf(System.currentTimeMillis());

            case "random":
                return CampaignManager.getInstance().getSessionId();
        }

        return null;
    }

    /**
     * Uri is immutable, so a new one is built with the parameter added; an empty or null value
     * returns the input Uri as is.
     */
    public static Uri appendQuery(Uri uri, String param) {
        String value = getParams(param);
        if (!TextUtils.isEmpty(value)) {
            return uri.buildUpon().appendQueryParameter(param, value).build();
        }

        return uri;
    }

}
