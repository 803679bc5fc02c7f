package com.greedygame.android.core.campaign;

/**
 * Receives the share of the campaign's units that are ready.
 */
public interface CampaignProgressListener {

    /**
     * @param progress the percentage of units ready, 0 to 100
     */
    void onProgress(int progress);
}
