package com.greedygame.android.core.campaign;

/**
 * Receives the state changes of the campaign that {@link CampaignManager} sets up.
 */
public interface CampaignStateListener {

    /**
     * A campaign with an id was received and its units are about to be prepared.
     */
    void onFound();

    /**
     * Every unit of the campaign is on disk and the campaign can be used.
     */
    void onAvailable();

    /**
     * No campaign can be used in this session.
     */
    void onUnavailable();

    /**
     * The campaign could not be fetched.
     *
     * @param errorReason the reason of the failure
     */
    void onError(String errorReason);
}
