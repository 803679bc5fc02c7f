/*
 * Prepares and launches full-screen engagement units for campaign assets. After initialize stores
 * the context and registers for campaign state, onAvailable records each asset's frame
 * configuration by unit id. It also preloads one web view per internal web URL, keyed by the URL
 * without its fragment. launchUII later looks up the configuration: external web URLs are logged
 * as a click event and redirected, internal web frames open GGWebActivity, and videos open
 * GGVideoActivity. getEngagementWebView hands a preloaded view to the caller.
 */
package com.greedygame.android.core.campaign.uii;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.FrameLayout;

import com.greedygame.android.core.campaign.Asset;
import com.greedygame.android.core.campaign.CampaignManager;
import com.greedygame.android.core.campaign.CampaignStateListener;
import com.greedygame.android.core.campaign.uii.video.GGVideoActivity;
import com.greedygame.android.core.campaign.uii.web.GGWebActivity;
import com.greedygame.android.core.campaign.uii.web.UiiWebView;
import com.greedygame.android.core.campaign.units.FrameConfiguration;
import com.greedygame.android.core.campaign.units.UnitData;
import com.greedygame.android.core.helper.UrlHelper;
import com.greedygame.android.core.logger.Logger;
import com.greedygame.android.core.network.MacroHelper;
import com.greedygame.android.core.network.RequestConstants;
import com.greedygame.android.core.network.requests.EventRequest;

import java.net.URISyntaxException;
import java.util.HashMap;

public class UiiManager implements CampaignStateListener {
    private static final String TAG = "UiiMngr";

    /**
     * Filled in onAvailable and read by launchUII; an entry for a unit id is overwritten if that
     * id appears again.
     */
    private HashMap<String, FrameConfiguration> mFrameConfigurationMap = new HashMap<>();
    private Context mContext;
    /**
     * Several units whose URLs differ only in the fragment share one entry here.
     */
    private HashMap<String, UiiWebView> mWindowUnitMap = new HashMap<>();

    private UiiManager() {
    }

    @Override
    public void onAvailable() {
        UnitData unitData;
        for (Asset asset : CampaignManager.getInstance().getCampaign().getAssetsList()) {
            unitData = asset.getUnitData();
            if (unitData.getFrameConfiguration() != null) {
                mFrameConfigurationMap.put(unitData.getId(), unitData.getFrameConfiguration());
                // Uses the context stored by initialize, so initialize must come first.
                loadWebFrames(mContext, unitData.getId(), unitData.getFrameConfiguration());
            }
        }
    }

    @Override
    public void onUnavailable() {

    }

    @Override
    public void onFound() {

    }

    @Override
    public void onError(String errorReason) {

    }

    public static UiiManager getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * Initializes the UiiManager to be ready for use
     * @param context context of the app
     */
    public void initialize(Context context) {
        mContext = context;
        CampaignManager.getInstance().addStateChangeListener(this);
    }

    /**
     * Returns a FrameConfiguration based on unitID.
     * Returns null if no config is found.
     *
     * @param unitID id of the unit required.
     * @return A {@link FrameConfiguration} object.
     */
    private FrameConfiguration getFrameConfiguration(String unitID) {
        return mFrameConfigurationMap.get(unitID);
    }

    /**
     * Loads the Webview frames into the memory.
     *
     * @param context Context object of the application.
     * @param unitId id to be tagged with the webview.
     * @param config Frame configuration details for the webview.
     */
    private void loadWebFrames(Context context, String unitId, FrameConfiguration config) {
        // Only internal web frames are preloaded; external ones are redirected at launch and video
        // frames get no view.
        if (config.getType() == FrameConfiguration.FrameType.WEB
                && !UrlHelper.isExternal(config.getUrl())) {
            String url = config.getUrl();
            String urlWithoutFragment = url;
            try {
                 urlWithoutFragment = UrlHelper.getUrlWithoutFragment(url);
            } catch (URISyntaxException uriException) {
                Logger.d(TAG, "[ERROR] Url exception " + uriException.getMessage());
            }
            // If the URL cannot be parsed the whole URL is the key.
            if (!mWindowUnitMap.containsKey(urlWithoutFragment)) {
                Logger.d(TAG, "New WebFrame created for url " + urlWithoutFragment);
                UiiWebView webView = new UiiWebView(context, unitId);
                // The view loads the full URL with macros applied, fragment included, even though
                // the key drops the fragment; for page#a and page#b, only page#a is loaded if it
                // comes first.
                webView.loadUrl(MacroHelper.applyMacros(url));
                webView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                mWindowUnitMap.put(urlWithoutFragment, webView);
            }
        }
    }

