package com.greedygame.android.agent;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.greedygame.android.core.campaign.Campaign;
import com.greedygame.android.core.campaign.CampaignManager;
import com.greedygame.android.core.campaign.CampaignProgressListener;
import com.greedygame.android.core.campaign.CampaignStateListener;
import com.greedygame.android.core.campaign.TrackerManager;
import com.greedygame.android.core.campaign.beacons.BeaconManager;
import com.greedygame.android.core.campaign.uii.UiiManager;
import com.greedygame.android.core.campaign.units.floatunit.FloatUnitManager;
import com.greedygame.android.core.helper.DeviceHelper;
import com.greedygame.android.core.helper.DisplayHelper;
import com.greedygame.android.core.helper.SDKHelper;
import com.greedygame.android.core.helper.SharedPrefHelper;
import com.greedygame.android.core.logger.Logger;
import com.greedygame.android.core.network.RequestConstants;
import com.greedygame.android.core.network.VolleyMan;
import com.greedygame.android.core.network.requests.EventRequest;
import com.greedygame.android.core.network.requests.InitListener;
import com.greedygame.android.core.network.requests.InitRequest;
import com.android.volley.VolleyError;

/**
 * The SDK's entry point for the platform bridges: starts every part, fetches the campaign and
 * gives access to its float and native units.
 */
public class GreedyGameAgent {

    private static final String TAG = "GGAgent";
    /**
     * Debug logs are on when the log tag "GG_DEBUG" is loggable at DEBUG level.
     */
    private static final String DEBUG_TAG = "DEBUG";

    private static CampaignStateListener sStateListener;

    public static void setCampaignStateListener(CampaignStateListener listener) {
        sStateListener = listener;
        CampaignManager.getInstance().addStateChangeListener(listener);
    }

    public static void setCampaignProgressListener(CampaignProgressListener listener) {
        CampaignManager.getInstance().addProgressListener(listener);
    }

    /**
     * Starts every part of the SDK, records the init event and gets the campaign: a staged init
     * response is used as it is, else the init API is asked.
     */
    public static void init(Activity activity) {
        Logger.checkDebug(DEBUG_TAG);
        Context context = activity.getApplicationContext();

        // DeviceHelper reads the screen size and density saved here.
        DisplayHelper.saveMetrics(activity);
        SDKHelper.getInstance().initialize(context);
        DeviceHelper.getInstance().initialize(context);
        VolleyMan.getInstance().initialize(context);
        CampaignManager.getInstance().setContext(context);
        TrackerManager.getInstance().initialize();
        BeaconManager.getInstance().initialize();
        UiiManager.getInstance().initialize(context);
        FloatUnitManager.getInstance().initialize();
        Logger.i(TAG, "Agent initialized for " + SDKHelper.getInstance().getPackageName());

        EventRequest eventRequest = new EventRequest(RequestConstants.EventType.GGINIT);
        eventRequest.addParams(RequestConstants.ACTIVITY, activity.getClass().getSimpleName());
        eventRequest.submit();

        String stagedResponse = SharedPrefHelper.with(context).getPrefs(SharedPrefHelper.STAGE_INIT, "");
        if (!TextUtils.isEmpty(stagedResponse)) {
            Logger.d(TAG, "Using the staged init response");
            CampaignManager.getInstance().setCampaign(new Campaign(stagedResponse));
        } else {
            new InitRequest(mInitListener).submit();
        }
    }

    /**
     * Tells the server that the game is force-closing.
     */
    public static void forcedExit() {
        EventRequest eventRequest = new EventRequest(RequestConstants.EventType.GGSTOP);
        eventRequest.addParams(RequestConstants.FORCED_EXIT, String.valueOf(RequestConstants.FORCED_EXIT_VALUE));
        eventRequest.addParams(RequestConstants.ACTIVITY, CampaignManager.getInstance().getActivityName());
        eventRequest.submit();
    }

    /**
     * An empty or campaign-less answer makes a campaign without id, which ends as unavailable; a
     * failed request is reported as an error and ends the same way.
     */
    private static InitListener mInitListener = new InitListener() {
        @Override
        public void onSuccess(String response) {
            Logger.d(TAG, "Init response: " + response);
            CampaignManager.getInstance().setCampaign(new Campaign(response));
        }

        @Override
        public void onError(VolleyError error) {
            Logger.d(TAG, "[ERROR] Init request failed " + error);
            if (sStateListener != null) {
                sStateListener.onError(String.valueOf(error));
            }
            CampaignManager.getInstance().setCampaign(new Campaign(""));
        }
    };

    /**
     * Float units: images shown over the current activity.
     */
    public static class Float {

        public static void show(Activity activity, String unitId) {
            FloatUnitManager.getInstance().show(activity, unitId);
        }

        public static void remove(String unitId) {
            FloatUnitManager.getInstance().remove(unitId);
        }

        public static void removeAll() {
            FloatUnitManager.getInstance().removeAll();
        }

        /**
         * Opens the unit's engagement window.
         */
        public static void showUII(String unitId) {
            UiiManager.getInstance().show(unitId);
        }

        public static String getPath(String unitId) {
            return CampaignManager.getInstance().getPath(unitId);
        }
    }

    /**
     * Native units: files that the game draws itself.
     */
    public static class Native {

        public static String getPath(String unitId) {
            return CampaignManager.getInstance().getPath(unitId);
        }
    }
}
