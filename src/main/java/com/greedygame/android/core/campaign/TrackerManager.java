/*
 * Fires the campaign's impression trackers once, when unit paths have been handed out for the unit
 * types the campaign holds. initialize makes this the path listener on CampaignManager, whose
 * getPath calls pathSupplied each time it returns an existing unit file. Float and non-float units
 * are counted separately; a campaign with both kinds waits until each kind has been seen, while a
 * single-kind campaign fires on the first call. After firing, the listener is removed and the flag
 * blocks any repeat.
 */
package com.greedygame.android.core.campaign;

import com.greedygame.android.core.logger.Logger;
import com.greedygame.android.core.network.requests.TrackerRequest;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The manager that manages the impressions in the campaign
 */
public class TrackerManager implements CampaignPathListener {
    public static final String TAG = "TrkrMgr";
    /**
     * Set to true only after the trackers have been submitted.
     */
    private AtomicBoolean isImpressionSent = new AtomicBoolean();
    private int mFloatCount, mNativeCount;

    private TrackerManager() {
        // Empty
    }

    @Override
    public void pathSupplied(String unitId) {
        Logger.d(TAG, "Path supplied by the campaign manager for unitId: " + unitId);
        if (!isImpressionSent.get()) {
            // Any type other than FLOAT is counted as native.
            Asset.Type type = CampaignManager.getInstance().getAsset(unitId).getType();
            Campaign campaign = CampaignManager.getInstance().getCampaign();
            if (type == Asset.Type.FLOAT) {
                mFloatCount++;
            } else {
                mNativeCount++;
            }
            // For example, a float path gives counts 1 and 0, so nothing fires; a native path
            // after it makes them 1 and 1, so the impressions go out.
            if (campaign.hasFloat() && campaign.hasNative()) {
                if (mFloatCount > 0 && mNativeCount > 0) {
                    sendImpressions();
                    isImpressionSent.set(true);
                }
            } else if (campaign.hasFloat()) {
                sendImpressions();
                isImpressionSent.set(true);
            } else if (campaign.hasNative()) {
                sendImpressions();
                isImpressionSent.set(true);
            }
        } else {
            Logger.d(TAG,"Impression Tracker already fired");
        }
    }

    private void sendImpressions() {
        Logger.d(TAG, "Impressions fired");
        for (String impression : CampaignManager.getInstance().getCampaign().getImpressionList()) {
            TrackerRequest request = new TrackerRequest(impression);
            request.submit();
        }
        // Once the listener is removed, getPath no longer calls back here.
        CampaignManager.getInstance().removePathListener();
    }

    /**
     * Gets the singleton instance for this class
     *
     * @return the singleton instance for this class
     */
    public static TrackerManager getInstance() {
        return SingleTonHelper.INSTANCE;
    }

    /**
     * Used to initialize the {@link com.greedygame.android.core.campaign.TrackerManager}
     */
    public void initialize() {
        CampaignManager.getInstance().setPathListener(this);
    }

    /**
     * Singleton helper
     */

    private static final class SingleTonHelper {
        /**
         * Singleton instance of TrackerManager
         */
        private static final TrackerManager INSTANCE = new TrackerManager();
    }
}