    /**
     * Returns a pre loaded UiiWebview if present. returns null if not.
     *
     * @param unitId id to be set to the webview.
     * @param frameConfig Frame Configuration to be matched for the view.
     * @return A UiiWebView if available. Else null.
     */
    public synchronized UiiWebView getEngagementWebView(String unitId,
                                                        FrameConfiguration frameConfig) {
        String url = frameConfig.getUrl();
        String urlWithoutFragment = url;
        try {
            urlWithoutFragment = UrlHelper.getUrlWithoutFragment(url);
        } catch (URISyntaxException uriException) {
            Logger.d(TAG, "[ERROR] Uri exception " + uriException.getMessage());
        }
        UiiWebView webView = null;
        // The key is derived the same way as in loadWebFrames, so the two derivations must stay in
        // step or lookups will miss.
        if (mWindowUnitMap.containsKey(urlWithoutFragment)) {
            Logger.d(TAG, "Returning Already created WebFrame for url " + urlWithoutFragment);
            webView = mWindowUnitMap.get(urlWithoutFragment);
            // A shared view is re-tagged with the requesting unit each time it is handed out.
            webView.setUnitID(unitId);
        }
        return webView;
    }

    public void show(String unitId) {
        Logger.d(TAG, "ShowUII Called for " + unitId);
        launchUII(unitId);
    }

    public void launchUII(final String unitId) {
        // Below ICE_CREAM_SANDWICH nothing is launched; only an error is logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            final FrameConfiguration frameConfig = getFrameConfiguration(unitId);
            if (frameConfig == null) {
                Logger.d(TAG, "Valid FrameConfiguration not available for unit id: " + unitId);
            } else {
                Logger.d(TAG, "Frame type to be launched: " + frameConfig.getType().toString());
                if (frameConfig.getType() == FrameConfiguration.FrameType.WEB
                        && UrlHelper.isExternal(frameConfig.getUrl())) {
                    // The click event is sent before leaving the app through the redirect.
                    reportFloatAdEvents(RequestConstants.EventType.GG_ADCLICK, unitId);
                    Logger.d(TAG, "Float Ad GGAdClick external redirect.");
                    UrlHelper.redirect(mContext, frameConfig.getUrl());
                } else if (frameConfig.getType() == FrameConfiguration.FrameType.WEB) {
                    Intent intent = new Intent(mContext, GGWebActivity.class);
                    // The configuration and unit id travel as extras under the keys "frames" and
                    // "id".
                    intent.putExtra("frames", frameConfig);
                    intent.putExtra("id", unitId);
                    // The new-task flag is required when starting an activity from a context that
                    // may not be an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                } else if (frameConfig.getType() == FrameConfiguration.FrameType.VIDEO) {
                    Intent intent = new Intent(mContext, GGVideoActivity.class);
                    intent.putExtra("frames", frameConfig);
                    intent.putExtra("id", unitId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            }
        } else {
            Logger.e(TAG, "FloatUnitLayout cannot be " +
                    "initialized in an unsupported SDK version");
        }
    }

    private void reportFloatAdEvents(RequestConstants.EventType event, String unitID) {
        Logger.d(TAG, "Recording event: " + event + " for unitId = " + unitID);
        // Each event carries the unit id and the current activity name as parameters.
        EventRequest eventRequest = new EventRequest(event);
        eventRequest.setUnitID(unitID);
        eventRequest.addParams("activity", CampaignManager.getInstance().getActivityName());
        eventRequest.submit();
    }

    private static class SingletonHelper {
        private static final UiiManager INSTANCE = new UiiManager();
    }
}
